/*
 * Runs the joining side's discovery on its own thread. An inquiry collects nearby devices through
 * deviceDiscovered. A service search is then run on each device in turn, until servicesDiscovered
 * sets url. That URL is opened and handed to connected. Each search is asynchronous: the listener
 * callbacks end it through searchEnded, which wakes waitSearch under lock. cancel, called by close
 * from another thread, stops whichever search searchId names and releases the wait.
 */
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The joining side (two-player menu row 56): searches the devices in reach, asks each for the
 * game's service and connects to the first one that offers it. The host it joins is the master.
 */
final class BtClientConnection extends BtConnection implements DiscoveryListener {

    BtClientConnection(BluetoothLink link, String uuid, int packetSize) {
        super(link, uuid, packetSize);
        devices = new Vector();
        searchId = -1;
    }

    boolean isMaster() {
        return false;
    }

    public void run() {
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        } catch(Exception e) {
            report(ERROR_NO_BLUETOOTH);
            return;
        }
        searchDone = false;
        try {
            // startInquiry returns false when the inquiry could not be started, so no callback
            // will ever end the wait.
            if(!agent.startInquiry(DiscoveryAgent.GIAC, this)) {
                report(ERROR_SEARCH);
                return;
            }
        } catch(Exception e) {
            report(ERROR_SEARCH);
            return;
        }
        // After a cancel, searchOk still holds its last value, which may be false; report drops
        // that error because close already set closed.
        if(!waitSearch()) {
            report(ERROR_SEARCH);
            return;
        }
        if(devices.isEmpty()) {
            report(ERROR_NO_DEVICE);
            return;
        }
        UUID service[] = new UUID[] { new UUID(uuid, false) };
        // The url test ends the loop at the first device whose search returned a record.
        for(int i = 0; i < devices.size() && url == null; i++) {
            if(closed) {
                return;
            }
            // Reset before each search, or waitSearch would return at once on the previous
            // search's flag.
            searchDone = false;
            try {
                int id = agent.searchServices(null, service, (RemoteDevice) devices.elementAt(i), this);
                // Publishing the id makes cancel stop this service search instead of the finished
                // inquiry.
                synchronized(this) {
                    searchId = id;
                }
            } catch(Exception e) {
                // A device whose search cannot start is skipped.
                continue;
            }
            // A failed search only moves on to the next device, so its result is ignored.
            waitSearch();
            synchronized(this) {
                searchId = -1;
            }
        }
        if(url == null) {
            report(ERROR_NO_SERVICE);
            return;
        }
        StreamConnection c;
        try {
            c = (StreamConnection) Connector.open(url);
        } catch(Exception e) {
            report(ERROR_CONNECT);
            return;
        }
        connected(c);
    }

    void cancel() {
        int id;
        synchronized(this) {
            id = searchId;
        }
        if(agent != null) {
            try {
                if(id >= 0) {
                    agent.cancelServiceSearch(id);
                } else {
                    agent.cancelInquiry(this);
                }
            } catch(Exception e) {
            }
        }
        synchronized(lock) {
            searchDone = true;
            lock.notifyAll();
        }
    }

    /**
     * Waits for the inquiry or service search under way; false when it failed.
     */
    private boolean waitSearch() {
        synchronized(lock) {
            while(!searchDone) {
                try {
                    lock.wait();
                } catch(InterruptedException e) {
                }
            }
        }
        return searchOk;
    }

    private void searchEnded(boolean ok) {
        synchronized(lock) {
            searchOk = ok;
            searchDone = true;
            lock.notifyAll();
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
        // The stack may report a device more than once during one inquiry.
        if(!devices.contains(device)) {
            devices.addElement(device);
        }
    }

    public void inquiryCompleted(int type) {
        searchEnded(type != INQUIRY_ERROR);
    }

    public void servicesDiscovered(int id, ServiceRecord records[]) {
        // false is mustBeMaster, so the host is not required to stay master.
        for(int i = 0; i < records.length && url == null; i++) {
            url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    public void serviceSearchCompleted(int id, int type) {
        searchEnded(type != SERVICE_SEARCH_ERROR);
    }

    private final Object lock = new Object();

    private final Vector devices;

    private DiscoveryAgent agent;

    /**
     * -1 while no service search is running; cancel then stops the inquiry.
     */
    private int searchId;

    private volatile boolean searchDone;

    private boolean searchOk;

    private volatile String url;
}
