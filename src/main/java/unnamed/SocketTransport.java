/*
 * Opens a TCP socket to a host and port parsed from an address string and hands out its streams
 * through Transport. The socket connects in the constructor, so connection failures surface there.
 * setOption and getOption map codes 0..4 to TCP_NODELAY, SO_LINGER, keep-alive, and the receive
 * and send buffer sizes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public final class SocketTransport implements Transport {
    private InetAddress address;
    private Socket socket;

    // Expects "scheme://host:port".
    public SocketTransport(final String url) throws IOException {
        final int sep1 = url.indexOf(58);
        final int sep2 = url.indexOf(':', sep1 + 1);
        this.address = InetAddress.getByName(url.substring(sep1 + 3, sep2));
        this.socket = new Socket(this.address, Integer.parseInt(url.substring(sep2 + 1)));
    }

    // Queries the option but always reports 0.
    public int getOption(final byte opt) throws SocketException {
        switch (opt) {
            case 0: {
                this.socket.getTcpNoDelay();
                break;
            }
            case 1: {
                this.socket.getSoLinger();
                break;
            }
            case 2: {
                this.socket.getKeepAlive();
                break;
            }
            case 3: {
                this.socket.getReceiveBufferSize();
                break;
            }
            case 4: {
                this.socket.getSendBufferSize();
                break;
            }
            default: {
                break;
            }
        }
        return 0;
    }

    @Override
    public void close() throws IOException {
        this.socket.close();
    }

    public void setOption(final byte opt, final int val) throws SocketException {
        // Codes outside 0..4 are ignored.
        switch (opt) {
            case 0: {
                this.socket.setTcpNoDelay(val != 0);
                break;
            }
            case 1: {
                // A nonzero value enables linger for that many seconds, and 0 disables it.
                this.socket.setSoLinger(val != 0, val);
                break;
            }
            case 2: {
                this.socket.setKeepAlive(val != 0);
                break;
            }
            case 3: {
                this.socket.setReceiveBufferSize(val);
                break;
            }
            case 4: {
                this.socket.setSendBufferSize(val);
                break;
            }
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }
}
