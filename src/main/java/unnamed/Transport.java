/*
 * A closable channel with one input stream and one output stream, as the HTTP and socket
 * transports provide.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transport extends Resource {
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
