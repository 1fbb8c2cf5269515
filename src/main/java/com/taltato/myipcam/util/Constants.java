/*
 * Intent action names for starting and stopping the IP camera, as a public pair and an internal
 * pair; the class is abstract, so it cannot be instantiated directly.
 */
package com.taltato.myipcam.util;

public abstract class Constants
{
	public static final String INTENT_ACTION_START_IP_CAM = "com.taltato.myipcam.START_IP_CAM";
	
	public static final String INTENT_ACTION_STOP_IP_CAM = "com.taltato.myipcam.STOP_IP_CAM";
	
	public static final String INTENT_INTERNAL_ACTION_START_IP_CAM = "com.taltato.myipcam.INTERNAL.START_IP_CAM";
	
	public static final String INTENT_INTERNAL_ACTION_STOP_IP_CAM = "com.taltato.myipcam.INTERNAL.STOP_IP_CAM";
}
