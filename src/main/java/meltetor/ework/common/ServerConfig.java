package meltetor.ework.common;

/**
 * The one setting that points the app's servers elsewhere: the system property "ework.server"
 * (for example http://127.0.0.1:8080) replaces the scheme and host of every URL the app calls.
 * Unset, the code's own hosts stay. Read at each request, so it can change while the app runs.
 */
public class ServerConfig {

    public static final String PROPERTY = "ework.server";

    public static String url(String url) {
        String base = System.getProperty(PROPERTY, "");
        if (base.isEmpty()) return url;
        // A trailing slash is dropped because the kept path starts with "/", which would otherwise
        // leave "//" before it.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // Only https URLs on the three listed hosts are rewritten; any other URL comes back
        // unchanged.
        return url.replaceFirst("^https://(app-backend\\.example|api\\.example|appvendor\\.example)", base);
    }
}
