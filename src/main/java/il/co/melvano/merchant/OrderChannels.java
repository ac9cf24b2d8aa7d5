package il.co.melvano.merchant;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * Notification channels — one per chime sound.
 *
 * Android channel sound is immutable after creation, so each of the 7 order
 * chimes gets its own channel.
 */
public final class OrderChannels {

  /** Number of selectable chimes. */
  public static final int SOUND_COUNT = 7;

  /** Channel used when the merchant picks the silent option. */
  public static final String CHANNEL_SILENT = "orders_silent";

  /** Channel used for the very first chime (also the safe fallback). */
  public static final String DEFAULT_CHANNEL = "orders_new_1";

  /** Channel-id prefix — channel id is {@code <prefix><sound>}. */
  public static final String CHANNEL_PREFIX = "orders_new_";

  private OrderChannels() {}

  /** Resolve the channel id that should play the given chime choice. */
  public static String channelForSound(int sound) {
    // 0, which the page sends when the chime is off, and any negative value map to the silent
    // channel.
    if (sound <= 0) return CHANNEL_SILENT;
    // Values above SOUND_COUNT fall back to the first chime, so 9 gives "orders_new_1".
    if (sound < 1 || sound > SOUND_COUNT) return DEFAULT_CHANNEL;
    return CHANNEL_PREFIX + sound;
  }

  /**
   * Create (or refresh) every notification channel. Safe to call repeatedly.
   */
  public static void ensureChannels(Context ctx) {
    // Notification channels exist only from API 26, so there is nothing to create on older
    // versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;

    // Order chimes: one channel per sound, each with its own baked-in audio.
    AudioAttributes audioAttrs =
        new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .build();

    // Wait 0 ms, vibrate 250 ms, pause 150 ms, then vibrate 250 ms.
    long[] vibration = new long[] {0, 250, 150, 250};

    // These ids must match channelForSound: the prefix followed by 1 to SOUND_COUNT.
    for (int sound = 1; sound <= SOUND_COUNT; sound++) {
      String channelId = CHANNEL_PREFIX + sound;
      NotificationChannel channel =
          new NotificationChannel(
              channelId,
              "הזמנות חדשות · צליל " + sound,
              NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("התראה על הזמנה חדשה מ-MelvaNo");

      // Looks up the raw resource by name. When it is missing (id 0), the channel keeps the system
      // default sound.
      int resId = ctx.getResources().getIdentifier("orders_new_" + sound, "raw", ctx.getPackageName());
      if (resId != 0) {
        channel.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + resId), audioAttrs);
      }
      channel.enableVibration(true);
      channel.setVibrationPattern(vibration);
      channel.setShowBadge(true);
      // Re-creating an existing id updates only its name and description. Sound, vibration and
      // importance keep the values set when the channel was first created.
      nm.createNotificationChannel(channel);
    }

    // Silent channel — no sound, vibration only.
    NotificationChannel silent =
        new NotificationChannel(
            CHANNEL_SILENT,
            "הזמנות חדשות · ללא צליל",
            NotificationManager.IMPORTANCE_HIGH);
    silent.setDescription("התראה על הזמנה חדשה ללא צליל");
    // An explicit null sound, since a channel left without one plays the default notification
    // sound.
    silent.setSound(null, null);
    silent.enableVibration(true);
    silent.setVibrationPattern(vibration);
    nm.createNotificationChannel(silent);
  }
}
