/*
 * Static helpers that turn user input into a request URL, and strip a URL back into the shorter
 * forms shown in the edit field and list rows.
 */
package cnc.cad.netmaster.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * URL forms used by the test screens and the lists.
 */
public class UrlUtils {

    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    private static final Pattern HTTP_SCHEME = Pattern.compile("^(?i)https?://");

    /**
     * A full URL for the input: "http://" is added when it has no scheme. Returns "" when the
     * input is empty or doesn't make a URL with a host.
     */
    public static String normalizeUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "";
        }
        String u = url.trim();
        if (!SCHEME.matcher(u).matches()) {
            u = "http://" + u;
        }
        try {
            String host = new URL(u).getHost();
            if (host == null || host.isEmpty() || !host.matches("[^\\s/\\\\]+")) {
                return "";
            }
        } catch (MalformedURLException e) {
            return "";
        }
        return u;
    }

    /**
     * The URL without its "http://" or "https://" scheme, as shown in the edit field and lists.
     */
    public static String toDisplayUrl(String url) {
        if (url == null) {
            return "";
        }
        return HTTP_SCHEME.matcher(url.trim()).replaceFirst("");
    }

    /**
     * The short form of a list row: no scheme and no trailing "/".
     */
    public static String simplifyUrl(String url) {
        String u = toDisplayUrl(url);
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }
}
