package unnamed;

import java.io.IOException;

/**
 * Writes outgoing commands.
 */
public interface Sender {
    void flush() throws IOException;
    void writeHeader(int id) throws IOException;
    void send2(int cmdType, OutgoingQueue oq) throws IOException;
    void reset();
}
