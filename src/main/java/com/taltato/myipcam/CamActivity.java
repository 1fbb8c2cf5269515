/*
 * Runs a camera that takes a picture on a repeating timer and hands each one to an uploader, with
 * a screen to start and stop it. The start button calls startCapture, which runs starter on a
 * worker thread: it starts the uploader, opens and sets up the camera, and registers the sensor
 * and location listeners. It then posts update to the main-thread handler, and update reschedules
 * itself. Each picture goes through takePicture and is uploaded on its own thread. The flags
 * stopped, started, takingPicture and uploading are shared by these threads and the handler, and
 * stopCapture resets them and releases the camera after a delay.
 */
package com.taltato.myipcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The screen and controller for capture. Its state lives in fields that are read by the main
 * thread, the starter thread and the upload threads.
 */
public class CamActivity extends Activity {

    /**
     * Holds the upload type, upload rate, feature switches and the user name used for sharing.
     */
    SharedPreferences preferences;

    private SurfaceHolder holder;

    /**
     * Stays null until starter opens it, and is set back to null by the delayed release in
     * stopCapture.
     */
    private volatile Camera camera;

    /**
     * Set true by starter once setup has finished, and again on each delivered picture. Set false
     * only after the camera is released, and it blocks a second startCapture while true.
     */
    private volatile boolean started;

    private SensorManager sensorManager;

    private LocationManager locationManager;

    /**
     * Starts true, so nothing runs before the first start. The update loop, the autofocus
     * callback, the picture callback and the auto-retry all check it before acting.
     */
    private volatile boolean stopped = true;

    private PowerManager.WakeLock screenWakeLock;

    private PowerManager.WakeLock cpuWakeLock;

    /**
     * Seconds left before the next picture, shown in the status line. updateStatus counts it down
     * once per second.
     */
    private int delayCounter = 0;

    ProgressDialog progressDialog;

    private Uploader uploader;

    private Handler handler;

    private String messageTitle;

    private String message;

    private Exception messageException;

    /**
     * The last decoded picture. It also tells the button setup whether capture is running: the
     * start button is enabled only while this is null.
     */
    private Bitmap bitmap;

    /**
     * The last fix from the location listeners, passed to each upload. It is cleared on stop.
     */
    private Location location;

    private volatile int light;

    private volatile int heading;

    /**
     * Set false by the start and stop buttons. When true, a failed uploader start is retried
     * quietly instead of being shown in a dialog.
     */
    boolean automaticEvent;

    /**
     * Time of the last accepted start, used for the 10 second gate in startCapture.
     */
    private long lastStartTime;

    /**
     * Static handle to the most recently created activity, set in onCreate.
     */
    public static CamActivity instance;

    /**
     * True from when a picture is requested until its upload ends or fails. The update loop skips
     * a cycle while it is set.
     */
    public volatile boolean takingPicture;

    public volatile boolean uploading;

    public volatile boolean uploadFailed;

    /**
     * Ties capture to the preview surface: when the surface goes away, capture is stopped.
     */
    private SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            stopCapture();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The surface can be recreated while the camera is open. The new holder must be
            // attached, or the preview has no display.
            if (camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    /**
     * Refreshes the status text every 1000 ms by posting itself again. startCapture removes any
     * pending copy before posting, so only one chain runs; stopCapture removes it.
     */
    private Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this activity in the static field so other code can reach the current instance.
        instance = this;
        setContentView(R.layout.main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Both locks are only created here; acquireWakeLocks and releaseWakeLocks take and drop
        // them around a capture session.
        screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyIpCam");
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyIpCam");
        handler = new Handler();
        attachButtons();
        attachHolder();

        // non-FTP uploads use an upload rate of at least 30 seconds
        if (!isFtpUploadType() && Integer.parseInt(preferences.getString("upload_rate", "60")) < 30) {
            preferences.edit().putString("upload_rate", "60").commit();
        }
    }

    /**
     * Must run again after each setContentView, because the new layout has a new SurfaceView and
     * holder.
     */
    private void attachHolder() {
        SurfaceView previewView = (SurfaceView) findViewById(R.id.SurfaceView01);
        holder = previewView.getHolder();
        holder.addCallback(holderCallback);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private TextView getStatusTextView() {
        return (TextView) findViewById(R.id.statusText);
    }

    /**
     * Falls back to the built-in home image when no picture exists, for example after a stop.
     */
    private void setPreviewBitmap() {
        ImageView snapView = (ImageView) findViewById(R.id.lastSnapView);
        if (bitmap != null) {
            snapView.setImageBitmap(bitmap);
        } else {
            snapView.setImageResource(R.drawable.my_ip_cam_home);
        }
        snapView.invalidate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the current state at once instead of waiting for the next statusUpdater tick.
        updateStatus();
    }

    /**
     * Listeners are attached again after each layout change. The enabled state of each button
     * comes from whether a bitmap exists.
     */
    private void attachButtons() {
        Button startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	// Marks this as a user action, so a failed start shows an error dialog instead of
            	// being retried.
            	automaticEvent = false;
            	startCapture();
            }
        });
        startButton.setEnabled(bitmap == null);
        Button stopButton = (Button) findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                automaticEvent = false;
                stopCapture();
            }
        });
        stopButton.setEnabled(bitmap != null);
        Button menuButton = (Button) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the options menu as if the hardware menu key had been pressed.
                getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            }
        });
    }

    /**
     * Ignores calls while started or within 10000 ms of the last accepted start. Example: a second
     * tap 4000 ms after the first does nothing. The auto-retry in starter sets lastStartTime to 0
     * so its own call passes this gate.
     */
    public void startCapture() {
        if (!started && ((System.currentTimeMillis() - lastStartTime) >= 10000)) {
            stopped = false;
            lastStartTime = System.currentTimeMillis();
            getStatusTextView().setText("Status: starting...");
            // Removing before posting keeps a repeated start from running two status loops at
            // once.
            handler.removeCallbacks(statusUpdater);
            handler.postDelayed(statusUpdater, 1000);
            boolean ftpUpload = isFtpUploadType();
            progressDialog = ProgressDialog.show(this, "Starting", "Starting IP Cam on " + (ftpUpload ? "FTP server " + preferences.getString("ftp_host", "N/A") : "camservice.example"));
            // The uploader is chosen once per start from the upload type, so a settings change
            // takes effect at the next start.
            uploader = ftpUpload ? new FTPUploader(preferences) : new MyDroidCamUploader(preferences);
            // Setup blocks on the uploader and the camera, so it runs on a worker thread. UI work
            // from it goes through handler.
            new Thread(starter).start();
        }
    }

    private boolean isFtpUploadType() {
        return "FTP".equals(preferences.getString("upload_type", "MY_DROID_CAM"));
    }

    /**
     * With no camera yet, only the flag is set. That still stops a pending auto-retry and the
     * upload loop from acting.
     */
    public void stopCapture() {
        if (camera == null) {
            stopped = true;
        } else {
        	// Guards against a second stop while the first one's delayed release is pending; both
        	// would release the same camera.
        	if (!stopped) {
	            stopped = true;
	            final ProgressDialog dialog = ProgressDialog.show(this, "Stoping", "Stoping IP Cam");
	            // Cancels the next picture cycle, so update does not call into the camera after it
	            // is released.
	            handler.removeCallbacks(update);
	            handler.removeCallbacks(statusUpdater);
	            getStatusTextView().setText("Status: stoping...");
	            camera.stopPreview();
	            // Cleanup waits 3000 ms after stopping the preview before releasing the camera and
	            // sensors. Any picture callback that arrives meanwhile sees stopped and only
	            // clears takingPicture.
	            handler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    camera.release();
	                    camera = null;
	                    bitmap = null;
	                    takingPicture = false;
	                    releaseWakeLocks();
	                    sensorManager.unregisterListener(headingListener);
	                    sensorManager.unregisterListener(lightListener);
	                    locationManager.removeUpdates(networkLocationListener);
	                    locationManager.removeUpdates(gpsLocationListener);
	                    location = null;
	                    setPreviewBitmap();
	                    ((Button) findViewById(R.id.startButton)).setEnabled(true);
	                    ((Button) findViewById(R.id.stopButton)).setEnabled(false);
	                    getStatusTextView().setText(getText(R.string.status_not_started));
	                    // Cleared last, so a new startCapture cannot open the camera while the old
	                    // one is still held.
	                    started = false;
	                    // Removes the ongoing notification that starter put up.
	                    stopService(new Intent(CamActivity.this, CaptureMarkerService.class));
	                    dialog.dismiss();
	                }
	            }, 3000);
        	}
        }
    }

    private void updateStatus() {
        // Counts down by one second per tick and never goes below zero; a value of 1 goes straight
        // to 0. Example: update sets 59 for a 60 second delay, and the ticks then show 58, 57, and
        // so on.
        delayCounter = delayCounter > 1 ? delayCounter - 1 : 0;
        // Uploading takes precedence over taking a picture, which takes precedence over waiting.
        if (uploading) {
            getStatusTextView().setText("Status: uploading");
        } else if (takingPicture) {
            getStatusTextView().setText("Status: taking picture");
        } else if (started) {
            // The failure marker stays until the next upload starts, because uploadFailed is reset
            // only there.
            String s = uploadFailed ? "Upload failed!," : "Status:";
            getStatusTextView().setText(s + " waiting (" + delayCounter + ")");
        } else {
            getStatusTextView().setText(getText(R.string.status_not_started));
        }
    }

    private void releaseWakeLocks() {
        screenWakeLock.release();
        cpuWakeLock.release();
    }

    private void acquireWakeLocks() {
        screenWakeLock.acquire();
        cpuWakeLock.acquire();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the layout while running would detach the preview surface, so in that case
        // only a notice is shown.
        if (started) {
            Toast.makeText(this, "Sorry, screen rotation while IP Cam is started does not work well", Toast.LENGTH_LONG).show();
        } else {
            // A new layout means new views, so buttons, holder and the last picture are attached
            // again below.
            setContentView(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.main_portrait : R.layout.main);
            attachButtons();
            attachHolder();
            setPreviewBitmap();
        }
    }

    //--------------------------------------------- sensors - non UI related

    private SensorEventListener headingListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Keeps only the first value of the orientation sensor, truncated to an int, for
            // uploads.
            heading = (int) event.values[0];
        }
    };

    private SensorEventListener lightListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Keeps the light reading truncated to an int, for uploads.
            light = (int) event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location loc) {
            // A GPS fix always replaces the stored location.
            CamActivity.this.location = loc;
        }
    };

    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location loc) {
            // A network fix is used only while no location is stored. Once any fix exists, GPS
            // updates replace it and network updates are ignored.
            if (CamActivity.this.location == null) {
                CamActivity.this.location = loc;
            }
        }
    };

    //--------------------------------------------- MAIN thread

    private Runnable update = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
            	// The delay is in seconds and is read again every cycle, so preference changes
            	// apply without a restart.
            	int delay = UploadDelayUtil.getNextDelay(preferences);
                // The previous picture or its upload is still running, so this cycle is skipped
                // and tried again after the same delay.
                if (takingPicture) {
                    handler.postDelayed(update, delay * 1000);
                } else {
                    boolean autofocus = preferences.getBoolean("do_autofocus", false);
                    if (autofocus) {
                        // With autofocus on, the picture is taken from the focus callback whether
                        // focus succeeded or not. That callback checks stopped again, because a
                        // stop may have happened while focusing.
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                if (!stopped) {
                                    takePicture();
                                }
                            }
                        });
                    } else {
                        takePicture();
                    }
                    // Set right after the request, so the next cycle and the status line see that
                    // a picture is in progress.
                    takingPicture = true;
                    delayCounter = delay - 1;  // a hack to show waiting instead ... (1)
                    handler.postDelayed(update, delay * 1000);
                }
            }
        }
    };

    /**
     * The JPEG callback decodes and shows the picture, restarts the preview, then uploads on a new
     * thread. takingPicture stays set until that upload finishes, which keeps the update loop from
     * overlapping uploads.
     */
    private void takePicture() {
        camera.takePicture(
                null,
                null,
                new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // A picture that arrives after stop is dropped, but the flag is cleared so
                        // it does not stay set.
                        if (stopped) {
                            takingPicture = false;
                        } else {
                            // Set here as well, since the first delivered picture confirms capture
                            // is running.
                            started = true;
                            try {
                                ImageView snapView = (ImageView) findViewById(R.id.lastSnapView);
                                snapView.setImageDrawable(new ShapeDrawable());
                                // saves some memory
                                bitmap = null;
                                // lets decode the bitmap
                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                // set the bitmap so the user can see it
                                setPreviewBitmap();
                                // The camera preview stops after a picture is taken and has to be
                                // restarted before the next takePicture, with a 500 ms pause in
                                // between.
                                camera.stopPreview();
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                                camera.startPreview();
                            } catch (RuntimeException e) {
                                // Without clearing the flag, every later update cycle would see a
                                // picture in progress and skip.
                                takingPicture = false;
                                throw e;
                            }
                            new Thread() {
                                @Override
                                public void run() {
                                	try {
                                        uploadFailed = false;
                                        uploading = true;
	                                    // Passes the latest light, location and heading values
	                                    // that the sensor listeners stored.
	                                    uploader.upload(bitmap, light, location, heading);
                                    } catch (Exception e) {
                                        // The flag is shown by updateStatus until the next upload
                                        // clears it. The error is only logged.
                                        uploadFailed = true;
                                        Log.e("MyIpCam", "", e);
                                    } finally {
                                        uploading = false;
                                        // Clearing this here is what lets the update loop take the
                                        // next picture.
                                        takingPicture = false;
                                    }
                                }
                            }.start();
                        }
                    }
                });
    }

    /**
     * Runs on a worker thread: it starts the uploader, then sets up the camera and sensors.
     * Main-thread work is posted to handler.
     */
    private Runnable starter = new Runnable() {
        @Override
        public void run() {
            try {
            	uploader.start();
            } catch (Exception e) {
                progressDialog.dismiss();
            	if (automaticEvent) {
            		if (!stopped) {
	            		// A zero start time makes the retry pass the 10 second gate in
	            		// startCapture, which then records a new time.
	            		lastStartTime = 0; // let the start set it there
	            		handler.postDelayed(new Runnable() {
	                        @Override
	                        public void run() {
	                            // Checked again at run time, so a stop during the 10 second wait
	                            // cancels the retry.
	                            if (!stopped) startCapture();
	                        }
						}, 10000);
            		}
            	} else {
	                messageTitle = "Start Error";
	                message = e.getMessage();
	                handler.post(messenger);
            	}
                return;
            }
            try {
                // Throws if the camera is unavailable. That is shown below as an unexpected error.
                camera = Camera.open();
                
                boolean hiQuality = false;
                // High quality applies only to FTP uploads; the other upload type always uses the
                // smaller minimum resolution.
                if (isFtpUploadType()) {
                	hiQuality = preferences.getBoolean("hi_quality", false);
                }                
                CamUtil.setCameraResolution(camera, hiQuality);

                // Attaching the preview and starting it run on the main thread, ahead of other
                // queued messages. Its failures are reported from the catch below, not by the
                // outer catch.
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            camera.getParameters().setPreviewSize(5, 5);
                            camera.setPreviewDisplay(holder);
                            camera.setPreviewCallback(new Camera.PreviewCallback() {
                                @Override
                                public void onPreviewFrame(byte[] data, Camera camera) {
                                }
                            });
                            camera.setErrorCallback(new Camera.ErrorCallback() {
                                @Override
                                public void onError(int error, Camera camera) {
                                     try {
                                         stopCapture();
                                     } finally {
                                        takingPicture = false;
                                     }
                                }
                            });
                            camera.startPreview();
                        } catch (Exception e) {
                        	messageTitle = "Unexpected Error";
		                    message = "Could not access camera.";
		                    messageException = e;
                            handler.post(messenger);
                        }
                    }
                });
                if (preferences.getBoolean("upload_heading", false)) {
                    sensorManager.registerListener(headingListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (preferences.getBoolean("upload_location", false)) {
                    // Requested through handler, so the listeners are registered from the main
                    // thread and their callbacks arrive there. The interval is the upload rate in
                    // seconds times 1000, with a 5 metre minimum distance. Example: "60" gives
                    // 60000 ms.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int delay = Integer.parseInt(preferences.getString("upload_rate", "10")) * 1000;
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, delay, 5, networkLocationListener);
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, delay, 5, gpsLocationListener);
                        }
                    });
                }
                sensorManager.registerListener(lightListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((Button) findViewById(R.id.startButton)).setEnabled(false);
                        ((Button) findViewById(R.id.stopButton)).setEnabled(true);
                    }
                });
                // Set before the first update, which comes 1000 ms later.
                started = true;
                handler.postDelayed(update, 1000);
            } catch (Exception e) {
                // The uploader has already started at this point, but the camera and listeners may
                // be only partly set up.
                progressDialog.dismiss();
                messageTitle = "Unexpected Error";
                message = "Could not access camera.";
                messageException = e;
                handler.post(messenger);
                return;
            }
            progressDialog.dismiss();
            // Wake locks and the notification service begin only after setup succeeded.
            // stopCapture releases and stops both.
            acquireWakeLocks();
            startService(new Intent(CamActivity.this, CaptureMarkerService.class));
        }
    };

    /**
     * Shows the dialog for the current messageTitle and message on the main thread. With an
     * exception it offers Report and Close, and both end the activity. Without one there is a
     * single OK button that only dismisses the dialog.
     */
    private Runnable messenger = new Runnable() {
        @Override
        public void run() {
            // Taken for this dialog alone, so a later message without an exception offers no Report.
            final Exception exception = messageException;
            messageException = null;
            AlertDialog alertDialog = new AlertDialog.Builder(CamActivity.this).create();
            alertDialog.setTitle(messageTitle);
            alertDialog.setMessage(message);
            alertDialog.setButton(exception == null ? "OK" : "Report", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if (exception != null) {
                		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                		// The stack trace is written into memory and sent as mail text, together
                		// with the device model and OS release.
                		exception.printStackTrace(new PrintWriter(baos, true));
                		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                		emailIntent.setType("plain/text");
                		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "errors@camservice.example" });
                		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MyIPCam error report");
                		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "These are details about your device and the problem that will be sent:\n\n" +
                				"Phone: " + Build.MODEL + "\nOS: " + Build.VERSION.RELEASE + "\nStack trace:\n" + baos.toString());
                		startActivity(Intent.createChooser(emailIntent, "Send MyIPCam Error Report E-Mail"));
                        finish();
                    }
                }});
            if (exception != null) {
                alertDialog.setButton2("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }});
            }
            alertDialog.show();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, so the menu always treats the selection as handled.
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == R.id.help) {
            // Launch the Browser using a url
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.camservice.example/myipcam-help.html"));
            // Start the specified activity
            startActivity(browserIntent); 
        } else if (item.getItemId() == R.id.share) {
        	// Sharing needs the service address built from the user name. A custom FTP server has
        	// no known address.
        	if (isFtpUploadType()) {
        		messageTitle = "Share problem";
                message = "IP Cam address can not be determined for Custom FTP serve type";
                handler.post(messenger);
        	} else {
        		// Sharing is refused until capture has been started, so the shared address points
        		// to a camera that is running.
        		if (stopped) {
        			messageTitle = "Share problem";
                    message = "Please start the IP Cam to ensure it is ready for viewing and sharing";
        			handler.post(messenger);
        		} else {
		        	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	        		sharingIntent.setType("text/plain");
	        		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My IP Cam Address");
	        		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
	        				"http://www.camservice.example/" + preferences.getString("mydroidcam_user", "") + "/");
	        		startActivity(Intent.createChooser(sharingIntent, "Share via"));
        		}
        	}
        }
        return true;
    }
}
