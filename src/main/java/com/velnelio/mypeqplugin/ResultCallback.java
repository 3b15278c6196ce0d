package com.velnelio.mypeqplugin;

/**
 * 
 * Receives a single string result.
 *
 */
public interface ResultCallback {
	
	/**
	 * Implementations may receive an empty string when no value was produced.
	 */
	void onResult(String result);
	
}
