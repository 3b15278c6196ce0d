// Stand-in for Apptentive's unread-message listener: told the count when it changes.
package com.apptentive.android.sdk.module.messagecenter;

public interface UnreadMessagesListener {
  void onUnreadMessageCountChanged(int count);
}
