// Stand-in for Firebase Cloud Messaging's service: the push host can't be reached here, so it
// delivers through the intent that starts this service, as that host would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if ("com.google.firebase.MESSAGING_EVENT".equals(action)) {
      // The message data is the intent's string extras.
      Map<String, String> data = new HashMap<>();
      Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          if (extras.get(key) instanceof String) data.put(key, extras.getString(key));
        }
      }
      onMessageReceived(new RemoteMessage(data));
    } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
      onNewToken(intent.getStringExtra("token"));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}
}
