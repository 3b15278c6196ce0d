/*
 * Runs a Wi-Fi provisioning session through the shared Discovery instance and reports the outcome
 * to JavaScript through a format-string callback. The constructor starts a background handler
 * thread and registers a Discovery listener that ends the session and reports success on a notify,
 * or on a scan answer whose ext equals the target MAC. sendConfig opens a listening port and
 * attaches it as extra data when it is not the default. It then starts poll, which alternates
 * config and scan rounds on the handler with growing delays. retryCount and searching carry the
 * loop state between rounds.
 */
package com.velnelio.mypeqplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.altevel.discovery.Discovery;

public class SmartplugConfigManager {


	static final int TYPE_NONE = 0;

	private final static int TYPE_SUCCESS = 1;
	private final static int TYPE_RUNNING = 2;
	private final static int TYPE_TIMEOUT = 3;
	private final static int TYPE_IDLE = 0;

	private final static String LOG_TAG = "velnelioPlugin-SmartplugConfig";

	private Context context = null;
	private Handler handler = null;
	private HandlerThread handlerThread = null;
	private int retryCount = 0;
	private boolean searching = false;


	private String ssid;
	private String password;
	private String targetMac;
	private String jsCallback;

	public SmartplugConfigManager(Context context,String targetMac,String ssid,String password,String jsCallback){
		this.context=context;
		handlerThread = new HandlerThread("SmartConfigHandlerThread");
		handlerThread.start();

		// Bound to the background looper so every delayed poll round runs on that thread;
		// handleMessage stays empty because only posted runnables are used.
		handler = new Handler(handlerThread.getLooper()){
			@Override
			public void handleMessage(Message msg) {

			}
		};

		this.ssid=ssid;
		this.password=password;
		this.targetMac=targetMac;
		this.jsCallback=jsCallback;
		Discovery.getInstance().setListener(new Discovery.Listener() {
			@Override
			public void onNotify(String ip, String mac, String ver, String cap, String ext)
			{
				stopSmartConfig();
				FileLogger.info(LOG_TAG,"smartplugConfig onSmartFoundalso");
				notifyJs(true, "{\"type\": " + TYPE_SUCCESS + "}");

			}

			@Override
			public void onScanAnswer(String ip, String mac, String ver, String cap, String ext)
			{
				// the last value reported for a changed device is matched against the target MAC
				if (ext.length() > 0)
				{
					if (ext.equals(SmartplugConfigManager.this.targetMac))
					{
						stopSmartConfig();
						notifyJs(true, "{\"type\": " + TYPE_SUCCESS + "}");
					}
				}
			}

		});
	}


	public void startIfConnected() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			sendConfig();
		}
	}

	/**
	 * Dropping all pending callbacks cancels the next scheduled poll round, which ends the retry
	 * loop.
	 */
	public void stopSmartConfig() {
		handler.removeCallbacksAndMessages(null);
		Discovery.getInstance().stop();
	}

	public void sendConfig(){
		byte[] btData = new byte[10];

		int localport = Discovery.getInstance().startListening(0);

		// 25010 is the default UDP port; any other port is sent along with the config data
		if (localport != 25010)
		{
			// Flag byte 1, then the port low byte first; for port 30000 this gives 30000 % 256 =
			// 48 and 30000 / 256 = 117, three bytes in all.
			btData[0] = 1;
			btData[1] = (byte)((localport) % 256);
			btData[2] = (byte)((localport) / 256);
			Discovery.getInstance().setExtraData(btData, 3);
		}
		else
			Discovery.getInstance().setExtraData(null, 0);

		poll();

	}

	public void poll(){
		// Every round first makes the same stop() call that stopSmartConfig uses, before starting its
		// own step.
		Discovery.getInstance().stop();
		// The delays run 10 s config, 5 s scan, 20 s, 10 s, and so on; after the fifth config
		// round (50 s) this branch fires before any fifth scan.
		if (retryCount > 4) {
			FileLogger.info(LOG_TAG,"==== config time out ====");//配置超时!
			// No further round is posted here, so the loop stops after the timeout report.
			notifyJs(false, "{\"type\": " + TYPE_TIMEOUT + "}");
		}
		else if (searching) {
			FileLogger.info(LOG_TAG,"Searching");
			searching = false;
			handler.postDelayed(new Thread(){
				@Override
				public void run() {
					poll();
				}
			}, 5000 * retryCount);
			Discovery.getInstance().startScan();
		}
		else {
			FileLogger.info(LOG_TAG,"DoingConfig");
			retryCount++;
			searching = true;
			handler.postDelayed(new Thread(){
				@Override
				public void run() {
					poll();
				}
			}, 10000 * retryCount);
			Discovery.getInstance().startConfig(ssid, password, 10000*retryCount);


		}

	}

	/**
	 * jsCallback must hold two format slots: the first gets "true" or "false", the second the JSON
	 * payload.
	 */
	private void notifyJs(boolean success, String json) {
		if (jsCallback != null) {
			velnelioPlugin.QueueJavascript(String.format(jsCallback, success ? "true" : "false", json));
		}
	}




}
