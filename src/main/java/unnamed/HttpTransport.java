/*
 * Sends protocol packets to one host and port by HTTP POST and queues the chunks read back from
 * each reply. writeHeader builds its packet from the shared OutgoingQueue instance and send builds
 * it from the given queue; both use the session id and pass the bytes to post. post appends each
 * reply chunk to the responses vector, and flush later hands those chunks to the protocol one at a
 * time, oldest first. A RecordStoreException from building or processing a packet is rewrapped as
 * an IOException that carries its message.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

/**
 * HTTP implementation of the transport stack.
 */
public class HttpTransport implements Sender {
  private String url;
  private int sessionId;
  /**
   * Chunks read from replies, in arrival order; post appends at the end and flush removes from
   * index 0.
   */
  private Vector responses;
  private HmpProtocol sink;
  private byte timeoutSeconds;
  
  public HttpTransport(HmpProtocol sink, String host, int port, int sessionId, byte timeoutSeconds) {
    this.url = new StringBuffer()
      .append("http://")
      .append(host)
      .append(':')
      .append(port)
      .toString();
    this.sessionId = sessionId;
    this.sink = sink;
    this.timeoutSeconds = timeoutSeconds;
    this.responses = new Vector();
  }

  public void reset() {
    this.url = null;
  }
  
  public void writeHeader(int seq) throws IOException {
    try {
      post(OutgoingQueue.getInstance().buildPacket(sink,sessionId,true,seq));
    } catch (RecordStoreException e) {
      throw new IOException(new StringBuffer().append("RecordStoreException thrown in send() ")
                            .append(e.getMessage())
                            .toString());
    }
  }
  
  /**
   * Synchronized, so two sends on one transport cannot interleave their posts; writeHeader is not
   * synchronized.
   */
  public synchronized void send(int seq, OutgoingQueue queue) 
    throws IOException {
    
    byte data[];
    try {
      data = queue.buildPacket(sink,sessionId,true,seq);
    } catch (RecordStoreException e) {
      throw new IOException(new StringBuffer()
                            .append("RecordStoreException: ")
                            .append(e.getMessage())
                            .toString());
    }
    
    post(data);
  }
  
  private void post(byte data[]) throws IOException {
    HttpConnection conn = null;
    OutputStream out = null;
    PacketReader in = null;
    
    try 
    {
      Log.log(new StringBuffer().append("HTTP: open ").append(url).toString());
      conn = (HttpConnection) Connector.open(url);
      conn.setRequestProperty("Pragma","no-cache");
      conn.setRequestProperty("Content-Type","application/octet-stream");
      conn.setRequestMethod(HttpConnection.POST);
      
      out = conn.openOutputStream();
      out.write(data);

      // update stats/report activity
      Session.getInstance().bytesSent += data.length;
      Session.getInstance().bytesReceived += data.length;
      
      // collect packets
      in = new PacketReader(new TimeoutInputStream(conn.openInputStream(),timeoutSeconds * 1000));
      // The declared content length drives the loop: each packet's data length is subtracted until
      // the remainder is zero or below, so a reply whose length is unknown (-1) or zero reads no
      // packets.
      long len = conn.getLength();
      while (len > 0) {
        Chunk c = in.readPacket();
        len -= c.getData().length;
        responses.addElement(c);

        // update stats/report activity
        Session.getInstance().bytesSent += c.getData().length;
        Session.getInstance().bytesReceived += c.getData().length;
      }
    } finally {
      // Each close is attempted separately and its IOException swallowed, so a failing close
      // neither hides an exception from the try block nor skips the closes after it.
      try {
        if (null != out)
          out.close();
      } catch (IOException e) {}
      try {
        if (null != in)
          in.close();
      } catch (IOException e) {}
      try {
        if (null != conn)
          conn.close();
      } catch (IOException e) {}
    }
  }
  
  /**
   * Processes at most one queued chunk per call, so callers must call again to drain any further
   * responses.
   */
  public void flush() 
    throws IOException {
    // hand the first received response, if any, to the protocol
    if (responses.isEmpty())
      return;
    Chunk c = (Chunk) responses.elementAt(0);
    responses.removeElementAt(0);
    
    try {
      sink.processPacket(c);
    } catch (RecordStoreException e) {
      throw new IOException(new StringBuffer()
                            .append("RecordStoreException: ")
                            .append(e.getMessage())
                            .toString());
    }
  }
}
