/**
 * Holds the user's network choice for BlackBerry devices: a transport mode and an HTTP or HTTPS
 * flag, both changed through cycle(). url() appends connection-string suffixes to a base address,
 * one per route number chosen through attempt(), and attempts() says how many routes to try for
 * the current mode. routeFailure() judges by the exception text whether the next route is worth
 * trying. Off BlackBerry, the mode stays AUTO and cycle() does nothing.
 */
class BBNetwork {

    static final int AUTO = 0;
    static final int WIFI = 1;
    static final int DATA = 2;

    int mode;
    /**
     * Route number picked by attempt(); the caller steps it from 0 up to attempts() - 1.
     */
    int route;
    boolean https;

    final boolean blackberry = isBlackBerry();

    BBNetwork() {
        mode = blackberry ? WIFI : AUTO;
    }

    boolean hasChoice() {
        return blackberry;
    }

    void cycle() {
        if (!blackberry) {
            return;
        }
        if (!https) {
            https = true;
            return;
        }
        https = false;
        // Each press first flips HTTP to HTTPS, and only the following press moves to the next
        // mode with HTTP, giving the order Wi-Fi HTTP, Wi-Fi HTTPS, Data HTTP, Data HTTPS, Auto
        // HTTP, Auto HTTPS, then back to the start.
        mode = mode == WIFI ? DATA : mode == DATA ? AUTO : WIFI;
    }

    String label() {
        return (mode == WIFI ? "Wi-Fi" : mode == DATA
                ? "Mobile data" : "Automatic")
                + " · " + (https ? "HTTPS" : "HTTP");
    }

    void apply(TSChannel channel) {
        if (https) {
            channel.useHttpsSession();
        } else {
            channel.useLegacySession();
        }
    }

    String url(String base) {
        if (mode == WIFI) {
            // Wi-Fi has three routes: routes 0 and 1 give the same interface suffix, and route 2
            // also adds deviceside=true.
            return route < 2 ? base + ";interface=wifi"
                : base + ";interface=wifi;deviceside=true";
        }
        if (mode == DATA) {
            if (route == 0) {
                return base + ";deviceside=false;"
                    + "ConnectionType=mds-public";
            }
            if (route == 1) {
                return base + ";deviceside=true";
            }
            if (route == 2) {
                return base;
            }
            return base + ";deviceside=false";
        }
        if (route == 0) {
            return base;
        }
        if (route == 1) {
            return base + ";deviceside=false;ConnectionType=mds-public";
        }
        if (route == 2) {
            return base + ";deviceside=true";
        }
        return base + ";deviceside=false";
    }

    int attempts() {
        // Matches the route tables in url(): three Wi-Fi routes, four each for the data and
        // automatic modes.
        return mode == WIFI ? 3 : 4;
    }

    void attempt(int value) {
        route = value;
    }

    void reset() {
        route = 0;
    }

    static boolean routeFailure(Throwable value) {
        // Matches on the lower-cased toString(), so both the exception class name and its message
        // count, and a null throwable never matches.
        String message = value == null ? "" : value.toString().toLowerCase();
        return message.indexOf("tunnel") >= 0
            || message.indexOf("apn") >= 0
            || message.indexOf("transport") >= 0
            || message.indexOf("connection not found") >= 0;
    }

    static boolean isBlackBerry() {
        String marker = (property("microedition.platform") + " "
            + property("device.model") + " "
            + property("net.rim.device.model")).toLowerCase();
        // The combined property text is tested for platform markers first; the class lookup is
        // used only when none are found.
        if (marker.indexOf("blackberry") >= 0 || marker.indexOf("rim") >= 0) {
            return true;
        }
        try {
            Class.forName("net.rim.device.api.system.DeviceInfo");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static String property(String name) {
        try {
            String value = System.getProperty(name);
            // Properties that are missing or not allowed become "", so the string joined in
            // isBlackBerry() never contains "null".
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
