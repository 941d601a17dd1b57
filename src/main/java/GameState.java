/*
 * Runs the game's whole screen flow on one canvas as a numbered state machine: m_state decides
 * what activate sets up, what render draws, where KEYPRESSED sends keys and what update advances
 * each tick. A background thread started by activate loops in run, applying queued state changes
 * through flushState and otherwise calling update and flush every 25 ms. Menu rows report their
 * ids to onEvent and onImmediateEvent, which switch states, start levels through startGame and
 * continueGame, and save progress and settings in Main.record. Play runs in state 13 through
 * gameView, which reports outcomes back through endGame or applyRoundResult. Level loading in
 * state 26 frees most menus, and initSubstates must rebuild them before any return to the menus.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every menu, image, counter and flag the screens share. Menus are built one per pass during
 * the loading state, freed by releaseSubstates when a level loads and rebuilt by initSubstates, so
 * at a given moment many Menu fields may be null, depending on the path taken.
 */
public final class GameState extends StateCanvas implements Runnable {

    /**
     * Record whether the event handlers have already built the gold level, platinum level, gold
     * race and platinum race menus, so each is built once on those paths; initSubstates rebuilds
     * the same menus without reading or setting these flags.
     */
    boolean built22 = false, built23 = false, built37 = false, built38 = false;
    /**
     * aboutText is wrapped into aboutLines when buildMenu(4) builds the about screen, so it has to
     * be set before that loading step runs.
     */
    public static String helpText, aboutText;
    /**
     * Pairs of language code and quit-confirmation text. Both lookups compare each code with
     * ScreenConfig.language using exact equals and keep the last match; when nothing matches, the
     * built-in English sentence is used.
     */
    static final String[][] quitPrompts =
            {
                    {
                            "en",
                            "Do you really want to quit from this game session? All current game progress will be lost."
                    },
                    {
                            "es",
                            "¿Seguro que deseas abandonar esta partida? Se perderán los progresos en el juego."
                    },
                    {"it", "Vuoi veramente abbandonare questa sessione di gioco?"},
                    {"fr", "Vraiment quitter cette session de jeu ?"},
                    {
                            "de",
                            "Möchten Sie wirklich diese Spielsitzung verlassen? Alle aktuellen Spielstände gehen dabei verloren."
                    }
            };
    /**
     * Level numbers per category, each row closed by -1. Row 0 serves category 0, row 1 serves
     * category 1, and row 2 lists row 0's entries followed by row 1's for category 2. startGame
     * and continueGame treat -1 as the end of the run: finishing index 5 in category 0 moves to
     * index 6, reads -1 and ends the run.
     */
    static final int levelTable[][] =
            {
                    {1, 2, 3, 4, 5, 6, -1},
                    {7, 13, 15, 14, 11, -1},
                    {1, 2, 3, 4, 5, 6, 7, 13, 15, 14, 11, -1}
            };
    /**
     * Wrapped text lines that drawScrollList scrolls; buildMenu fills helpLines1 to helpLines3 for
     * the three help screens, and render draws helpLines in state 28 and pauseLines in state 29.
     */
    Vector helpLines1, helpLines2, helpLines3, helpLines, pauseLines;
    /**
     * messageLines holds the wrapped quit prompt, appended at loading step 0 and again before
     * state 36 is entered, and is the text state 36 scrolls; the other three are filled by
     * buildMenu for the about, story and tips screens.
     */
    Vector aboutLines, storyLines, tipsLines, messageLines;
    /**
     * Set to two seconds after a scrolling text screen is entered; drawScrollList measures the
     * scroll from it, so the text stays still for those first two seconds.
     */
    long stateDeadline;
    /**
     * Moment state 34 was entered; update leaves that state for loading once three seconds have
     * passed.
     */
    long splashStart;
    static String[] strings;
    /**
     * Built by setupDialog at loading step 1 and drawn by drawSplash in state 1, once a second has
     * passed since dialogStartTime.
     */
    Vector dialogLines = null;
    long dialogStartTime;
    static boolean firstRun = true;
    /**
     * Current screen number, -1 until the first activate. activate, deactivate, render, KEYPRESSED
     * and update each switch on it, so a new state needs matching cases in all of them.
     */
    int m_state;
    /**
     * The loop thread. run keeps looping only while this field refers to the thread running it, so
     * replacing or clearing it ends the old loop after its current pass; volatile makes that
     * change visible to the loop thread.
     */
    public volatile Thread runner = null;
    /**
     * Next startup piece that update builds in state 0, counting 0 to 39; render passes it to
     * drawProgress with 39 as the maximum, so the bar tracks these steps.
     */
    int loadStep = 0;
    /**
     * Stage of level loading in state 26, passed to LevelLoader.loadLevel. Stages 0 to 7 load;
     * when the counter passes 7, loading finishes and play or the join wait begins.
     */
    int levelStep = 0;
    /**
     * Row that the latest score took in Main.scoreTables[category], as returned by Main.addScore,
     * or -1. A value above -1 routes the player through name entry before leaving the results.
     */
    int resultIndex = -1;
    /**
     * Graphics fetched once in the constructor; flush renders into it before calling
     * flushGraphics.
     */
    Graphics g;
    Image backdrop;
    Image headerBar;
    Image frameImage;
    Image tileImage;
    /**
     * Full-screen buffer created only when ScreenConfig.legacyPlatform is set; render draws into
     * it and copies it onto the real context at the end.
     */
    Image offscreen;
    /**
     * Frame of the game view painted once when states 14 and 27 are entered, so their overlays can
     * draw the frozen frame each pass instead of repainting the world.
     */
    Image snapshot;
    Image splashImage;
    Image keyHintLeft;
    Image arrowImage;
    Image pauseHint;
    Image iconImage;
    Image starImage;
    Image medalImage;
    /**
     * The editable row createScoreMenu builds for the new score; events 26 and 27 copy its name
     * into the score table.
     */
    ScoreEntry scoreEntry;
    /**
     * 0 and 1 select the single-player level lists and score tables and 2 selects the two-player
     * race; it indexes levelTable and Main.scoreTables directly, so it must stay within 0 to 2.
     */
    int category;
    /**
     * Value taken from levelTable[category][levelIndex] and handed to LevelLoader.loadLevel.
     */
    int levelNumber;
    /**
     * Position within levelTable[category], shown to the player as levelIndex + 1; -1 before any
     * level starts.
     */
    int levelIndex = -1;
    /**
     * True for a run through the whole level list, started from the start menu or a resume, and
     * false when a single level was picked from a level menu. It decides unlocking in
     * continueGame, resume saving, score entry and the result texts.
     */
    boolean inGame;
    /**
     * True at the first level of a run, which hides the score tally box on the loading screen;
     * continueGame clears it for later levels.
     */
    boolean resultShown;
    /**
     * Set when an alert or hideNotify arrives during level loading, so that entering play turns
     * straight into the pause menu; showNotify and activate(13) clear it.
     */
    boolean quitPending = false;
    /**
     * Outcome code of the last level: endGame sets it from its r argument, applyRoundResult sets
     * 2, 3, 4, 6 or 7, and startGame and the end of loading reset it to 0.
     */
    private int result;
    /**
     * Round tally for category 2: startGame resets both and applyRoundResult raises one per round;
     * the result title compares them.
     */
    private int wins;
    private int losses;
    /**
     * Score and time carried into the current level, captured when loading ends. saveProgress and
     * the overwrite path store them, so a resume restarts this level with the values it began
     * with.
     */
    private int savedScore;
    private int savedTime;
    /**
     * Counters animated by the loading-screen tally in drawStats: endGame seeds remainingScore and
     * remainingTime and zeroes the other two, then each loading stage moves part of remainingTime
     * into elapsedTime and bonusScore.
     */
    private int remainingScore;
    private int remainingTime;
    private int elapsedTime;
    private int bonusScore;
    /**
     * Time of the last world step; updateSingle and updateMulti measure the next step from it, and
     * activate(13) resets it to now.
     */
    private long lastTick;
    /**
     * True when the run came from the saved record. It stops startGame from zeroing score and
     * time, and event 16 then clears the saved resume when that run ends.
     */
    private boolean resumed;
    /**
     * Time endGame ran; update waits 1.5 seconds after it before leaving state 27.
     */
    private long endTime;
    Font boldFont;
    Font plainFont;
    LevelView gameView;
    World level;
    Menu mainMenu;
    Menu confirmMenu;
    Menu optionsMenu;
    Menu startMenu;
    Menu goldLevelMenu;
    Menu goldRaceMenu;
    Menu platinumLevelMenu;
    Menu platinumRaceMenu;
    Menu scoreMenu;
    Menu helpMenu1;
    Menu helpMenu2;
    Menu helpMenu3;
    Menu summaryMenu;
    Menu rankMenu;
    Menu aboutMenu;
    Menu storyMenu;
    Menu tipsMenu;
    Menu settingsMenu;
    Menu resultMenu;
    Menu pauseMenu;
    Menu multiMenu;
    Menu bluetoothMenu;
    Menu connectMenu;
    Menu linkLostMenu;
    Menu joinMenu;
    ScrollingMenuItem musicChoice;
    ScrollingMenuItem soundChoice;
    ScrollingMenuItem languageChoice;
    /**
     * Parallel arrays indexed by the language choice, 0 to 4: a code for ScreenConfig.language, a
     * display name for the settings row and the row caption in each language.
     */
    static String langCodes[] = {"en", "es", "fr", "it", "de"};
    static String langNames[] = {"English", "Espanol", "Francais", "Italiano", "Deutsch"};
    static String langLabels[] = {"Language", "Lengua", "Langue", "Lingua", "Sprache"};
    /**
     * Rows of the level menus that continueGame flags as progress grows. buildMenu(22) and
     * buildMenu(37) both assign level1Item to level5Item, so these fields refer to whichever of
     * those two menus was built last.
     */
    public static ScrollLabel level1Item;
    ScrollLabel level2Item;
    ScrollLabel level3Item;
    ScrollLabel level4Item;
    ScrollLabel level5Item;
    ScrollLabel returnItem;
    /**
     * buildMenu(23) and buildMenu(38) both assign platinumItem1 to platinumItem4, so these fields
     * refer to the rows of whichever of those two menus was built last; platinumItem5 is built
     * only for the race menu.
     */
    ScrollLabel platinumItem1;
    ScrollLabel platinumItem2;
    ScrollLabel platinumItem3;
    ScrollLabel platinumItem4;
    ScrollLabel platinumItem5;
    ScrollLabel closeItem;
    ScrollLabel chaseItem;
    ScrollLabel chaseReturnItem;
    ScrollLabel chaseLevelItem;
    ScrollLabel closeItem2;
    ScrollLabel resumeItem;
    ScrollLabel saveOption;
    ScrollLabel hintItem;
    ScrollLabel quitItem;
    /**
     * Clock for the star background scroll; drawBackground sets it to now on every frame except in
     * state 26, which freezes the pattern during level loading.
     */
    long animTime;
    /**
     * A BluetoothLink, created at loading step 15 and only when Main.extended is set; every use
     * casts it.
     */
    Object network;
    /**
     * Read by update in state 19: a client with levelPending set starts pendingLevel, and
     * peerLoaded moves into play; each flag is cleared as soon as it is acted on.
     */
    public int pendingLevel;
    public boolean levelPending;
    public boolean peerLoaded;
    /**
     * True while a category 2 round is running; it selects updateMulti over updateSingle and makes
     * pause and resume notify the peer.
     */
    public boolean multiplayer;
    /**
     * 1 when this side served the level to the peer, 2 when it is the joining side, 0 outside a
     * two-player round.
     */
    public int connectStage;
    static GameState instance;
    /**
     * Set by the language event before state 0 is entered again, so that pass skips asset setup,
     * sound start and resource release and redoes only strings and menus; the constructor resets
     * it.
     */
    static boolean languageChanged = false;
    /**
     * Counts loop passes between System.gc calls in run.
     */
    int gcCounter = 0;
    /**
     * Count of two-player world steps applied by updateMulti.
     */
    public int multiTurns = 0;

    final void addCommand(String str) {
        if (ScreenConfig.debugMode) {
            new Command(str, 2, 1);
        }
    }

    /**
     * Draws the startup screen: background colour, centred logo, header at the top and a progress
     * bar along the bottom edge. currentValue is clamped to 0..maxValue before scaling, and
     * maxValue must not be 0. Example on a 176-pixel screen with loadStep 20 of 39: the fill is 2
     * + 20 * 170 / 39 = 89 pixels wide.
     */
    void drawProgress(
            Graphics g,
            Image logo,
            Image progressBar,
            Image background,
            int backgroundColor,
            int currentValue,
            int maxValue,
            int progressColorFront,
            int progressColorBack) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        System.err.println("1");
        // Anchor 3 is HCENTER|VCENTER and 17 is TOP|HCENTER in MIDP Graphics, so the logo sits at
        // the screen centre and the header hangs from the top middle.
        g.drawImage(logo, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2, 3);
        System.err.println("2");
        g.drawImage(progressBar, ScreenConfig.screenWidth / 2, 0, 17);
        if (currentValue < 0) {
            currentValue = 0;
        }
        if (currentValue > maxValue) {
            currentValue = maxValue;
        }
        System.err.println("3");
        g.setColor(progressColorFront);
        // A 6-pixel strip one pixel in from the sides and bottom forms the frame; the fill below
        // sits one more pixel inside it, 4 pixels high.
        g.fillRect(1, ScreenConfig.screenHeight - 7, ScreenConfig.screenWidth - 2, 6);
        g.setColor(progressColorBack);
        g.fillRect(
                2,
                ScreenConfig.screenHeight - 6,
                2 + currentValue * (ScreenConfig.screenWidth - 6) / maxValue,
                4);
    }

    /**
     * Wraps message into a fresh dialogLines vector at the screen width less 8 pixels, matching
     * the 4-pixel left margin drawSplash draws it at.
     */
    final void setupDialog(String okLabel, String cancelLabel, String yesLabel, String message) {
        if (ScreenConfig.debugMode) {
            new Command(okLabel, 7, 3);
            new Command(cancelLabel, 1, 2);
            new Command(yesLabel, 1, 1);
        }
        dialogLines = new Vector(10, 10);
        int wrapWidth = ScreenConfig.screenWidth - 8;
        Main.wrapText(message, plainFont, wrapWidth, dialogLines);
    }

    /**
     * Starts the one-second delay before drawSplash shows the dialog text; activate calls it on
     * entering state 1.
     */
    final void markTime() {
        dialogStartTime = System.currentTimeMillis();
    }

    /**
     * Draws the state 1 screen: background, centred logo, header, the corner image, and after one
     * second the dialog lines centred vertically. Example: a 208-pixel screen with 6 lines of
     * 13-pixel font starts the text at 104 - 39 = 65.
     */
    void drawSplash(
            Graphics g,
            Image logo,
            Image progressBar,
            Image background,
            int backgroundColor,
            int currentValue,
            int maxValue) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.drawImage(logo, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2, 3);
        g.drawImage(progressBar, ScreenConfig.screenWidth / 2, 0, 17);
        // Anchor 40 is BOTTOM|RIGHT, placing this image in the lower right corner two pixels in
        // from both edges.
        g.drawImage(background, ScreenConfig.screenWidth - 2, ScreenConfig.screenHeight - 2, 40);
        long elapsed = System.currentTimeMillis() - dialogStartTime;
        if (elapsed > 1000) {
            Main.drawLines(
                    g,
                    dialogLines,
                    4,
                    ScreenConfig.screenHeight / 2 - dialogLines.size() * plainFont.getHeight() / 2,
                    plainFont,
                    ScreenConfig.screenWidth - 8,
                    ScreenConfig.screenHeight);
        }
    }

    // every key counts as the confirm action
    final int keyToAction(int keyCode) {
        return 1;
    }

    /**
     * Loads the images every screen uses and the string table first, because later steps index
     * strings directly. A string file that cannot be read falls back to en.txt, and any exception
     * in this block, images included, becomes a RuntimeException.
     */
    GameState() {
        super(false);
        languageChanged = false;
        try {
            backdrop = Main.loadImage(2);
            headerBar = Main.loadImage(18);
            keyHintLeft = Main.loadImage(14);
            arrowImage = Main.loadImage(11);
            Main.loadImage(12);
            pauseHint = Main.loadImage(15);
            iconImage = Main.loadImage(9);
            frameImage = Main.loadImage(0);
            if (!loadStrings(Class.forName("Main").getResourceAsStream(ScreenConfig.language + ".txt"))) {
                loadStrings(Class.forName("Main").getResourceAsStream("en.txt"));
            }
            if (Main.extended) {
                // Replaces the last character of the two help titles with 3 or 2, depending on
                // Main.extended; an empty title would make substring(0, -1) throw, which the catch
                // turns into the RuntimeException.
                strings[34] = strings[34].substring(0, strings[34].length() - 1) + "3";
                strings[37] = strings[37].substring(0, strings[37].length() - 1) + "3";
            } else {
                strings[34] = strings[34].substring(0, strings[34].length() - 1) + "2";
                strings[37] = strings[37].substring(0, strings[37].length() - 1) + "2";
            }
        } catch (Exception e) {
            throw new RuntimeException("State.State() Cannot load image(s) etc.");
        }
        instance = this;
        // Fetched once here and reused by every flush.
        g = getGraphics();
        m_state = -1;
        quitPending = false;
        levelPending = false;
        pendingLevel = -1;
        peerLoaded = false;
        multiplayer = false;
        connectStage = 0;
        // Arguments are FACE_SYSTEM, STYLE_BOLD or STYLE_PLAIN, and SIZE_SMALL.
        boldFont = Font.getFont(0, 1, 8);
        plainFont = Font.getFont(0, 0, 8);
        messageLines = new Vector(10, 10);
        addCommand(strings[17]);
    }

    /**
     * Enters a state: records it, puts this canvas on the display, runs that state's setup and
     * starts the loop thread on first use. Menu states call enter with the current time, and the
     * scrolling text screens also set stateDeadline two seconds ahead for drawScrollList.
     */
    public void activate(int activateState, GameState state2) {
        // The legacy buffer is created once, on the first activate that finds it missing.
        if(ScreenConfig.legacyPlatform && offscreen == null) {
            offscreen = Image.createImage(ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        }
        m_state = activateState;
        new StringBuffer().append("State.activate activate on ").append(m_state);
        if(Main.display.getCurrent() != this) {
            Main.display.setCurrent(this);
        }
        switch(m_state) {
        case 0: // '\0'
            // A language switch comes back here with languageChanged set; the guarded steps, asset
            // and sound setup and resource release, run only on the first entry.
            if(!languageChanged)
            {
                Main.initAssets();
            }
            ScreenConfig.detectLanguage();
            try
            {
                // Strings are read again because ScreenConfig.language may have changed since the
                // constructor ran.
                if(!loadStrings(Class.forName("Main").getResourceAsStream(ScreenConfig.language + ".txt")))
                {
                    loadStrings(Class.forName("Main").getResourceAsStream("en.txt"));
                }
                if(Main.extended)
                {
                    strings[34] = strings[34].substring(0, strings[34].length() - 1) + "3";
                    strings[37] = strings[37].substring(0, strings[37].length() - 1) + "3";
                } else
                {
                    strings[34] = strings[34].substring(0, strings[34].length() - 1) + "2";
                    strings[37] = strings[37].substring(0, strings[37].length() - 1) + "2";
                }
            }
            catch(Exception exception3)
            {
                throw new RuntimeException("State.State() Cannot load image(s) etc.");
            }
            if(!languageChanged)
            {
                Main.initSounds();
                Main.playSound(0, -1);
            }
            // Music track 0 is requested on every entry into loading, language changes included.
            Main.playMusic(0);
            GameSetup.init();
            if(!languageChanged)
            {
                // Level data is dropped and the collector run, with a 100 ms pause, before the 39
                // loading steps start allocating menus.
                LevelLoader.releaseResources();
                System.gc();
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException interruptedexception) { }
            }
            // Resetting the counter makes update rebuild every menu, in the new language after a
            // switch. Images freed by earlier states are reloaded here because drawProgress uses
            // them from the first frame.
            loadStep = 0;
            if(backdrop == null)
            {
                backdrop = Main.loadImage(2);
            }
            if(headerBar == null)
            {
                headerBar = Main.loadImage(18);
            }
            if(frameImage == null)
            {
                frameImage = Main.loadImage(0);
            }
            if(!languageChanged)
            {
                languageChanged = false;
            }
            flush();
            break;

        case 1: // '\001'
            markTime();
            flush();
            break;

        case 2: // '\002'
            // Returning to the main menu restarts track 0 if it stopped, leaves game and
            // two-player mode and resets the link.
            if(!Main.isMusicPlaying(0))
            {
                Main.playMusic(0);
            }
            backdrop = null;
            inGame = false;
            multiplayer = false;
            connectStage = 0;
            if(Main.extended)
            {
                ((BluetoothLink)network).reset();
            }
            mainMenu.enter(now(), this);
            break;

        case 3: // '\003'
            helpMenu1.enter(now(), this);
            stateDeadline = now() + 2000L;
            break;

        case 4: // '\004'
            aboutMenu.enter(now(), this);
            stateDeadline = now() + 2000L;
            break;

        case 5: // '\005'
            scoreMenu.enter(now(), this);
            break;

        case 6: // '\006'
            confirmMenu.enter(now(), this);
            break;

        case 7: // '\007'
            if(Main.extended)
            {
                ((BluetoothLink)network).reset();
            }
            resumed = false;
            optionsMenu.enter(now(), this);
            break;

        // The score table is rebuilt on each entry so it shows the current Main.scoreTables rows.
        case 8: // '\b'
            createScoreMenu(8, -1);
            scoreMenu.enter(now(), this);
            break;

        case 9: // '\t'
            createScoreMenu(9, -1);
            scoreMenu.enter(now(), this);
            break;

        case 10: // '\n'
            if(Main.extended)
            {
                createScoreMenu(10, -1);
                scoreMenu.enter(now(), this);
            }
            break;

        case 11: // '\013'
            helpMenu2.enter(now(), this);
            stateDeadline = now() + 2000L;
            break;

        case 12: // '\f'
            if(Main.extended)
            {
                helpMenu3.enter(now(), this);
                stateDeadline = now() + 2000L;
            }
            break;

        case 13: // '\r'
            // Redraws the world if the view asked for it, and sets lastTick to now so the first
            // step is not stretched by the time spent away from play. A pause raised during
            // loading is applied here.
            if(gameView.needsRedraw)
            {
                gameView.redraw();
            }
            lastTick = now();
            if(quitPending)
            {
                quitPending = false;
                setState(getStateName(), 14);
            }
            break;

        case 14: // '\016'
            // Freezes the current frame so render can draw it under the pause menu.
            if(snapshot != null)
            {
                gameView.paint(snapshot.getGraphics());
            }
            pauseMenu.enter(now(), this);
            break;

        case 15: // '\017'
            multiMenu.enter(now(), this);
            break;

        case 16: // '\020'
            connectMenu.enter(now(), this);
            break;

        case 17: // '\021'
            bluetoothMenu.enter(now(), this);
            break;

        case 18: // '\022'
            if(Main.extended)
            {
                multiplayer = false;
                connectStage = 0;
                ((BluetoothLink)network).reset();
                linkLostMenu.enter(now(), this);
            }
            break;

        case 19: // '\023'
            joinMenu.enter(now(), this);
            break;

        case 21: // '\025'
            settingsMenu.enter(now(), this);
            break;

        case 22: // '\026'
            goldLevelMenu.enter(now(), this);
            break;

        case 23: // '\027'
            platinumLevelMenu.enter(now(), this);
            break;

        case 24: // '\030'
            System.err.println("1");
            // Only a full run adds its score to the table; resultIndex then holds the row taken or
            // -1.
            if(inGame)
            {
                resultIndex = Main.addScore(category, Main.record.playerName, Main.record.runScore);
            }
            System.err.println("2");
            if(inGame && category != 2)
            {
                System.err.println("3");
                // Single-player full run: result 1 shows strings[110] and any other result
                // strings[111].
                if(result == 1)
                {
                    resultMenu.title = strings[110];
                } else
                {
                    resultMenu.title = strings[111];
                }
            } else
            if(inGame && category == 2)
            {
                // Two-player run: result 7 shows strings[124]; otherwise strings[122] when wins
                // are at least losses, and strings[123] when they are not.
                if(result == 7)
                {
                    resultMenu.title = strings[124];
                } else
                if(wins >= losses)
                {
                    resultMenu.title = strings[122];
                } else
                {
                    resultMenu.title = strings[123];
                }
            } else
            if(result < 4)
            {
                resultMenu.title = strings[112];
            } else
            if(result == 4)
            {
                resultMenu.title = strings[114];
            } else
            if(result > 4)
            {
                resultMenu.title = strings[113];
            }
            System.err.println("4");
            resultMenu.enter(now(), this);
            System.err.println("5");
            break;

        case 25: // '\031'
            // The quit item's text is reset on entry because category may have changed since
            // startMenu was built.
            if(category == 2)
            {
                quitItem.setText(strings[108], 108);
            } else
            {
                quitItem.setText(strings[107], 107);
            }
            startMenu.enter(now(), this);
            break;

        case 26: // '\032'
            // Loading starts from stage 0, and the flush shows the first loading frame at once.
            levelStep = 0;
            flush();
            break;

        case 27: // '\033'
            // Freezes the finished frame for the end-of-level overlay and goes back to music track
            // 0; update then waits 1.5 seconds after endTime before moving on.
            if(snapshot != null)
            {
                gameView.paint(snapshot.getGraphics());
            }
            Main.playMusic(0);
            break;

        case 28: // '\034'
            summaryMenu.enter(now(), this);
            stateDeadline = now() + 2000L;
            break;

        case 29: // '\035'
            rankMenu.enter(now(), this);
            stateDeadline = now() + 2000L;
            break;

        case 30: // '\036'
            storyMenu.enter(now(), this);
            stateDeadline = now() + 2000L;
            break;

        case 31: // '\037'
            tipsMenu.enter(now(), this);
            stateDeadline = now() + 2000L;
            break;

        case 32: // ' '
        case 35: // '#'
        case 36: // '$'
            confirmMenu.enter(now(), this);
            break;

        case 34: // '\"'
            // Splash image 5 is loaded only for this state and dropped by deactivate.
            splashImage = Main.loadImage(5);
            splashStart = now();
            break;

        case 37: // '%'
            if(Main.extended)
            {
                goldRaceMenu.enter(now(), this);
            }
            break;

        case 38: // '&'
            if(Main.extended)
            {
                platinumRaceMenu.enter(now(), this);
            }
            break;
        }
        // The loop thread is started only once; later activations reuse it.
        if(runner == null)
        {
            runner = new Thread(this);
            runner.start();
        }
    }

    /**
     * Leaves the current state before the next activate runs. Menu states call leave, state 26
     * frees the menus, state 27 banks the time bonus, and states 1 and 34 drop their images;
     * states 0 and 13 need no cleanup.
     */
    public void deactivate(GameState state, int param) {
        new StringBuffer().append("State.deactivate deactivate on ").append(m_state);
        switch(m_state) {
        case 0: // '\0'
            return;

        case 1: // '\001'
            // The frame image is freed after the startup screen; state 0 and initSubstates load it
            // again when needed.
            frameImage = null;
            return;

        case 2: // '\002'
            mainMenu.leave(now(), this);
            return;

        case 3: // '\003'
            helpMenu1.leave(now(), this);
            return;

        case 4: // '\004'
            aboutMenu.leave(now(), this);
            return;

        case 5: // '\005'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
            scoreMenu.leave(now(), this);
            return;

        case 6: // '\006'
            confirmMenu.leave(now(), this);
            return;

        case 7: // '\007'
            optionsMenu.leave(now(), this);
            return;

        case 11: // '\013'
            helpMenu2.leave(now(), this);
            return;

        case 12: // '\f'
            if(Main.extended)
            {
                helpMenu3.leave(now(), this);
            }
            break;

        case 13: // '\r'
            break;

        case 14: // '\016'
            pauseMenu.leave(now(), this);
            if(Main.record.light == 1)
            {
                return;
            }
            break;

        case 15: // '\017'
            multiMenu.leave(now(), this);
            return;

        case 16: // '\020'
            connectMenu.leave(now(), this);
            return;

        case 17: // '\021'
            bluetoothMenu.leave(now(), this);
            return;

        case 18: // '\022'
            if(Main.extended)
            {
                linkLostMenu.leave(now(), this);
            }
            break;

        case 19: // '\023'
            joinMenu.leave(now(), this);
            return;

        case 21: // '\025'
            settingsMenu.leave(now(), this);
            return;

        case 22: // '\026'
            goldLevelMenu.leave(now(), this);
            return;

        case 23: // '\027'
            platinumLevelMenu.leave(now(), this);
            return;

        case 24: // '\030'
            resultMenu.leave(now(), this);
            return;

        case 25: // '\031'
            startMenu.leave(now(), this);
            return;

        case 26: // '\032'
            // Level loading is done, so the menu screens are released before play starts.
            releaseSubstates();
            return;

        case 27: // '\033'
            // Each full ten units of remaining time add one point. Example: remainingTime 12340
            // adds 1234 to runScore. It runs once on leaving state 27, after endGame set
            // remainingTime.
            Main.record.runScore += Main.record.remainingTime / 10;
            gameView.stop();
            return;

        case 28: // '\034'
            summaryMenu.leave(now(), this);
            return;

        case 29: // '\035'
            rankMenu.leave(now(), this);
            return;

        case 30: // '\036'
            storyMenu.leave(now(), this);
            return;

        case 31: // '\037'
            tipsMenu.leave(now(), this);
            return;

        case 32: // ' '
        case 35: // '#'
        case 36: // '$'
            confirmMenu.leave(now(), this);
            return;

        case 34: // '\"'
            splashImage = null;
            return;

        case 37: // '%'
            if(Main.extended)
            {
                goldRaceMenu.leave(now(), this);
                return;
            }
            break;

        case 38: // '&'
            if(Main.extended)
            {
                platinumRaceMenu.leave(now(), this);
                return;
            }
            break;
        }
    }

    /**
     * Scrolls lines upward at 10 pixels per second, counted from stateDeadline, inside a 90-pixel
     * window. Example: 20 lines of a 12-pixel font give 240 pixels of content, so the offset stops
     * at 150; three seconds after the deadline it is 30, and before the deadline the negative
     * value clamps to 0.
     */
    protected void drawScrollList(Graphics g, Vector lines, Menu menu) {
        int rawScroll = (int) (now() - stateDeadline);
        int scrollOffset = rawScroll * 10 / 1000;
        int contentHeight = lines.size() * plainFont.getHeight();
        int viewportHeight = 90;
        if(scrollOffset > contentHeight - viewportHeight) {
            scrollOffset = contentHeight - viewportHeight;
        }
        if(scrollOffset < 0) {
            scrollOffset = 0;
        }
        // Text starts below the header bar and logo with a 3-pixel gap. The clip keeps scrolled
        // lines inside the window, and the full-screen clip is restored before the menu draws over
        // it.
        int headerOffset = headerBar.getHeight() + Widget.logoImage.getHeight() + 3;
        drawHeader(g);
        g.setClip(4, headerOffset, ScreenConfig.screenWidth, viewportHeight);
        Main.drawLines(g, lines, 4, headerOffset - scrollOffset, plainFont, ScreenConfig.screenWidth - 8, contentHeight);
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        menu.paint(g, 0);
    }

    /**
     * Paints the current state. Nothing is drawn while this canvas is not the current Displayable
     * or is hidden. With ScreenConfig.legacyPlatform set and an offscreen image available, drawing goes
     * to offscreen, which is copied onto context at the end.
     */
    public void render(Graphics context) {
        if(Main.display.getCurrent() != this || !isShown()) {
            return;
        }
        // Every branch below draws into this context, which is the offscreen buffer on legacy
        // platforms.
        Graphics state3Context = context;
        if(offscreen != null && ScreenConfig.legacyPlatform) {
            state3Context = offscreen.getGraphics();
        }

        boolean showMenuArrow = false;
        switch(m_state) {

            case 0: // '\0'
                // Progress runs from loadStep 0 to 39, the step that leaves state 0, so the bar
                // fills as each startup piece is built.
                drawProgress(state3Context, backdrop, headerBar, frameImage, 0, loadStep, 39, 0, 6789081);
                break;

            case 1: // '\001'
                drawSplash(state3Context, backdrop, headerBar, frameImage, 0, 0, 16777215);
                break;

            case 2: // '\002'
                drawHeader(state3Context);
                if(mainMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                mainMenu.paint(state3Context, 0);
                break;

            case 3: // '\003'
                if(helpMenu1.getSelection() != -1) {
                    showMenuArrow = true;
                }
                drawScrollList(state3Context, helpLines1, helpMenu1);
                break;

            case 4: // '\004'
                if(aboutMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                drawScrollList(state3Context, aboutLines, aboutMenu);
                break;

            case 5: // '\005'
                drawHeader(state3Context);
                boolean atButtons = false;
                // When the last score row is selected, iconImage is drawn at the lower right in
                // place of the arrow.
                if(scoreMenu.getSelection() == scoreMenu.items.size() - 1) {
                    atButtons = true;
                }
                scoreMenu.paint(state3Context, 0);
                if(atButtons) {
                    state3Context.drawImage(iconImage, ScreenConfig.screenWidth - 6, ScreenConfig.screenHeight - 2, 40);
                }
                break;

            case 6: // '\006'
                drawHeader(state3Context);
                if(confirmMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                confirmMenu.paint(state3Context, 0);
                break;

            case 7: // '\007'
                drawHeader(state3Context);
                if(optionsMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                optionsMenu.paint(state3Context, 0);
                break;

            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                drawHeader(state3Context);
                if(scoreMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                scoreMenu.paint(state3Context, 0);
                break;

            case 11: // '\013'
                if(helpMenu2.getSelection() != -1) {
                    showMenuArrow = true;
                }
                drawScrollList(state3Context, helpLines2, helpMenu2);
                break;

            case 12: // '\f'
                if(Main.extended) {
                    if(helpMenu3.getSelection() != -1) {
                        showMenuArrow = true;
                    }
                    drawScrollList(state3Context, helpLines3, helpMenu3);
                }
                break;

            case 13: // '\r'
                gameView.paint(state3Context);
                break;

            case 14: // '\016'
                if(snapshot != null) {
                    state3Context.drawImage(snapshot, 0, 0, 20);
                } else {
                    gameView.paint(state3Context);
                }
                drawTiles(state3Context);
                pauseMenu.paint(state3Context, 0);
                if(pauseMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                // The caption names the category and the 1-based level: strings 136 to 138 when a
                // single level was chosen and 133 to 135 in a full run. Example: category 1,
                // levelIndex 2 in a full run gives strings[134] + " 3", upper-cased.
                String statsText = "";
                if(!inGame) {
                    if(category == 0)
                        statsText = strings[136] + " " + (levelIndex + 1);
                    else
                    if(category == 1)
                        statsText = strings[137] + " " + (levelIndex + 1);
                    else
                    if(category == 2) {
                        statsText = strings[138] + " " + (levelIndex + 1);
                    }
                } else
                if(category == 0)
                    statsText = strings[133] + " " + (levelIndex + 1);
                else
                if(category == 1)
                    statsText = strings[134] + " " + (levelIndex + 1);
                else
                if(category == 2)
                    statsText = strings[135] + " " + (levelIndex + 1);
                statsText = statsText.toUpperCase();
                // Drawn black one pixel down and right, then white, for a drop shadow; anchor 36
                // is BOTTOM|LEFT.
                state3Context.setFont(boldFont);
                state3Context.setColor(0);
                state3Context.drawString(statsText, 2, ScreenConfig.screenHeight - 17, 36);
                state3Context.setColor(0xffffff);
                state3Context.drawString(statsText, 1, ScreenConfig.screenHeight - 18, 36);
                break;

            case 15: // '\017'
                drawHeader(state3Context);
                if(multiMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                multiMenu.paint(state3Context, 0);
                break;

            case 16: // '\020'
                drawHeader(state3Context);
                if(connectMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                connectMenu.paint(state3Context, 0);
                break;

            case 17: // '\021'
                drawHeader(state3Context);
                if(bluetoothMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                bluetoothMenu.paint(state3Context, 0);
                break;

            case 18: // '\022'
                if(Main.extended) {
                    drawHeader(state3Context);
                    if(linkLostMenu.getSelection() != -1) {
                        showMenuArrow = true;
                    }
                    linkLostMenu.paint(state3Context, 0);
                }
                break;

            case 19: // '\023'
                drawHeader(state3Context);
                if(joinMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                joinMenu.paint(state3Context, 0);
                break;

            case 21: // '\025'
                drawHeader(state3Context);
                settingsMenu.paint(state3Context, 0);
                if(settingsMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                break;

            case 22: // '\026'
                drawHeader(state3Context);
                if(goldLevelMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                goldLevelMenu.paint(state3Context, 0);
                break;

            case 23: // '\027'
                drawHeader(state3Context);
                if(platinumLevelMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                platinumLevelMenu.paint(state3Context, 0);
                break;

            case 24: // '\030'
            case 26: // '\032'
                drawStats(state3Context);
                break;

            case 25: // '\031'
                drawHeader(state3Context);
                if(startMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                startMenu.paint(state3Context, 0);
                break;

            case 27: // '\033'
                int i = ScreenConfig.screenWidth >> 1;
                if(snapshot != null) {
                    state3Context.drawImage(snapshot, 0, 0, 20);
                } else {
                    gameView.paint(state3Context);
                }
                drawTiles(state3Context);
                state3Context.setFont(boldFont);
                // Results 1, 2 and 4 show strings[53]; every other result, 3, 6 and 7 included,
                // shows strings[54].
                if(result == 1 || result == 2 || result == 4) {
                    state3Context.setColor(0);
                    state3Context.drawString(strings[53], i + 2, ScreenConfig.screenHeight / 2 + 1, 33);
                    state3Context.setColor(0xffffff);
                    state3Context.drawString(strings[53], i, ScreenConfig.screenHeight / 2, 33);
                } else {
                    state3Context.setColor(0);
                    state3Context.drawString(strings[54], i + 2, ScreenConfig.screenHeight / 2 + 1, 33);
                    state3Context.setColor(0xffffff);
                    state3Context.drawString(strings[54], i, ScreenConfig.screenHeight / 2, 33);
                }
                break;

            case 28: // '\034'
                if(summaryMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                drawScrollList(state3Context, helpLines, summaryMenu);
                break;

            case 29: // '\035'
                if(rankMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                drawScrollList(state3Context, pauseLines, rankMenu);
                break;

            case 30: // '\036'
                if(storyMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                drawScrollList(state3Context, storyLines, storyMenu);
                break;

            case 31: // '\037'
                if(tipsMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                drawScrollList(state3Context, tipsLines, tipsMenu);
                break;

            case 32: // ' '
            case 35: // '#'
                if(snapshot != null) {
                    state3Context.drawImage(snapshot, 0, 0, 20);
                } else {
                    gameView.paint(state3Context);
                }
                drawTiles(state3Context);
                confirmMenu.paint(state3Context, 0);
                if(confirmMenu.getSelection() != -1) {
                    showMenuArrow = true;
                }
                break;

            case 34: // '\"'
                state3Context.setColor(0xffffff);
                state3Context.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                state3Context.drawImage(splashImage, ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight / 2, 3);
                break;

            case 36: // '$'
                drawScrollList(state3Context, messageLines, confirmMenu);
                break;

            case 37: // '%'
                if(Main.extended) {
                    drawHeader(state3Context);
                    if(goldRaceMenu.getSelection() != -1) {
                        showMenuArrow = true;
                    }
                    goldRaceMenu.paint(state3Context, 0);
                }
                break;

            case 38: // '&'
                if(Main.extended) {
                    drawHeader(state3Context);
                    if(platinumRaceMenu.getSelection() != -1) {
                        showMenuArrow = true;
                    }
                    platinumRaceMenu.paint(state3Context, 0);
                }
                break;
        }

        // The left-key hint appears only on menu and text screens; play shows pauseHint in the
        // same spot instead, and loading, splash, tally and result screens show neither.
        if(m_state != 26 && m_state != 13 && m_state != 27 && m_state != 24 &&
                m_state != 0 && m_state != 1 && m_state != 33 && m_state != 34) {
            state3Context.drawImage(keyHintLeft, 6, ScreenConfig.screenHeight - 1, 36);
        }

        if(m_state == 13) {
            state3Context.drawImage(pauseHint, 6, ScreenConfig.screenHeight - 1, 36);
        }
        if(showMenuArrow) {
            state3Context.drawImage(arrowImage, ScreenConfig.screenWidth - 6, ScreenConfig.screenHeight, 40);
        }

        // On legacy platforms the finished buffer is copied to the real context in one draw.
        if(ScreenConfig.legacyPlatform && offscreen != null) {
            context.drawImage(offscreen, 0, 0, 20);
        }
    }

    /**
     * Covers the screen with tileImage in whole tiles from the top left, the last row and column
     * overhanging the edge. The pause, confirm and end-of-level screens draw it over the frozen
     * frame.
     */
    protected void drawTiles(Graphics g) {
        for(int y = 0; y < ScreenConfig.screenHeight; y += tileImage.getHeight()) {
            for(int x = 0; x < ScreenConfig.screenWidth; x += tileImage.getWidth()) {
                g.drawImage(tileImage, x, y, 20);
            }
        }
    }

    /**
     * Draws the level-loading screen for state 26, with the tally box between levels and a
     * progress bar, and the result screen for state 24; the state 26 path returns before
     * resultMenu is painted.
     */
    protected void drawStats(Graphics g) {
        int w = 0;
        int completePixels = 0;

        // Label column width, two thirds of the screen less 6. Example: a 176-pixel screen gives
        // 352 / 3 - 6 = 111 pixels for fitText.
        int statsColWidth = (2 * ScreenConfig.screenWidth / 3) -5 - 1;

        Font f = Font.getFont(0, 1, 8);
        drawHeader(g);
        String ft = "";
        String rt = "";
        // Times are shown as minutes and zero-padded seconds. Example: 65000 ms gives 1 minute and
        // 5 seconds, "1:05".
        int sec = (elapsedTime / 1000) % 60;
        if(sec < 10) {
            ft = new String(elapsedTime / 1000 / 60 + ":" + "0" + sec);
        } else {
            ft = new String(elapsedTime / 1000 / 60 + ":" + sec);
        }
        sec = (remainingTime / 1000) % 60;
        if(sec < 10) {
            rt = new String(remainingTime / 1000 / 60 + ":" + "0" + sec);
        } else {
            rt = new String(remainingTime / 1000 / 60 + ":" + "" + sec);
        }
        if(m_state == 26) {
            w = medalImage.getWidth();
            int h = medalImage.getHeight();
            int y = ScreenConfig.screenHeight - h - 5;
            int lvy = y - 5;
            int x = (ScreenConfig.screenWidth - w) / 2;
            // Loaded share of the medal width. Example: a 60-pixel medal at levelStep 3 gives 30
            // pixels.
            completePixels = w * levelStep / 6;
            // At the first level of a run the tally box is skipped and the bar moves down to y 120
            // with its label at y 80.
            if(resultShown) {
                y = 120;
                lvy = 80;
            } else {
                g.drawImage(
                        Widget.frameImage,
                        ScreenConfig.screenWidth - Widget.frameImage.getWidth() >> 1,
                        headerBar.getHeight(),
                        20);
                g.setColor(0xffffff);
                g.setFont(f);
                String boxTitle = Main.fitText(strings[9], f, Widget.frameImage.getWidth() - 4);
                g.drawString(boxTitle, ScreenConfig.screenWidth >> 1, headerBar.getHeight() - 1, 17);

                // Between levels a single-player run shows remaining time, bonus, elapsed time and
                // score; category 2 shows wins, losses and both players' scores.
                if(category != 2) {
                    drawShadowText(g, Main.fitText(strings[102], f, statsColWidth), 5, 102, 36);
                    drawShadowText(g, rt, ScreenConfig.screenWidth - 5, 102, 40);

                    drawShadowText(g, Main.fitText(strings[103], f, statsColWidth), 5, 122, 36);
                    drawShadowText(g, "" + bonusScore, ScreenConfig.screenWidth - 5, 122, 40);

                    drawShadowText(g, Main.fitText(strings[104], f, statsColWidth), 5, 142, 36);
                    drawShadowText(g, ft, ScreenConfig.screenWidth - 5, 142, 40);

                    drawShadowText(g, Main.fitText(strings[105], f, statsColWidth), 5, 167, 36);
                    drawShadowText(g, "" + remainingScore, ScreenConfig.screenWidth - 5, 167, 40);
                } else {
                    drawShadowText(g, Main.fitText(strings[120], f, statsColWidth), 5, 102, 36);
                    drawShadowText(g, "" + wins, ScreenConfig.screenWidth - 5, 102, 40);

                    drawShadowText(g, Main.fitText(strings[121], f, statsColWidth), 5, 122, 36);
                    drawShadowText(g, "" + losses, ScreenConfig.screenWidth - 5, 122, 40);

                    drawShadowText(g, Main.fitText(strings[118], f, statsColWidth), 5, 147, 36);
                    drawShadowText(g, "" + ((BluetoothLink) network).remoteScore, ScreenConfig.screenWidth - 5, 147, 40);

                    drawShadowText(g, Main.fitText(strings[119], f, statsColWidth), 5, 167, 36);
                    drawShadowText(g, "" + Main.record.runScore, ScreenConfig.screenWidth - 5, 167, 40);
                }

            }
            g.setFont(boldFont);
            drawShadowText(g, strings[51], ScreenConfig.screenWidth / 2, lvy, 33);
            g.drawImage(medalImage, x, y, 20);
            // The outline sits one pixel outside the medal, and the fill covers the part not yet
            // loaded, so the medal shows through from the left as loading advances.
            g.setColor(0x5d314b);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);

            g.setColor(0xdb68b6);
            g.fillRect(x + completePixels, y, w - completePixels, h);

            g.setColor(0xffffff);
            // levelStep reaches 7 before loading ends, which would give 116 percent; the cap keeps
            // the label at 100.
            int completePercent = 100 * levelStep / 6;
            if(completePercent > 100) {
                completePercent = 100;
            }
            String statusStr = "" + completePercent + "%";
            g.drawString(statusStr, ScreenConfig.screenWidth / 2, y - 1, 17);
            return;

        } else {
            // Full single-player run: result 1 shows strings[116]; otherwise the level number is
            // wrapped into a sentence ending in strings[142] when the score took a table row and
            // strings[141] when it did not.
            if(inGame && category != 2) {
                Vector v = new Vector(10, 10);
                if(result == 1) {
                    Main.wrapText(strings[116], boldFont, ScreenConfig.screenWidth - 8, v);
                } else if(resultIndex > -1) {
                    Main.wrapText(
                            strings[139] + (levelIndex + 1) + strings[140] + strings[142],
                            boldFont,
                            ScreenConfig.screenWidth - 8,
                            v);
                } else {
                    Main.wrapText(
                            strings[139] + (levelIndex + 1) + strings[140] + strings[141],
                            boldFont,
                            ScreenConfig.screenWidth - 8,
                            v);
                }
                drawShadowText(g, Main.fitText(strings[105], f, statsColWidth), 5, 167, 36);
                drawShadowText(g, "" + Main.record.runScore, ScreenConfig.screenWidth - 5, 167, 40);
                Main.drawLines(g, v, 0, 90, boldFont, ScreenConfig.screenWidth - 8, 157);
            } else if(inGame && category == 2) {
                drawShadowText(g, Main.fitText(strings[120], f, statsColWidth), 5, 102, 36);
                drawShadowText(g, "" + wins, ScreenConfig.screenWidth - 5, 102, 40);

                drawShadowText(g, Main.fitText(strings[121], f, statsColWidth), 5, 122, 36);
                drawShadowText(g, "" + losses, ScreenConfig.screenWidth - 5, 122, 40);

                drawShadowText(g, Main.fitText(strings[118], f, statsColWidth), 5, 147, 36);
                drawShadowText(g, "" + ((BluetoothLink) network).remoteScore, ScreenConfig.screenWidth - 5, 147, 40);

                drawShadowText(g, Main.fitText(strings[119], f, statsColWidth), 5, 167, 36);
                drawShadowText(g, "" + Main.record.runScore, ScreenConfig.screenWidth - 5, 167, 40);

            } else if(!inGame && category == 2) {

                drawShadowText(g, Main.fitText(strings[118], f, statsColWidth), 5, 127, 36);
                drawShadowText(g, "" + ((BluetoothLink) network).remoteScore, ScreenConfig.screenWidth - 5, 127, 40);

                drawShadowText(g, Main.fitText(strings[119], f, statsColWidth), 5, 167, 36);
                drawShadowText(g, "" + Main.record.runScore, ScreenConfig.screenWidth - 5, 167, 40);
            } else if(!inGame && category != 2) {
                drawShadowText(g, Main.fitText(strings[102], f, statsColWidth), 5, 102, 36);
                drawShadowText(g, rt, ScreenConfig.screenWidth - 5, 102, 40);

                drawShadowText(g, Main.fitText(strings[103], f, statsColWidth), 5, 122, 36);
                // The bonus shown is the same remaining time divided by 10 that deactivate(27)
                // adds to runScore.
                drawShadowText(g, "" + (Main.record.remainingTime / 10), ScreenConfig.screenWidth - 5, 122, 40);

                drawShadowText(g, Main.fitText(strings[105], f, statsColWidth), 5, 167, 36);
                drawShadowText(g, "" + Main.record.runScore, ScreenConfig.screenWidth - 5, 167, 40);
            }
        }
        resultMenu.paint(g, 0);
    }

    /**
     * Draws str black one pixel down and right, then white at the given point, for a drop shadow;
     * the last argument is the MIDP anchor.
     */
    protected void drawShadowText(Graphics g, String str, int x, int y, int methods) {
        g.setColor(0);
        g.drawString(str, x + 1, y + 1, methods);
        g.setColor(0xffffff);
        g.drawString(str, x, y, methods);
    }

    /**
     * Routes a key press to the current state: menu states hand it to their menu with the time,
     * and play sends the left soft key to pauseGame and every other key to the world. Loading,
     * tally and splash states ignore keys.
     */
    protected void KEYPRESSED(int keyCode) {
        new StringBuffer().append("State.KEYPRESSED pressed keyCode = ").append(keyCode);
        new StringBuffer().append("State.KEYPRESSED pressed keyCode = ").append(keyCode);
        switch(m_state) {
        case 0: // '\0'
            break;

        case 1: // '\001'
            switch(keyToAction(keyCode)) {
            case 1:
                // Any key in state 1 builds the connect, host, link-lost and join menus, numbered
                // by the states that show them, and only when Main.extended is set; then the main
                // menu opens.
                for(int j = 16; j <= 19; j++) {
                    switch(j) {
                    default:
                        break;

                    case 16:
                        if(Main.extended) {
                            connectMenu =
                                    new Menu(
                                            this,
                                            0,
                                            ScreenConfig.screenHeight,
                                            strings[58],
                                            (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2,
                                            headerBar.getHeight(),
                                            1,
                                            false);
                            Widget spacer = new Widget(true);
                            // The spacer is made nine default heights tall to push the single row
                            // down the screen.
                            spacer.defaultHeight = spacer.defaultHeight * 9;
                            connectMenu.addWidget(spacer);
                            connectMenu.addWidget(new ScrollLabel(strings[60], 60, false, true));
                        }
                        break;

                    case 17:
                        if(Main.extended) {
                            bluetoothMenu =
                                    new Menu(
                                            this,
                                            0,
                                            ScreenConfig.screenHeight,
                                            strings[59],
                                            (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2,
                                            headerBar.getHeight(),
                                            1,
                                            false);
                            Widget spacer = new Widget(true);
                            spacer.defaultHeight = spacer.defaultHeight * 9;
                            bluetoothMenu.addWidget(spacer);
                            bluetoothMenu.addWidget(new ScrollLabel(strings[60], 60, false, true));
                        }
                        break;

                    case 18:
                        if(Main.extended) {
                            linkLostMenu =
                                    new Menu(
                                            this,
                                            0,
                                            ScreenConfig.screenHeight,
                                            strings[64],
                                            (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2,
                                            headerBar.getHeight(),
                                            1,
                                            false);
                            Widget spacer = new Widget(true);
                            spacer.defaultHeight = spacer.defaultHeight * 9;
                            linkLostMenu.addWidget(spacer);
                            linkLostMenu.addWidget(new ScrollLabel(strings[61], 61, false, true));
                        }
                        break;

                    case 19:
                        if(Main.extended) {
                            joinMenu =
                                    new Menu(
                                            this,
                                            0,
                                            ScreenConfig.screenHeight,
                                            strings[65],
                                            (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2,
                                            headerBar.getHeight(),
                                            1,
                                            false);
                            joinMenu.addWidget(new ScrollLabel(strings[60], 60, false, true));
                        }
                        break;
                    }
                }
                setState(getStateName(), 2);
                break;

            default:
                break;
            }
            break;

        case 2: // '\002'
            mainMenu.keyPressed(keyCode, now(), this);
            break;

        case 3: // '\003'
            helpMenu1.keyPressed(keyCode, now(), this);
            break;

        case 4: // '\004'
            aboutMenu.keyPressed(keyCode, now(), this);
            break;

        case 5: // '\005'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
            scoreMenu.keyPressed(keyCode, now(), this);
            break;

        case 7: // '\007'
            optionsMenu.keyPressed(keyCode, now(), this);
            break;

        case 11: // '\013'
            helpMenu2.keyPressed(keyCode, now(), this);
            break;

        case 12: // '\f'
            if(Main.extended) {
                helpMenu3.keyPressed(keyCode, now(), this);
            }
            break;

        case 13: // '\r'
            // The left soft key pauses; every other key goes to the world.
            if(keyCode == ScreenConfig.keySoftLeft) {
                pauseGame();
            } else {
                gameView.keyPressed(keyCode);
            }
            break;

        case 14: // '\016'
            pauseMenu.keyPressed(keyCode, now(), this);
            break;

        case 15: // '\017'
            multiMenu.keyPressed(keyCode, now(), this);
            break;

        case 16: // '\020'
            connectMenu.keyPressed(keyCode, now(), this);
            break;

        case 17: // '\021'
            bluetoothMenu.keyPressed(keyCode, now(), this);
            break;

        case 18: // '\022'
            if(Main.extended) {
                linkLostMenu.keyPressed(keyCode, now(), this);
            }
            break;

        case 19: // '\023'
            joinMenu.keyPressed(keyCode, now(), this);
            break;

        case 21: // '\025'
            settingsMenu.keyPressed(keyCode, now(), this);
            break;

        case 22: // '\026'
            goldLevelMenu.keyPressed(keyCode, now(), this);
            break;

        case 23: // '\027'
            platinumLevelMenu.keyPressed(keyCode, now(), this);
            break;

        case 24: // '\030'
            resultMenu.keyPressed(keyCode, now(), this);
            break;

        case 25: // '\031'
            startMenu.keyPressed(keyCode, now(), this);
            break;

        case 26: // '\032'
            break;

        case 27: // '\033'
            break;

        case 28: // '\034'
            summaryMenu.keyPressed(keyCode, now(), this);
            break;

        case 29: // '\035'
            rankMenu.keyPressed(keyCode, now(), this);
            break;

        case 30: // '\036'
            storyMenu.keyPressed(keyCode, now(), this);
            break;

        case 31: // '\037'
            tipsMenu.keyPressed(keyCode, now(), this);
            break;

        case 6: // '\006'
        case 32: // ' '
        case 35: // '#'
        case 36: // '$'
            confirmMenu.keyPressed(keyCode, now(), this);
            break;

        default:
            break;

        case 37: // '%'
            if(Main.extended) {
                goldRaceMenu.keyPressed(keyCode, now(), this);
            }
            break;

        case 38: // '&'
            if(Main.extended) {
                platinumRaceMenu.keyPressed(keyCode, now(), this);
            }
            break;
        }
    }

    /**
     * Only play cares about releases; a key released on any other screen is dropped, which is why
     * pauseGame clears the held keys itself.
     */
    protected void KEYRELEASED(int keyCode) {
        new StringBuffer().append("State.KEYRELEASED released keyCode = ").append(keyCode);
        switch(m_state) {
        case 13: // '\r'
            gameView.releaseKey(keyCode);
            break;

        default:
            break;
        }
    }

    /**
     * Loop body for the thread activate starts. Each pass first applies any queued state change;
     * exceptions from each call are caught so one bad frame does not end the loop.
     */
    public void run() {
        while (runner == Thread.currentThread()) {
            boolean flushed = false;
            try {
                flushed = flushState();
            } catch (Exception e) {
                new StringBuffer().append("State.run() exception in checkStateChange(): ").append(e).toString();
            }
            // A pass that applied a state change skips update and flush, leaving them to the next
            // pass.
            if (!flushed) {
                try {
                    update();
                } catch (Exception e) {
                }
                try {
                    flush();
                } catch (Exception e) {
                }
            }
            // The counter is compared before it is incremented, so System.gc runs every 202
            // passes, roughly every five seconds at 25 ms per pass plus the work done.
            if (gcCounter++ > 200) {
                System.gc();
                gcCounter = 0;
            }
            try {
                Thread.sleep(25);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Advances the current state by one tick: menus animate, play steps the world, and the loading
     * states build one piece per call.
     */
    public void update() {
        switch (m_state) {
            default:
                break;

            case 0: // '\0'
                System.err.println("UPDATE loading");
                try {
                    // One startup piece per pass, so the progress bar redraws between pieces;
                    // numbers without a case build nothing but still count toward 39.
                    switch(loadStep) {
                    default:
                        break;

                    case 0: // '\0'
                        try {
                            tileImage = Main.loadImage(1);
                            starImage = Main.loadImage(6);
                            medalImage = Main.loadImage(3);
                            snapshot = Image.createImage(ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                            int wrapWidth = ScreenConfig.screenWidth - 8;
                            String quitConfirmation =
                                    "Do you really want to quit from this game session?  All current game progress will be lost.";
                            // Picks the quit prompt for the current language, falling back to the
                            // English sentence, and appends it wrapped to messageLines.
                            for (int i = 0; i < quitPrompts.length; i++) {
                                ScreenConfig.language.toLowerCase();
                                if (ScreenConfig.language.equals(quitPrompts[i][0])) {
                                    quitConfirmation = quitPrompts[i][1];
                                }
                            }
                            Main.wrapText(quitConfirmation, plainFont, wrapWidth, messageLines);
                            break;
                        } catch (Exception e) {
                            throw new RuntimeException("State.State() Cannot load image(s) etc.");
                        }

                    case 1: // '\001'
                        setupDialog(strings[17], strings[16], strings[15], strings[0]);
                        animTime = now();
                        break;

                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 11: // '\013'
                    case 12: // '\f'
                    case 21: // '\025'
                    case 25: // '\031'
                    case 27: // '\033'
                    case 28: // '\034'
                    case 29: // '\035'
                    case 30: // '\036'
                    case 31: // '\037'
                    case 32: // ' '
                    case 35: // '#'
                        // buildMenu builds only the ids it lists; 8, 9, 10, 27, 28, 29, 32 and 35
                        // return from it without building anything.
                        buildMenu(loadStep);
                        break;

                    case 6: // '\006'
                        // Rows 19 and 20 of this menu serve states 6, 32, 35 and 36, which onEvent
                        // tells apart by m_state.
                        confirmMenu =
                                new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight
                                        - headerBar.getHeight(), strings[18],
                                        (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar
                                                .getHeight(), 1, false);
                        Widget spacer = new Widget(true);
                        spacer.defaultHeight = Widget.logoImage.getHeight() * 3;
                        confirmMenu.addWidget(spacer);
                        confirmMenu.addWidget(new ScrollLabel(strings[19], 19, false));
                        confirmMenu.addWidget(new ScrollLabel(strings[20], 20, false));
                        break;

                    case 13: // '\r'
                        // The game view and its world are created once here; later levels load
                        // into the same world.
                        gameView = new LevelView(this);
                        level = gameView.getWorld();
                        level.spatialIndex.rebuild();
                        if (ScreenConfig.debugMode) {
                            new Command(strings[48], 1, 2);
                            new Command(strings[49], 1, 2);
                            new Command(strings[50], 1, 2);
                            new Command(strings[52], 1, 2);
                        }
                        break;

                    case 14: // '\016'
                        // Rows 45, 46 and 47 resume, save and quit, and quit; saveOption is kept
                        // so startGame can flag it per run.
                        pauseMenu =
                                new Menu(this, 0, ScreenConfig.screenHeight, null, 0, 0, 1, true);
                        pauseMenu.addWidget(new ScrollLabel(strings[45], 45));
                        saveOption = new ScrollLabel(strings[46], 46);
                        pauseMenu.addWidget(saveOption);
                        pauseMenu.addWidget(new ScrollLabel(strings[47], 47));
                        break;

                    case 15: // '\017'
                        if (Main.extended) {
                            // The link is given the world created at step 13, so this step depends
                            // on running after that one.
                            network = new BluetoothLink(this, level);
                            multiMenu =
                                    new Menu(
                                            this,
                                            0,
                                            ScreenConfig.screenHeight,
                                            strings[55],
                                            (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2,
                                            headerBar.getHeight(), 1, false);
                            spacer = new Widget(true);
                            spacer.defaultHeight = spacer.defaultHeight * 11;
                            multiMenu.addWidget(spacer);
                            multiMenu.addWidget(new ScrollLabel(strings[56], 56, false));
                            multiMenu.addWidget(new ScrollLabel(strings[57], 57, false));
                            multiMenu.addWidget(new ScrollLabel(strings[60], 60, false, true));
                        }
                        break;

                    case 24: // '\030'
                        resultMenu =
                                new Menu(
                                        this,
                                        1,
                                        ScreenConfig.screenHeight,
                                        strings[26],
                                        (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2 + 5,
                                        headerBar.getHeight(),
                                        1,
                                        false);
                        spacer = new Widget(true);
                        spacer.defaultHeight = Widget.logoImage.getHeight() * 8;
                        resultMenu.addWidget(spacer);
                        hintItem = new ScrollLabel(strings[16], 16);
                        resultMenu.addWidget(hintItem);
                        break;

                    case 39: // '\''
                        setState(getStateName(), 1);
                        break;
                    }
                } catch (Exception e) {
                    new StringBuffer().append("State.update() error init substate ")
                            .append(loadStep)
                            .append(": ")
                            .append(e)
                            .toString();
                }
                // The counter advances and the frame is drawn even when a step failed.
                loadStep++;
                flush();
                return;

            case 1: // '\001'
                break;

            case 2: // '\002'
                mainMenu.tick(now());
                break;

            case 3: // '\003'
                helpMenu1.tick(now());
                break;

            case 4: // '\004'
                aboutMenu.tick(now());
                break;

            case 5: // '\005'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                scoreMenu.tick(now());
                break;

            case 6: // '\006'
            case 32: // ' '
            case 35: // '#'
            case 36: // '$'
                confirmMenu.tick(now());
                break;

            case 7: // '\007'
                optionsMenu.tick(now());
                break;

            case 11: // '\013'
                helpMenu2.tick(now());
                break;

            case 12: // '\f'
                if (Main.extended) {
                    helpMenu3.tick(now());
                }
                break;

            case 13: // '\r'
                if (multiplayer) {
                    updateMulti();
                } else {
                    updateSingle();
                }
                break;

            case 14: // '\016'
                // While a two-player game is paused, message 26 from the peer resumes play.
                if (Main.extended) {
                    if (multiplayer && ((BluetoothLink) network).poll()) {
                        int id = ((BluetoothLink) network).processMessage();
                        if (id == 26) {
                            setState(getStateName(), 13);
                        }
                    }
                }
                pauseMenu.tick(now());
                break;

            case 15: // '\017'
                multiMenu.tick(now());
                break;

            case 16: // '\020'
                connectMenu.tick(now());
                break;

            case 17: // '\021'
                bluetoothMenu.tick(now());
                break;

            case 18: // '\022'
                linkLostMenu.tick(now());
                break;

            case 19: // '\023'
                // The joining screen processes link messages each tick; a client told which level
                // to load starts it, and once the peer reports ready, play begins.
                if (((BluetoothLink) network).poll()) {
                    ((BluetoothLink) network).processMessage();
                }
                if (levelPending && !((BluetoothLink) network).isServer()) {
                    levelPending = false;
                    startGame(2, pendingLevel);
                }
                if (peerLoaded) {
                    peerLoaded = false;
                    setState(getStateName(), 13);
                }
                joinMenu.tick(now());
                break;

            case 21: // '\025'
                settingsMenu.tick(now());
                break;

            case 22: // '\026'
                goldLevelMenu.tick(now());
                break;

            case 23: // '\027'
                platinumLevelMenu.tick(now());
                break;

            case 24: // '\030'
                resultMenu.tick(now());
                break;

            case 25: // '\031'
                startMenu.tick(now());
                break;

            case 26: // '\032'
                // The marble sprite and the player layer are created only the first time a world
                // is loaded.
                if (!level.effects.loaded) {
                    level.effects.loadSprite("sprite_marble.pcf");
                    level.playerLayer = new Player(level, 1);
                }
                int levelPlayerNumber;
                // In two-player mode the link supplies this side's player number; single-player
                // always loads as player 0.
                if (multiplayer) {
                    levelPlayerNumber = ((BluetoothLink) network).playerNumber;
                } else {
                    levelPlayerNumber = 0;
                }
                System.out.println("m_loadlevel_state=" + levelStep);
                try {
                    LevelLoader.loadLevel(
                            levelNumber, level, this, levelStep, levelPlayerNumber);
                } catch (Exception e) {
                    new StringBuffer().append("State.update() error while init level, state = ")
                            .append(levelStep)
                            .toString();
                }
                System.out.println("we exit from loadLevel");
                ++levelStep;
                if (levelStep <= 6) {
                    // Each stage moves a fifth of the combined time from remaining to elapsed; the
                    // sum stays the same, so the step does too. Example: remainingTime 50000 gives
                    // steps of 10000 and 1000 bonus points each, until the last step finds 10000
                    // not greater than 10000 and jumps to the final values.
                    int barInc = (remainingTime + elapsedTime) / 5;
                    if (remainingTime > barInc) {
                        remainingTime -= barInc;
                        elapsedTime += barInc;
                        bonusScore += barInc / 10;
                        remainingScore += barInc / 10;
                    } else {
                        remainingTime = 0;
                        elapsedTime = Main.record.remainingTime;
                        bonusScore = Main.record.remainingTime / 10;
                        remainingScore = Main.record.runScore;
                    }
                }
                // Loading pauses 750 ms after stage 6, with a collector run, so the full bar stays
                // on screen; the next pass runs stage 7 and then finishes.
                if (levelStep == 7) {
                    System.gc();
                    try {
                        Thread.sleep(750);
                    } catch (Exception e) {
                    }
                } else if (levelStep > 6) {
                    // Loading is finished: the result is cleared and the score and time carried
                    // into this level are captured for saving.
                    result = 0;
                    savedScore = Main.record.runScore;
                    savedTime = Main.record.remainingTime;
                    if (multiplayer) {
                        // Difficulty 0 adds 10 to the level's base time and 2 takes 10 away; 1
                        // leaves it.
                        if (((BluetoothLink) network).difficulty == 0) {
                            level.baseTime += 10;
                        }
                        if (((BluetoothLink) network).difficulty == 2) {
                            level.baseTime -= 10;
                        }
                        level.playerLayer.scoreValue = Main.record.runScore;
                        // The carried time is rounded down to whole thousands before it is added.
                        // Example: baseTime 60 and remainingTime 12345 give 60 + 12345 - 345 =
                        // 12060.
                        level.playerLayer.timeValue =
                                (level.baseTime + Main.record.remainingTime)
                                        - Main.record.remainingTime % 1000;
                        level.enemyLayer.scoreValue = ((BluetoothLink) network).remoteScore;
                        level.enemyLayer.timeValue =
                                (level.baseTime + ((BluetoothLink) network).remoteTime)
                                        - ((BluetoothLink) network).remoteTime % 1000;
                        ((BluetoothLink) network).sendAck();
                        // Both sides wait in the join state until the peer has loaded too.
                        setState(getStateName(), 19);
                    } else {
                        if (Main.record.difficulty == 0) {
                            level.baseTime += 10;
                        }
                        if (Main.record.difficulty == 2) {
                            level.baseTime -= 10;
                        }
                        level.playerLayer.scoreValue = Main.record.runScore;
                        level.playerLayer.timeValue =
                                (level.baseTime + Main.record.remainingTime)
                                        - Main.record.remainingTime % 1000;
                        gameView.redraw();
                        setState(getStateName(), 13);
                    }
                }
                break;

            case 27: // '\033'
                // The finished frame stays on screen for 1.5 seconds after endTime.
                if (now() - endTime <= 1500) {
                    break;
                }
                // continueGame runs first and, when another level follows, has already requested
                // loading; otherwise the result screen is requested.
                if (!continueGame() || result > 4 && result != 6) {
                    multiplayer = false;
                    connectStage = 0;
                    setState(getStateName(), 24);
                }
                break;

            case 28: // '\034'
                summaryMenu.tick(now());
                break;

            case 29: // '\035'
                rankMenu.tick(now());
                break;

            case 30: // '\036'
                storyMenu.tick(now());
                break;

            case 31: // '\037'
                tipsMenu.tick(now());
                break;

            case 34: // '\"'
                // The splash stays three seconds, then startup loading begins.
                if (now() > splashStart + 3000) {
                    setState(getStateName(), 0);
                }
                break;

            case 37: // '%'
                if (Main.extended) {
                    goldRaceMenu.tick(now());
                }
                break;

            case 38: // '&'
                if (Main.extended) {
                    platinumRaceMenu.tick(now());
                }
                break;
        }
    }

    /**
     * Frees the menu screens and frame image before play so their memory can be collected. Any
     * path from play back to the menus must call initSubstates first, as saveProgress,
     * abortMultiplayer and events 16, 60 and 61 do. The confirm, pause, result, race and link
     * menus are kept.
     */
    private void releaseSubstates() {
        mainMenu = null;
        helpMenu1 = null;
        helpMenu2 = null;
        helpMenu3 = null;
        summaryMenu = null;
        rankMenu = null;
        aboutMenu = null;
        storyMenu = null;
        tipsMenu = null;
        settingsMenu = null;
        musicChoice = null;
        soundChoice = null;
        languageChoice = null;
        scoreMenu = null;
        optionsMenu = null;
        startMenu = null;
        goldLevelMenu = null;
        platinumLevelMenu = null;
        frameImage = null;
        System.gc();
    }

    /**
     * Reloads the frame image and calls buildMenu for every id from 0 to 38, rebuilding all menus
     * releaseSubstates dropped. Ids 37 and 38 come last, so on extended builds the level row
     * fields end up pointing at the race menus' rows.
     */
    private void initSubstates() {

        try {
            if (frameImage == null)
                frameImage = Main.loadImage(0);
        } catch (Exception e) {
            throw new RuntimeException("State.State() Cannot load image(s) etc.");
        }
        int length = 39;
        for (int i = 0; i < length; i++)
            buildMenu(i);

    }

    /**
     * Builds both race menus, as event 24 does before the two-player screen.
     */
    private void loadExtraMenus() {
        buildMenu(37);
        buildMenu(38);
    }

    /**
     * Builds the menu for one state id; ids it does not list return unchanged. Level and resume
     * rows read Main.record, so rebuilding a menu also refreshes which rows are flagged.
     */
    private void buildMenu(int buildState) {
        switch (buildState) {
            default:
                return;

            case 2: // '\002'
                mainMenu =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight - headerBar
                                .getHeight(), null, (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2,
                                headerBar.getHeight(), 1, true);
                mainMenu.addWidget(new ScrollLabel(strings[1], 1));
                resumeItem = new ScrollLabel(strings[2], 2);
                // resumeItem is marked setSelected(false) when no resumable run is saved.
                // saveProgress and the overwrite confirmation update it later.
                if (!Main.record.resumeAvailable) {
                    resumeItem.setSelected(false);
                }
                mainMenu.addWidget(resumeItem);
                mainMenu.addWidget(new ScrollLabel(strings[3], 3));
                mainMenu.addWidget(new ScrollLabel(strings[4], 4));
                mainMenu.addWidget(new ScrollLabel(strings[5], 5));
                mainMenu.addWidget(new ScrollLabel(strings[67], 67));
                mainMenu.addWidget(new ScrollLabel(strings[6], 6));
                return;

            case 3: // '\003'
                helpMenu1 =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight
                                - headerBar.getHeight(), strings[34],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar.getHeight(), 0, false);
                // The first spacer is five logo heights tall, leaving room for the scrolling text
                // drawn over it.
                Widget spacer = new Widget(true);
                spacer.defaultHeight = Widget.logoImage.getHeight() * 5;
                helpMenu1.addWidget(spacer);
                helpLines1 = new Vector(10, 10);
                int wrapWidth = ScreenConfig.screenWidth - 8;
                Main.wrapText(strings[36], plainFont, wrapWidth, helpLines1);
                spacer = new Widget(true);
                spacer.defaultHeight = spacer.defaultHeight * 2;
                helpMenu1.addWidget(spacer);
                helpMenu1.addWidget(new ScrollLabel(strings[35], 35, false));
                helpMenu1.addWidget(new ScrollLabel(strings[41], 41, false, true));
                return;

            case 4: // '\004'
                aboutMenu =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight
                                - headerBar.getHeight(), strings[43],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar.getHeight(), 0, false);
                spacer = new Widget(true);
                spacer.defaultHeight = Widget.logoImage.getHeight() * 5;
                aboutMenu.addWidget(spacer);
                aboutLines = new Vector(10, 10);
                wrapWidth = ScreenConfig.screenWidth - 8;
                Main.wrapText(aboutText, plainFont, wrapWidth, aboutLines);
                spacer = new Widget(true);
                spacer.defaultHeight = spacer.defaultHeight * 2;
                aboutMenu.addWidget(spacer);
                aboutMenu.addWidget(new ScrollLabel(strings[44], 44, false));
                aboutMenu.addWidget(new ScrollLabel(strings[129], 129, false, true));
                return;

            case 5: // '\005'
                scoreMenu =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight - headerBar
                                .getHeight(), strings[31],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar.getHeight(), 0, false);
                return;

            case 7: // '\007'
                optionsMenu =
                        new Menu(
                                this,
                                headerBar.getHeight(),
                                ScreenConfig.screenHeight - headerBar.getHeight(),
                                strings[21],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2,
                                headerBar.getHeight(),
                                1, false);
                optionsMenu.addWidget(new ScrollLabel(strings[22], 22, false));
                optionsMenu.addWidget(new ScrollLabel(strings[23], 23, false));
                if (Main.extended) {
                    optionsMenu.addWidget(new ScrollLabel(strings[24], 24, false));
                }
                optionsMenu.addWidget(new ScrollLabel(strings[25], 25, false, true));
                return;

            case 8: // '\b'
                return;

            case 9: // '\t'
                return;

            case 10: // '\n'
                return;

            case 11: // '\013'
                String text = strings[39];
                helpMenu2 =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight
                                - headerBar.getHeight(), strings[37],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar.getHeight(), 0, false);
                spacer = new Widget(true);
                spacer.defaultHeight = Widget.logoImage.getHeight() * 5;
                helpMenu2.addWidget(spacer);
                helpLines2 = new Vector(10, 10);
                wrapWidth = ScreenConfig.screenWidth - 8;
                Main.wrapText(text, plainFont, wrapWidth, helpLines2);
                spacer = new Widget(true);
                spacer.defaultHeight = spacer.defaultHeight * 2;
                helpMenu2.addWidget(spacer);
                if (Main.extended) {
                    helpMenu2.addWidget(new ScrollLabel(strings[38], 38, false));
                }
                helpMenu2.addWidget(new ScrollLabel(strings[41], 41, false, true));
                return;

            case 12: // '\f'
                helpMenu3 =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight
                                - headerBar.getHeight(), strings[40],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar.getHeight(), 0, false);
                spacer = new Widget(true);
                spacer.defaultHeight = Widget.logoImage.getHeight() * 5;
                helpMenu3.addWidget(spacer);
                helpLines3 = new Vector(10, 10);
                wrapWidth = ScreenConfig.screenWidth - 8;
                Main.wrapText(strings[42], plainFont, wrapWidth, helpLines3);
                spacer = new Widget(true);
                spacer.defaultHeight = spacer.defaultHeight * 2;
                helpMenu3.addWidget(spacer);
                helpMenu3.addWidget(new ScrollLabel(strings[41], 41, false, true));
                return;

            case 21: // '\025'
                settingsMenu =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight
                                - headerBar.getHeight(), strings[67],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar.getHeight(), 1, false);
                String difficultyMenuText[] = {strings[69], strings[70]};
                // The music and sound rows open on index 0 when the stored value is 1 and on index
                // 1 otherwise.
                musicChoice = new ScrollingMenuItem(strings[68], difficultyMenuText, Main.record.music == 1 ? 0 : 1, 68);
                settingsMenu.addWidget(musicChoice);
                String soundMenuText[] = {strings[72], strings[73]};
                soundChoice = new ScrollingMenuItem(strings[71], soundMenuText, Main.record.sound == 1 ? 0 : 1, 71);
                settingsMenu.addWidget(soundChoice);
                // The language index keeps the choice already made in the menu across rebuilds,
                // and otherwise comes from record.languageIndex. It must stay within 0..4, because
                // langLabels is indexed directly.
                int modeSelection = 0;
                modeSelection = Main.record.languageIndex;
                if (languageChoice != null) {
                    modeSelection = languageChoice.selectedIndex;
                }
                languageChoice = new ScrollingMenuItem(langLabels[modeSelection], langNames, modeSelection, 160);
                settingsMenu.addWidget(languageChoice);
                spacer = new Widget(true);
                spacer.defaultHeight = spacer.defaultHeight * 7;
                settingsMenu.addWidget(spacer);
                settingsMenu.addWidget(new ScrollLabel(strings[74], 74, false, true));
                return;

            case 22: // '\026'
                goldLevelMenu =
                        new Menu(
                                this,
                                headerBar.getHeight() / 2,
                                ScreenConfig.screenHeight,
                                strings[75],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2 + 5,
                                headerBar.getHeight(),
                                1, false);
                goldLevelMenu.addWidget(new ScrollLabel(strings[76], 76, false));
                level1Item = new ScrollLabel(strings[77], 77, false);
                // Each level row is flagged once Main.record.goldLevel reaches its number.
                // Example: goldLevel 2 flags the rows for strings 77 and 78 and leaves 79, 80 and
                // 101 unflagged; row 76 is never flagged.
                if (Main.record.goldLevel >= 1) {
                    level1Item.setSelected(true);
                } else {
                    level1Item.setSelected(false);
                }
                goldLevelMenu.addWidget(level1Item);
                level2Item = new ScrollLabel(strings[78], 78, false);
                if (Main.record.goldLevel >= 2) {
                    level2Item.setSelected(true);
                } else {
                    level2Item.setSelected(false);
                }
                goldLevelMenu.addWidget(level2Item);
                level3Item = new ScrollLabel(strings[79], 79, false);
                if (Main.record.goldLevel >= 3) {
                    level3Item.setSelected(true);
                } else {
                    level3Item.setSelected(false);
                }
                goldLevelMenu.addWidget(level3Item);
                level4Item = new ScrollLabel(strings[80], 80, false);
                if (Main.record.goldLevel >= 4) {
                    level4Item.setSelected(true);
                } else {
                    level4Item.setSelected(false);
                }
                goldLevelMenu.addWidget(level4Item);
                level5Item = new ScrollLabel(strings[101], 101, false);
                if (Main.record.goldLevel >= 5) {
                    level5Item.setSelected(true);
                } else {
                    level5Item.setSelected(false);
                }
                goldLevelMenu.addWidget(level5Item);
                returnItem = new ScrollLabel(strings[81], 81, false, true);
                goldLevelMenu.addWidget(returnItem);
                return;

            case 23: // '\027'
                platinumLevelMenu =
                        new Menu(
                                this,
                                headerBar.getHeight() / 2,
                                ScreenConfig.screenHeight,
                                strings[82],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2 + 5,
                                headerBar.getHeight(),
                                1, false);
                platinumLevelMenu.addWidget(new ScrollLabel(strings[83], 83, false));
                platinumItem1 = new ScrollLabel(strings[84], 84, false);
                if (Main.record.platinumLevel >= 1) {
                    platinumItem1.setSelected(true);
                } else {
                    platinumItem1.setSelected(false);
                }
                platinumLevelMenu.addWidget(platinumItem1);
                platinumItem2 = new ScrollLabel(strings[85], 85, false);
                if (Main.record.platinumLevel >= 2) {
                    platinumItem2.setSelected(true);
                } else {
                    platinumItem2.setSelected(false);
                }
                platinumLevelMenu.addWidget(platinumItem2);
                platinumItem3 = new ScrollLabel(strings[86], 86, false);
                if (Main.record.platinumLevel >= 3) {
                    platinumItem3.setSelected(true);
                } else {
                    platinumItem3.setSelected(false);
                }
                platinumLevelMenu.addWidget(platinumItem3);
                // A fourth platinum row is added only when Main.platinumLevelCount is at least 5.
                if (Main.platinumLevelCount >= 5) {
                    platinumItem4 = new ScrollLabel(strings[87], 87, false);
                    if (Main.record.platinumLevel >= 4) {
                        platinumItem4.setSelected(true);
                    } else {
                        platinumItem4.setSelected(false);
                    }
                    platinumLevelMenu.addWidget(platinumItem4);
                }
                closeItem = new ScrollLabel(strings[88], 88, false, true);
                platinumLevelMenu.addWidget(closeItem);
                return;

            case 25: // '\031'
                startMenu =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight
                                - headerBar.getHeight(), strings[7],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar.getHeight(), 1, false);
                startMenu.addWidget(new ScrollLabel(strings[106].toUpperCase(), 106, false));
                // The quit row's text depends on the category when the menu is built; activate(25)
                // sets it again on each entry.
                if (category != 2) {
                    quitItem = new ScrollLabel(strings[107].toUpperCase(), 107, false);
                } else {
                    quitItem = new ScrollLabel(strings[108].toUpperCase(), 108, false);
                }
                startMenu.addWidget(quitItem);
                startMenu.addWidget(new ScrollLabel(strings[109], 109, false, true));
                return;

            case 30: // '\036'
                storyMenu =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight
                                - headerBar.getHeight(), strings[125],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar.getHeight(), 0, false);
                spacer = new Widget(true);
                spacer.defaultHeight = Widget.logoImage.getHeight() * 5;
                storyMenu.addWidget(spacer);
                storyLines = new Vector(10, 10);
                wrapWidth = ScreenConfig.screenWidth - 8;
                Main.wrapText(strings[127], plainFont, wrapWidth, storyLines);
                spacer = new Widget(false);
                spacer.defaultHeight = spacer.defaultHeight * 2;
                storyMenu.addWidget(spacer);
                storyMenu.addWidget(new ScrollLabel(strings[126], 126, false));
                storyMenu.addWidget(new ScrollLabel(strings[129], 129, false, true));
                return;

            case 31: // '\037'
                tipsMenu =
                        new Menu(this, headerBar.getHeight(), ScreenConfig.screenHeight
                                - headerBar.getHeight(), strings[128],
                                (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2, headerBar.getHeight(), 0, false);
                spacer = new Widget(true);
                spacer.defaultHeight = Widget.logoImage.getHeight() * 5;
                tipsMenu.addWidget(spacer);
                tipsLines = new Vector(10, 10);
                wrapWidth = ScreenConfig.screenWidth - 8;
                Main.wrapText(strings[130], plainFont, wrapWidth, tipsLines);
                spacer = new Widget(true);
                spacer.defaultHeight = spacer.defaultHeight * 2;
                tipsMenu.addWidget(spacer);
                tipsMenu.addWidget(new ScrollLabel(strings[129], 129, false, true));
                return;

            case 36: // '$'
                return;

            case 37: // '%'
                if (Main.extended) {
                    goldRaceMenu =
                            new Menu(
                                    this,
                                    headerBar.getHeight() / 2,
                                    ScreenConfig.screenHeight,
                                    strings[75],
                                    (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2 + 5,
                                    headerBar.getHeight(),
                                    1, false);
                    goldRaceMenu.addWidget(new ScrollLabel(strings[76], 76, false));
                    level1Item = new ScrollLabel(strings[77], 77, false);
                    if (Main.record.goldLevel >= 1) {
                        level1Item.setSelected(true);
                    } else {
                        level1Item.setSelected(false);
                    }
                    goldRaceMenu.addWidget(level1Item);
                    level2Item = new ScrollLabel(strings[78], 78, false);
                    if (Main.record.goldLevel >= 2) {
                        level2Item.setSelected(true);
                    } else {
                        level2Item.setSelected(false);
                    }
                    goldRaceMenu.addWidget(level2Item);
                    level3Item = new ScrollLabel(strings[79], 79, false);
                    if (Main.record.goldLevel >= 3) {
                        level3Item.setSelected(true);
                    } else {
                        level3Item.setSelected(false);
                    }
                    goldRaceMenu.addWidget(level3Item);
                    level4Item = new ScrollLabel(strings[80], 80, false);
                    if (Main.record.goldLevel >= 4) {
                        level4Item.setSelected(true);
                    } else {
                        level4Item.setSelected(false);
                    }
                    goldRaceMenu.addWidget(level4Item);
                    level5Item = new ScrollLabel(strings[101], 101, false);
                    if (Main.record.goldLevel >= 5) {
                        level5Item.setSelected(true);
                    } else {
                        level5Item.setSelected(false);
                    }
                    goldRaceMenu.addWidget(level5Item);
                    // This row shows strings[99] but sends event 100, which opens the platinum
                    // race menu; the platinum race menu's row below does the reverse.
                    chaseItem = new ScrollLabel(strings[99], 100, false);
                    goldRaceMenu.addWidget(chaseItem);
                    chaseReturnItem = new ScrollLabel(strings[81], 81, false, true);
                    goldRaceMenu.addWidget(chaseReturnItem);
                }
                return;

            case 38: // '&'
                if (Main.extended) {
                    platinumRaceMenu =
                            new Menu(
                                    this,
                                    headerBar.getHeight() / 2,
                                    ScreenConfig.screenHeight,
                                    strings[82],
                                    (ScreenConfig.screenWidth - Widget.frameImage.getWidth()) / 2 + 5,
                                    headerBar.getHeight(),
                                    1, false);
                    platinumRaceMenu.addWidget(new ScrollLabel(strings[83], 83, false));
                    platinumItem1 = new ScrollLabel(strings[84], 84, false);
                    if (Main.record.platinumLevel >= 1) {
                        platinumItem1.setSelected(true);
                    } else {
                        platinumItem1.setSelected(false);
                    }
                    platinumRaceMenu.addWidget(platinumItem1);
                    platinumItem2 = new ScrollLabel(strings[85], 85, false);
                    if (Main.record.platinumLevel >= 2) {
                        platinumItem2.setSelected(true);
                    } else {
                        platinumItem2.setSelected(false);
                    }
                    platinumRaceMenu.addWidget(platinumItem2);
                    platinumItem3 = new ScrollLabel(strings[86], 86, false);
                    if (Main.record.platinumLevel >= 3) {
                        platinumItem3.setSelected(true);
                    } else {
                        platinumItem3.setSelected(false);
                    }
                    platinumRaceMenu.addWidget(platinumItem3);
                    if (Main.platinumLevelCount >= 5) {
                        platinumItem4 = new ScrollLabel(strings[87], 87, false);
                        if (Main.record.platinumLevel >= 4) {
                            platinumItem4.setSelected(true);
                        } else {
                            platinumItem4.setSelected(false);
                        }
                        platinumRaceMenu.addWidget(platinumItem4);
                    }
                    // A fifth platinum row is added only when Main.platinumLevelCount is at least
                    // 6.
                    if (Main.platinumLevelCount >= 6) {
                        platinumItem5 = new ScrollLabel(strings[62], 62, false);
                        if (Main.record.platinumLevel >= 5) {
                            platinumItem5.setSelected(true);
                        } else {
                            platinumItem5.setSelected(false);
                        }
                        platinumRaceMenu.addWidget(platinumItem5);
                    }
                    chaseLevelItem = new ScrollLabel(strings[100], 99, false);
                    platinumRaceMenu.addWidget(chaseLevelItem);
                    closeItem2 = new ScrollLabel(strings[88], 88, false, true);
                    platinumRaceMenu.addWidget(closeItem2);
                }
                break;
        }
    }

    /**
     * Name passed as the first argument of every setState call in this class.
     */
    public String getStateName() {
        return "S";
    }

    /**
     * Moves play to the pause menu; called by the left soft key, onAlert and hideNotify. In
     * two-player mode the peer is told first.
     */
    void pauseGame() {
        // Key releases reach the game only during play, so keys held now are let go here.
        gameView.heldKeys = 0;
        if (Main.extended && multiplayer) {
            ((BluetoothLink) network).sendPause();
        }
        setState(getStateName(), 14);
    }

    /**
     * Called on interruption: play pauses, a pause is already in effect in state 14, and during
     * loading the pause is deferred through quitPending.
     */
    public void onAlert() {
        switch (m_state) {
            case 13: // '\r'
                pauseGame();
                break;

            default:
                break;

            case 14: // '\016'
                break;

            case 26: // '\032'
                quitPending = true;
                break;
        }
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Saves a resume point for single-player runs, capturing the category, level and the score and
     * time the level started with, then flags the main menu's resume row. The view stops and the
     * menus released for play are rebuilt before returning to the main menu.
     */
    void saveProgress() {
        if (category != 2) {
            Main.record.resumeAvailable = true;
            Main.record.category = category;
            Main.record.index = levelIndex;
            Main.record.score = savedScore;
            Main.record.timeBonus = savedTime;
            Main.saveRecord("MarbleMadnessInfo");
            resumeItem.setSelected(true);
        }
        gameView.stop();
        initSubstates();
        setState(getStateName(), 2);
    }

    /**
     * Leaves a two-player round: the peer is told to quit, the link is reset, and the menus
     * released for play are rebuilt before the main menu opens.
     */
    void abortMultiplayer() {
        multiplayer = false;
        connectStage = 0;
        if (Main.extended) {
            ((BluetoothLink) network).sendQuit();
            ((BluetoothLink) network).reset();
        }
        initSubstates();
        setState(getStateName(), 2);
    }

    /**
     * Draws the current state into the canvas graphics and then pushes that buffer to the display.
     */
    void flush() {
        render(g);
        flushGraphics();
    }

    void exitProgram() {
        Main.midlet.stopAll();
    }

    /**
     * Back on screen: play resumes the view, and other states restart menu music when the pending
     * track is 0.
     */
    protected void showNotify() {
        if (m_state == 13) {
            gameView.resume();
        } else if (Main.pendingMusic == 0) {
            Main.playMusic(0);
        }
        quitPending = false;
    }

    /**
     * Leaving the screen pauses and suspends play, stops the pending music track, and flags a
     * pause for when loading ends.
     */
    protected void hideNotify() {
        if (m_state == 13) {
            pauseGame();
            gameView.suspend();
        }
        if (Main.pendingMusic != -1) {
            Main.stopMusic(Main.pendingMusic);
        }
        if (m_state == 26) {
            quitPending = true;
        }
        System.gc();
    }

    /**
     * Handles menu events; the cases match the ids given to the rows built in buildMenu and
     * createScoreMenu, so changing a row id means changing its case here.
     */
    public void onEvent(int id) {
        new StringBuffer().append("State.entrySetDelayedEvent(int): id=").append(id);
        switch (id) {
            case 1: // '\001'
                setState(getStateName(), 7);
                return;

            case 2: // '\002'
                return;

            case 3: // '\003'
                setState(getStateName(), 8);
                return;

            case 4: // '\004'
                setState(getStateName(), 3);
                return;

            case 5: // '\005'
                setState(getStateName(), 4);
                return;

            case 6: // '\006'
                setState(getStateName(), 6);
                return;

            case 16: // '\020'
                // Leaving the results screen: menus are rebuilt first. After a single level the
                // matching level menu opens; after a full run the resume is cleared if the run was
                // resumed, the record saved, and name entry opens when the score took a table row.
                initSubstates();
                if(!inGame) {
                    if (category == 1) {
                        setState(getStateName(), 23);
                    } else if (category == 0) {
                        setState(getStateName(), 22);
                    } else {
                        setState(getStateName(), 7);
                        return;
                    }
                } else {
                    returnItem.setText(strings[81], 81);
                    closeItem.setText(strings[88], 88);
                    // A resumed run that has ended no longer has a resume point.
                    if(category != 2 && resumed) {
                        System.err.println("2");
                        Main.record.resumeAvailable = false;
                    }
                    Main.saveRecord("MarbleMadnessInfo");
                    if(resultIndex > -1)
                    {
                        createScoreMenu(5, resultIndex);
                        setState(getStateName(), 5);
                    } else
                    {
                        setState(getStateName(), 7);
                        return;
                    }
                }
                return;

            // Items 19 and 20 of confirmMenu are shared by states 6, 32, 35 and 36, so the action
            // depends on m_state.
            case 19: // '\023'
                switch(m_state)
                {
                default:
                    break;

                case 32: // ' '
                    abortMultiplayer();
                    break;

                case 35: // '#'
                	saveProgress();
                    break;

                case 36: // '$'
                    if(category != 2) {
                    	System.err.println("1");
                        Main.record.resumeAvailable = false;
                        Main.record.index = levelIndex;
                        Main.record.score = savedScore;
                        Main.record.timeBonus = savedTime;
                        Main.record.category = category;
                        Main.saveRecord("MarbleMadnessInfo");
                        resumeItem.setSelected(false);
                    }
                    inGame = true;
                    startGame(category, 0);
                    break;
                }
                return;

            case 20: // '\024'
                switch (m_state)
                {
                    default:
                        break;

                    case 6: // '\006'
                        setState(getStateName(), 2);
                        break;

                    case 32: // ' '
                    case 35: // '#'
                        setState(getStateName(), 14);
                        break;

                    case 36: // '$'
                        setState(getStateName(), 25);
                        break;
                }
                return;

            case 22: // '\026'
                category = 0;
                // Choosing a single-player category builds its level menu once, then shows the
                // start menu.
                if(!built22)
                {
                    buildMenu(22);
                    built22 = true;
                }
                setState(getStateName(), 25);
                return;

            case 23: // '\027'
                category = 1;
                if(!built23)
                {
                    buildMenu(23);
                    built23 = true;
                }
                setState(getStateName(), 25);
                return;

            case 24: // '\030'
                // The two-player category builds both race menus once and opens the two-player
                // screen.
                if(Main.extended)
                {
                    category = 2;
                    if(!built38 || !built37)
                    {
                        loadExtraMenus();
                        built38 = true;
                        built37 = true;
                    }
                    setState(getStateName(), 15);
                }
                return;

            case 25: // '\031'
                setState(getStateName(), 2);
                return;

            case 26: // '\032'
            case 27: // '\033'
                // The name typed in the entry row is written to the table row and saved to the
                // score store for the category; without a new score the main menu opens.
                if(resultIndex > -1)
                {
                    ((HighScore)Main.scoreTables[category].elementAt(resultIndex)).name = scoreEntry.name;
                    if(Main.extended)
                    {
                        Main.saveScores(category == 0 ? "MarbleMadnessScoreGold" : category != 1 ? "MarbleMadnessScoreChase" : "MarbleMadnessScorePlatinum");
                    } else
                    {
                        Main.saveScores(category == 0 ? "MarbleMadnessScoreGold" : "MarbleMadnessScorePlatinum");
                    }
                    resultIndex = -1;
                    setState(getStateName(), 7);
                } else
                {
                    setState(getStateName(), 2);
                }
                return;

            case 28: // '\034'
                // The score tables chain: the label built for table 0 sends 28 to open table 1,
                // and the label for table 1 on extended builds sends 29 to open table 2.
                setState(getStateName(), 9);
                return;

            case 29: // '\035'
                if(Main.extended)
                {
                    setState(getStateName(), 10);
                }
                return;

            case 35: // '#'
                setState(getStateName(), 11);
                return;

            case 38: // '&'
                if(Main.extended)
                {
                    setState(getStateName(), 12);
                } else
                {
                    setState(getStateName(), 2);
                }
                return;

            case 44: // ','
                setState(getStateName(), 30);
                return;

            case 41: // ')'
                setState(getStateName(), 2);
                return;

            case 45: // '-'
                if(Main.extended)
                {
                    if(multiplayer)
                    {
                        ((BluetoothLink)network).sendResume();
                    }
                }
                setState(getStateName(), 13);
                return;

            case 46: // '.'
                setState(getStateName(), 35);
                return;

            case 47: // '/'
                setState(getStateName(), 32);
                return;

            case 56: // '8'
                // Starting the link as client or server; failures are ignored and the matching
                // waiting screen opens either way.
                try
                {
                    ((BluetoothLink)network).startClient();
                }
                catch(Exception exception) { }
                setState(getStateName(), 16);
                return;

            case 57: // '9'
                try
                {
                    ((BluetoothLink)network).startServer();
                }
                catch(Exception exception1) { }
                setState(getStateName(), 17);
                return;

            case 60: // '<'
            case 61: // '='
                if(m_state != 18)
                {
                    ((BluetoothLink)network).sendQuit();
                }
                // A link lost in play leaves the menus that level loading released.
                initSubstates();
                setState(getStateName(), 7);
                ((BluetoothLink)network).reset();
                return;

            case 62: // '>'
                // The fifth platinum row; in category 2 the index is shifted by
                // Main.goldLevelCount into levelTable row 2.
                if(category != 2)
                {
                    startGame(1, 5);
                } else
                {
                    startGame(1, Main.goldLevelCount + 5);
                }
                return;

            case 67: // 'C'
                setState(getStateName(), 21);
                return;

            case 68: // 'D'
                return;

            case 74: // 'J'
                // The choice index is wrapped into langCodes' range. A new language is saved and
                // loading restarts in state 0 with languageChanged set; the same language just
                // returns to the main menu.
                if(!langCodes[languageChoice.selectedIndex % langCodes.length].equals(ScreenConfig.language))
                {
                    ScreenConfig.language = langCodes[languageChoice.selectedIndex % langCodes.length];
                    Main.record.languageIndex = languageChoice.selectedIndex % langCodes.length;
                    Main.saveRecord("MarbleMadnessInfo");
                    languageChanged = true;
                    setState(getStateName(), 0);
                } else
                {
                    setState(getStateName(), 2);
                }
                return;

            case 76: // 'L'
                // The gold level rows start single levels 0 to 4; row 101 starts level 5.
                startGame(0, 0);
                return;

            case 77: // 'M'
                startGame(0, 1);
                return;

            case 78: // 'N'
                startGame(0, 2);
                return;

            case 79: // 'O'
                startGame(0, 3);
                return;

            case 80: // 'P'
                startGame(0, 4);
                return;

            case 81: // 'Q'
                setState(getStateName(), 25);
                return;

            case 83: // 'S'
                // In category 2 the platinum rows index levelTable row 2 after the gold entries,
                // Main.goldLevelCount places on.
                if(category != 2)
                {
                    startGame(1, 0);
                } else
                {
                    startGame(1, Main.goldLevelCount + 0);
                }
                return;

            case 84: // 'T'
                if(category != 2)
                {
                    startGame(1, 1);
                } else
                {
                    startGame(1, Main.goldLevelCount + 1);
                }
                return;

            case 85: // 'U'
                if(category != 2)
                {
                    startGame(1, 2);
                } else
                {
                    startGame(1, Main.goldLevelCount + 2);
                }
                return;

            case 86: // 'V'
                if(category != 2)
                {
                    startGame(1, 3);
                } else
                {
                    startGame(1, Main.goldLevelCount + 3);
                }
                return;

            case 87: // 'W'
                if(category != 2)
                {
                    startGame(1, 4);
                } else
                {
                    startGame(1, Main.goldLevelCount + 4);
                }
                return;

            case 88: // 'X'
                setState(getStateName(), 25);
                return;

            case 99: // 'c'
                if(!built37)
                {
                    buildMenu(37);
                    built37 = true;
                }
                setState(getStateName(), 37);
                return;

            case 100: // 'd'
                if(!built38)
                {
                    buildMenu(38);
                    built38 = true;
                }
                setState(getStateName(), 38);
                return;

            case 101: // 'e'
                startGame(0, 5);
                return;

            case 106: // 'j'
                // Without a saved resume a full run starts at once; with one, the player is first
                // asked to confirm overwriting it in state 36.
                if(!Main.record.resumeAvailable)
                {
                    inGame = true;
                    startGame(category, 0);
                } else
                {
                    int i2 = ScreenConfig.screenWidth - 8;
                    String quitConfirmation = "Do you really want to quit from this game session? All current game progress will be lost.";
                    for(int k = 0; k < quitPrompts.length; k++)
                    {
                        if(ScreenConfig.language.equals(quitPrompts[k][0]))
                        {
                            quitConfirmation = quitPrompts[k][1];
                        }
                    }
                    Main.wrapText(quitConfirmation, plainFont, i2, messageLines);
                    setState(getStateName(), 36);
                }
                return;

            case 107: // 'k'
                // The quit row leads to the level list for the current category, built once.
                inGame = false;
                if(category == 0)
                {
                    if(!built22)
                    {
                        buildMenu(22);
                        built22 = true;
                    }
                    setState(getStateName(), 22);
                } else
                {
                    if(!built23)
                    {
                        buildMenu(23);
                        built23 = true;
                    }
                    setState(getStateName(), 23);
                }
                return;

            case 108: // 'l'
                if(Main.extended)
                {
                    inGame = false;
                    if(!built37)
                    {
                        buildMenu(37);
                        built37 = true;
                    }
                    setState(getStateName(), 37);
                    return;
                }
                break;

            case 109: // 'm'
                setState(getStateName(), 7);
                return;

            case 126: // '~'
                setState(getStateName(), 31);
                return;

            case 129: // '\201'
                setState(getStateName(), 2);
                return;

            case 159:
                return;

            default:
                return;
        }
    }

    /**
     * Handles rows that act as soon as they change or are chosen, returning true when it handled
     * the id and false otherwise. Id 19 exits the program only from state 6; in any other state it
     * falls through and returns false.
     */
    public boolean onImmediateEvent(int action) {
        new StringBuffer().append("State.entrySetImmedateEvent: ").append(action);
        switch (action) {
            case 2: // '\002'
                // Resume reloads the record and, when a resume point exists, restores the run's
                // category, level, score and time before starting it.
                Main.loadRecord("MarbleMadnessInfo");
                if (Main.record.resumeAvailable) {
                    System.err.println("5");
                    category = Main.record.category;
                    levelIndex = Main.record.index;
                    Main.record.runScore = Main.record.score;
                    Main.record.remainingTime = Main.record.timeBonus;
                    resumed = true;
                    inGame = true;
                    // continueGame marks the level rows that these menus hold
                    if (!built22) {
                        buildMenu(22);
                        built22 = true;
                    }
                    if (!built23) {
                        buildMenu(23);
                        built23 = true;
                    }
                    startGame(category, levelIndex);
                }
                return true;

            case 19: // '\023'
                if (m_state == 6) {
                    exitProgram();
                    return true;
                }

            default:
                break;

            case 68: // 'D'
                // Index 0 stores 0 and stops track 0 if it is playing; any other index stores 1
                // and starts track 0. The record is saved at once.
                if (musicChoice.selectedIndex == 0) {
                    Main.record.music = 0;
                    if (Main.isMusicPlaying(0)) {
                        Main.stopMusic(0);
                    }
                } else {
                    Main.record.music = 1;
                    Main.playMusic(0);
                }
                Main.saveRecord("MarbleMadnessInfo");
                return true;

            case 71: // 'G'
                if (soundChoice.selectedIndex == 0) {
                    Main.record.sound = 0;
                } else {
                    Main.record.sound = 1;
                }
                Main.saveRecord("MarbleMadnessInfo");
                return true;

            case 160:
                try {
                    // Keeps the language index within 0 to 4, since langLabels and langCodes are
                    // indexed with it.
                    languageChoice.selectedIndex %= langCodes.length;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return true;
        }
        return false;
    }

    /**
     * Draws the scrolling star background and the header bar centred at the top.
     */
    void drawHeader(Graphics g) {
        drawBackground(g);
        g.drawImage(headerBar, ScreenConfig.screenWidth / 2, 0, 17);
    }

    /**
     * Tiles starImage across the screen with a time-based offset, so the pattern drifts left and
     * down.
     */
    void drawBackground(Graphics g) {
        int w = starImage.getWidth();
        int h = starImage.getHeight();
        if (m_state != 26) {
            long time = now();
            animTime += time - animTime;
        }
        // The offsets advance 140/8192 and 97/8192 pixels per millisecond, about 17 and 12 pixels
        // per second, and wrap at the tile size; the loops start a tile before each edge so the
        // shifted grid still covers the screen.
        int offsetX = -(((int) (140L * animTime) >> 13) % w);
        int offsetY = ((int) (97L * animTime) >> 13) % h;
        for (int x = -w - 2; x <= ScreenConfig.screenWidth + w; x += w)
            for (int y = -h; y <= ScreenConfig.screenHeight + h; y += h)
                g.drawImage(starImage, x + offsetX, y + offsetY, 20);

    }

    long now() {
        return System.currentTimeMillis();
    }

    /**
     * Fills scoreMenu with one table's top five rows and its bottom labels. buildState 5 shows the
     * current category with row p2 editable; 8, 9 and 10 show tables 0, 1 and 2. Example:
     * buildState 8 adds a label with id 28 plus a strings[27] label with id 27.
     */
    void createScoreMenu(int buildState, int p2) {
        int level = 0;
        int lastInList = 0;
        int title = 27;
        switch (buildState) {
            case 5: // '\005'
                level = category;
                if (Main.extended) {
                    scoreMenu.title = strings[level == 0 ? 31 : level == 1 ? 32 : 33];
                } else {
                    scoreMenu.title = strings[level == 0 ? 31 : 32];
                }
                title = 26;
                break;

            case 8: // '\b'
                level = 0;
                title = 28;
                scoreMenu.title = strings[31];
                break;

            case 9: // '\t'
                level = 1;
                if (Main.extended) {
                    title = 29;
                } else {
                    title = 27;
                }
                scoreMenu.title = strings[32];
                break;

            case 10: // '\n'
                level = 2;
                scoreMenu.title = strings[33];
                break;
        }
        String subTitle = strings[title];
        scoreMenu.clear();
        if (scoreMenu.title != null) {
            scoreMenu.title = scoreMenu.title.toUpperCase();
        }
        Widget spacer = null;
        String text = null;
        spacer = new Widget(true);
        spacer.defaultHeight = 5;
        scoreMenu.addWidget(spacer);
        // Tables shorter than five rows make elementAt throw; the exception is caught, so those
        // rows are just left out.
        for (int i = 0; i < 5; i++) {
            try {
                HighScore record = (HighScore) Main.scoreTables[level].elementAt(i);
                ScoreEntry item;
                // The new score's row gets id 26 and editing, and is kept in scoreEntry so event
                // 26 can read the typed name.
                if (i == p2) {
                    item = new ScoreEntry(record, 26, level, i, true);
                    scoreEntry = item;
                } else {
                    item = new ScoreEntry(record, -1, level, i, false);
                }
                scoreMenu.addWidget(item);
            } catch (Exception e) {
                new StringBuffer().append("State.createScoreEntrySet: ").append(e).toString();
            }
        }

        spacer = new Widget(true);
        spacer.defaultHeight = Widget.logoImage.getHeight() - 10;
        scoreMenu.addWidget(spacer);
        // The bottom label's id equals its string index; with title 26 it is marked as the last
        // row.
        scoreMenu.addWidget(new ScrollLabel(subTitle, title, false, title == 26));
        if (title != 27 && p2 == -1) {
            scoreMenu.addWidget(new ScrollLabel(strings[27], 27, false, true));
        }
    }

    // the category argument is not read; the current category field selects the level table
    boolean startGame(int category, int index) {
        System.err.println("startGame!!!");
        // A resumed run keeps the score and time restored from the record; any other start begins
        // from zero.
        if (!resumed) {
            System.err.println("!m_resumed");
            Main.record.runScore = 0;
            Main.record.remainingTime = 0;
        }
        losses = 0;
        wins = 0;
        // A new run starts at its first level, so the loading screen skips the tally box.
        resultShown = true;
        // Saving is offered in the pause menu only for full single-player runs.
        if (inGame && this.category != 2) {
            saveOption.setSelected(true);
        } else {
            saveOption.setSelected(false);
        }
        // An index at a row's -1 ends the run before levelIndex changes.
        if (levelTable[this.category][index] == -1) {
            return false;
        }
        levelIndex = index;
        System.out.println("levelIndex=" + index);
        result = 0;
        levelNumber = levelTable[this.category][levelIndex];
        System.out.println("m_actLevelNumber=" + levelNumber);
        // In category 2 the serving side sends the level, run type, difficulty and a random flag
        // to the peer; the joining side waits in connect stage 2.
        if (this.category == 2) {
            multiplayer = true;
            if (((BluetoothLink) network).isServer()) {
                connectStage = 1;
                ((BluetoothLink) network).sendLoadLevel(
                        levelIndex,
                        inGame,
                        Main.record.difficulty,
                        Main.rollDice(1, false) == 1);
            } else {
                connectStage = 2;
            }
        }
        new StringBuffer().append("State.startGame(): m_category = ")
                .append(this.category)
                .append(" index = ")
                .append(levelIndex)
                .append(" level = ")
                .append(levelNumber)
                .append(" result = ")
                .append(result)
                .append(" bluetooth = ")
                .append(multiplayer)
                .toString();
        // Loading is not requested when the canvas's pendingParam is 18, the link-lost state
        // number in this class.
        if (super.pendingParam != 18) {
            setState(getStateName(), 26);
        }
        return true;
    }

    /**
     * Moves a full run to its next level, returning false when the run is over: outside a full
     * run, on result 5 or 7, or when the next entry is -1. Progress records are raised and saved
     * before the end check.
     */
    boolean continueGame() {
        if (!inGame || result == 5 || result == 7) {
            return false;
        }
        levelIndex++;
        resultShown = false;
        new StringBuffer().append("State.continueGame: m_levelIndex=").append(levelIndex);
        // Unlocks only forward and within the level count. Example: gold with goldLevel 2
        // finishing index 2 moves to 3, which is above 2, so goldLevel becomes 3 and three rows
        // are flagged.
        if (category == 1 && levelIndex > Main.record.platinumLevel
                && levelIndex < Main.platinumLevelCount) {
            Main.record.platinumLevel = levelIndex;
            if (Main.record.platinumLevel >= 1) {
                platinumItem1.setSelected(true);
            }
            if (Main.record.platinumLevel >= 2) {
                platinumItem2.setSelected(true);
            }
            if (Main.record.platinumLevel >= 3) {
                platinumItem3.setSelected(true);
            }
            if (Main.platinumLevelCount >= 4) {
                if (Main.record.platinumLevel >= 4) {
                    platinumItem4.setSelected(true);
                }
            }
            if (Main.platinumLevelCount >= 5) {
                if (Main.record.platinumLevel >= 5) {
                    platinumItem5.setSelected(true);
                }
            }
            Main.saveRecord("MarbleMadnessInfo");
        } else if (category == 0 && levelIndex > Main.record.goldLevel
                && levelIndex < Main.goldLevelCount) {
            Main.record.goldLevel = levelIndex;
            if (Main.record.goldLevel >= 1) {
                level1Item.setSelected(true);
            }
            if (Main.record.goldLevel >= 2) {
                level2Item.setSelected(true);
            }
            if (Main.record.goldLevel >= 3) {
                level3Item.setSelected(true);
            }
            if (Main.record.goldLevel >= 4) {
                level4Item.setSelected(true);
            }
            if (Main.record.goldLevel >= 5) {
                level5Item.setSelected(true);
            }
            Main.saveRecord("MarbleMadnessInfo");
        }
        if (levelTable[category][levelIndex] == -1) {
            return false;
        }
        levelNumber = levelTable[category][levelIndex];
        setState(getStateName(), 26);
        return true;
    }

    /**
     * Called when a level ends with result r, remaining time t and score f; sets up the tally
     * counters and shows the end-of-level screen.
     */
    void endGame(int r, int t, int f) {
        endTime = now();
        result = r;
        Main.record.runScore = f;
        // Remaining time is kept only on result 1 with time left; every other outcome carries 0.
        if (r == 1 && t > 0) {
            Main.record.remainingTime = t;
        } else {
            Main.record.remainingTime = 0;
        }
        remainingScore = Main.record.runScore;
        remainingTime = Main.record.remainingTime;
        elapsedTime = 0;
        bonusScore = 0;
        new StringBuffer().append("State.endgame: result = ").append(result);
        // A full run that ends a level clears the saved resume point.
        if (inGame) {
            System.err.println("4");
            Main.record.resumeAvailable = false;
            Main.saveRecord("MarbleMadnessInfo");
        }
        setState(getStateName(), 27);
    }

    /**
     * Scores one two-player round from both finishing times, -1 meaning not finished. Example: rT
     * 30000 and eT 32000 give result 2 and a win; rT 30000 and eT -1 give 3; both -1 give 7. A
     * tie, or rT 0 with eT -1, falls to the last branch and counts as a loss.
     */
    void applyRoundResult(int rT, int eT, int rS, int mC, int eS, int tC) {
        if (Main.extended) {
            if (rT > 0 && eT == -1) {
                result = 3;
                wins++;
            } else if (rT == -1 && eT > 0) {
                result = 6;
                losses++;
            } else if (rT == -1 && eT == -1) {
                result = 7;
            } else if (rT < eT) {
                result = 2;
                wins++;
            } else {
                result = 4;
                losses++;
            }
            // This side's carried time is rS, or 0 when it did not finish or rS is not positive.
            if (rT == -1 || rS <= 0) {
                Main.record.remainingTime = 0;
            } else {
                Main.record.remainingTime = rS;
            }
            // mC is clamped to 0, so remoteScore is never below tC. Example: tC 100 and mC 250 give
            // remoteScore 125.
            if (mC < 0) {
                mC = 0;
            }
            ((BluetoothLink) network).remoteScore = tC + mC / 10;
            ((BluetoothLink) network).remoteTime = mC;
            Main.record.runScore = eS;
            setState(getStateName(), 27);
        }
    }

    /**
     * Steps the world by the time since the last step, capped at 200 ms. Example: a 350 ms stall
     * steps 200 ms. A zero-length step is skipped, though lastTick still moves.
     */
    void updateSingle() {
        long time = now();
        int timeframe = (int) (time - lastTick);
        if (timeframe > 200) {
            timeframe = 200;
        }
        try {
            if (timeframe > 0) {
                gameView.update(timeframe, gameView.heldKeys, 0);
            }
        } catch (Exception e) {
            new StringBuffer().append("State.update(): Exception in m_level.gameloop_single(): ")
                    .append(e)
                    .toString();
        }
        lastTick = time;
    }

    /**
     * Runs one two-player step in lockstep: sends this side's step and keys, then waits for the
     * peer's reply, checking every 10 ms. A reply not received within five seconds of this step's
     * start opens the link-lost state.
     */
    void updateMulti() {
        if (Main.extended) {
            long timestamp = now();
            int timeleft = (int) (timestamp - lastTick);
            int controlKeys = gameView.heldKeys;
            if (timeleft > 200) {
                timeleft = 200;
            }
            ((BluetoothLink) network).sendStatus(timeleft, controlKeys);
            int message;
            for (; !((BluetoothLink) network).poll(); ) {
                if (timestamp + 5000L < now()) {
                    setState(getStateName(), 18);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Message 11 advances the world. A client replaces its own step with the link's
            // remoteStep. Message 25 pauses through onAlert. Any other message leaves the world and
            // lastTick unchanged, so the next frame's step includes the wait, up to the 200 ms
            // cap.
            if ((message = ((BluetoothLink) network).processMessage()) == 11) {
                if (!((BluetoothLink) network).isServer()) {
                    timeleft = ((BluetoothLink) network).remoteStep;
                }
                try {
                    multiTurns++;
                    gameView.update(timeleft, controlKeys, ((BluetoothLink) network).remoteKeys);
                } catch (Exception e) {
                    new StringBuffer().append("State.update(): Exception in m_level.gameloop_multi: ")
                            .append(e)
                            .toString();
                }
                lastTick = timestamp;
            } else if (message == 25) {
                onAlert();
            }
        }
    }

    /**
     * Reads the string table: a count as an int, then that many strings with
     * DataInputStream.readUTF. Any failure returns false, including a missing resource, whose null
     * stream fails on the first read; the array is replaced before reading, so a failure partway
     * leaves it part-filled.
     */
    public static final boolean loadStrings(InputStream inputstream) {
        boolean flag = true;
        try {
            DataInputStream datainputstream = new DataInputStream(inputstream);
            int i = datainputstream.readInt();
            strings = new String[i];
            for (int j = 0; j < i; j++)
                strings[j] = datainputstream.readUTF();
            datainputstream.close();

        } catch (Exception _ex) {
            return false;
        }
        return flag;
    }
}
