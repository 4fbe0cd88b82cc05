/*
 * One close operation, which both transports inherit through Transport.
 */
package unnamed;

import java.io.IOException;

public interface Resource {
    void close() throws IOException;
}
