// Stand-in for Minecraft's ServerAddress (written for this project).
package net.minecraft.client.multiplayer.resolver;

import java.net.IDN;
import java.util.Locale;

public final class ServerAddress {
    private static final int DEFAULT_PORT = 25565;
    private static final ServerAddress INVALID = new ServerAddress("server.invalid", DEFAULT_PORT);
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    // parseString: "host", "host:port", "[ipv6]" or "[ipv6]:port"; anything unparsable gives server.invalid:25565
    public static ServerAddress m_171864_(String text) {
        ServerAddress parsed = parse(text);
        return parsed == null ? INVALID : parsed;
    }

    public static boolean m_171867_(String text) { return parse(text) != null; } // isValidAddress

    private static ServerAddress parse(String text) {
        if (text == null) return null;
        String host = text;
        String port = null;
        if (text.startsWith("[")) {
            int close = text.indexOf(']');
            if (close < 0) return null;
            host = text.substring(1, close);
            String rest = text.substring(close + 1);
            if (!rest.isEmpty()) {
                if (!rest.startsWith(":")) return null;
                port = rest.substring(1);
            }
        } else {
            int colon = text.indexOf(':');
            if (colon >= 0 && colon == text.lastIndexOf(':')) {
                host = text.substring(0, colon);
                port = text.substring(colon + 1);
            }
        }
        if (host.isEmpty()) return null;
        int number = DEFAULT_PORT;
        if (port != null) {
            try {
                number = Integer.parseInt(port);
            } catch (NumberFormatException invalid) {
                return null;
            }
            // Port 0 is refused here, while Minecraft parses through Guava's HostAndPort, which
            // accepts ports 0 to 65535.
            if (number < 1 || number > 65535) return null;
        }
        try {
            return new ServerAddress(IDN.toASCII(host).toLowerCase(Locale.ROOT), number);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    @Override public String toString() { return host + ":" + port; }
}
