/*
 * Checks the order notification channels present after launch, eight in all: orders_new_1 to
 * orders_new_7, each with its own raw tone as an android.resource URI built from the resource id,
 * and orders_silent with no sound. Also checks OrderChannels.channelForSound's mapping from a
 * chime number to a channel id.
 */
package il.co.melvano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderChannelsTest {

  @Test
  public void eachChimeChannelPlaysItsOwnToneAndSilentNone() {
    // Launching the activity is what creates the channels here.
    NotificationManager nm = Launch.launch(null).get().getSystemService(NotificationManager.class);
    int[] tones = {
      R.raw.orders_new_1, R.raw.orders_new_2, R.raw.orders_new_3, R.raw.orders_new_4,
      R.raw.orders_new_5, R.raw.orders_new_6, R.raw.orders_new_7
    };
    for (int n = 1; n <= 7; n++) {
      assertEquals(
          "android.resource://il.co.melvano.merchant/" + tones[n - 1],
          nm.getNotificationChannel("orders_new_" + n).getSound().toString());
    }
    assertNull(nm.getNotificationChannel("orders_silent").getSound());
    assertEquals(8, nm.getNotificationChannels().size());
  }

  @Test
  public void channelForSound() {
    assertEquals("orders_silent", OrderChannels.channelForSound(0));
    // Zero and negative numbers give the silent channel.
    assertEquals("orders_silent", OrderChannels.channelForSound(-3));
    for (int n = 1; n <= 7; n++) {
      assertEquals("orders_new_" + n, OrderChannels.channelForSound(n));
    }
    // Numbers above 7 fall back to orders_new_1, e.g. 8.
    assertEquals("orders_new_1", OrderChannels.channelForSound(8));
  }
}
