import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in headless MicroEmulator, once per JVM, and drives it as a player would.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /**
     * Starts the MIDlet once and waits for the main menu.
     */
    static synchronized GameState start() throws InterruptedException {
        if(!started) {
            started = true;
            Thread thread = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/marble.jad", "--appclassloader", "system", "Main"});
                }
            };
            thread.setDaemon(true);
            thread.start();
            waitFor(1, 30000);
            press(SELECT);
            waitFor(2, 5000);
        }
        return GameState.instance;
    }

    /**
     * Keys reach the canvas through the emulator's event queue, so each press is given time.
     */
    static void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }

    /**
     * Waits until GameState is in state and has applied every pending change.
     */
    static void waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while(GameState.instance == null || GameState.instance.m_state != state || GameState.instance.pendingState != null) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached; now " + (GameState.instance == null ? "none" : "" + GameState.instance.m_state));
            }
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /**
     * Moves the highlight to the row that raises id, a key at a time as the highlight follows,
     * and chooses it, then waits for state.
     */
    static void choose(Menu menu, int id, int state) throws InterruptedException {
        int row = 0;
        while(((Widget) menu.items.elementAt(row)).selection != id) {
            row++;
        }
        for(int i = 0; i < 20 && menu.getSelection() != row; i++) {
            int from = menu.getSelection();
            press(from < row ? DOWN : UP);
            for(int t = 0; t < 100 && menu.getSelection() == from; t++) {
                Thread.sleep(10);
            }
        }
        press(SELECT);
        waitFor(state, 20000);
    }
}
