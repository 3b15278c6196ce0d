/*
 * Turns incoming cloud messages into system notifications. onMessageReceived first tries the
 * custom payload, whose JSON event code is mapped to a label, and otherwise falls back to title
 * and body fields, read from either the top level or a nested notification bundle. An accepted
 * message goes to ImageDownloadTask, which fetches the optional image on a worker thread and then
 * posts the notification from onPostExecute. A static counter shared by all messages numbers each
 * notification and its PendingIntent.
 */
package com.pelnono.safebyswann;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GCMNotificationsListenerService extends GcmListenerService {

    private static final String LOG_TAG = "GcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {

        try {
            Log.d(LOG_TAG, "From: " + from);

            // A message matching neither format is only logged; any exception in parsing or in
            // starting the task is printed and dropped.
            NotificationData notification = parseCustomPayload(data);
            if (notification == null) notification = parseNotificationPayload(data);
            if (notification != null) {
                new ImageDownloadTask(this, notification).execute();
            } else {
                Log.e(LOG_TAG, "Malformed notification payload");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns data only when the custom JSON has an event_type of m or a and the bundle has a
     * non-empty message; any other code maps to null and fails the isEmpty check. A missing
     * event_type or JSON that can't be parsed throws inside the try, so the result is null then
     * too. No image URL or activity id is carried.
     */
    private NotificationData parseCustomPayload(Bundle data) {
        NotificationData notification = null;

        try {
            HashMap<String, String> eventTypes = new HashMap<String, String>();
            eventTypes.put("m", "Motion Event");
            eventTypes.put("a", "Audio Event");

            String custom = data.getString("custom");
            if (custom != null) {
                JSONObject customPayload = new JSONObject(custom);

                String eventType = customPayload.getString("event_type");
                eventType = eventTypes.get(eventType);

                String eventDetail = data.getString("message");

                if (!TextUtils.isEmpty(eventType) && !TextUtils.isEmpty(eventDetail)) {
                    notification = new NotificationData(eventType, eventDetail, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

    @Nullable
    private NotificationData parseNotificationPayload(Bundle data) {
        NotificationData notification = null;

        try {
            String imageUrl = data.getString("imageUrl");
            String activityId = data.getString("activityId");

            // Title and body come from the nested notification bundle when one exists, while
            // imageUrl and activityId are always read from the top-level bundle.
            Bundle payload = data;
            Bundle notificationPayload = data.getBundle("notification");
            if (notificationPayload != null) payload = notificationPayload;

            String title = payload.getString("title");
            String message = payload.getString("body");

            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
                notification = new NotificationData(title, message, imageUrl, activityId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

    /**
     * Static so numbers keep rising across messages; incrementAndGet gives each call its own value
     * even when calls overlap.
     */
    private static AtomicInteger notificationCounter = new AtomicInteger(0);
    private void sendNotification(NotificationData data) {
        int sequenceNumber = notificationCounter.incrementAndGet();

        Log.d(LOG_TAG, "sending notification: " + sequenceNumber);
        Intent intent = new Intent(this, wrapper.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The activity gets the id as a data extra of the form activity/<id>; without an id no
        // extra is set.
        if (data.activityId != null) intent.putExtra("data", "activity/" + data.activityId);
        // Using the sequence number as request code keeps each PendingIntent distinct, so each
        // notification opens with its own extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, sequenceNumber /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(data.title)
                .setContentText(data.text)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        if (data.largeIcon != null) {
            notificationBuilder.setLargeIcon(data.largeIcon);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The same number as notification id shows each message as its own entry instead of
        // replacing the last one.
        notificationManager.notify(sequenceNumber, notificationBuilder.build());
    }

    private class NotificationData {
        public String title;
        public String text;
        public Bitmap largeIcon;
        public String imageUrl;
        public String activityId;

        public NotificationData(String title, String text, String imageUrl, String activityId) {
            super();
            this.title = title;
            this.text = text;
            this.imageUrl = imageUrl;
            this.activityId = activityId;
        }
    }

    /**
     * Runs downloadImage in doInBackground and sendNotification in onPostExecute, so the network
     * fetch stays off the main thread and the notification is posted only after it.
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
        NotificationData notification;
        String tag;
        Context context;

        public ImageDownloadTask(Context context, NotificationData notification) {
            this.context = context;
            this.notification = notification;
        }

        /**
         * Leaves largeIcon null when there is no URL, the URL is malformed, the request fails or
         * the response can't be decoded as a bitmap; the notification is then still sent, just
         * without a large icon.
         */
        protected Void downloadImage(Void... v) {
            if (notification.imageUrl != null) {
                HttpURLConnection urlc = null;
                try {
                    Log.d(LOG_TAG, "downloading image " + notification.imageUrl);
                    URL url = new URL(notification.imageUrl);
                    urlc = (HttpURLConnection)url.openConnection();

                    urlc.setDoInput(true);
                    urlc.connect();
                    InputStream is = urlc.getInputStream();
                    notification.largeIcon = BitmapFactory.decodeStream(is);
                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "download image: bad url: " + e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "download image failed: " + e.toString());
                    e.printStackTrace();
                } finally {
                    if (urlc != null) urlc.disconnect();
                }
            }
            return null;
        }

        /**
         * Exceptions while building or posting the notification are printed and swallowed.
         */
        protected void notifyResult(Void v) {
            super.onPostExecute(v);
            try  {
                sendNotification(notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            notifyResult(v);
        }

        @Override
        protected Void doInBackground(Void... v) {
            return downloadImage(v);
        }
    }
}
