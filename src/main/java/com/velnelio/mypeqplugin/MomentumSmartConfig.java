/*
 * Runs one wireless provisioning attempt for a camera, starting from the constructor. The
 * constructor looks up the target network in the last scan to decide whether to send the password,
 * prepares the simpleConfig object with a ResultHandler, and then checks that the phone is on the
 * target SSID before starting. Starting waits for the phone to have an IP address, loads the SSID
 * and password into simpleConfig and begins the run. Results reach the page through sendResult,
 * which fills callbackTemplate with a success flag and a JSON detail; ResultHandler reports the
 * outcome of a started run.
 */
package com.velnelio.mypeqplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Locale;

public class MomentumSmartConfig {
	private static final int FIRST_MODE = 1;
	private static final int SECOND_MODE = 2;
	private static final int THIRD_MODE = 3;
	private static final int INITIAL_STATE = 0;
	/**
	 * An IP value of 0 means the phone has no address yet.
	 */
	static final int NO_IP_ADDRESS = 0;
	private String ssid;
	private String password;
	private com.realtek.simpleconfiglib.a_2 simpleConfig = new com.realtek.simpleconfiglib.a_2();
	private long configStartTime = 0;
	private long lastCheckTime = 0;
	private long lastScanTime = 0;
	private static final String LOG_TAG = "velnelioPlugin-MomentumSmartConfig";
	private boolean stopped = true;
	private Context context;
	private String deviceName;
	private String callbackTemplate;
	private boolean usePassword;

	public MomentumSmartConfig(Context context, String deviceName, String ssid, String password, String callbackTemplate) {
		this.context = context;
		this.ssid = ssid;
		this.password = password;
		this.deviceName = deviceName;
		this.callbackTemplate = callbackTemplate;

		// Returns null unless the phone is currently on this SSID and the SSID appears in the last
		// scan results. The password is sent unless the scan shows the network open.
		ScanResult result = findScanResult(this.ssid);
		// -1 when no scan result matches, which still sends the password; capabilities with none
		// of the known markers, such as "[ESS]", give 0 and send an empty password.
		int mode = result == null ? -1 : getSecurityType(result.capabilities);
		usePassword = mode != 0;
		
		this.simpleConfig.k();
		this.simpleConfig.a = new ResultHandler();
		this.simpleConfig.a(context);
		// Runs synchronously, so construction can block for the IP wait in startSmartConfig.
		checkNetwork();
	}
	public void checkNetwork() {
		String connectedSSID = this.simpleConfig.f();
		// Accepts the SSID both bare and wrapped in double quotes.
		if ((connectedSSID.equals(this.ssid)) || (connectedSSID.equals("\""+this.ssid+"\""))) {
			ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without a ConnectivityManager nothing starts and no result is sent.
			if (cm != null) {	
				startSmartConfig();
			}
		} else {
			sendResult(false, "{\"type\": 2}");
		}
		
	}
	public void stop() {
		this.simpleConfig.o();
		this.stopped = true;
	}
	public void startSmartConfig() {
		this.simpleConfig.a(true);
		// These fields are static, so the values apply to every instance; one manufacturer and
		// model pair gets a different value for f.
		com.realtek.simpleconfiglib.a_2.b = 120000;
		com.realtek.simpleconfiglib.a_2.c_3 = 0;
		com.realtek.simpleconfiglib.a_2.d_3 = 1;
		com.realtek.simpleconfiglib.a_2.e = 1000;
		com.realtek.simpleconfiglib.a_2.f = 0;
		if ((Build.MANUFACTURER.equalsIgnoreCase("Samsung")) && (Build.MODEL.equalsIgnoreCase("G9008"))) {
			com.realtek.simpleconfiglib.a_2.f = 10;
		}
		com.realtek.simpleconfiglib.a_2.g = 1;
		int ipAddress = this.simpleConfig.i();
		// Polls up to 10 more times, 300 ms apart, about 3 s in all on the calling thread; an
		// interrupt is printed and the polling goes on.
		int maxWait = 10;
		while ((maxWait > 0) && (ipAddress == NO_IP_ADDRESS)) {
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ipAddress = this.simpleConfig.i();
			maxWait--;
		}
		if (ipAddress == NO_IP_ADDRESS) {
			FileLogger.error(LOG_TAG, "Allocating IP");
			// A missing IP is reported with the same failure detail as being on the wrong network.
			sendResult(false, "{\"type\": 2}");
		} else {
			this.simpleConfig.j(); 
			this.simpleConfig.e("57289961");
			this.simpleConfig.f(null);
			this.simpleConfig.b(this.ssid);
			/*
			 *check security mode
			 */
			if (this.usePassword) {
				// usePassword was fixed in the constructor from the scan result.
				this.simpleConfig.c(this.password);
			} else {
				this.simpleConfig.c("");
			}
			this.simpleConfig.d(this.simpleConfig.g());
			// The start time is recorded and stopped cleared only once the run actually begins.
			this.configStartTime = System.currentTimeMillis();
			this.stopped = false;
			this.simpleConfig.a("", "");

		}

	}
	/**
	 * Returns a result only when the current connection's SSID, with quotes removed, equals ssid;
	 * the first scan result with the same name wins.
	 */
	private ScanResult findScanResult(String ssid) {
		WifiManager wm = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if ((wi != null) && (wi.getSSID() != null) && (wi.getSSID().replaceAll("\"", "").equals(ssid))) {
				List<android.net.wifi.ScanResult> scanResults = wm.getScanResults();
				if (scanResults != null) {
					for (android.net.wifi.ScanResult result : scanResults) {
						if (result.SSID.replaceAll("\"", "").equals(ssid)) {
							return result;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * WPA2 is tested before WPA because "WPA" is a substring of "WPA2"; for example
	 * "[WPA2-PSK-TKIP]" gives 6 and a bare "[WEP]" gives 0.
	 */
	private int getSecurityType(String capabilities) {
		int typeIndex = 0;
		String cap = capabilities.toUpperCase(Locale.US);
		if (cap.indexOf("WPA2") != -1) {
			if (cap.indexOf("WPA2-PSK-TKIP") != -1) {
				typeIndex = 6;
			} else if (cap.indexOf("WPA2-PSK-AES") != -1) {
				typeIndex = 7;
			} else if (cap.indexOf("WPA2-TKIP") != -1) {
				typeIndex = 10;
			} else if (cap.indexOf("WPA2-AES") != -1) {
				typeIndex = 11;
			} else if (cap.indexOf("WPA2-PSK-CCMP") != -1) {
				typeIndex = 12;
			} 
		} else if (cap.indexOf("WPA") != -1) {
			if (cap.indexOf("WPA-PSK-TKIP") != -1) {
				typeIndex = 4;
			} else if (cap.indexOf("WPA-PSK-CCMP") != -1) {
				typeIndex = 5;
			} else if (cap.indexOf("WPA-TKIP") != -1) {
				typeIndex = 8;
			} else if (cap.indexOf("WPA-CCMP") != -1) {
				typeIndex = 9;
			}
		} else if (cap.indexOf("WEP") != -1) {
			if (cap.indexOf("WEP_OPEN") != -1) {
				typeIndex = 2;
			} else if (cap.indexOf("WEP_SHARED") != -1) {
				typeIndex = 3;
			}
		}
		return typeIndex;
	}
	
	/**
	 * The template's first %s gets "true" or "false" and the second gets the details; with a null
	 * template nothing is sent.
	 */
	private void sendResult(boolean success, String details) {
		if(callbackTemplate!=null){
			velnelioPlugin.QueueJavascript(String.format(callbackTemplate, (success ? "true" : "false"), details));
		}
		
	}
		
	/**
	 * Message 0 stops the run and reports success with type 1; -1 stops it and reports failure
	 * with type 2; other codes are ignored.
	 */
	private class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case -1: 
				stop();
				sendResult(false, "{\"type\": 2}");
				break;
			case 0: 
				stop();
				sendResult(true, "{\"type\": 1}");
				break;
			default:
				break;
			}
		}
	}
}
