/*
 * Runs one Wi-Fi provisioning session for a nearby device on a background HandlerThread.
 * startConfig stores the SSID, password, serial and JavaScript callback format, then starts a
 * packet-sending thread under a multicast lock and plays an audio file built from the SSID and
 * buildConfigPacket bytes, replaying it every 5 s after each playback ends. It also starts SADP
 * discovery 3 s later and arms a 2-minute timeout. Discovered serials are passed to
 * ConfigCallback.onDeviceFound. If setConfigSucceeded(true) has not been called when the timeout
 * fires, the session queues a failure JavaScript callback, calls onConfigTimeout, and stopConfig
 * tears everything down.
 */
package com.velnelio.mypeqplugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.hikvision.sadp.DeviceFindCallBack;
import com.hikvision.sadp.SADP_DEVICE_INFO;
import com.hikvision.sadp.Sadp;

import java.io.File;
import java.io.FileInputStream;

public class EzWifiConfigManager {

    private static final String LOG_TAG = "EZWiFiConfig";

    private static final long SADP_RETRY_INTERVAL_MS = 60000;
    /**
     * 2 × 60 × 1000 = 120000 ms, the delay of the timeout message (what = 1) that startConfig
     * arms.
     */
    private static final int CONFIG_TIMEOUT_MS = 2 * 60 * 1000;
    private Context context;
    /**
     * Set by startConfig and cleared by stopConfig; the playback thread checks it once before it
     * sets up the player.
     */
    private boolean running = false;
    private com.hikvision.wifi.a.f smartConfig;
    private ConfigCallback callback;

    private String ssid, password, serialNumber;

    /**
     * Reset to false by each startConfig and changed only through setConfigSucceeded; the timeout
     * handler reports failure only while it is false.
     */
    private boolean configSucceeded;

    static EzWifiConfigManager instance = null;

    private Sadp sadp = null;
    /**
     * Starts true so stopSadp does nothing until a start has succeeded; startSadp writes it on the
     * handler thread while stopSadp may read it on another thread.
     */
    private volatile boolean sadpStopped = true;
    private HandlerThread handlerThread = null;
    /**
     * Carries the timeout (what = 1), the audio replay (what = 2) and the delayed SADP start, all
     * run on handlerThread's looper.
     */
    private Handler handler = null;
    private MediaPlayer mediaPlayer;
    private String maskIpAddress;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Filled by String.format with "true" or "false" first and a JSON message second; when null,
     * no JavaScript callback is queued.
     */
    private String callbackFormat;

    private static final int STATUS_IDLE = 0;
    private static final int STATUS_SENDING = 1;
    private static final int STATUS_SUCCESS = 2;
    private static final int STATUS_ERROR = 3;
    private static final int SECURITY_OPEN = 1;
    private static final int SECURITY_WEP = 2;
    private static final int SECURITY_WPA = 3;
    /**
     * 1 << 7 = 128, which becomes -128 when cast to byte; written to byte 0 of the config packet
     * when the security type is empty or not recognised.
     */
    private static final int SECURITY_UNKNOWN_FLAG = 1 << 7;
    private static final int SECURITY_WPA2 = 1 << 0;
    private static final int SECURITY_MIXED = 1 << 1;


    public EzWifiConfigManager(Context context) {

        this.context = context;
        sadp = Sadp.getInstance();
        handlerThread = new HandlerThread("SmartConfigHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    // config timeout
                    case 1:
                        // Any other queued timeout is cleared too, so the timeout fires once.
                        handler.removeMessages(1);
                        if(!configSucceeded){
                            FileLogger.debug(LOG_TAG,"EZ Time out");
                            sendCallback(false, "{\"type\": " + STATUS_ERROR + "}");
                            if(null != callback){
                                callback.onConfigTimeout();
                            }
                            stopConfig();
                        }
                        break;
                    // replay the voice wave
                    case 2:
                        startVoiceWave();
                        break;
                }
            }
        };
    }

    /**
     * Keeps one manager per process; the Context from the first call is kept, and later arguments
     * are ignored.
     */
    public static synchronized EzWifiConfigManager getInstance(Context context){
        if(instance == null){
            instance = new EzWifiConfigManager(context);
        }
        return instance;
    }

    public void startConfig(String serial, String ssid, String password ,String callbackFormat){
        FileLogger.debug(LOG_TAG,"EZ start config");
        this.ssid = ssid;
        this.password = password;
        this.serialNumber = serial;
        this.callbackFormat = callbackFormat;
        running = true;
        configSucceeded = false;
        startSmartConfig();
        // SADP starts 3 s after sending begins; stopConfig removes this posted start with the
        // messages, so a stop within those 3 s keeps SADP from starting.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSadp();
            }
        },3000);

        startVoiceWave();
        // Drops any countdown still pending from an earlier start, so the single timeout runs a
        // full 120 s from this call.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1,CONFIG_TIMEOUT_MS);
    }

    /**
     * smartConfig and maskIpAddress are created on the first session only and reused afterwards;
     * the multicast lock is taken before the sending thread starts; the result is always 0.
     */
    private int startSmartConfig() {

        if(null == smartConfig){
            maskIpAddress = com.hikvision.wifi.a.a_2.a(context.getApplicationContext());
            smartConfig = new com.hikvision.wifi.a.f(context,maskIpAddress);
            FileLogger.debug(LOG_TAG, ssid + " " + maskIpAddress);
        }
        acquireMulticastLock();

        // Sending runs off the caller's thread, and sendConfigPacket is synchronized, so
        // overlapping starts send one after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendConfigPacket();
            }
        }).start();

        return 0;
    }

    /**
     * Can run on the handler thread (from the timeout) or on the caller's thread; always returns
     * 0.
     */
    public int stopConfig(){
        running = false;
        handler.removeMessages(1);
        handler.removeMessages(2);
        // and the SADP start that startConfig posts
        handler.removeCallbacksAndMessages(null);
        releaseMulticastLock();
        if(smartConfig != null) {
            smartConfig.a();
            FileLogger.debug(LOG_TAG,"stopConfig is invoked...");
        }
        stopVoiceWave();
        stopSadp();
        return 0;
    }

    public void setConfigSucceeded(boolean succeeded){
        configSucceeded = succeeded;
    }

    private WifiManager.MulticastLock multicast;

    private void startVoiceWave() {
        FileLogger.debug(LOG_TAG,"start voicewave config");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File voiceFile = new File(context.getCacheDir(), "voicemsg11.wav");
                boolean result = com.ezviz.utils.d.a(voiceFile.getAbsolutePath(),
                        ssid.getBytes(), buildConfigPacket(context, ssid, password), 0);
                FileLogger.debug("startVoiceWaveConfig","生成声波文件："+result);
                if (result) {
                    new Thread(new Runnable() {
                        public void run() {
                            // A replay that is already running when stopConfig clears the flag
                            // returns here without touching the player.
                            if (running) {

                                try {
                                    // The player from the previous round is reset and reused; it
                                    // is created only when stopVoiceWave has released it or none
                                    // exists yet.
                                    if (mediaPlayer != null) {
                                        mediaPlayer.reset();
                                    }

                                    if (mediaPlayer == null) {
                                        mediaPlayer = new MediaPlayer();
                                    }
                                    FileInputStream voiceStream = new FileInputStream(voiceFile);
                                    try {
                                        mediaPlayer.setDataSource(voiceStream.getFD());
                                    } finally {
                                        // The stream can be closed right after setDataSource
                                        // returns, because MediaPlayer does not need the
                                        // descriptor kept open after that call.
                                        voiceStream.close();
                                    }
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    mediaPlayer.setLooping(false);
                                    mediaPlayer.prepareAsync();
                                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        public void onPrepared(MediaPlayer player) {
                                            player.start();

                                        }
                                    });

                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        public void onCompletion(MediaPlayer player) {
                                            // Sends message 2 after 5 s, which calls
                                            // startVoiceWave again and rebuilds and replays the
                                            // file until stopConfig removes the message.
                                            handler.sendEmptyMessageDelayed(2,5000);
                                        }
                                    });

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    FileLogger.debug("startVoiceWaveConfig","播放器设置声音失败："+e.getMessage());
                                }
                            }
                        }
                    }).start();
                }
            }
        }).start();
    }

    /**
     * Nulling the player makes the next startVoiceWave create a fresh one instead of resetting a
     * released player.
     */
    private void stopVoiceWave() {
        if (mediaPlayer != null) {
            FileLogger.debug(LOG_TAG,"stopVoiceWaveConfig");
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private synchronized int sendConfigPacket() {

        // The returned code is matched against 2 (success), 3 (error) and 1 (sending) for logging
        // only; the sending thread ignores it.
        int result = smartConfig.a(ssid, password);
        if (result == STATUS_SUCCESS) {
            FileLogger.debug(LOG_TAG, "maskIpAddress: " + maskIpAddress + "      ssid: " + ssid);
        } else if (result == STATUS_ERROR) {
            FileLogger.debug(LOG_TAG,"error");
        } else if (result == STATUS_SENDING) {
            FileLogger.debug(LOG_TAG,"sending");

        }
        return result;
    }

    private void acquireMulticastLock(){
        // A lock is created and acquired only when none is held; releaseMulticastLock nulls it, so
        // each session takes and releases exactly one acquire.
        if(null == multicastLock) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifiManager.createMulticastLock("ez_config_demo_multicate_lock");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }
    }

    private void releaseMulticastLock(){

        if(null != multicastLock) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    public void setCallback(ConfigCallback callback) {
        this.callback = callback;
    }

    /**
     * Clears earlier SADP state before starting with deviceFindCallback; returns false when sadp
     * is null or the start fails, and sadpStopped then stays true.
     */
    public boolean startSadp() {
        boolean result = false;
        if(null != sadp){
            FileLogger.debug(LOG_TAG,"SADP_GetLastError  "+sadp.SADP_GetLastError());
            sadp.SADP_Clearup();
            result = sadp.SADP_Start_V30(deviceFindCallback);
            FileLogger.debug(LOG_TAG,"SADP_Start_V30  "+result);
            if (result) {
                sadpStopped = false;
                sadp.SADP_SetAutoRequestInterval(5);
            }
        }
        return result;
    }

    public synchronized boolean stopSadp() {
        boolean result = false;
        if (null != sadp && !sadpStopped) {
            result = sadp.SADP_Stop();
            FileLogger.debug(LOG_TAG, "SADP_Stop  "+result);
            // Marked stopped even when SADP_Stop returns false, so the stop is not retried.
            sadpStopped = true;
        }

        return result;
    }

    // Layout: [0] security type, [1..6] MAC address bytes, [7..] password bytes
    public static byte[] buildConfigPacket(Context context, String ssid, String password) {
        byte[] passwordBytes = null;
        if (!TextUtils.isEmpty(password)) {
            // getBytes() uses the platform default charset.
            passwordBytes = password.getBytes();
        }
        int len = passwordBytes == null ? 0 : passwordBytes.length;

        byte[] configPassword = new byte[len + 7];
        try {
            String security = WifiUtils.getSecurityType(context, ssid);
            // Open maps to 0, WEP to 1, and WPA or WPA2 to 2; anything else, including an empty
            // result, maps to 0x80.
            if (TextUtils.isEmpty(security)) {
                configPassword[0] = (byte) SECURITY_UNKNOWN_FLAG;
            } else if (security.equals("Open")) {
                configPassword[0] = 0;
            } else if (security.equals("WEP")) {
                configPassword[0] = 1;
            } else if (security.equals("WPA") || security.equals("WPA2")) {
                configPassword[0] = 2;
            } else {
                configPassword[0] = (byte) SECURITY_UNKNOWN_FLAG;
            }

            String macAddress = WifiUtils.getMacAddress(context);
            if (!TextUtils.isEmpty(macAddress)) {
                String[] macArr = macAddress.split(":");
                // Reads at most six octets; a shorter address leaves the remaining MAC bytes at 0.
                for (int i = 0; i < macArr.length && i < 6; i++) {
                    configPassword[i + 1] = (byte) Integer.parseInt(macArr[i], 0x10);
                }
            }

            if (passwordBytes != null) {
                System.arraycopy(passwordBytes, 0, configPassword, 7, passwordBytes.length);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (passwordBytes != null) {
            FileLogger.debug(LOG_TAG,"configPassword= " + configPassword);
        }

        return configPassword;
    }


    private DeviceFindCallBack deviceFindCallback = new DeviceFindCallBack() {

        @Override
        public void fDeviceFindCallBack(SADP_DEVICE_INFO sadp_device_info) {

            String serial = FileUtils.normalizeSerial(sadp_device_info.szSerialNO);
            if (!TextUtils.isEmpty(serial)) {
                // Only serials longer than 13 characters are reported, cut to their first 12; for
                // example, a 20-character serial yields characters 0 to 11.
                if (serial.length() > 13) {
                    FileLogger.debug("startSadp",serial);
                    if (null != callback) {
                        callback.onDeviceFound(serial.substring(0, 12));
                    }
                }
            }
        }
    };

    /**
     * Example: format "cb(%s,%s)" with the timeout's arguments gives cb(false,{"type": 3}), where
     * 3 is STATUS_ERROR.
     */
    private void sendCallback(boolean success, String message){

        if(null != callbackFormat) {
            String arg = success ? "true" : "false";
            velnelioPlugin.QueueJavascript(String.format(callbackFormat, arg, message));
        }
    }

    public interface ConfigCallback{
        public void onDeviceFound(String serial);
        public void onConfigTimeout();
    }
}
