/*
 * Contract for an outgoing channel: header, send from a queue, flush, reset.
 */
package unnamed;

import java.io.IOException;

public interface Sender {
    void flush() throws IOException;
    void writeHeader(int id) throws IOException;
    void send(int seq, OutgoingQueue queue) throws IOException;
    void reset();
}
