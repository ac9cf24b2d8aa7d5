// Stand-in for the merchant portal, a server that can't be had here: HTTPS for
// merchant-portal.example (stubs/hosts points the name at this machine, link.sh makes its
// certificate), taking only the app's register-token call.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Portal {

  private static final String REGISTER_PATH = "/api/v1/merchant/native/register-token";

  /** The line printed for each registration: the session with its fcmToken, platform and appVersion. */
  public final BlockingQueue<String> registrations = new LinkedBlockingQueue<>();

  private final HttpsServer server;

  public Portal() throws Exception {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext(REGISTER_PATH, this::registerToken);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void registerToken(HttpExchange exchange) throws IOException {
    String session = null;
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
      if (cookie.trim().startsWith("qf_access=")) session = cookie.trim().substring(10);
    }
    int status = 200;
    if (!"POST".equals(exchange.getRequestMethod())
        || !REGISTER_PATH.equals(exchange.getRequestURI().getPath())) {
      status = 404;
    } else if (session == null) {
      status = 401;
    } else {
      try {
        JSONObject body =
            new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject token = new JSONObject();
        for (String key : new String[] {"fcmToken", "platform", "appVersion"}) {
          token.put(key, body.getString(key));
        }
        String line = "portal: session " + session + " registered " + token;
        System.out.println(line);
        registrations.add(line);
      } catch (Exception e) {
        status = 400;
      }
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }
}
