/*
 * Tests MainActivity under Robolectric by launching it through Launch.launch and inspecting the
 * Capacitor bridge's WebView through its shadow: the URL last loaded, the user agent, the
 * JavaScript interface named MelvaNoNative and the script last evaluated. Timed work is driven
 * only by idling the main looper for set spans, so the chime assertions rest on exact running
 * totals of idle time. Each test launches its own activity, and rejected deep links are checked by
 * the URL left over from the previous case.
 */
package il.co.melvano.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String PORTAL = "https://merchant-portal.example";

  /**
   * Moves the main looper's clock forward by millis and runs each task due by then; idle(0) runs
   * only tasks already due.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void launchLoadsPortalThroughBridgeWithTagAndInterface() {
    // No deep link extra is set, so the portal root itself is expected.
    WebView webView = Launch.launch(null).get().getBridge().getWebView();
    ShadowWebView shadow = shadowOf(webView);
    assertEquals(PORTAL, shadow.getLastLoadedUrl());
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" MelvaNoApp/1.0"));
    assertNotNull(shadow.getJavascriptInterface("MelvaNoNative"));
  }

  @Test
  public void notificationPermissionRequestedOnlyWhenNotGranted() {
    // Permission is not granted yet on a fresh application, so the first launch must ask for it.
    MainActivity activity = Launch.launch(null).get();
    assertArrayEquals(
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // A new activity's shadow starts with no request recorded, so null here means this launch
    // asked for nothing.
    assertNull(shadowOf(Launch.launch(null).get()).getLastRequestedPermission());
  }

  @Test
  public void chimeSyncRunsWhileResumedAndStoresThePagesChoice() throws Exception {
    ActivityController<MainActivity> controller = Launch.launch(null);
    MainActivity activity = controller.get();
    WebView webView = activity.getBridge().getWebView();
    ShadowWebView shadow = shadowOf(webView);
    // A marker script: while it is still the last one evaluated, no sync has run.
    webView.evaluateJavascript("before", null);
    // First 3 s after resume, then every 5 s.
    idle(2800);
    // At 2.8 s the first sync is 200 ms away.
    assertEquals("before", shadow.getLastEvaluatedJavascript());
    // Brings the total to 3.0 s, when the first sync fires.
    idle(200);
    String sync = shadow.getLastEvaluatedJavascript();
    assertTrue(sync.contains("MelvaNoNative.setChime"));
    webView.evaluateJavascript("between", null);
    // 4.8 s after the first sync, the second is still pending.
    idle(4800);
    assertEquals("between", shadow.getLastEvaluatedJavascript());
    idle(200);
    // At 5.0 s after the first, the same sync script runs again.
    assertEquals(sync, shadow.getLastEvaluatedJavascript());

    // The page answers through the interface.
    Object bridge = shadow.getJavascriptInterface("MelvaNoNative");
    // getMethod finds the public method, and setAccessible lets it be invoked whatever the
    // interface class's own visibility.
    Method setChime = bridge.getClass().getMethod("setChime", String.class);
    setChime.setAccessible(true);
    // The page's choice is stored as the string "4", the value that selects orders_new_4 in the
    // messaging service tests.
    setChime.invoke(bridge, "4");
    assertEquals(
        "4",
        activity
            .getSharedPreferences(MelvaNoMessagingService.PREFS, Context.MODE_PRIVATE)
            .getString(MelvaNoMessagingService.KEY_CHIME, null));

    controller.pause();
    idle(0); // Capacitor's own pause event
    webView.evaluateJavascript("paused", null);
    // Twenty seconds spans four sync periods, none of which may fire after pause.
    idle(20000);
    assertEquals("paused", shadow.getLastEvaluatedJavascript());
  }

  @Test
  public void deepLinksOnRunningActivityLoadOnlyPortalPages() {
    ActivityController<MainActivity> controller = Launch.launch(null);
    ShadowWebView shadow = shadowOf(controller.get().getBridge().getWebView());
    // Each pair is deep link, expected last loaded URL; a rejected link leaves the previous URL,
    // so the two rejected cases must follow the "#top" case. The last case starts with the portal
    // string but names another host.
    String[][] cases = {
      {"/dashboard/orders", PORTAL + "/dashboard/orders"},
      {PORTAL, PORTAL},
      {PORTAL + "?tab=new", PORTAL + "?tab=new"},
      {PORTAL + "#top", PORTAL + "#top"},
      {"https://elsewhere.example/x", PORTAL + "#top"},
      {PORTAL + ".other.host/x", PORTAL + "#top"},
    };
    for (String[] c : cases) {
      // newIntent delivers to the activity already running, not a fresh launch.
      controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_DEEPLINK, c[0]));
      idle(0);
      assertEquals(c[0], c[1], shadow.getLastLoadedUrl());
    }
  }
}
