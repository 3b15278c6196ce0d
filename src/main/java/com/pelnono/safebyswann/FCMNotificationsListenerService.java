/*
 * Turns incoming Firebase data messages into Android notifications. onMessageReceived tries the
 * event format first and then the device-notification format. Each parser returns a
 * NotificationData, or null when the title or body is missing or parsing fails. A parsed message
 * goes to ImageDownloadTask, which fetches the optional image off the main thread and then calls
 * showNotification from onPostExecute, so the image field is set before it is read.
 * showNotification creates the channel, picks an id and builds a tap intent aimed at the wrapper
 * activity, plus answer and ignore intents for chime events; cancelNotification removes a
 * notification by that id.
 */
package com.pelnono.safebyswann;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FCMNotificationsListenerService extends FirebaseMessagingService {

    private static final String TAG = "FCMListenerService";
    /**
     * Every notification is posted on this channel, which createNotificationChannel registers
     * under this id on API 26 and later.
     */
    public final static String DEFAULT_CHANNEL_ID = "default";
    /**
     * These action strings go on the answer and ignore intents so that the opened activity can
     * tell the three tap targets apart.
     */
    public final static String ACTION_ANSWER_DOORBELL = "ANSWER_DOORBELL";
    public final static String ACTION_IGNORE_DOORBELL = "IGNORE_DOORBELL";
    private final static String ANSWER_LABEL = "Answer";
    private final static String IGNORE_LABEL = "Ignore";

    /**
     * Of these, only EVENT_CHIME is compared in this class; it decides whether answer and ignore
     * buttons are added.
     */
    private final static String EVENT_CHIME = "chime";
    private final static String EVENT_DISCONNECT = "disconnect";
    private final static String EVENT_MOTION = "motion";
    private final static String EVENT_AUDIO = "audio";


    @Override
    public void onNewToken (String token) {
        super.onNewToken(token);
        Log.d(TAG, "New push token received");
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String,String> data = remoteMessage.getData();

        // Any exception from parsing or from starting the task is caught here, so a bad message is
        // logged and dropped rather than crashing the service.
        try {
            Log.d(TAG, "From: " + from);

            // first, attempt to extract the notification data from an event descriptor Map
            NotificationData notification = parseEventPayload(data);

            // else, then try to extract the notification data from a notification descriptor Map
            if (notification == null) {
                notification = parseNotificationPayload(data);
                // Neither format produced both a title and a body, so nothing is shown.
                if (notification == null) {
                    Log.e(TAG, "Malformed notification payload");
                    return;
                }
            }

            // download any relevant image
            new ImageDownloadTask(this, notification).execute();

        } catch(Exception e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * Extract the notification data from an "event" push notification descriptor.
     */
    private NotificationData parseEventPayload(Map data) {
        // Expects a custom entry holding JSON with event_type, device_id and event_id, plus a
        // message entry for the body. A missing JSON key makes getString throw, and the catch
        // turns that into a null result. Only the codes m and a have titles, so any other code
        // yields null. The resulting eventType is motion or audio, and imageUrl is always null.
        NotificationData notification = null;

        try {

            // dictionary of event types and corresponding notification titles
            Map<String,String> nTitles = new HashMap<String,String>();
            nTitles.put("m", "Motion Event");
            nTitles.put("a", "Audio Event");

            // dictionary of event types and corresponding platform event labels
            Map<String,String> eventTypes = new HashMap<String,String>();
            eventTypes.put("m", "motion");
            eventTypes.put("a", "audio");

            // a device event notification contains a json str in the "custom" field
            String customData = (String) data.get("custom");
            // Without a custom entry this is not an event message, and the caller then tries the
            // notification format.
            if (customData == null)
                return null;

            // custom field contains a json encoded "device event" object.
            JSONObject event = new JSONObject(customData);
            String eventCode = event.getString("event_type");
            String deviceId = event.getString("device_id");       // device id

            // isolate the text description of the event.
            String bodyText = (String) data.get("message");

            // fetch the corresponding notification title and event type for this data
            String notificationLabel = nTitles.get(eventCode);
            String eventType = eventTypes.get(eventCode);
            String eventId = event.getString("event_id");

            // if there is no notification title or body, then this notification
            // will not be shown to the user.
            boolean showNotification = !TextUtils.isEmpty(notificationLabel) && !TextUtils.isEmpty(bodyText);
            if (showNotification) {

                // construct a notification data structure with all the required
                // information
                notification = new NotificationData(notificationLabel, bodyText, null, null, deviceId, eventType, eventId);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return notification;
    }

    /**
     * Extract the notification data from "device notification" push notification descriptor.
     */
    @Nullable
    private NotificationData parseNotificationPayload(Map data) {
        // Reads imageUrl, activityId, deviceId and eventType from the top-level map. Title and
        // body come from a nested notification map, or from the top-level map when that entry is
        // absent. Any cast or lookup failure is caught and gives null. eventId stays null, so ids
        // for these notifications mix in activityId instead.
        NotificationData notification = null;

        try {
            String imageUrl = (String) data.get("imageUrl");
            String activityId = (String) data.get("activityId");
            String deviceId = (String) data.get("deviceId");
            String eventType = (String) data.get("eventType");

            Map n = (Map) data.get("notification");
            if (n == null) n = data;

            String title = (String) n.get("title");
            String body = (String) n.get("body");

            // if there is no title or body, then this notification will
            // not be shown to the user.
            boolean showNotification = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(body);
            if (showNotification) {

                // construct a notification data structure with all the required
                // information
                notification = new NotificationData(title, body, imageUrl, activityId, deviceId, eventType, null);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return notification;
    }

    /**
     * Launch a push notification for the supplied parameters
     */
    private void showNotification(NotificationData notification) {

        // Runs for every notification; on API 26 and later, registering a channel id that already
        // exists does not create a second channel.
        this.createNotificationChannel();

        // The id starts from the hash of the current time and, when present, is multiplied by the
        // hash of activityId, or else of eventId; the int product wraps on overflow. For example,
        // a time hash of 7 and an activityId hash of 3 give id 21. The same id is the request code
        // of every PendingIntent and the key that cancelNotification uses.
        int notificationId = (new Date()).hashCode();

        if (notification.activityId != null)
            notificationId = notificationId * notification.activityId.hashCode();
        else if (notification.eventId != null)
            notificationId = notificationId * notification.eventId.hashCode();

        Log.d(TAG, "sending notification: " + notificationId);

        Intent intent = new Intent(this, wrapper.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id travels in the intent so that the opened activity can cancel this notification.
        intent.putExtra("id", notificationId);

        JSONObject linkObj = new JSONObject();
        // Stays empty unless both deviceId and eventType are set, so taps on notifications without
        // them carry an empty data extra.
        String linkStr = "";
        PendingIntent answerIntent = null;
        PendingIntent ignoreIntent = null;

        // Set up an intent that is used as the onclick behaviour of the notification.

        if (notification.deviceId != null && notification.eventType != null) {
            try {
                // JSONObject.put removes a key whose value is null, so activityId is left out for
                // event payloads.
                linkObj.put("action", notification.eventType);
                linkObj.put("activityId", notification.activityId);
                linkObj.put("deviceId", notification.deviceId);
                linkStr =linkObj.toString();
            } catch (Exception ex) {
                Log.e(TAG, "failed to set navigation link data: " + ex.getMessage());
            }

            // Event payloads only yield motion or audio, so the chime buttons appear only for
            // notification payloads.
            if (EVENT_CHIME.equals(notification.eventType)) {

                // insert "answer" and "ignore" actions on the notification in cases of a "chime" event
                Intent answerI = new Intent(this, wrapper.class);
                answerI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                answerI.setAction(ACTION_ANSWER_DOORBELL);

                Intent ignoreI = new Intent(this, wrapper.class);
                ignoreI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ignoreI.setAction(ACTION_IGNORE_DOORBELL);

                answerI.putExtra("data", linkStr);
                answerI.putExtra("id", notificationId);

                ignoreI.putExtra("id", notificationId);

                // Both action intents share the request code, but their different actions keep the
                // PendingIntents distinct, and FLAG_ONE_SHOT lets each one fire only once. Only
                // the answer intent carries the link data.
                answerIntent = PendingIntent.getActivity(this, notificationId, answerI, PendingIntent.FLAG_ONE_SHOT);
                ignoreIntent = PendingIntent.getActivity(this, notificationId, ignoreI, PendingIntent.FLAG_ONE_SHOT);
            }

        }

        intent.putExtra("data", linkStr);

        // The tap intent has no action, which keeps it distinct from the two button intents that
        // share its request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        if (answerIntent != null)
            notificationBuilder.addAction(R.drawable.icon, ANSWER_LABEL, answerIntent);

        if (ignoreIntent != null)
            notificationBuilder.addAction(R.drawable.icon, IGNORE_LABEL, ignoreIntent);

        // The image is null when there was no imageUrl or when the download or decode failed, and
        // the notification then has no large icon.
        if (notification.image != null)
            notificationBuilder.setLargeIcon(notification.image);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

	
	/**
	 * Static, so callers can remove a notification by the value they received in its id extra.
	 */
	public static void cancelNotification(Context ctx, int id) {
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(id);
	}

    /**
     * Creates a notification channel to allow push notifications to be processed by Android OS >= 8.0
     * A channel is required to display the notification
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Carries the parsed message fields from the parsers through ImageDownloadTask to
     * showNotification. image is the only field written after construction: it is set on the
     * background thread and read later in onPostExecute.
     */
    private class NotificationData {
        public String title;         // title
        public String body;          // body text
        public String imageUrl;      // image url
        public String activityId;    // activity id
        public String deviceId;      // device id
        public String eventType;
        public String eventId;
        public Bitmap image;         // downloaded image (fetched from url)

        public NotificationData(String title, String body, String imageUrl, String activityId, String deviceId, String eventType, String eventId) {
            this.title = title;
            this.body = body;
            this.imageUrl = imageUrl;
            this.activityId = activityId;
            this.deviceId = deviceId;
            this.eventType = eventType;
            this.eventId = eventId;
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the
     * notification is posted only after the download attempt ends, whether or not it succeeded.
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, Void> {

        Context context;
        NotificationData data;
        String label;

        public ImageDownloadTask(Context ctx, NotificationData n) {
            this.context = ctx;
            this.data = n;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Without an imageUrl, as is always the case for event payloads, no network request is
            // made and the task goes straight to posting.
            if (data.imageUrl != null) {
                HttpURLConnection connection = null;
                try {

                    Log.d(TAG, "downloading image " + data.imageUrl);
                    URL url = new URL(data.imageUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();

                    // decodeStream returns null when the bytes are not a decodable image.
                    data.image = BitmapFactory.decodeStream(input);

                } catch (MalformedURLException e) {
                    Log.e(TAG, "download image: bad url: " + e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d(TAG, "download image failed: " + e.toString());
                    e.printStackTrace();
                } finally {
                    // Disconnect runs on every path once a connection has been opened.
                    if (connection != null) connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Exceptions while building or posting the notification are logged, so a failed
                // notification does not crash the app.
                showNotification(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

}
