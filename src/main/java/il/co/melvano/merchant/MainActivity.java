package il.co.melvano.merchant;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Thin native wrapper around the MelvaNo merchant web app.
 *
 * This activity adds the things a WebView cannot do on its own:
 *
 *  - keeps audio (the order chime) playing without a user gesture,
 *  - creates the per-sound-choice notification channels,
 *  - asks for the POST_NOTIFICATIONS runtime permission (Android 13+),
 *  - registers this device's FCM token with MelvaNo, and
 *  - periodically copies the website's chime preference into native storage
 *    so push notifications use the chosen sound.
 */
public class MainActivity extends BridgeActivity {

  private static final String BASE_URL = "https://merchant-portal.example";
  private static final int REQ_NOTIFICATIONS = 1001;

  /** Extra carrying an internal deep link (e.g. {@code "/dashboard/orders"}). */
  public static final String EXTRA_DEEPLINK = "qf_deeplink";

  /**
   * Bound to the main looper so the sync runnable calls evaluateJavascript on the UI thread, which
   * WebView requires. onPause clears every callback queued here.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set only after the portal accepts the token, so a failed or empty fetch, or a post skipped or
   * refused for lack of a session, is tried again on the next resume. It is kept per activity
   * instance and set from the posting thread.
   */
  private volatile boolean pushRegistered = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Channels must exist before any notification is posted on them. This runs on every launch.
    OrderChannels.ensureChannels(this);

    WebView webView = bridge != null ? bridge.getWebView() : null;
    if (webView != null) {
      WebSettings settings = webView.getSettings();
      // Let the order chime play on a fresh order, not only after a tap.
      settings.setMediaPlaybackRequiresUserGesture(false);
      settings.setDomStorageEnabled(true);
      settings.setDatabaseEnabled(true);
      // The tag is appended to the WebView's default agent rather than replacing it.
      settings.setUserAgentString(settings.getUserAgentString() + " MelvaNoApp/1.0");

      // Allow login cookies and third-party cookies.
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptCookie(true);
      cookieManager.setAcceptThirdPartyCookies(webView, true);

      // Page -> native bridge (currently: persist the chooser's value).
      webView.addJavascriptInterface(new NativeBridge(), "MelvaNoNative");
    }

    requestNotificationPermission();
    handleDeepLink(getIntent());
  }

  @Override
  public void onResume() {
    super.onResume();
    scheduleSync();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the 5 s sync loop. onResume starts a new loop each time, so without this every resume
    // would add another one.
    handler.removeCallbacksAndMessages(null);
    // Writes cookies to storage so the session cookie that postTokenToServer reads survives the
    // process being killed.
    CookieManager.getInstance().flush();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so later getIntent() calls return the latest deep link.
    setIntent(intent);
    handleDeepLink(intent);
  }

  // ---------------------------------------------------------------------------
  // Permission + push registration
  // ---------------------------------------------------------------------------

  private void requestNotificationPermission() {
    // Below Android 13 posting notifications needs no runtime grant, so nothing is requested
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(
          this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFICATIONS);
    }
  }

  /**
   * Each call starts a new polling chain, so this relies on onPause removing the previous one.
   */
  private void scheduleSync() {
    WebView webView = bridge != null ? bridge.getWebView() : null;
    if (webView == null) return;
    // Poll lightly so a chime change made on the website is persisted here too.
    Runnable syncRunnable = new Runnable() {
      @Override
      public void run() {
        // Sends '0' when the site turned the chime off, otherwise the stored sound, or '1' when
        // nothing is stored. Script errors are swallowed inside the page.
        webView.evaluateJavascript(
            "(function(){try{"
                + "var en=localStorage.getItem('qf_merchant_chime_enabled');"
                + "var s=localStorage.getItem('qf_merchant_chime_sound')||'1';"
                + "var v=(en==='false')?'0':s;"
                + "if(window.MelvaNoNative&&MelvaNoNative.setChime){MelvaNoNative.setChime(String(v));}"
                + "}catch(e){}})();",
            null);
        // Reposts itself every 5 s until onPause clears the handler. The first run comes 3 s after
        // resume.
        handler.postDelayed(this, 5000L);
      }
    };
    handler.postDelayed(syncRunnable, 3000L);
    // Runs on every resume. Once the portal has accepted the token the pushRegistered guard makes
    // it return at once.
    registerPushToken();
  }

  /** Fetches the FCM token and registers it with MelvaNo, until MelvaNo accepts it. */
  private void registerPushToken() {
    if (pushRegistered) return;
    try {
      FirebaseMessaging.getInstance()
          .getToken()
          .addOnCompleteListener(
              task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                  MelvaNoMessagingService.registerToken(
                      this, task.getResult(), () -> pushRegistered = true);
                }
              });
    } catch (Exception ignored) {
      // Firebase unavailable; tried again on the next resume.
    }
  }

  private void handleDeepLink(Intent intent) {
    if (intent == null) return;
    String deep = intent.getStringExtra(EXTRA_DEEPLINK);
    if (deep == null || deep.isEmpty()) return;
    // Relative paths are joined to BASE_URL, so "/dashboard/orders" becomes BASE_URL +
    // "/dashboard/orders". A value starting with "http" is used as given and must still pass
    // isPortalUrl.
    String url = deep.startsWith("http") ? deep : BASE_URL + deep;
    if (!isPortalUrl(url)) return;
    WebView webView = bridge != null ? bridge.getWebView() : null;
    if (webView != null) {
      // Posted to the WebView's queue so the load runs on the UI thread after the work already
      // queued there.
      webView.post(() -> webView.loadUrl(url));
    }
  }

  /** True when the URL points at the merchant portal origin. */
  private static boolean isPortalUrl(String url) {
    // Requiring "/", "?" or "#" right after the origin rejects hosts that only begin with it, such
    // as BASE_URL + ".other.host".
    return url.equals(BASE_URL)
        || url.startsWith(BASE_URL + "/")
        || url.startsWith(BASE_URL + "?")
        || url.startsWith(BASE_URL + "#");
  }

  // ---------------------------------------------------------------------------
  // Page -> native bridge
  // ---------------------------------------------------------------------------

  private class NativeBridge {
    /** Called from the merchant web UI with the current chime choice. */
    @JavascriptInterface
    public void setChime(String sound) {
      // Stored as the raw string from the page. onMessageReceived parses it and falls back to
      // chime 1 when it is not numeric.
      getSharedPreferences(MelvaNoMessagingService.PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString(MelvaNoMessagingService.KEY_CHIME, sound)
          .apply();
    }
  }
}
