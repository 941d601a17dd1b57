
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The hosting side (two-player menu row 57): makes this phone discoverable, offers the game's
 * serial port service and waits in a thread for one peer. This side is the master.
 */
final class BtServerConnection extends BtConnection {

    BtServerConnection(BluetoothLink link, String uuid, int packetSize) {
        super(link, uuid, packetSize);
    }

    boolean isMaster() {
        return true;
    }

    public void run() {
        StreamConnectionNotifier n;
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        } catch(Exception e) {
            // some phones refuse the change, or are discoverable already; opening the service
            // below tells whether Bluetooth works
        }
        try {
            n = (StreamConnectionNotifier) Connector.open(new StringBuffer("btspp://localhost:")
                    .append(uuid).append(";name=race;authenticate=false;encrypt=false").toString());
        } catch(Exception e) {
            report(ERROR_NO_BLUETOOTH);
            return;
        }
        synchronized(this) {
            if(closed) {
                closeNotifier(n);
                return;
            }
            notifier = n;
        }
        StreamConnection c;
        try {
            c = n.acceptAndOpen();
        } catch(Exception e) {
            // a close of our own ends the wait here and reports nothing
            closeNotifier(n);
            report(ERROR_CONNECT);
            return;
        }
        // one peer only: the service is withdrawn once it has joined
        closeNotifier(n);
        connected(c);
    }

    void cancel() {
        StreamConnectionNotifier n;
        synchronized(this) {
            n = notifier;
        }
        closeNotifier(n);
    }

    private void closeNotifier(StreamConnectionNotifier n) {
        synchronized(this) {
            if(n == notifier) {
                notifier = null;
            }
        }
        if(n != null) {
            try {
                n.close();
            } catch(Exception e) {
            }
        }
    }

    private StreamConnectionNotifier notifier;
}
