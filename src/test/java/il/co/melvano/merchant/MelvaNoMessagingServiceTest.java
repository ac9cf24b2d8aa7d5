/*
 * Tests push handling in MelvaNoMessagingService by starting it with a MESSAGING_EVENT intent
 * whose string extras form the message data, then reading the posted notification from the
 * notification manager's shadow. The chime string stored under KEY_CHIME in PREFS picks the
 * channel; title, body and deeplink come from the data, with fixed defaults when absent, and
 * orderId decides which notification a push replaces.
 */
package il.co.melvano.merchant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MelvaNoMessagingServiceTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager notifications =
      shadowOf(context.getSystemService(NotificationManager.class));

  /**
   * commit writes synchronously, so the chime is in place before the next push is handled.
   */
  private void storeChime(String chime) {
    context
        .getSharedPreferences(MelvaNoMessagingService.PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(MelvaNoMessagingService.KEY_CHIME, chime)
        .commit();
  }

  /** Delivers a push, as the push host does, and returns the newest notification. */
  private Notification push(String... data) {
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    // Arguments are key, value pairs; an odd count runs past the array's end.
    for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
    Robolectric.buildService(MelvaNoMessagingService.class, intent).create().startCommand(0, 1);
    // Each test keeps one notification posted at a time, since pushes with the same orderId
    // replace each other, so index 0 is the one just posted.
    return notifications.getAllNotifications().get(0);
  }

  @Test
  public void orderPushPostsOnStoredChimeChannelAndOpensDeepLink() {
    storeChime("4");
    Notification n =
        push("title", "Order 7", "body", "2 pizzas", "deeplink", "/dashboard/orders/7", "orderId", "7");
    // Stored chime "4" maps to orders_new_4.
    assertEquals("orders_new_4", n.getChannelId());
    assertEquals("Order 7", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("2 pizzas", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("/dashboard/orders/7", open.getStringExtra(MainActivity.EXTRA_DEEPLINK));

    // Same orderId 7, so the notification is replaced rather than added: the count stays 1 and the
    // title is the new one.
    n = push("title", "Order 7 again", "orderId", "7");
    assertEquals(1, notifications.size());
    assertEquals("Order 7 again", n.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void pushWithoutFieldsGetsDefaults() {
    // No chime stored and no data: channel orders_new_1, the default title and text, and the
    // orders list as deep link.
    Notification n = push();
    assertEquals("orders_new_1", n.getChannelId());
    assertEquals("הזמנה חדשה", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("התקבלה הזמנה חדשה", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(
        "/dashboard/orders",
        shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_DEEPLINK));
  }

  @Test
  public void storedChimeChoosesChannel() {
    storeChime("0");
    assertEquals("orders_silent", push("orderId", "1").getChannelId());
    // A chime that is not a number falls back to orders_new_1, like the channel a push gets with
    // no chime at all.
    storeChime("loud");
    assertEquals("orders_new_1", push("orderId", "1").getChannelId());
  }
}
