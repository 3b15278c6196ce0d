/*
 * Sends Wi-Fi credentials to a camera through LinkIPC's smart-config sending, then repeatedly
 * searches the network until a device with the expected serial number answers. The constructor
 * stores the network name, password and serial, starts a handler thread, initialises the device
 * SDK and calls startSearch; later steps run as tasks on that thread. startSearch checks that the
 * phone is on the target network, builds and sends the config packet, and hands off to
 * scheduleSearch, which restarts a device search every second. The SDK calls invoke for each
 * device it finds. A serial match reports success; a missing network or too many attempts reports
 * failure, each through notifyJs and the optional SmartConfigCallback.
 */
package com.velnelio.mypeqplugin;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.CB_fSearchDevicesCB;
import com.company.NetSDK.DEVICE_NET_INFO_EX;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_PARAM;
import com.mm.android.lc.smartConfig.LinkIPC;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DahuaSmartConfig implements CB_fSearchDevicesCB {
    private static final String TAG = "velnelioPlugin-DahuaSmartConfig";

    /**
     * The search steps, including each repeat, run in order on this handler thread, which is where
     * searchHandle and searchAttempts are changed.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    
    
    /**
     * scheduleSearch checks the count before incrementing it, so searches start for counts 0
     * through 90. That is 91 searches, about 91 seconds at one per second, and the next call
     * reports the timeout.
     */
    private static final int MAX_SEARCH_ATTEMPTS = 90;
    
    private LinkIPC linkIpc;
    /**
     * 0 means no device search is running.
     */
    private long searchHandle = 0;
    
    private long searchAttempts = 0;
    private Context appContext;
    
    private SmartConfigCallback resultCallback;
    
    /**
     * Format with two %s slots: first the success flag as true or false, then the event JSON.
     */
    private String jsCallbackFormat;
    
    public  interface SmartConfigCallback{
        public void onResult(boolean success);
    }
    
    
    
    public void stop() {
        stopSearch();
    }
    

    /**
     * Handler.post only calls run on the handler thread; the Thread object is never started as a
     * thread of its own. If the network is not found, type 2 is sent. Otherwise the packet is sent
     * once and the searches repeat, counting from attempt 0.
     */
    public void startSearch() {
    	FileLogger.debug(TAG, "Dahua Start");
        handler.post(new Thread() 
        {        	
            @Override
            public void run() {
                ScanResult newScanResult = findScanResult(ssid);
                if (newScanResult == null) {
                	notifyJs(false, "{\"type\": 2}");
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                } else {
                    // Detects network security type
                    securityType = parseSecurityType(newScanResult.capabilities);            
                    
                    //start smartConfig send packets of UDP
                    sendConfigPacket();
                    
                    //started to reset the number of times to retry
                    searchAttempts = 0;
                    //recursive smartSearch call
                    scheduleSearch(true);                    
                }
            }
        });
    }    
    
    private int securityType;
    private String ssid;
    private String password;
    private String serialNumber;
    
    /**
     * startSearch runs last, so every field is set before the handler thread reads them.
     */
    public DahuaSmartConfig(Context context, String deviceId, String ssid, String password, String jsCallbackFormat)
    {    
    	appContext = context;
        this.ssid = ssid;
        this.password = password;
        this.serialNumber = deviceId;
        this.jsCallbackFormat = jsCallbackFormat;

        linkIpc = new LinkIPC();
        this.handlerThread = new HandlerThread("SmartConfigHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper()) {
            @Override
            public void handleMessage(final Message message) {
            }
        };
        
        
        // The SDK is initialised and its network parameters are set before startSearch posts the
        // first search. The disconnect callback only logs.
        INetSDK.Init(new CB_fDisConnect() {						
			@Override
			public void invoke(long loginHandle, String ip, int port) {
				FileLogger.info(TAG, "invoke");
			}
		});
        INetSDK.SetOptimizeMode(1, null);
        NET_PARAM stParam = new NET_PARAM();
        stParam.nWaittime = 10000;
        stParam.nConnectTime = 3000;
        stParam.nSubConnectSpaceTime = 50;
        stParam.nGetConnInfoTime =10000;
        stParam.byNetType =1;
        INetSDK.SetNetworkParam(stParam);  
        
        startSearch();
    }
    
	private void scheduleSearch(final boolean repeat)
	{  
		if( searchAttempts > MAX_SEARCH_ATTEMPTS ) {
			FileLogger.debug(TAG, "Dahua Timeout");
			FileLogger.info(TAG, "Search timeout");
			notifyJs(false, "{\"type\": 3}");
			if (resultCallback != null) {
	            resultCallback.onResult(false);
	        }
            return;
        }

        // Each attempt stops the previous search handle before starting a new one, so this object
        // has at most one search running.
        if(searchHandle != 0) {
           INetSDK.StopSearchDevices(searchHandle);
           searchHandle= 0;
        }

        searchHandle = INetSDK.StartSearchDevices( this );
        searchAttempts ++;
        
        // The repeat posts itself again every 1000 ms until the attempt limit is reached or
        // stopSearch clears the handler's queue.
        if (repeat){
            //search again in 1s
            handler.postDelayed(new Thread() {
            	@Override
            	public void run() {                      
            		scheduleSearch(repeat);
            	}
            }, 1000);
        }
	}
	
    /**
     * Returns a scan result only when the phone is currently connected to the target network and
     * the last scan list has an entry with the same name. No new scan is requested. Android
     * reports the connected SSID in double quotes, so quotes are stripped before comparing. The
     * first matching entry wins; null covers every other case, including being connected to a
     * different network.
     */
    private ScanResult findScanResult(String ssid) {
        WifiManager wifiManager = (WifiManager) appContext
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            // verifying if is connected on the correct network
            WifiInfo wifiConnectedInfo = wifiManager.getConnectionInfo();
            if (wifiConnectedInfo != null) {
                String networkConnectedSSID = wifiConnectedInfo.getSSID();
                if (networkConnectedSSID != null) {
                    if (networkConnectedSSID.replaceAll("\"", "").equals(ssid)) {
                        List<ScanResult> scanResults = wifiManager.getScanResults();

                        if (scanResults != null) {
                            // looks for the results of the scan
                            for (final Iterator<ScanResult> wifis = scanResults.iterator(); wifis.hasNext(); ) {
                                final ScanResult result = wifis.next();
                                if (result.SSID.replaceAll("\"", "").equals(ssid)) {
                                   return result;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    
    private void stopSearch() {
        FileLogger.debug(TAG, "Dahua Stop");
    	// Pending repeats are cleared before the stop is posted, and again by the stop on the
    	// handler thread, since a search running there may post its repeat after this first clear.
    	handler.removeCallbacksAndMessages(null);
        
        handler.post(new Thread() 
        {        	
            @Override
            public void run() {
                // Pairs with the native_multi_start call in sendConfigPacket and runs before the
                // device search handle is stopped.
                linkIpc.native_multi_stop();  
                if(searchHandle != 0) {
                    INetSDK.StopSearchDevices(searchHandle);
                    searchHandle= 0;
                 }
                handler.removeCallbacksAndMessages(null);
            }
        });        
    }
    
    /**
     * Packet layout: one fixed leading byte, the security type, then the network name, password
     * and serial, each preceded by a one-byte length. An empty or null password gets length 0 and
     * no bytes. Example: name "home", password "secret12" and a 10-character serial give
     * 1+1+1+4+1+8+1+10 = 27 bytes.
     */
    private void sendConfigPacket()
    {
    	//Prepare packet fields
        byte ssLen = (byte)(ssid.getBytes().length);
        byte[] ssidBytes = ssid.getBytes();
        
        byte pwLen = (byte)(TextUtils.isEmpty(password)? 0: password.getBytes().length);
        byte[] passwordBytes = TextUtils.isEmpty(password) ? null : password.getBytes();

        byte serialLen = (byte)(serialNumber.getBytes().length);
        byte[] serialBytes = serialNumber.getBytes();                
            
        //Send Smart Config 
        final ByteBuffer bb = ByteBuffer.allocate(0xFF);
        bb.put((byte) (0x10));
        bb.put((byte) (securityType));
        bb.put(ssLen);
        bb.put(ssidBytes);
        bb.put(pwLen);
        if (passwordBytes != null) {
            bb.put(passwordBytes);
        }
        bb.put(serialLen);
        bb.put(serialBytes);
        
        // flip sets the limit to the number of bytes written, so only those bytes are copied out
        // and sent.
        bb.flip();
        byte[] data = new byte[bb.limit()];
        bb.get(data, 0, data.length);
        linkIpc.native_multi_start(data);            
    }

    /** Detects network security type from capabilities field */
    private int parseSecurityType(String capabilities)
    {
        int securityType = 0;
        // WPA2 is tested before WPA because every WPA2 string also contains "WPA". Within a family
        // the first matching pattern wins, and a family member that matches none of them returns
        // 0, the same as an open network. Example: "[WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][ESS]"
        // contains WPA2-PSK-TKIP and gives 6.
        String cap = capabilities.toUpperCase(Locale.US);

        if (cap.indexOf("WPA2") != -1) {
            // WPA2
            if (cap.indexOf("WPA2-PSK-TKIP") != -1) {
                securityType = 6;
            } else if (cap.indexOf("WPA2-PSK-AES") != -1) {
                securityType = 7;
            } else if (cap.indexOf("WPA2-TKIP") != -1) {
                securityType = 10;
            } else if (cap.indexOf("WPA2-AES") != -1) {
                securityType = 11;
            } else if (cap.indexOf("WPA2-PSK-CCMP") != -1) {
                securityType = 12;
            }
        } else if (cap.indexOf("WPA") != -1) {
            // WPA
            if (cap.indexOf("WPA-PSK-TKIP") != -1) {
                securityType = 4;
            } else if (cap.indexOf("WPA-PSK-CCMP") != -1) {
                securityType = 5;
            } else if (cap.indexOf("WPA-TKIP") != -1) {
                securityType = 8;
            } else if (cap.indexOf("WPA-CCMP") != -1) {
                securityType = 9;
            }
        } else if (cap.indexOf("WEP") != -1) {
            // WEP
            if (cap.indexOf("WEP_OPEN") != -1) {
                securityType = 2;
            } else if (cap.indexOf("WEP_SHARED") != -1) {
                securityType = 3;
            }
        } else {
            // OPEN
            securityType = 0;
        }

        return securityType;
    }
    
    public void setResultCallback(SmartConfigCallback callback)
    {
        resultCallback = callback;
    }

    @Override
    public void invoke(DEVICE_NET_INFO_EX devNetInfoEx) {
    	// The SDK calls this for each device a search reports. Only an exact serial match reports
    	// success and stops the search; other devices are logged and the repeats continue.
    	String sn = bytesToString(devNetInfoEx.szSerialNo);
        FileLogger.info(TAG, "invoke with serial number = "+ sn);
    	if(serialNumber.equals(sn))
    	{
            FileLogger.debug(TAG, "Dahua Found");
    		notifyJs(true, "{\"type\": 1}");
            if (resultCallback != null) {
                resultCallback.onResult(true);
            }
            stopSearch();
    	}
    }


    /**用于从byte[]到String的转化
     */
    public String bytesToString(byte[] b){
        String s = "";
        try{
            s = new String(b,"utf-8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        // The serial arrives in a fixed-size byte array, so the text is cut at the first NUL
        // character; indexOf(0) searches for character code 0.
        int ret = s.indexOf(0);
        if (ret != -1){
            s = s.substring(0,ret);
        }
        return s;
    }
    
    private void notifyJs(final boolean success, final String value) {
        if (this.jsCallbackFormat != null) velnelioPlugin.QueueJavascript(String.format(this.jsCallbackFormat, success ? "true" : "false", value));
    }
    
}
