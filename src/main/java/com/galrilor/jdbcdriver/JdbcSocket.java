/*
 * Opens the TCP socket a driver connection talks over and keeps its streams, endpoint and charset.
 * The constructor picks a host from the connection's host list, connects, caches the socket's
 * streams, then applies the connection's no-delay, read-timeout and keep-alive settings. With
 * several hosts it starts at a random one and moves through the list, wrapping around, until one
 * connects. close and forceClose clear the socket, after which isConnected is false and methods
 * that use the socket can no longer be called.
 */
package com.galrilor.jdbcdriver;

import com.galrilor.common.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Class for socket operations such as: create a socket for connection, and
 * open/close a socket.
 *
 */
class JdbcSocket {

    /**
     * Socket handler
     **/
    private Socket socket;

    /**
     * Out stream
     **/
    private OutputStream out;

    /**
     * In stream
     **/
    private InputStream in;

    /**
     * Charset
     **/
    private CharsetInfo charsetInfo;

    private String host;

    private int port;

    JdbcSocket(JdbcConnection connection) throws IOException,
            UnknownHostException {

        socket = createSocketForJDBC(connection);

        setOut(socket.getOutputStream());
        setIn(socket.getInputStream());

        socket.setTcpNoDelay(connection.getTcpNoDelay());
        // The connection's timeout is in seconds; setSoTimeout takes milliseconds, and 0 means
        // reads never time out.
        socket.setSoTimeout(connection.getSocketTimeout() * 1000);
        socket.setKeepAlive(connection.getSocketKeepAlive());
    }

    private Socket createSocketForJDBC(JdbcConnection connection)
            throws IOException {

        String bindAddress = connection.getBindAddress();
        int loginTimeout = connection.getLoginTimeout();

        HostInfo[] hostArray = connection.getHostInfo();

        // With one host bThrow is true and the first failure throws; with several it starts false
        // so a failure moves on to the next host.
        boolean bThrow = true;
        int index = 0;

        if (hostArray.length > 1) {
            // Random a host in the array
            Random rand = new Random();
            index = rand.nextInt(hostArray.length);
            bThrow = false;
        }

        host = hostArray[index].getHost();
        port = hostArray[index].getPort();

        int iTry = 1;
        socket = doConnect(bindAddress, host,  port, loginTimeout, bThrow);

        // use loop to retrieve valid socket
        while (socket != null && !socket.isConnected()) {
            if (index + 1 < hostArray.length) {
                index += 1;
            } else {
                index = 0;
            }

            host = hostArray[index].getHost();
            port =  hostArray[index].getPort();
            iTry = iTry + 1;

            if (iTry == hostArray.length) {
                bThrow = true;
            } else if (iTry > hostArray.length) {
                break;
            }
            socket = doConnect(bindAddress, host,  port, loginTimeout, bThrow);
        }

        return socket;
    }

    /**
     * Returns the socket even when connect failed, unless bThrow lets the IOException propagate;
     * the caller tells the cases apart with isConnected. loginTimeout is in seconds, and 0 means
     * no connect timeout.
     */
    Socket doConnect(String bindAddress, String host, int port, int loginTimeout, boolean bThrow)
            throws IOException {
        Socket lSocket = new Socket();
        try {
            InetSocketAddress address = new InetSocketAddress(host, port);

            if (bindAddress != null && !bindAddress.isEmpty()) {
                // Bind to some specific address locally.
                lSocket.bind(new InetSocketAddress(bindAddress, 0));
            }

            lSocket.connect(address, loginTimeout * 1000);
        } catch (IOException e) {
            if (bThrow) {
                throw e;
            }
        }
        return lSocket;
    }

    /**
     * get the mac address of the current client/driver
     *
     * @return the mac address as a string
     */
    String getMAC() {

        try {
            // Returns null when no interface owns the local address, when that interface has no
            // hardware address, or when the lookup throws.
            NetworkInterface nic = NetworkInterface.getByInetAddress(socket.getLocalAddress());
            byte[] address = null;

            if (nic != null) {
                address = nic.getHardwareAddress();
            }

            if (address == null)
                return null;

            String mac = "";
            // Each byte becomes two upper-case hex digits with no separator, so a six-byte address
            // gives a 12-character string.
            for (int k = 0; k < address.length; k++) {
                mac += String.format("%02X", address[k]);
            }

            return mac;
        } catch (SocketException e) {
            return null;
        }
    }

    public String getLocalSocketAddr() {
        return socket.getLocalSocketAddress().toString();
    }

    public String getRemoteSocketAddr() {
        return socket.getRemoteSocketAddress().toString();
    }

    void setCharsetInfo(CharsetInfo charsetInfo) {
        this.charsetInfo = charsetInfo;
    }

    CharsetInfo getCharsetInfo() {
        return charsetInfo;
    }

    String getCharset() {
        return charsetInfo.getCharset();
    }

    public InputStream getInStream() {
        return in;
    }

    public OutputStream getOutStream() {
        return out;
    }

    public boolean isSockClosed() {
        return socket.isClosed();
    }

    /**
     * True only until close or forceClose clears the socket; it does not check the TCP connection
     * itself.
     */
    boolean isConnected() {
        return socket != null;
    }

    /**
     * Closes the socket, if any, and clears it.
     *
     * @throws IOException if closing the socket fails
     */
    void close() throws IOException {
        // The field is nulled in finally so a failed close still marks this object closed, while
        // the IOException still reaches the caller, unlike in forceClose.
        try {
            if (socket != null) {
                socket.close();
            }
        } finally {
            socket = null;
        }
    }

    void forceClose() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // Ignore
        } finally {
            socket = null;
        }
    }

    protected int getTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    protected void setTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    protected void setKeepAlive(boolean keepAlive) throws SocketException {
        socket.setKeepAlive(keepAlive);
    }

    protected InputStream getIn() {
        return in;
    }

    protected void setIn(InputStream in) {
        this.in = in;
    }

    protected OutputStream getOut() {
        return out;
    }

    protected void setOut(OutputStream out) {
        this.out = out;
    }

    protected String getHost() {
        return host;
    }

    protected int getPort() {
        return port;
    }

    @Override
    protected void finalize() throws Throwable {
        // close does nothing once the socket is cleared, so finalizing an already closed object
        // does not close it twice.
        try {
            close();  // close socket
        } finally {
            super.finalize();
        }
    }
}
