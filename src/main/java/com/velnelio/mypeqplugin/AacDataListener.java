/*
 * Callback through which AudioCapture hands on each encoded AAC packet as bytes.
 */
package com.velnelio.mypeqplugin;

public interface AacDataListener {
	
	void onAacData(byte[] data);

}
