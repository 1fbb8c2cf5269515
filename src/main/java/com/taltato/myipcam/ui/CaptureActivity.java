/*
 * Screen with start and stop buttons that toggles a capturing flag and keeps each button's enabled
 * state in line with it. onCreate first sets the layout, then looks up the buttons, then attaches
 * the click listeners; this order is required, because findViewById needs the layout and the
 * listeners need the button references.
 */
package com.taltato.myipcam.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taltato.myipcam.R;

public class CaptureActivity extends Activity
{
	private Button startButton;
	private Button stopButton;
	
	/**
	 * Starts false; arrangeControls does not run until the first state change, so until then both
	 * buttons keep the enabled states given by the layout.
	 */
	private boolean capturing;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        
        bindControls();
        bindActions();
    }
    
    private void bindControls()
    {
    	startButton = (Button)findViewById(R.id.startButton);    	
    	stopButton = (Button)findViewById(R.id.stopButton);
    }
    
    private void bindActions()
    {
    	startButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			startCapture();
    		}
    	});
    	
    	stopButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			stopCapture();
    		}
    	});    	
    }
    
    protected void stopCapture()
	{
    	// The guard makes a repeated stop a no-op, so arrangeControls only runs when the state
    	// actually changes.
    	if (capturing)
    	{
    		capturing = false;
    		arrangeControls();
    	}		
	}
    
    protected void startCapture()
	{
    	if (!capturing)
    	{
	    	capturing = true;
	    	arrangeControls();
    	}
	}
    
    private void arrangeControls()
    {
    	// Once this runs, exactly one button is enabled: the one that would change the current
    	// state.
    	startButton.setEnabled(!capturing);
    	stopButton.setEnabled(capturing);
    }
}
