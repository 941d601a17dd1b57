import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * One Bluetooth serial (RFCOMM) link to the peer phone. The stream carries fixed 16-byte packets,
 * the size of BluetoothLink's buffer. A reader thread queues each received packet, and a writer
 * thread sends the queued ones, so neither receive nor send blocks the game loop.
 *
 * Events go to link.handleEvent: 0 connected, 1 closed by the peer or the stream ended, 2 and up
 * failures. A close made by this side reports nothing.
 */
abstract class BtConnection implements Runnable {

    static final int PACKET_LENGTH = 16;

    static final int EVENT_CONNECTED = 0;
    static final int EVENT_CLOSED = 1;
    static final int ERROR_NO_BLUETOOTH = 2;
    static final int ERROR_NO_DEVICE = 3;
    static final int ERROR_NO_SERVICE = 4;
    static final int ERROR_CONNECT = 5;
    static final int ERROR_SEARCH = 6;

    BtConnection(BluetoothLink link, String uuid, int packetSize) {
        this.link = link;
        this.uuid = uuid;
        // the size asked for one read; it holds several of our packets
        this.packetSize = packetSize < PACKET_LENGTH ? PACKET_LENGTH : packetSize;
        received = new Vector();
        outgoing = new Vector();
        closed = false;
    }

    /**
     * Starts searching or waiting in a thread of its own; the outcome comes through handleEvent.
     */
    void open() {
        new Thread(this).start();
    }

    /**
     * Ends searching, waiting or the link. Packets already handed to send are still written
     * before the stream closes, so a last quit packet reaches the peer.
     */
    void close() {
        synchronized(this) {
            if(closed) {
                return;
            }
            closed = true;
        }
        cancel();
        synchronized(outgoing) {
            if(writer != null) {
                // The writer drains the queue and then closes the connection; should a write
                // hang, the connection is closed anyway after a while.
                outgoing.notifyAll();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch(InterruptedException e) {
                        }
                        closeConnection();
                    }
                }).start();
                return;
            }
        }
        closeConnection();
    }

    boolean isReady() {
        return !received.isEmpty();
    }

    /**
     * The next received packet, 16 bytes, or null when none is waiting.
     */
    byte[] receive() {
        synchronized(received) {
            if(received.isEmpty()) {
                return null;
            }
            byte packet[] = (byte[]) received.elementAt(0);
            received.removeElementAt(0);
            return packet;
        }
    }

    /**
     * Queues a copy of the packet's 16 bytes for the writer thread. Without an open link the
     * packet is dropped.
     */
    void send(byte packet[]) {
        byte copy[] = new byte[PACKET_LENGTH];
        System.arraycopy(packet, 0, copy, 0, packet.length < PACKET_LENGTH ? packet.length : PACKET_LENGTH);
        synchronized(outgoing) {
            if(writer == null || closed) {
                return;
            }
            outgoing.addElement(copy);
            outgoing.notifyAll();
        }
    }

    abstract boolean isMaster();

    /**
     * Stops a search or a wait that is under way; called once by close.
     */
    abstract void cancel();

    /**
     * Called by the subclass's thread with the new connection: starts the reader and the writer
     * and reports 0. After a close the connection is closed at once.
     */
    final void connected(StreamConnection c) {
        final InputStream in;
        final OutputStream out;
        try {
            synchronized(this) {
                if(closed) {
                    c.close();
                    return;
                }
                connection = c;
                input = c.openInputStream();
                output = c.openOutputStream();
                in = input;
                out = output;
            }
        } catch(Exception e) {
            report(ERROR_CONNECT);
            closeConnection();
            return;
        }
        synchronized(outgoing) {
            if(closed) {
                closeConnection();
                return;
            }
            writer = new Thread(new Runnable() {
                public void run() {
                    writeLoop(out);
                }
            });
            writer.start();
        }
        new Thread(new Runnable() {
            public void run() {
                readLoop(in);
            }
        }).start();
        report(EVENT_CONNECTED);
    }

    /**
     * Hands an event to the link, unless this side has closed. After a failure or the end of the
     * link the connection is closed and nothing more is reported.
     */
    final synchronized void report(int event) {
        if(closed) {
            return;
        }
        if(event != EVENT_CONNECTED) {
            closed = true;
        }
        try {
            link.handleEvent(event);
        } catch(Throwable t) {
        }
    }

    private void readLoop(InputStream in) {
        byte chunk[] = new byte[packetSize];
        byte packet[] = new byte[PACKET_LENGTH];
        int fill = 0;
        try {
            for(;;) {
                int n = in.read(chunk, 0, chunk.length);
                if(n < 0) {
                    break;
                }
                for(int i = 0; i < n; i++) {
                    packet[fill++] = chunk[i];
                    if(fill == PACKET_LENGTH) {
                        received.addElement(packet);
                        packet = new byte[PACKET_LENGTH];
                        fill = 0;
                    }
                }
            }
        } catch(Exception e) {
            // an I/O error, or a runtime failure of the stack
        }
        // The stream ended or failed: the peer left, unless this side closed it.
        report(EVENT_CLOSED);
        synchronized(outgoing) {
            outgoing.removeAllElements();
            outgoing.notifyAll();
        }
        closeConnection();
    }

    private void writeLoop(OutputStream out) {
        try {
            for(;;) {
                byte packet[];
                synchronized(outgoing) {
                    while(outgoing.isEmpty() && !closed) {
                        try {
                            outgoing.wait();
                        } catch(InterruptedException e) {
                        }
                    }
                    if(outgoing.isEmpty()) {
                        break;
                    }
                    packet = (byte[]) outgoing.elementAt(0);
                    outgoing.removeElementAt(0);
                }
                out.write(packet);
                out.flush();
            }
        } catch(Exception e) {
            report(EVENT_CLOSED);
        }
        closeConnection();
    }

    /**
     * Closes the streams and the connection; safe to call more than once.
     */
    final void closeConnection() {
        InputStream in;
        OutputStream out;
        StreamConnection c;
        synchronized(this) {
            in = input;
            out = output;
            c = connection;
            input = null;
            output = null;
            connection = null;
        }
        try {
            if(out != null) {
                out.close();
            }
        } catch(Exception e) {
        }
        try {
            if(in != null) {
                in.close();
            }
        } catch(Exception e) {
        }
        try {
            if(c != null) {
                c.close();
            }
        } catch(Exception e) {
        }
    }

    final BluetoothLink link;

    final String uuid;

    final int packetSize;

    volatile boolean closed;

    private final Vector received;

    private final Vector outgoing;

    private Thread writer;

    private StreamConnection connection;

    private InputStream input;

    private OutputStream output;
}
