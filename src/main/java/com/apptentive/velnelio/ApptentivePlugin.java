/*
 * Bridges calls from JavaScript in a hosted web view to the Apptentive Android SDK, and reports
 * each result back by running a script on the plugin host. Init must run first, because
 * getActivity and dispatchCallback both read the static host it stores. Each exposed method does
 * its SDK work, then answers through sendCallback or sendErrorCallback. Those two funnel into
 * dispatchCallback, which turns the callback id, an error flag and any string arguments into one
 * JavaScript call. JSON option strings are parsed with parseJsonObject and converted to maps with
 * JsonUtil.toMap before being handed to the SDK.
 */
package com.apptentive.velnelio;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.ApptentiveInternal;
import com.apptentive.android.sdk.ApptentiveLog;
import com.apptentive.android.sdk.module.messagecenter.UnreadMessagesListener;
import com.apptentive.android.sdk.module.rating.impl.AmazonAppstoreRatingProvider;
import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;
import com.dranorix.plugin.Plugin;
import com.dranorix.plugin.PluginHost;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptentivePlugin extends Activity implements Plugin {
  /**
   * The %d slot takes the callback id, the first %s takes "true" or "false" for the error flag,
   * and the second %s takes the argument list, which is either empty or starts with ", ".
   */
  private static final String callbackTemplate = "try { PLUGIN._nativeCallbacks[ %d ]( %s %s ) } catch(e) { tmts.log(e); }";
  /**
   * The host is static, so it is shared by every instance of this class, and the last Init call
   * wins.
   */
  private static PluginHost pluginHost = null;
  private Context context;

  private static synchronized void setPluginHost(PluginHost pluginHost) {
    ApptentivePlugin.pluginHost = pluginHost;
  }

  @Override
  @JavascriptInterface
  public void Init(Context context, PluginHost pluginHost) {
    this.context = context;

    setPluginHost(pluginHost);
  }

  /**
   * The host given to Init must itself be an Activity, because this cast relies on that.
   */
  private Activity getActivity() {
    return (Activity)pluginHost;
  }

  @JavascriptInterface
  public void deviceReady(final int callbackId, final String apptentiveKey, final String apptentiveSignature) {
    final Activity activity = getActivity();

    // With no activity, no callback is ever sent for this id.
    if (activity != null) {
      if (ApptentiveInternal.isApptentiveRegistered()) {
        sendCallback(callbackId);
      } else {
        // Registration runs on the UI thread. The host activity is already running by the time the
        // SDK registers, so the created, started and resumed events are replayed in that order to
        // the SDK's lifecycle callbacks. Only after that is success reported.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // register Apptentive
            Apptentive.register(activity.getApplication(), apptentiveKey, apptentiveSignature);

            ApptentiveInternal.getInstance().getRegisteredLifecycleCallbacks().onActivityCreated(activity, null);
            ApptentiveInternal.getInstance().getRegisteredLifecycleCallbacks().onActivityStarted(activity);
            ApptentiveInternal.getInstance().getRegisteredLifecycleCallbacks().onActivityResumed(activity);

            sendCallback(callbackId);
          }
        });
      }
    }
  }

  @JavascriptInterface
  public void addCustomDeviceData(int callbackId, String key, Object value) {
    // Values that are not a String, Number or Boolean, including null, are skipped, but success is
    // still reported.
    if (value instanceof String) {
      Apptentive.addCustomDeviceData(key, (String) value);
    } else if (value instanceof Number) {
      Apptentive.addCustomDeviceData(key, (Number) value);
    } else if (value instanceof Boolean) {
      Apptentive.addCustomDeviceData(key, (Boolean) value);
    }
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public void addCustomPersonData(int callbackId, String key, Object value) {
    if (value instanceof String) {
      Apptentive.addCustomPersonData(key, (String) value);
    } else if (value instanceof Number) {
      Apptentive.addCustomPersonData(key, (Number) value);
    } else if (value instanceof Boolean) {
      Apptentive.addCustomPersonData(key, (Boolean) value);
    }
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public boolean engage(int callbackId, String eventName, String jsonData) {
    // A null or unparsable string gives null here, so the event is engaged without custom data
    // rather than failing.
    JSONObject data = parseJsonObject(jsonData);

    if (data == null)
      Apptentive.engage(getActivity(), eventName);
    else {
      try {
        // Nested objects and arrays become maps and lists, and JSON null becomes Java null.
        Map<String, Object> customData = JsonUtil.toMap(data);

        Apptentive.engage(getActivity(), eventName, customData);
      } catch (JSONException e) {
        sendErrorCallback(callbackId);
        return false;
      }
    }
    sendCallback(callbackId);
    return true;
  }

  @JavascriptInterface
  public int getUnreadMessageCount(int callbackId) {
    // The count is both returned to the synchronous caller and sent as a string argument, for
    // example 3 becomes "3".
    int unreadMessageCount = Apptentive.getUnreadMessageCount();
    sendCallback(callbackId, Integer.toString(unreadMessageCount));

    return unreadMessageCount;
  }

  @JavascriptInterface
  public void putRatingProviderArg(int callbackId, String key, String value) {
    Apptentive.putRatingProviderArg(key, value);
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public void removeCustomDeviceData(int callbackId, String key) {
    Apptentive.removeCustomDeviceData(key);
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public void removeCustomPersonData(int callbackId, String key) {
    Apptentive.removeCustomPersonData(key);
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public void sendAttachmentFileUri(int callbackId, String uri) {
    Apptentive.sendAttachmentFile(uri);
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public void sendAttachmentFile(int callbackId, String filePath, String mimeType) {
    try {
      // The whole file is read into memory. For example, a 1024-byte file yields a 1024-byte array
      // that is handed to the SDK along with its MIME type.
      RandomAccessFile file = new RandomAccessFile(filePath, "r");
      byte[] content = new byte[(int) file.length()];
      file.readFully(content);
      file.close();
      Apptentive.sendAttachmentFile(content, mimeType);
    } catch (IOException e) {
      sendErrorCallback(callbackId);
      return;
    }
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public void sendAttachmentText(int callbackId, String text) {
    Apptentive.sendAttachmentText(text);
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public String getPersonEmail(int callbackId) {
    String result = Apptentive.getPersonEmail();
    // A null result reaches JavaScript as the quoted text "null", because dispatchCallback applies
    // String.valueOf before quoting.
    sendCallback(callbackId, result);
    return result;
  }

  @JavascriptInterface
  public void setPersonEmail(int callbackId, String personEmail) {
    Apptentive.setPersonEmail(personEmail);
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public String getPersonName(int callbackId) {
    String result = Apptentive.getPersonName();
    sendCallback(callbackId, result);
    return result;
  }

  @JavascriptInterface
  public void setPersonName(int callbackId, String personName) {
    Apptentive.setPersonName(personName);
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public void addUnreadMessagesListener(final int callbackId) {
    ApptentiveLog.i("Adding message listener.");

    // No callback is sent when the listener is added. The same callback id is reused every time
    // the unread count changes.
    Apptentive.addUnreadMessagesListener(new UnreadMessagesListener() {
      @Override
      public void onUnreadMessageCountChanged(int count) {
        ApptentiveLog.i("Unread messages: %d", count);
        sendCallback(callbackId, Integer.toString(count));
      }
    });
  }

  @JavascriptInterface
  public void setOnSurveyFinishedListener(final int callbackId) {
    Apptentive.setOnSurveyFinishedListener(new OnSurveyFinishedListener() {
      @Override
      public void onSurveyFinished(boolean completed) {
        // The finish state is sent as "1" when the survey was completed and "0" otherwise.
        sendCallback(callbackId, Integer.toString(completed ? 1 : 0));
      }
    });
  }

  @JavascriptInterface
  public void setRatingProvider(int callbackId, String name) {
    // Only this one provider name is recognised. Any other name leaves the rating provider
    // unchanged but still reports success.
    if(name.equals("amazon")) {
      Apptentive.setRatingProvider(new AmazonAppstoreRatingProvider());
    }
    sendCallback(callbackId);
  }

  @JavascriptInterface
  public boolean showMessageCenter(int callbackId, String jsonCustomData) {
    JSONObject optionsObject = parseJsonObject(jsonCustomData);
    // An empty object such as "{}", a null string and an unparsable string all open the message
    // center without custom data.
    if (optionsObject != null && optionsObject.length() > 0) {
      try {
        Map<String, Object> map = JsonUtil.toMap(optionsObject);
        Apptentive.showMessageCenter(getActivity(), map);
      } catch (Exception e) {
        sendErrorCallback(callbackId);
        return false;
      }
    } else {
      Apptentive.showMessageCenter(getActivity());
    }

    sendCallback(callbackId);
    return true;
  }

  @JavascriptInterface
  public void canShowMessageCenter(int callbackId) {
    sendCallback(callbackId, Boolean.toString(Apptentive.canShowMessageCenter()));
  }

  @JavascriptInterface
  public void canShowInteraction(int callbackId, String eventName) {
    sendCallback(callbackId, Boolean.toString(Apptentive.canShowInteraction(eventName)));
  }

  @JavascriptInterface
  public void login(final int callbackId, String token) {
    // The login result arrives asynchronously. Success sends a plain callback, and failure sends
    // an error callback carrying the SDK's message.
    Apptentive.login(token, new Apptentive.LoginCallback() {
      @Override
      public void onLoginFinish() {
        sendCallback(callbackId);
      }

      @Override
      public void onLoginFail(String errorMessage) {
        sendErrorCallback(callbackId, errorMessage);
      }
    });
  }

  @JavascriptInterface
  public void logout(int callbackId) {
    Apptentive.logout();
    sendCallback(callbackId);
  }

  private JSONObject parseJsonObject(String jsonString) {
    // Parse errors are swallowed, so callers cannot tell malformed input from null input, since
    // both give null.
    JSONObject jsonObject = null;
    try {
      jsonObject = jsonString != null ? new JSONObject(jsonString) : null;
    } catch (Exception e) {
    }
    return jsonObject;
  }

  private JSONArray parseJsonArray(String jsonString) {
    JSONArray jsonArray = null;
    try {
      if (jsonString != null) {
        jsonArray = new JSONArray(jsonString);
      } else {
        // A null input is routed into the catch below, so null and malformed input both give an
        // empty array.
        throw new NullPointerException();
      }
    } catch (Exception e) {
      jsonArray = new JSONArray();
    }
    return jsonArray;
  }

  private void sendCallback(int callbackId, String... message) {
    dispatchCallback(callbackId, false, message);
  }

  private void sendErrorCallback(int callbackId, String... message) {
    dispatchCallback(callbackId, true, message);
  }

  /**
   * For example, callback id 7, a success result and the single message "3" produce the call
   * PLUGIN._nativeCallbacks[ 7 ]( false , "3" ). With no messages, only the error flag is passed.
   */
  private void dispatchCallback(int callbackId, boolean isError, String... message) {
    String msg = "";

    for (String item : message) {
      // quote and escape each argument so it is passed to JavaScript as a string literal
      msg += ", " + JSONObject.quote(String.valueOf(item));
    }

    String script = String.format(Locale.US, callbackTemplate,
            callbackId, Boolean.toString(isError), msg);

    // The script runs through whatever host Init last stored.
    pluginHost.runJavascript(script);
  }
}
