/*
 * Plays the game end to end in the shared MIDlet, in name order, so each test builds on the record
 * store and progress the one before left: a run unlocks level rows, a saved run is resumed, a high
 * score name is typed. The marble is driven by holding and releasing keys through the emulator's
 * display, with helpers reading the live Player to choose keys. Other helpers wrap menu paths and
 * read the stored PlayerRecord back. State 13 is play, and 14 is pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The play jobs, each from the main menu, in one running MIDlet; the marble rolls on held keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static GameState game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        game = Emulator.start();
    }

    /** Holds (down) or lets go of a key; code 0 is none. */
    static void key(int code, boolean down) {
        // A key stays down until released; code 0 does nothing, so callers can pass no key for
        // either action.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if(code != 0 && down) {
            display.keyPressed(code);
        } else if(code != 0) {
            display.keyReleased(code);
        }
    }

    static Player marble() {
        return game.level.playerLayer;
    }

    /** Main menu, Play, gold, then row id of the confirm menu. */
    static void gold(int id, int state) throws Exception {
        // Play (row 1) opens options (7), row 22 opens the start menu (25), and the caller's row
        // then decides: 106 starts a new run (26), or asks first (36) when a saved run exists.
        Emulator.choose(game.mainMenu, 1, 7);
        Emulator.choose(game.optionsMenu, 22, 25);
        Emulator.choose(game.startMenu, id, state);
    }

    static void newRun() throws Exception {
        gold(106, 26);
        Emulator.waitFor(13, 10000);
    }

    /** Level 1 as a player plays it: Down held, steering left of the wall and pits, then to the gap. */
    static void rollToGoal() throws Exception {
        // Down stays held throughout, so only the sideways key changes.
        key(Emulator.DOWN, true);
        int held = 0;
        for(long end = System.currentTimeMillis() + 30000; game.m_state == 13 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Player p = marble();
            // Looks 0.3 s ahead: x 40 px (10240) and vx 20 px/s (5120) give 10240 + 1536 = 11776,
            // which is 46 px.
            int ahead = (p.x + p.vx * 3 / 10) >> 8;
            // Above y 176 px the target x is 40 px, below it 128 px; within 4 px of the target no
            // sideways key is held.
            int line = (p.y >> 8) < 176 ? 40 : 128;
            int k = ahead < line - 4 ? Emulator.RIGHT : ahead > line + 4 ? Emulator.LEFT : 0;
            // Keys are sent only on a change, old released before new pressed, so at most one
            // sideways key is down.
            if(k != held) {
                key(held, false);
                key(k, true);
                held = k;
            }
        }
        // The loop ends when play stops or after 30 s; both keys are let go either way before
        // waiting for state 27.
        key(held, false);
        key(Emulator.DOWN, false);
        Emulator.waitFor(27, 2000);
    }

    /** Leaves the clock 100 ms; the time-out itself runs in the game. */
    static void runOutOfTime() throws Exception {
        // The clock is set back to 100 ms each round, at most 20 times, until play ends; the
        // time-out result is state 24.
        for(int i = 0; i < 20 && game.m_state == 13; i++) {
            marble().timeValue = 100;
            Thread.sleep(100);
        }
        Emulator.waitFor(24, 5000);
    }

    static void pause() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(14, 2000);
    }

    static void pauseAndQuit() throws Exception {
        pause();
        // Pause row 47 asks to quit (32) and confirm row 19 leaves for the main menu.
        Emulator.choose(game.pauseMenu, 47, 32);
        Emulator.choose(game.confirmMenu, 19, 2);
    }

    static void leaveResult() throws Exception {
        // Result row 16 opens name entry (5); Select goes to options (7), whose row 25 returns to
        // the main menu.
        Emulator.choose(game.resultMenu, 16, 5);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(7, 5000);
        Emulator.choose(game.optionsMenu, 25, 2);
    }

    static void type(int... keys) throws Exception {
        for(int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
    }

    /**
     * Finds the row with this id and reads its initialized flag as unlocked.
     */
    static boolean unlocked(Menu menu, int id) {
        int i = 0;
        while(((Widget) menu.items.elementAt(i)).selection != id) {
            i++;
        }
        return ((Widget) menu.items.elementAt(i)).initialized;
    }

    static PlayerRecord stored() throws Exception {
        // Reads the record store afresh and fails if no record can be read, so assertions see what
        // was saved.
        PlayerRecord stored = new PlayerRecord();
        assertTrue(stored.readRecord(RecordStore.openRecordStore(Main.recordStore, false)));
        return stored;
    }

    @Test
    public void a_newRunGoesFromLevelToLevelUntilTheTimeRunsOut() throws Exception {
        gold(106, 26);
        assertEquals(1, game.levelNumber);
        assertTrue(game.resultShown);
        Emulator.waitFor(13, 10000);
        rollToGoal();
        // Time left on level 1, over 20 s here, becomes a score bonus of left / 10 and extra time
        // on level 2 in whole seconds: 23456 ms left gives 2345 points and 70000 + 23000 = 93000
        // ms.
        int left = Main.record.remainingTime;
        assertTrue(left > 20000);
        assertEquals(Player.GOAL_SCORE, Main.record.runScore);
        Emulator.waitFor(26, 5000);
        assertFalse(game.resultShown);
        assertEquals(2, game.levelNumber);
        Emulator.waitFor(13, 10000);
        Player p = marble();
        assertEquals(Player.GOAL_SCORE + left / 10, p.scoreValue);
        int full = 70000 + left - left % 1000;
        // The clock may already have run up to a second before it is read.
        assertTrue(p.timeValue + " of " + full, p.timeValue <= full && p.timeValue > full - 1000);
        runOutOfTime();
        assertEquals(GameState.strings[111], game.resultMenu.title);
        leaveResult();
    }

    @Test
    public void b_levelReachedUnlocksItsRowInTheGoldList() throws Exception {
        // After the run that reached level 2, goldLevel is 1; row 78 stays locked while row 77
        // starts level 2.
        assertEquals(1, stored().goldLevel);
        gold(107, 22);
        assertFalse(unlocked(game.goldLevelMenu, 78));
        Emulator.choose(game.goldLevelMenu, 77, 26);
        assertEquals(2, game.levelNumber);
        Emulator.waitFor(13, 10000);
        pauseAndQuit();
    }

    @Test
    public void c_levelListPlaysOneUnlockedLevelAndIgnoresLockedRows() throws Exception {
        gold(107, 22);
        // Row 79 is locked, so choosing it stays on the list (22); choose returns at once because
        // 22 is already the state, hence the wait before checking.
        Emulator.choose(game.goldLevelMenu, 79, 22);
        Thread.sleep(300);
        assertEquals(22, game.m_state);
        // Row 76 plays level 1 with inGame false, and reaching its goal shows the strings[112]
        // result instead of loading the next level.
        Emulator.choose(game.goldLevelMenu, 76, 26);
        assertFalse(game.inGame);
        Emulator.waitFor(13, 10000);
        rollToGoal();
        Emulator.waitFor(24, 5000);
        assertEquals(GameState.strings[112], game.resultMenu.title);
        Emulator.choose(game.resultMenu, 16, 22);
        // Row 81 leaves the list for the start menu, whose row 109 goes back to options.
        Emulator.choose(game.goldLevelMenu, 81, 25);
        Emulator.choose(game.startMenu, 109, 7);
        Emulator.choose(game.optionsMenu, 25, 2);
    }

    @Test
    public void d_pauseFreezesPlayAndSaveAndQuitStoresTheLevelStart() throws Exception {
        newRun();
        // Down is pressed before the pause and let go during it; position and clock must not move
        // while paused, and resuming (row 45) must use time again.
        key(Emulator.DOWN, true);
        Thread.sleep(500);
        pause();
        Player p = marble();
        int y = p.y;
        int time = p.timeValue;
        key(Emulator.DOWN, false);
        Thread.sleep(500);
        assertEquals(y, p.y);
        assertEquals(time, p.timeValue);
        Emulator.choose(game.pauseMenu, 45, 13);
        assertTrue(p.timeValue < time);
        // Down was let go during the pause; asserted last, so the rest of the job still runs
        int keysAfterPause = game.gameView.heldKeys;
        // Pausing the MIDlet from the platform, and another screen taking the display, must each
        // put the game in pause.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.waitFor(14, 2000);
        Emulator.choose(game.pauseMenu, 45, 13);
        Main.display.setCurrent(new Form("call"));
        Emulator.waitFor(14, 2000);
        Main.display.setCurrent(game);
        Emulator.choose(game.pauseMenu, 45, 13);
        // The goal on level 1 moves the run to level 2, whose score and remainingTime are what
        // saving must store.
        rollToGoal();
        Emulator.waitFor(13, 10000);
        int score = marble().scoreValue;
        int bonus = Main.record.remainingTime;
        pause();
        // Row 46 asks to save and quit (35); row 20 cancels back to pause, then row 19 saves and
        // returns to the main menu.
        Emulator.choose(game.pauseMenu, 46, 35);
        Emulator.choose(game.confirmMenu, 20, 14);
        Emulator.choose(game.pauseMenu, 46, 35);
        Emulator.choose(game.confirmMenu, 19, 2);
        PlayerRecord saved = stored();
        assertTrue(saved.resumeAvailable);
        // Index 1 is the level the next test resumes as level 2.
        assertEquals(1, saved.index);
        assertEquals(score, saved.score);
        assertEquals(bonus, saved.timeBonus);
        assertEquals("keys held after the pause", 0, keysAfterPause);
    }

    @Test
    public void e_resumeRestartsTheSavedLevelAndANewRunAsksFirst() throws Exception {
        PlayerRecord saved = stored();
        // the level list as it stands straight after start: not built yet
        game.built22 = false;
        GameState.level1Item = null;
        // Main-menu row 2 resumes the saved run, going to state 26 on the saved level with the
        // saved score and time bonus.
        Emulator.choose(game.mainMenu, 2, 26);
        assertEquals(2, game.levelNumber);
        Emulator.waitFor(13, 10000);
        assertEquals(saved.score, marble().scoreValue);
        int full = 70000 + saved.timeBonus - saved.timeBonus % 1000;
        assertTrue(full - marble().timeValue < 1000);
        // level 2's goal, past the saved progress, moves the run on to level 3
        pause();
        // During the pause the marble is placed at the centre of the goal tile, 7 * 16 + 8 px
        // across and 31 * 16 + 8 px down, so resuming reaches it at once.
        marble().x = (7 * 16 + 8) << 8;
        marble().y = (31 * 16 + 8) << 8;
        Emulator.choose(game.pauseMenu, 45, 13);
        for(int i = 0; i < 100 && game.levelNumber != 3; i++) {
            Thread.sleep(100);
        }
        Emulator.waitFor(13, 10000);
        assertEquals(3, game.levelNumber);
        assertEquals(2, stored().goldLevel);
        pause();
        Emulator.choose(game.pauseMenu, 46, 35);
        Emulator.choose(game.confirmMenu, 19, 2);
        // With a saved run, row 106 asks first (36): row 20 keeps it and returns to the start
        // menu, row 19 starts level 1 and drops the saved run.
        gold(106, 36);
        Emulator.choose(game.confirmMenu, 20, 25);
        Emulator.choose(game.startMenu, 106, 36);
        Emulator.choose(game.confirmMenu, 19, 26);
        assertEquals(1, game.levelNumber);
        assertFalse(stored().resumeAvailable);
        Emulator.waitFor(13, 10000);
        pauseAndQuit();
        // After quitting without saving, Resume is locked, and choosing it stays on the main menu,
        // checked after a wait.
        assertFalse(unlocked(game.mainMenu, 2));
        Emulator.choose(game.mainMenu, 2, 2);
        Thread.sleep(300);
        assertEquals(2, game.m_state);
    }

    @Test
    public void f_highScoreNameIsTypedByMultiTapStoredAndShown() throws Exception {
        newRun();
        runOutOfTime();
        Emulator.choose(game.resultMenu, 16, 5);
        assertEquals(1, game.scoreEntry.index);
        // Left x6 clears "PLAYER"; 2 2 is B, a pause ends it; 2 A, 3 D deleted by Left, * 6 m, # -, 0 0 0
        type(-3, -3, -3, -3, -3, -3, 50, 50);
        Thread.sleep(1600);
        type(50, 51, -3, 42, 54, 35, 48, 48);
        assertEquals("BAm-0", game.scoreEntry.name);
        // the row is entered again, as Menu.enter does, and typing goes on after the name
        game.scoreEntry.update(0);
        type(50);
        assertEquals("BAm-0a", game.scoreEntry.name);
        // Left deletes the extra 'a' before Select stores the name as the second row of table 0
        // and row 2 of the score menu.
        type(-3);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(7, 5000);
        assertEquals("BAm-0", ((HighScore) Main.loadScores(Main.scoreStores[0]).elementAt(1)).name);
        Emulator.choose(game.optionsMenu, 25, 2);
        Emulator.choose(game.mainMenu, 3, 8);
        assertEquals("BAm-0", ((ScoreEntry) game.scoreMenu.items.elementAt(2)).name);
        Emulator.choose(game.scoreMenu, 27, 2);
    }

    @Test
    public void g_lastLevelOfTheCategoryEndsTheRunAtTheResultScreen() throws Exception {
        newRun();
        // Setting levelIndex to the last gold level before reaching the goal makes the goal end
        // the run at the strings[110] result instead of loading another level.
        game.levelIndex = Main.goldLevelCount - 1;
        rollToGoal();
        Emulator.waitFor(24, 5000);
        assertEquals(GameState.strings[110], game.resultMenu.title);
        leaveResult();
    }
}
