/*
 * Holds one host name and one port, both final and fixed at construction; JdbcConnection builds
 * one per comma-separated URL entry, in URL order.
 */
package com.galrilor.common;

/**
 * One host and port that a connection may try.
 */
public class HostInfo {

    private final String host;

    private final int port;

    public HostInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
