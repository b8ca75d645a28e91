package com.midaro.app;

/**
 * Callbacks from the adapter drivers' connect(). Each connect() call ends in either
 * onAdapterConnected or onAdapterConnectionError.
 */
public interface AdapterConnectionListener {

	/**
	 * Values passed as errorNum. The connect() code here reports only ERROR_INTERFACE and
	 * ERROR_ENDPOINTS.
	 */
	public static final int ERROR_DEVICE_CONNECTION = 0;
	public static final int ERROR_INTERFACE = 1;
	public static final int ERROR_CLAIM_INTERFACE = 2;
	public static final int ERROR_ENDPOINTS = 3;
	public static final int ERROR_UNKNOWN_IDS = 4;

	/**
	 * if the application is a GUI, it's recommended to handle this function
	 * with runOnUiThread(new Runnable() {...} to avoid GUI error messages
	 * 
	 * @param adapter
	 *            instance of the connected adapter
	 */
	public void onAdapterConnected(USB2SerialAdapter adapter);

	/**
	 * may occur due to various reasons
	 * 
	 * if the application is a GUI, it's recommended to handle this function
	 * with runOnUiThread(new Runnable() {...} to avoid GUI error messages
	 * 
	 * @param errorNum
	 *            one of the ERROR_ constants
	 * @param description
	 *            readable description of the error
	 */
	public void onAdapterConnectionError(int errorNum, String description);
}
