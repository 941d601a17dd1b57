import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.microemu.MIDletBridge;

/**
 * One phone of TwoPlayerTest in a JVM of its own: the MIDlet headless on BlueCove's emulator
 * stack, answering "ok ..." or "fail ..." on stdout (the game's output goes to stderr) to:
 * key CODE; choose MENU ID STATE (a GameState menu's row, then wait for STATE); wait STATE MS;
 * get PATH... (fields by dotted path from GameState; "scores": the run's score and the
 * two-player table's names and scores); set PATH INT; steer DELAY COL ROW... (roll the marble
 * through tiles).
 * "Phone server PORT" runs BlueCove's emulator server instead.
 */
public final class Phone {

    public static void main(String[] args) throws Exception {
        // the emulated radio's sockets stay on loopback
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        });
        if(args.length == 2) {
            com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", args[1]});
            return;
        }
        PrintStream out = System.out;
        System.setOut(System.err);
        GameState game = Emulator.start();
        out.println("ok started " + java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for(String line; (line = in.readLine()) != null; ) {
            String w[] = line.split(" ");
            StringBuilder answer = new StringBuilder("ok");
            try {
                if(w[0].equals("key")) {
                    Emulator.press(Integer.parseInt(w[1]));
                } else if(w[0].equals("choose")) {
                    Emulator.choose((Menu) field(game, w[1], null), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                } else if(w[0].equals("wait")) {
                    Emulator.waitFor(Integer.parseInt(w[1]), Long.parseLong(w[2]));
                } else if(w[0].equals("set")) {
                    field(game, w[1], Integer.valueOf(w[2]));
                } else if(w[0].equals("steer")) {
                    steer(game, w);
                } else {
                    for(int i = 1; i < w.length; i++) {
                        answer.append(' ').append(w[i].equals("scores") ? scores() : field(game, w[i], null));
                    }
                }
            } catch(Throwable t) {
                answer = new StringBuilder("fail ").append(t.toString().replace('\n', ' '));
            }
            out.println(answer);
        }
        System.exit(0);
    }

    private static Object field(Object o, String path, Object set) throws Exception {
        String names[] = path.split("\\.");
        for(int n = 0; n < names.length; n++) {
            Field f = null;
            for(Class<?> c = o.getClass(); f == null; c = c.getSuperclass()) {
                try {
                    f = c.getDeclaredField(names[n]);
                } catch(NoSuchFieldException e) {
                }
            }
            f.setAccessible(true);
            if(set != null && n == names.length - 1) {
                f.set(o, set);
            }
            o = f.get(o);
        }
        return o;
    }

    private static String scores() {
        StringBuilder b = new StringBuilder().append(Main.record.runScore).append(" [");
        for(int i = 0; i < Main.scoreTables[2].size(); i++) {
            HighScore h = (HighScore) Main.scoreTables[2].elementAt(i);
            b.append(h.name).append(' ').append(h.score).append(',');
        }
        return b.append(']').toString();
    }

    /**
     * A player's hands: holds the arrow keys that roll this phone's marble through the waypoints.
     */
    private static void steer(final GameState game, final String w[]) {
        new Thread() {
            public void run() {
                int held[] = new int[2];
                try {
                    Thread.sleep(Long.parseLong(w[1]));
                    for(int i = 2; i + 1 < w.length && game.m_state == 13; Thread.sleep(20)) {
                        Player p = game.level.playerLayer;
                        int dx = Integer.parseInt(w[i]) * 16 + 8 - (p.x >> 8);
                        int dy = Integer.parseInt(w[i + 1]) * 16 + 8 - (p.y >> 8);
                        i += dx * dx + dy * dy < 25 ? 2 : 0;
                        hold(held, 0, Emulator.RIGHT, Emulator.LEFT, dx, p.vx >> 8);
                        hold(held, 1, Emulator.DOWN, Emulator.UP, dy, p.vy >> 8);
                    }
                } catch(Exception e) {
                }
                hold(held, 0, 0, 0, 0, 0);
                hold(held, 1, 0, 0, 0, 0);
            }
        }.start();
    }

    /**
     * One axis: holds the key that brings the speed (px/s) to one that grows with the distance.
     */
    private static void hold(int held[], int axis, int plus, int minus, int distance, int speed) {
        int want = Math.max(-40, Math.min(40, distance * 3));
        int key = speed < want - 4 ? plus : speed > want + 4 ? minus : 0;
        if(key != held[axis]) {
            if(held[axis] != 0) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held[axis]);
            }
            if(key != 0) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            }
            held[axis] = key;
        }
    }
}
