/*
 * Tests FCM token caching and registration against a Portal HTTPS server on loopback port 443, one
 * per test. A token reaches the app at resume or through a NEW_TOKEN service intent; it is cached
 * under fcm_token in PREFS and, only when the qf_access cookie is set, posted to the portal, which
 * queues one line with the session and body fields. Assertions poll that queue with a timeout,
 * since the server handles requests on its own thread.
 */
package il.co.melvano.merchant;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

  private Portal portal;

  // Started in the test's sandbox, so the JVM's default SSL context is made with Robolectric's
  // security provider, as the app's connection later is.
  @Before
  public void startPortal() throws Exception {
    portal = new Portal();
  }

  @After
  public void stopPortal() {
    // stop(0) frees port 443 at once so the next test's Portal can bind it.
    portal.stop();
  }

  private static String cachedToken() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences(MelvaNoMessagingService.PREFS, Context.MODE_PRIVATE)
        .getString("fcm_token", null);
  }

  private static void deliverNewToken(String token) {
    // The token travels as the "token" extra, which the service reads for onNewToken.
    Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
    Robolectric.buildService(MelvaNoMessagingService.class, intent).create().startCommand(0, 1);
  }

  /**
   * Must match Portal's printed line exactly, JSON key order included.
   */
  private static String registered(String token) {
    return "portal: session s1 registered"
        + " {\"fcmToken\":\"" + token + "\",\"platform\":\"android\",\"appVersion\":\"1.0\"}";
  }

  @Test
  public void tokenFetchedOnResumeIsCachedAndRegistered() throws Exception {
    Launch.logIn("s1");
    Launch.launch(null);
    // Runs the work posted on resume, which fetches and posts the token.
    shadowOf(Looper.getMainLooper()).idle();
    // The token registered is the one the app cached, whatever value it has.
    assertEquals(registered(cachedToken()), portal.registrations.poll(10, SECONDS));
  }

  @Test
  public void tokenIsRegisteredOnResumeAfterLogIn() throws Exception {
    ActivityController<MainActivity> app = Launch.launch(null);
    shadowOf(Looper.getMainLooper()).idle();
    // Without a session cookie nothing may arrive within 2 s.
    assertNull(portal.registrations.poll(2, SECONDS));
    Launch.logIn("s1");
    // Pausing and resuming reruns registration, now that the cookie exists.
    app.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(registered(cachedToken()), portal.registrations.poll(10, SECONDS));
  }

  @Test
  public void newTokenIsCachedAndRegistered() throws Exception {
    Launch.logIn("s1");
    deliverNewToken("token-2");
    // The token is cached before the test reads it, while registration is awaited on the queue.
    assertEquals("token-2", cachedToken());
    assertEquals(registered("token-2"), portal.registrations.poll(10, SECONDS));
  }

  @Test
  public void withoutSessionTokenIsCachedAndNothingPosted() throws Exception {
    deliverNewToken("token-3");
    assertEquals("token-3", cachedToken());
    // With no session the token is still cached, but nothing is posted within 2 s.
    assertNull(portal.registrations.poll(2, SECONDS));
  }
}
