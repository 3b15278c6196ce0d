/*
 * Lets JavaScript in a host web view upload a local file to S3 and learn the result through a
 * numbered callback. Init must run first, since it stores the PluginHost in a static field that
 * invokeNativeCallback uses to run script. uploadFileToS3 returns at once and does the upload on a
 * new thread, which polls until the transfer ends and then calls back. The lifecycle and
 * permission hooks do nothing.
 */
package com.aws.velnelio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.webkit.JavascriptInterface;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.velnelio.mypeqplugin.FileLogger;
import com.dranorix.plugin.Plugin;
import com.dranorix.plugin.PluginHost;

import java.io.File;

public class AWSPlugin extends Activity implements Plugin, Plugin.PermissionResultListener {
    private final static String TAG = "AWSPlugin";

    private Context context;
    /**
     * Shared by all instances, so the latest Init call decides where callbacks go; it is null
     * until some Init has run.
     */
    private static PluginHost callbacks = null;

    private static synchronized void setCallbacks(PluginHost executor) {
        callbacks = executor;
    }

    /**
     * Runs a script that calls PLUGIN._nativeCallbacks[idx](success, data) and logs any thrown
     * error. data is inserted as source text, so it must be a JavaScript expression, and null
     * becomes {}. For idx 3 and success true the script calls PLUGIN._nativeCallbacks[3](true,
     * {}).
     */
    private void invokeNativeCallback(final int idx, final boolean success, String data) {
        if (data == null)
            data = "{}";
        callbacks.runJavascript(
                "try {" +
                        "PLUGIN._nativeCallbacks[" + idx + "](" + success + ", " + data + ");" +
                        "} catch(e) {tmts.log(e);}");
    }

    @JavascriptInterface
    public void uploadFileToS3(final int idx, final String bucket, final String key, final String filePath, String partNumbersEtags) {
        FileLogger.info(TAG, "NativeS3 uploadFileToS3 - " + bucket + " - " + key + " - " + filePath);

        Thread t = new Thread() {
            @Override
            public void run() {
                File file = new File(filePath);

                // Each upload gets its own TransferManager with anonymous credentials, and the
                // finally block shuts it down on every path.
                TransferManager tm = new TransferManager(new AnonymousAWSCredentials());

                try {
                    Upload upload = tm.upload(new PutObjectRequest(bucket, key, file).withCannedAcl(CannedAccessControlList.AuthenticatedRead));

                    while (!upload.isDone()) {
                        FileLogger.info(TAG, "NativeS3 upload progress:" + upload.getProgress().getPercentTransferred() + "%");
                        Thread.sleep(200);
                    }

                    // Only the Completed state counts as success, so a failed or canceled transfer
                    // reports false.
                    boolean success = upload.getState() == Transfer.TransferState.Completed;
                    FileLogger.info(TAG, "NativeS3 upload " + (success ? "successfully completed" : "FAILED"));

                    invokeNativeCallback(idx, success, "{}");

                } catch (AmazonServiceException e) {
                    invokeNativeCallback(idx, false, "{}");

                } catch (InterruptedException e) {
                    // An interrupted wait only logs, and no callback is sent for idx.
                    e.printStackTrace();
                } finally {
                    tm.shutdownNow();
                }

            }
        };
        t.start();
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String permission, int grantResult) {

    }


    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }


    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }


    @Override
    @JavascriptInterface
    public void Init(Context context, PluginHost executor) {
        this.context = context;
        setCallbacks(executor);
    }

}
