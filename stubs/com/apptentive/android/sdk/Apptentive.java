// Stand-in for the Apptentive feedback SDK: keeps custom data, person, listeners and login in memory and logs what the app engages and shows.
package com.apptentive.android.sdk;

import android.app.Application;
import android.content.Context;

import com.apptentive.android.sdk.module.messagecenter.UnreadMessagesListener;
import com.apptentive.android.sdk.module.rating.impl.AmazonAppstoreRatingProvider;
import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Apptentive {
  private static final Map<String, Object> deviceData = new HashMap<String, Object>();
  private static final Map<String, Object> personData = new HashMap<String, Object>();
  private static final Map<String, String> ratingProviderArgs = new HashMap<String, String>();
  private static final List<UnreadMessagesListener> unreadMessagesListeners = new CopyOnWriteArrayList<UnreadMessagesListener>();
  private static OnSurveyFinishedListener onSurveyFinishedListener;
  private static AmazonAppstoreRatingProvider ratingProvider;
  private static String personName, personEmail, loggedInToken;
  /** Messages arrive only through receiveMessage, which a test calls in the service's place. */
  private static int unreadMessageCount;

  public interface LoginCallback {
    void onLoginFinish();

    void onLoginFail(String errorMessage);
  }

  public static void register(Application application, String apiKey, String apiSignature) {
    ApptentiveInternal.register(application, apiKey, apiSignature);
  }

  private static synchronized void putCustomData(String kind, Map<String, Object> data, String key, Object value) {
    if (value == null) data.remove(key);
    else data.put(key, value);
    // Custom data is kept in memory and logged only, while the Apptentive SDK sends it to its
    // server with the person or device record.
    ApptentiveLog.i("Custom %s data: %s", kind, new JSONObject(data));
  }

  public static void addCustomDeviceData(String key, String value) {
    putCustomData("device", deviceData, key, value);
  }

  public static void addCustomDeviceData(String key, Number value) {
    putCustomData("device", deviceData, key, value);
  }

  public static void addCustomDeviceData(String key, Boolean value) {
    putCustomData("device", deviceData, key, value);
  }

  public static void removeCustomDeviceData(String key) {
    putCustomData("device", deviceData, key, null);
  }

  public static void addCustomPersonData(String key, String value) {
    putCustomData("person", personData, key, value);
  }

  public static void addCustomPersonData(String key, Number value) {
    putCustomData("person", personData, key, value);
  }

  public static void addCustomPersonData(String key, Boolean value) {
    putCustomData("person", personData, key, value);
  }

  public static void removeCustomPersonData(String key) {
    putCustomData("person", personData, key, null);
  }

  public static void engage(Context context, String event) {
    // This only logs, while the Apptentive SDK also records the event and can launch an
    // interaction tied to it.
    ApptentiveLog.i("Engaged %s", event);
  }

  public static void engage(Context context, String event, Map<String, Object> customData) {
    ApptentiveLog.i("Engaged %s with %s", event, customData);
  }

  /** Only the interactions that a server would send can be shown, and none comes here. */
  public static boolean canShowInteraction(String event) {
    return false;
  }

  public static boolean canShowMessageCenter() {
    return ApptentiveInternal.isApptentiveRegistered();
  }

  public static void showMessageCenter(Context context) {
    // No screen opens here, while the Apptentive SDK opens its Message Center activity; here the
    // unread count is only reset to 0.
    ApptentiveLog.i("Message Center shown");
    setUnreadMessageCount(0);
  }

  public static void showMessageCenter(Context context, Map<String, Object> customData) {
    ApptentiveLog.i("Message Center shown with %s", customData);
    setUnreadMessageCount(0);
  }

  /** The service's side, played by a test: a message arrives unread. */
  public static void receiveMessage() {
    setUnreadMessageCount(getUnreadMessageCount() + 1);
  }

  /** The service's side, played by a test: the survey shown is finished. */
  public static void finishSurvey(boolean completed) {
    OnSurveyFinishedListener listener;
    synchronized (Apptentive.class) {
      listener = onSurveyFinishedListener;
    }
    if (listener != null) listener.onSurveyFinished(completed);
  }

  private static void setUnreadMessageCount(int count) {
    synchronized (Apptentive.class) {
      if (count == unreadMessageCount) return;
      unreadMessageCount = count;
    }
    for (UnreadMessagesListener listener : unreadMessagesListeners) listener.onUnreadMessageCountChanged(count);
  }

  public static synchronized int getUnreadMessageCount() {
    return unreadMessageCount;
  }

  public static void addUnreadMessagesListener(UnreadMessagesListener listener) {
    unreadMessagesListeners.add(listener);
  }

  public static synchronized void setOnSurveyFinishedListener(OnSurveyFinishedListener listener) {
    onSurveyFinishedListener = listener;
  }

  public static synchronized void setRatingProvider(AmazonAppstoreRatingProvider provider) {
    ratingProvider = provider;
  }

  public static synchronized void putRatingProviderArg(String key, String value) {
    ratingProviderArgs.put(key, value);
  }

  public static void sendAttachmentFile(String uri) {
    // The attachment is only logged, not sent to Message Center as the Apptentive SDK does.
    ApptentiveLog.i("Attachment sent: %s", uri);
  }

  public static void sendAttachmentFile(byte[] content, String mimeType) {
    ApptentiveLog.i("Attachment sent: %d bytes of %s", content.length, mimeType);
  }

  public static void sendAttachmentText(String text) {
    ApptentiveLog.i("Attachment sent: %s", text);
  }

  public static synchronized String getPersonEmail() {
    return personEmail;
  }

  public static synchronized void setPersonEmail(String email) {
    personEmail = email;
  }

  public static synchronized String getPersonName() {
    return personName;
  }

  public static synchronized void setPersonName(String name) {
    personName = name;
  }

  /** One person at a time: a login needs a token and nobody logged in. */
  public static void login(String token, LoginCallback callback) {
    String error;
    synchronized (Apptentive.class) {
      // A token is checked only for being non-empty here.
      if (token == null || token.isEmpty()) error = "Missing token";
      else if (loggedInToken != null) error = "Already logged in";
      else {
        error = null;
        loggedInToken = token;
      }
    }
    if (error == null) callback.onLoginFinish();
    else callback.onLoginFail(error);
  }

  public static synchronized void logout() {
    loggedInToken = null;
  }
}
