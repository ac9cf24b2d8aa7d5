package il.co.melvano.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import portal.Portal;

/**
 * The start (README): Robolectric hosts the app as a phone would. Launches MainActivity as the
 * launcher does, with the portal stand-in beside it; -Ddeeplink=... goes on the intent and
 * -Dsession=... is the merchant's session cookie, set as the portal's login page would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  /** Starts MainActivity from the launcher, with a WebView package installed as on a device. */
  static ActivityController<MainActivity> launch(String deeplink) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    if (deeplink != null) intent.putExtra(MainActivity.EXTRA_DEEPLINK, deeplink);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Sets the merchant's session cookie as the portal's login page does. */
  static void logIn(String session) {
    // Persistent, as the login page sets it: Capacitor drops session cookies at launch.
    CookieManager.getInstance()
        .setCookie(
            "https://merchant-portal.example",
            "qf_access=" + session + "; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
  }

  @Test
  public void start() throws Exception {
    Portal portal = new Portal();
    String session = System.getProperty("session");
    if (session != null) logIn(session);
    MainActivity activity = launch(System.getProperty("deeplink")).get();
    // Lets the main looper run 5 s, in step with the clock, while the token is posted.
    for (int i = 0; i < 50; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
    WebView webView = activity.getBridge().getWebView();
    System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("user agent: " + webView.getSettings().getUserAgentString());
    activity.getSystemService(NotificationManager.class).getNotificationChannels().stream()
        .sorted(Comparator.comparing(NotificationChannel::getId))
        .forEach(channel -> System.out.println("channel: " + channel.getId() + " " + channel.getSound()));
    System.out.println("fcm_token: "
        + activity.getSharedPreferences(MelvaNoMessagingService.PREFS, Context.MODE_PRIVATE)
            .getString("fcm_token", null));
    portal.stop();
  }
}
