/*
 * Works out the wait in seconds before the next upload. FTP uses the configured upload_rate
 * unchanged. The other service gets a per-day counter kept in SharedPreferences, and once more
 * than 100 uploads have been counted that day, its minimum delay rises from 30 s to 300 s.
 */
package com.taltato.myipcam;

import android.content.SharedPreferences;

/**
 * Computes the delay (in seconds) before the next upload, limiting the rate of
 * MyDroidCam uploads by the number of uploads done in the current day.
 *
 */
public class UploadDelayUtil {

    /**
     * 86,400,000 milliseconds, which fits in an int.
     */
    private static final int MILLIS_IN_DAY = 1000 * 60 * 60 * 24;

    private static final int BELOW_THRESHOLD_DELAY = 30;
    private static final String UPLOAD_COUNT_KEY = "mdc_upload_count";
    private static final String UPLOAD_DAY_KEY = "mdc_upload_day";
    private static final int COUNT_THRESHOLD = 100;
    private static final int OVER_THRESHOLD_DELAY = 5 * 60; // 5m




    public static int getNextDelay(SharedPreferences sharedPreferences) {
        int requestedDelay = Integer.parseInt(sharedPreferences.getString("upload_rate", "60"));
        // Any upload_type other than "FTP", including an unset one, takes the counted path.
        return isFtpUploadType(sharedPreferences)
                ? requestedDelay
                : getMyIpCamDelay(requestedDelay, sharedPreferences);
    }

    private static int getMyIpCamDelay(int requestedDelay, SharedPreferences sharedPreferences) {
        int uploadCount = updateAndGetUploadCount(sharedPreferences);
        // For example, with a requested delay of 60, call 50 returns max(60, 30) = 60, and call
        // 101 returns max(60, 300) = 300.
        int minimum = uploadCount > COUNT_THRESHOLD ? OVER_THRESHOLD_DELAY : BELOW_THRESHOLD_DELAY;
        return Math.max(requestedDelay, minimum);
    }

    /**
     * Gets how many uploads have been done today with MyDroidCam service, and updates it.
     * @param sharedPreferences
     * @return a value between 1 and N.
     */
    private static int updateAndGetUploadCount(SharedPreferences sharedPreferences) {
        // The day check runs first, so the first call of a new day starts again from 0 and returns
        // 1.
        checkUploadDay(sharedPreferences);
        int count = sharedPreferences.getInt(UPLOAD_COUNT_KEY, 0);
        // Every call counts as one upload whether or not an upload follows.
        sharedPreferences.edit().putInt(UPLOAD_COUNT_KEY, count + 1).commit();
        return count + 1;
    }

    /**
     * Clears UPLOAD_COUNT_KEY and stores the current day in UPLOAD_DAY_KEY
     * if the stored day is not today.
     * @param sharedPreferences
     */
    private static void checkUploadDay(SharedPreferences sharedPreferences) {
        // Days are counted since the epoch in UTC, so the reset happens at UTC midnight. The -1
        // default forces a reset on first use.
        int currentDayOfEpoch = (int) (System.currentTimeMillis() / MILLIS_IN_DAY);
        int storedDayOfEpoch = sharedPreferences.getInt(UPLOAD_DAY_KEY, -1);
        if (storedDayOfEpoch != currentDayOfEpoch) {
            sharedPreferences.edit()
                    .putInt(UPLOAD_DAY_KEY, currentDayOfEpoch)
                    .remove(UPLOAD_COUNT_KEY)
                    .commit();
        }
    }

    private static boolean isFtpUploadType(SharedPreferences sharedPreferences) {
        return "FTP".equals(sharedPreferences.getString("upload_type", "MY_DROID_CAM"));
    }

}
