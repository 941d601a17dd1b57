/*
 * Checks BluetoothLink's packet format by looping each sent packet straight back. A BtConnection
 * subclass is set into the link's private session field by reflection; it queues a clone on send
 * and hands the packets back oldest first on receive, so processMessage decodes exactly what the
 * send methods just wrote. The emulator is started first because the link is built on the running
 * GameState and its level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BluetoothLink's packets, sent through a connection that hands each packet back as received.
 */
public class LinkRulesTest {

    static GameState game;

    static BluetoothLink link;

    @BeforeClass
    public static void startMidlet() throws Exception {
        game = Emulator.start();
        link = new BluetoothLink(game, game.level);
        Field session = BluetoothLink.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(link, new BtConnection(link, "", 64) {
            Vector packets = new Vector();

            void send(byte packet[]) {
                packets.addElement(packet.clone());
            }

            byte[] receive() {
                byte packet[] = (byte[]) packets.elementAt(0);
                packets.removeElementAt(0);
                return packet;
            }

            boolean isReady() {
                return !packets.isEmpty();
            }

            boolean isMaster() {
                return true;
            }

            void cancel() {
            }

            public void run() {
            }
        });
    }

    @Test
    public void statusCarriesStepAndKeysWhateverTheirSign() {
        // A negative step and a key mask with bits set at both ends must come back unchanged, so
        // neither value loses its sign or high bits in the packet.
        link.sendStatus(-2, 0x7f00ff01);
        assertEquals(11, link.processMessage());
        assertEquals(-2, link.remoteStep);
        assertEquals(0x7f00ff01, link.remoteKeys);
    }

    @Test
    public void loadLevelGivesThePeerTheOtherStartTheDifficultyAndTheSameDice() {
        link.sendLoadLevel(3, true, 2, true);
        // Sending makes this side player 1; decoding the same packet must make the receiving side
        // player 2.
        assertEquals(1, link.playerNumber);
        // The roll taken after sending must equal the roll taken after decoding, so decoding has
        // to leave the dice where the sender left them.
        int mine = Main.rollDice(1000, false);
        assertEquals(23, link.processMessage());
        assertEquals(2, link.playerNumber);
        assertEquals(2, link.difficulty);
        assertEquals(3, game.pendingLevel);
        assertTrue(game.inGame && game.levelPending);
        assertEquals(mine, Main.rollDice(1000, false));
        // Clears the flags the decoded load set, so later tests in the shared MIDlet do not start
        // a pending level.
        game.inGame = false;
        game.levelPending = false;
    }
}
