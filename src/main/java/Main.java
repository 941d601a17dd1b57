import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts GameState and holds what all states share - the saved record, the high-score
 * tables, images, text helpers, sounds and the shared random generator.
 */
public final class Main extends MIDlet {

    static final String recordStore = "MarbleMadnessInfo";

    /**
     * Stores of scoreTables[0], [1] and [2], as GameState names them when it saves a table.
     */
    static final String scoreStores[] = {"MarbleMadnessScoreGold", "MarbleMadnessScorePlatinum", "MarbleMadnessScoreChase"};

    static final int goldLevelCount = 6;

    static final int platinumLevelCount = 5;

    static Display display;

    static PlayerRecord record;

    static boolean extended;

    static Vector scoreTables[] = new Vector[3];

    /**
     * The MIDlet itself: stateManager applies state changes, midlet ends the program.
     */
    static Main stateManager;

    static Main midlet;

    /**
     * Index of the music that plays, or is to play again after hideNotify; -1 for none.
     */
    static int pendingMusic = -1;

    static Player music[];

    static Player sounds[];

    static Random random = new Random();

    protected void startApp() {
        if(GameState.instance != null) {
            return;
        }
        stateManager = this;
        midlet = this;
        display = Display.getDisplay(this);
        record = new PlayerRecord();
        loadRecord(recordStore);
        for(int i = 0; i < scoreStores.length; i++) {
            scoreTables[i] = loadScores(scoreStores[i]);
        }
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            extended = true;
        } catch(Throwable throwable) {
            extended = false;
        }
        ScreenConfig.detectLanguage();
        GameState state = new GameState();
        ScreenConfig.detectPlatform(state);
        setState("S", 34);
    }

    protected void pauseApp() {
        GameState.instance.onAlert();
    }

    protected void destroyApp(boolean unconditional) {
        if(GameState.instance != null) {
            GameState.instance.runner = null;
        }
        if(pendingMusic != -1) {
            stopMusic(pendingMusic);
        }
    }

    /**
     * Leaves the current state of GameState and enters state param.
     */
    final void setState(String name, int param) {
        GameState.instance.deactivate(GameState.instance, param);
        GameState.instance.activate(param, GameState.instance);
    }

    final void stopAll() {
        destroyApp(true);
        notifyDestroyed();
    }

    static void loadRecord(String store) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore(store, true);
            record.readRecord(recordstore);
            recordstore.closeRecordStore();
        } catch(Exception exception) {
        }
    }

    /**
     * The store emptied for writing anew, since addRecord appends.
     */
    static RecordStore openEmptyStore(String store) throws Exception {
        try {
            RecordStore.deleteRecordStore(store);
        } catch(Exception exception) {
        }
        return RecordStore.openRecordStore(store, true);
    }

    static void saveRecord(String store) {
        try {
            RecordStore recordstore = openEmptyStore(store);
            record.writeRecord(recordstore);
            recordstore.closeRecordStore();
        } catch(Exception exception) {
        }
    }

    /**
     * One record per row, best first: the name as UTF and the score as an int.
     */
    static Vector loadScores(String store) {
        Vector table = new Vector();
        try {
            RecordStore recordstore = RecordStore.openRecordStore(store, true);
            for(int id = 1; id <= recordstore.getNumRecords(); id++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(id)));
                table.addElement(new HighScore(in.readUTF(), in.readInt()));
            }
            recordstore.closeRecordStore();
        } catch(Exception exception) {
        }
        return table;
    }

    static void saveScores(String store) {
        int category = 0;
        while(!scoreStores[category].equals(store)) {
            category++;
        }
        try {
            RecordStore recordstore = openEmptyStore(store);
            for(int i = 0; i < scoreTables[category].size(); i++) {
                HighScore row = (HighScore) scoreTables[category].elementAt(i);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(row.name);
                out.writeInt(row.score);
                recordstore.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            recordstore.closeRecordStore();
        } catch(Exception exception) {
        }
    }

    /**
     * Puts the score into the category's table above the first lower score. Returns the new row,
     * or -1 when the score does not make the five best.
     */
    static int addScore(int category, String name, int score) {
        Vector table = scoreTables[category];
        int row = 0;
        while(row < table.size() && ((HighScore) table.elementAt(row)).score >= score) {
            row++;
        }
        if(row >= 5) {
            return -1;
        }
        table.insertElementAt(new HighScore(name, score), row);
        if(table.size() > 5) {
            table.removeElementAt(5);
        }
        return row;
    }

    static Image loadImage(int n) {
        try {
            return Image.createImage("/" + n + ".png");
        } catch(Exception exception) {
            throw new RuntimeException("Main.loadImage " + n + ": " + exception);
        }
    }

    /**
     * The images every menu row shares.
     */
    static void initAssets() {
        Widget.frameImage = loadImage(4);
        Widget.logoImage = loadImage(7);
        Widget.arrowImage = loadImage(8);
        Widget.screenImage = loadImage(10);
        Widget.cursorImage = loadImage(13);
    }

    /**
     * Returns the pixels of the given colour made transparent.
     */
    static Image makeTransparent(Image image, int color) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pixels[] = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for(int i = 0; i < pixels.length; i++) {
            if((pixels[i] & 0xffffff) == color) {
                pixels[i] = 0;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Returns s when it fits width, otherwise its longest start that fits with "..." added.
     */
    static String fitText(String s, Font font, int width) {
        if(font.stringWidth(s) <= width) {
            return s;
        }
        int length = s.length();
        while(length > 0 && font.stringWidth(s.substring(0, length) + "...") > width) {
            length--;
        }
        return s.substring(0, length) + "...";
    }

    /**
     * Replaces the lines in the Vector with s broken at spaces and newlines to fit width.
     */
    static void wrapText(String s, Font font, int width, Vector lines) {
        lines.removeAllElements();
        String line = "";
        int start = 0;
        while(start <= s.length()) {
            int end = start;
            while(end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
                end++;
            }
            String word = s.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if(line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            if(end >= s.length() || s.charAt(end) == '\n') {
                lines.addElement(line);
                line = "";
            }
            start = end + 1;
        }
    }

    /**
     * Draws the lines top-down from y, as far as height reaches.
     */
    static void drawLines(Graphics g, Vector lines, int x, int y, Font font, int width, int height) {
        g.setFont(font);
        g.setColor(0xffffff);
        for(int i = 0; i < lines.size() && i * font.getHeight() < height; i++) {
            g.drawString((String) lines.elementAt(i), x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Both linked phones seed the generator alike, so they draw the same numbers.
     */
    static void setRandomSeed(int seed) {
        random.setSeed(seed);
    }

    /**
     * A number from 0 to n, or from -n to n when negative is true.
     */
    static int rollDice(int n, boolean negative) {
        int value = (random.nextInt() >>> 1) % (n + 1);
        if(negative && random.nextInt() < 0) {
            value = -value;
        }
        return value;
    }

    static void initSounds() {
        music = new Player[] {loadPlayer("/music0.mid"), loadPlayer("/music1.mid")};
        sounds = new Player[] {loadPlayer("/sound0.mid")};
    }

    static Player loadPlayer(String file) {
        try {
            Player player = Manager.createPlayer(Main.class.getResourceAsStream(file), "audio/midi");
            player.realize();
            return player;
        } catch(Exception exception) {
            return null;
        }
    }

    static void startPlayer(Player player, int loopCount) {
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loopCount);
            player.start();
        } catch(Exception exception) {
        }
    }

    /**
     * Sounds play only while record.sound is 1.
     */
    static void playSound(int n, int loopCount) {
        if(record.sound == 1 && sounds[n] != null) {
            startPlayer(sounds[n], loopCount);
        }
    }

    /**
     * Music n replaces the one that plays, and sounds only while record.music is 1.
     */
    static void playMusic(int n) {
        if(pendingMusic != -1 && pendingMusic != n) {
            stopMusic(pendingMusic);
        }
        pendingMusic = n;
        if(record.music == 1 && music[n] != null && !isMusicPlaying(n)) {
            startPlayer(music[n], -1);
        }
    }

    static boolean isMusicPlaying(int n) {
        return music != null && music[n] != null && music[n].getState() == Player.STARTED;
    }

    static void stopMusic(int n) {
        try {
            music[n].stop();
        } catch(Exception exception) {
        }
    }
}
