/*
 * Runs two-phone scenarios end to end by starting three child JVMs: one emulator server and two
 * headless Phone processes, A and B, that reach the server through one loopback port. Each phone
 * is scripted over its standard input and output, one command per line; each reply must begin with
 * "ok", and the rest of the line is the answer. start() launches the server, waits until it
 * accepts connections and only then starts both peers; stop() ends the peers before the server.
 * The tests build on helpers that call each other in turn: toMultiMenu, connect, race and
 * runOutOfTime, with until polling a phone's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The two-player jobs on two phones: two JVMs, each running the MIDlet headless (Phone) on
 * BlueCove's emulator stack, whose server runs in a third; all on loopback. A hosts, B joins.
 */
public class TwoPlayerTest {

    /** Level 1 from either start to the goal, round the wall and the voids, in tiles. */
    static final String ROUTE = "3 2 3 11 1 11 1 14 7 14 7 17 7 27";

    /**
     * The children use the same Java installation as the test run.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /**
     * Surefire's test class path is preferred so the children can load Phone and everything the
     * tests load; otherwise this JVM's own class path is used.
     */
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

    Process server;

    Peer a, b;

    @Before
    public void start() throws Exception {
        // Binding port 0 lets the system pick a free loopback port, which is read and released for
        // the server to take.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        // Device inquiry is kept short and without a random delay, so the phones find each other
        // quickly.
        FileWriter w = new FileWriter("target/emulator.properties");
        w.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
        w.close();
        server = new ProcessBuilder(JAVA, "-cp", CP, "-Dbluecove.emulator.properties=target/emulator.properties", "Phone",
                "server", "" + port).redirectErrorStream(true).redirectOutput(new File("target/emuserver.log")).start();
        // Each failed connect is followed by a 100 ms sleep, and the 150th failure fails the test,
        // after about 15 seconds.
        for(int i = 0; ; i++, Thread.sleep(100)) {
            try {
                new Socket(InetAddress.getLoopbackAddress(), port).close();
                break;
            } catch(Exception e) {
                assertTrue("emulator server not up", i < 150);
            }
        }
        // Both peers pass the same port as the emulator's registry port, so they share one
        // emulated radio.
        a = new Peer("A", port);
        b = new Peer("B", port);
    }

    @After
    public void stop() throws Exception {
        // Either peer may be null if start() failed before creating it.
        for(Process p : new Process[] {a == null ? null : a.process, b == null ? null : b.process}) {
            if(p != null) {
                // a plain kill lets BlueCove take the device off the emulated radio
                p.destroy();
                // Five seconds are allowed for a clean exit before a forced kill.
                if(!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly().waitFor();
                }
            }
        }
        if(server != null) {
            server.destroyForcibly().waitFor();
        }
    }

    @Test(timeout = 120000)
    public void connectCancelAndPeerLeaving() throws Exception {
        toMultiMenu(a);
        a.ask("choose multiMenu 57 17");
        a.ask("choose bluetoothMenu 60 7");
        toMultiMenu(b);
        b.ask("choose multiMenu 56 16");
        b.ask("choose connectMenu 60 7");
        connect();
        assertEquals("true", a.ask("get network.serverMode"));
        assertEquals("false", b.ask("get network.serverMode"));
        // the waiting phone cancels: the master hears of it
        b.ask("choose joinMenu 60 7");
        a.ask("wait 18 10000");
        a.ask("choose linkLostMenu 61 7");
        // the master's phone goes off: the waiting one hears of it
        connect();
        // A is killed outright rather than leaving through a menu, so B sees its peer vanish.
        a.process.destroy();
        b.ask("wait 18 10000");
        b.ask("choose linkLostMenu 61 7");
    }

    @Test(timeout = 180000)
    public void raceRoundsAgreeAndRunEndsInResultAndTable() throws Exception {
        race();
        b.ask("steer 0 " + ROUTE);
        a.ask("steer 1500 " + ROUTE);
        // Exactly one phone must have one win. B's pair must be A's reversed: "1 0" on A means "0
        // 1" on B. Single digits keep the string reversal correct.
        String wa = until(a, "wins losses", "1 0|0 1", 60000);
        assertEquals(new StringBuilder(wa).reverse().toString(), until(b, "wins losses", "1 0|0 1", 5000));
        until(a, "m_state levelNumber", "13 2", 30000);
        until(b, "m_state levelNumber", "13 2", 30000);
        runOutOfTime();
        assertEquals("7 " + wa, a.ask("get result wins losses"));
        assertEquals("7 " + new StringBuilder(wa).reverse(), b.ask("get result wins losses"));
        // the run's score is in each phone's two-player table
        for(Peer p : new Peer[] {a, b}) {
            String v = p.ask("get resultIndex scores");
            // The regex captures the score after the index, 0 to 4, and requires that score
            // followed by a comma inside the table. For example, "1 150 [ANA 300, X 150, ...]"
            // matches.
            assertTrue(v, v.matches("[0-4] (\\d+) \\[.*\\b\\1,.*"));
        }
    }

    @Test(timeout = 120000)
    public void eachPhoneStoresItsNameWhicheverContinuesFirst() throws Exception {
        race();
        runOutOfTime();
        // the host leaves the result first: its move to the game mode menu closes the link
        a.ask("choose resultMenu 16 5");
        a.ask("choose scoreMenu 26 7");
        // This gives A time to close the link before B continues.
        Thread.sleep(1000);
        b.ask("choose resultMenu 16 5");
        b.ask("key -3"); // Left deletes the last letter: "PLAYE"
        b.ask("choose scoreMenu 26 7");
        String v = b.ask("get resultIndex scores");
        // Index -1 is expected, yet B's table must still hold the shortened name beside the run's
        // score.
        assertTrue(v, v.matches("-1 (\\d+) \\[.*\\bPLAYE \\1,.*"));
        b.ask("choose optionsMenu 25 2");
        b.ask("choose mainMenu 3 8");
        b.ask("choose scoreMenu 28 9");
        b.ask("choose scoreMenu 29 10");
        b.ask("choose scoreMenu 27 2");
    }

    @Test(timeout = 120000)
    public void pauseContinueAndQuitOnBoth() throws Exception {
        race();
        // Left soft key pauses; B must follow into the same state.
        a.ask("key -6");
        b.ask("wait 14 5000");
        a.ask("choose pauseMenu 45 13");
        b.ask("wait 13 5000");
        int turns = Integer.parseInt(b.ask("get multiTurns"));
        Thread.sleep(1000);
        // After continuing, B's turn counter must rise by more than 10 within a second, showing
        // the game runs again.
        assertTrue(Integer.parseInt(b.ask("get multiTurns")) > turns + 10);
        b.ask("key -6");
        a.ask("wait 14 5000");
        b.ask("choose pauseMenu 47 32");
        b.ask("choose confirmMenu 19 2");
        a.ask("wait 18 5000");
        a.ask("choose linkLostMenu 61 7");
        a.ask("choose optionsMenu 25 2");
    }

    @Test(timeout = 120000)
    public void linkLostAfterFiveSecondsOfSilence() throws Exception {
        race();
        Thread.sleep(500);
        // SIGSTOP freezes B without closing its link, so A hears only silence; this needs a Unix
        // kill command.
        new ProcessBuilder("kill", "-STOP", b.pid).start().waitFor();
        long t = System.currentTimeMillis();
        a.ask("wait 18 10000");
        // A must not declare the link lost within the first four seconds.
        assertTrue(System.currentTimeMillis() - t > 4000);
        a.ask("choose linkLostMenu 61 7");
        a.ask("choose optionsMenu 25 2");
        // Once resumed, B must reach the same state 18 as A.
        new ProcessBuilder("kill", "-CONT", b.pid).start().waitFor();
        b.ask("wait 18 10000");
    }

    void toMultiMenu(Peer p) throws Exception {
        // From state 2 the main menu comes first; from elsewhere the options menu is chosen
        // directly.
        if(p.ask("get m_state").equals("2")) {
            p.ask("choose mainMenu 1 7");
        }
        p.ask("choose optionsMenu 24 15");
    }

    /** A hosts, B joins: A, the master, gets the confirm menu, B the waiting screen. */
    void connect() throws Exception {
        toMultiMenu(a);
        toMultiMenu(b);
        a.ask("choose multiMenu 57 17");
        b.ask("choose multiMenu 56 16");
        a.ask("wait 25 20000");
        b.ask("wait 19 20000");
    }

    /** A starts a new run: both load level 1 and play. */
    void race() throws Exception {
        connect();
        a.ask("choose startMenu 106 13");
        b.ask("wait 13 20000");
        // B must be on level 1 with multiplayer set.
        assertEquals("1 true", b.ask("get levelNumber multiplayer"));
    }

    /** Both out of time, set alike on both phones while the pause holds both worlds still. */
    void runOutOfTime() throws Exception {
        a.ask("key -6"); // left soft key: pause
        a.ask("wait 14 5000");
        b.ask("wait 14 5000");
        for(Peer p : new Peer[] {a, b}) {
            // Both layers get the same time value on both phones, so both worlds end together once
            // the pause is lifted.
            p.ask("set level.playerLayer.timeValue 800");
            p.ask("set level.enemyLayer.timeValue 800");
        }
        a.ask("choose pauseMenu 45 13");
        a.ask("wait 24 20000");
        b.ask("wait 24 20000");
    }

    /**
     * The fields are read at least once even if the time is already up. Every 100 ms the read is
     * repeated until the value matches or the deadline fails the test with the last value. The
     * matching value is returned.
     */
    static String until(Peer p, String fields, String pattern, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String v;
        while(!(v = p.ask("get " + fields)).matches(pattern)) {
            assertTrue(fields + " is " + v, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        return v;
    }

    /**
     * One headless Phone JVM on the emulator stack. Its standard error goes to a log per name, and
     * its standard output carries the replies.
     */
    static final class Peer {

        final Process process;

        final BufferedReader in;

        final PrintStream out;

        String pid;

        Peer(String name, int port) throws Exception {
            process = new ProcessBuilder(JAVA, "-cp", CP, "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                    "-Dbluecove.emu.rmiRegistryPort=" + port, "Phone")
                    .redirectError(new File("target/phone-" + name + ".log")).start();
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Autoflush sends each command to the phone at once.
            out = new PrintStream(process.getOutputStream(), true);
        }

        /**
         * The first call sends nothing and reads the phone's opening line, taking its second word
         * as the pid: "ok 4321" gives "4321". pid is set to "" first so that inner call does not
         * recurse again. A reply of "ok 1 true" returns "1 true".
         */
        String ask(String command) throws Exception {
            if(pid == null) {
                pid = "";
                pid = ask(null).split(" ")[1];
            }
            if(command != null) {
                out.println(command);
            }
            // A null line means the phone's output closed, and the assertion reports which command
            // hit it.
            String line = in.readLine();
            assertNotNull(command + ": the phone ended", line);
            assertTrue(command + " -> " + line, line.startsWith("ok"));
            return line.substring(2).trim();
        }
    }
}
