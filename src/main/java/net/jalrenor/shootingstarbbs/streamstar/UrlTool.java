/*
 * Static URL helpers. normalizeUrl rebuilds a URL with an explicit port and a percent-encoded
 * path, then passes it through fixUrl, which adds a scheme and gives directories a trailing slash.
 * parseLinkName pulls the text of the first HTML link and marks directory names.
 * testHttpConnection probes a host's root with a short TRACE request.
 */
package net.jalrenor.shootingstarbbs.streamstar;

import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

final class UrlTool {
  static String normalizeUrl(String urlString) {
    String normalized = "";
    // Invalid URLs are returned unchanged; only valid ones are rebuilt.
    if (URLUtil.isValidUrl(urlString)) {
      try {
        URL url = new URL(urlString);
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port;

        // Takes a port out of the host string if one is there. Otherwise it uses the explicit port
        // or the scheme default, for example 80 for http.
        if (host.contains(":")) {
          port = Integer.parseInt(host.substring(host.indexOf(":") + 1));
          host = host.substring(0, host.indexOf(":"));
        } else {
          port = url.getPort();

          if (port == -1) {
            port = url.getDefaultPort();
          }
        }

        normalized = protocol + "://" + host + ":" + port + "/" + URLEncoder.encode(URLDecoder.decode(url.getPath().replaceAll("^/", ""), "UTF-8"), "UTF-8").replace("+", "%20").replace("%2F", "/").replace("%C2%A0", "%20");
      } catch (Exception ex) {
        Log.e("UrlTool", "ERROR: " + ex.getMessage(), ex);
      }

      // If parsing threw, normalized is still empty and fixUrl returns it unchanged, so the result
      // is an empty string.
      urlString = fixUrl(normalized);
    }

    return urlString;
  }

  static String fixUrl(String urlString) {
    String result = urlString;
    if (!urlString.isEmpty()) {
      String withScheme = urlString;
      if (!URLUtil.isNetworkUrl(withScheme))
        withScheme = "http://" + withScheme;
      result = withScheme.trim().replace("\r", "");
      if (!result.toLowerCase(Locale.US).startsWith("http://localhost")) {
        String guessed = URLUtil.guessUrl(result);
        if (!guessed.equalsIgnoreCase("http://www..com/"))
          result = guessed;
      }
      // Directories get a trailing slash, file names do not
      if (!result.endsWith("/") && !result.matches(".+/.+[.][^/]+$"))
        result = result + "/";
    }
    return result;
  }

  static String parseLinkName(String html) {
    String name;
    try {
      // Takes the text between the last > before the first </a> and that tag. For example, <a
      // href="x">Music</a> yields "Music/". A missing </a> makes substring throw, and "FAILED" is
      // returned.
      int end = html.toLowerCase(Locale.US).indexOf("</a>");
      name = html.substring(html.lastIndexOf(">", end) + 1, end);
      // Names that are neither playlist nor media files are treated as directories and get a
      // trailing slash.
      if (!PlaylistEntry.isPlaylistFile(name) && !PlaylistEntry.isMediaFile(name) && !name.endsWith("/"))
        name = name + "/";
      return name;
    } catch (Exception ex) {
      name = "FAILED";
      Log.e("UrlTool", "ERROR: " + ex.getMessage(), ex);
      return name;
    }
  }

  static boolean testHttpConnection(String urlString) {
    HttpURLConnection connection = null;

    try {
      // Only the host and port are kept, so the probe always goes to the http root path whatever
      // the original scheme and path.
      String host = new URL(urlString).getHost();
      int port = new URL(urlString).getPort();

      String portSuffix;
      if (port != -1)
        portSuffix = ":" + port;
      else {
        portSuffix = "";
      }

      if (host == null || host.isEmpty()) {
        throw new MalformedURLException("Invalid HTTP URL hostname");
      }

      URL rootUrl = new URL("http://" + host + portSuffix + "/");
      Log.d("UrlTool", "(httpTest) Connecting to " + rootUrl.toString());

      connection = (HttpURLConnection) rootUrl.openConnection();
      connection.setConnectTimeout(2000);
      connection.setReadTimeout(2000);
      // getResponseMessage forces the request, and any HTTP reply counts as reachable, even an
      // error status. Only an IOException, such as the 2-second timeout, returns false.
      connection.setRequestMethod("TRACE");

      Log.d("UrlTool", "(httpTest) Response: " + connection.getResponseMessage());
      return true;
    } catch (IOException ex) {
      Log.d("UrlTool", "(httpTest) " + ex.getMessage());
      return false;
    } finally {
      // Disconnect runs on both success and failure.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
