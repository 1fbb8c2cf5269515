package com.taltato.myipcam;

import android.hardware.Camera;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a picture size close to 4:3, the smallest that passes the pixel threshold and that the
 * camera accepts.
 */
public class CamUtil {

	/**
	 * Fallback sizes that are tried even when the supported-size list cannot be read.
	 */
	private static final List<int[]> standardSizes = Arrays.asList(new int[][] { { 640, 480 }, { 768, 576 }, { 800, 600 }, { 1024, 768 }, { 1152, 864 },
			{ 1152, 768 }, { 720, 480 }, { 800, 480 }, { 854, 480 } });

	public static void setCameraResolution(Camera camera, boolean hiQuality) throws Exception {
		Camera.Parameters params = camera.getParameters();
		List<int[]> testSizes = new ArrayList<int[]>(standardSizes);

		// try and add sizes from new API call
		try {
			// Called by reflection so the code still runs where the method is absent. Then only
			// the standard list is tried.
			Method pictureSizesMethod = params.getClass().getMethod("getSupportedPictureSizes");
			List<Camera.Size> supportedSizes = (List<Camera.Size>) pictureSizesMethod.invoke(params);
			if ((supportedSizes != null) && (!supportedSizes.isEmpty())) {
				for (Camera.Size s : supportedSizes) {
					testSizes.add(new int[] { s.width, s.height });
				}
			}
		} catch (Exception e) {
		}

		// sort to get first resolutions with the closest 4:3 ratio
		// then on equal ratio peek the smallest resolution
		Collections.sort(testSizes, new Comparator<int[]>() {
			@Override
			public int compare(final int[] s1, final int[] s2) {

				int result = 0;

				if ((s1[0] != s2[0]) || (s1[1] != s2[1])) {

					// ok we have different sizes
					// compute resolution ration to the ideal 4:3 and compare
					int s1ratioDif = Math.round(Math.abs((1.33f - ((float) s1[0] / s1[1]))) * 100);
					int s2ratioDif = Math.round(Math.abs((1.33f - ((float) s2[0] / s2[1]))) * 100);

					if (s1ratioDif != s2ratioDif) {

						// the closest-to-4:3 comes first
						result = s1ratioDif - s2ratioDif;

					} else {

						// equal ratio diff => prefer the smaller one
						int pixels1 = s1[0] * s1[1];
						int pixels2 = s2[0] * s2[1];
						// At equal ratio distance, fewer pixels sort first.
						result = pixels1 - pixels2;
					}
				}

				return result;
			}
		});

		// set the supported resolution chosen by the comparator
		Exception lastException = null;
		for (int[] size : testSizes) {
			// skip too small resolutions
			int pixels = size[0] * size[1];
			// 640x480 = 307200 passes the normal limit. With hiQuality, 800x600 = 480000 is
			// skipped and 1024x768 = 786432 passes.
			if (pixels < (hiQuality ? 700000 : 300000)) {
				continue;
			}
			try {
				// The first accepted size wins. A later success clears any earlier failure.
				params.setPictureSize(size[0], size[1]);
				camera.setParameters(params);
				lastException = null;
				break;
			} catch (Exception e) {
				lastException = e;
			}
		}

		// we could not set any of the test...
		if (lastException != null) {
			throw lastException;
		}
	}
	
}
