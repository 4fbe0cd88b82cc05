/*
 * Wraps one HttpURLConnection behind the Transport interface, opening it in the constructor with
 * both input and output enabled. Callers set the method and headers first, then take the output or
 * input stream. close disconnects and drops the connection, so the object cannot be used after it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public final class HttpTransport implements Resource, Transport {
    private URL url;
    private HttpURLConnection connection;

    public HttpTransport(final URL url) throws IOException {
        this.url = url;
        // openConnection does not connect yet; the request goes out when a stream or the response
        // code is first asked for.
        this.connection = (HttpURLConnection)this.url.openConnection();
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
    }

    @Override
    public void close() {
        this.connection.disconnect();
        this.connection = null;
    }

    public void setMethod(final String method) throws ProtocolException {
        this.connection.setRequestMethod(method);
    }

    public void setHeader(final String key, final String value) {
        this.connection.setRequestProperty(key, value);
    }

    public long getContentLength() {
        return this.connection.getContentLength();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return this.connection.getResponseCode();
    }
}
