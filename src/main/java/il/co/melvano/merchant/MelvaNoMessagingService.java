package il.co.melvano.merchant;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives MelvaNo order pushes, registers the device FCM token with the
 * MelvaNo backend, and renders an order notification on the chosen channel.
 *
 * Registration is fired from {@code onNewToken()} and also called directly
 * from {@link MainActivity} after it fetches the token itself.
 */
public class MelvaNoMessagingService extends FirebaseMessagingService {

  /**
   * MainActivity reads and writes these same names, so both must change together.
   */
  public static final String PREFS = "qf_prefs";
  public static final String KEY_CHIME = "chime_sound";

  /**
   * Must equal MainActivity's BASE_URL, because the session cookie is read for this origin.
   */
  private static final String BASE_URL = "https://merchant-portal.example";
  private static final String REGISTER_ENDPOINT = BASE_URL + "/api/v1/merchant/native/register-token";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    registerToken(this, token, null);
  }

  /**
   * Caches the token in SharedPreferences and POSTs it to MelvaNo using the
   * merchant's live session cookie so the backend ties it to their account.
   * Shared by {@link #onNewToken} and {@link MainActivity}'s client-side
   * getToken() path. onRegistered, when given, runs once MelvaNo has accepted the token.
   */
  public static void registerToken(Context ctx, String token, Runnable onRegistered) {
    // The token is cached even when the POST is skipped for lack of a session.
    ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    postTokenToServer(token, onRegistered);
  }

  @Override
  public void onMessageReceived(RemoteMessage remote) {
    super.onMessageReceived(remote);

    Map<String, String> data = remote.getData();
    // Each field falls back to its default when the data payload lacks it. Map.getOrDefault needs
    // API 24.
    String title = data.getOrDefault("title", "הזמנה חדשה");
    String body = data.getOrDefault("body", "התקבלה הזמנה חדשה");
    String deeplink = data.getOrDefault("deeplink", "/dashboard/orders");
    String orderId = data.get("orderId");

    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    // Default 1 covers both a missing key and a non-numeric value.
    int sound = 1;
    try {
      sound = Integer.parseInt(prefs.getString(KEY_CHIME, "1"));
    } catch (NumberFormatException ignored) {
      // Keep the default chime.
    }
    String channelId = OrderChannels.channelForSound(sound);

    Intent open = new Intent(this, MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then gets the link through
    // onNewIntent.
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    open.putExtra(MainActivity.EXTRA_DEEPLINK, deeplink);
    // The deeplink's hash as request code gives each link its own PendingIntent, so
    // FLAG_UPDATE_CURRENT does not hand an older notification the newest push's link.
    PendingIntent contentIntent =
        PendingIntent.getActivity(
            this,
            deeplink.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_push_large))
            .setColor(ContextCompat.getColor(this, R.color.qf_yellow))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(contentIntent);

    NotificationManagerCompat nm = NotificationManagerCompat.from(this);
    // The same orderId gives the same id, so a repeated push replaces its notification. Without an
    // id, the current millis cast to int gives a new one.
    int notifId = orderId != null ? orderId.hashCode() : (int) System.currentTimeMillis();
    try {
      nm.notify(notifId, builder.build());
    } catch (SecurityException ignored) {
      // POST_NOTIFICATIONS not granted on Android 13+.
    }
  }

  /** POST the FCM token to MelvaNo, reusing the merchant's web session cookie. */
  private static void postTokenToServer(String token, Runnable onRegistered) {
    // Runs on its own thread because registerToken is also called from the main thread, where
    // network access throws.
    new Thread(
            () -> {
              HttpURLConnection conn = null;
              try {
                String cookie = CookieManager.getInstance().getCookie(BASE_URL);
                // Needs the qf_access cookie. Without a logged-in session the token stays cached
                // only on the device.
                if (cookie == null || !cookie.contains("qf_access")) {
                  // Not logged in to the merchant dashboard yet — nothing to attach to.
                  return;
                }
                JSONObject payload = new JSONObject();
                payload.put("fcmToken", token);
                payload.put("platform", "android");
                payload.put("appVersion", "1.0");

                conn = (HttpURLConnection) new URL(REGISTER_ENDPOINT).openConnection();
                conn.setRequestMethod("POST");
                // Allows 15 s each for connecting and for reading.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("User-Agent", "MelvaNoApp/1.0");

                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                  os.write(bytes);
                }
                // The request goes out only when the response is requested. Only a 2xx status counts
                // as registered.
                int status = conn.getResponseCode(); // fire the request
                if (status / 100 == 2 && onRegistered != null) onRegistered.run();
              } catch (Exception ignored) {
                // Best-effort; failures are ignored.
              } finally {
                if (conn != null) conn.disconnect();
              }
            })
        .start();
  }
}
