package ru.zenrenix.taxophone.api.zenrenix.model;

/**
 * Host and port of one API server; the port is kept as text, as read from resources.
 */
public class ServerAddress {
    private final String host;
    private final String port;

    public ServerAddress(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
