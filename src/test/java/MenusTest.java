/*
 * Drives the shared MIDlet's menus through the emulator's key queue, one job per test. Tests run
 * in name order because they share one MIDlet and one in-memory record store, so settings and
 * scores written by one test are still there for the next, and the exit job, which ends the
 * MIDlet, comes last. Emulator.choose moves the highlight to the row with the given selection id,
 * presses Select and waits for the given state, so each call both acts and checks the screen that
 * follows. Most jobs start and end on the main menu, state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs, each from the main menu, in one running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static GameState game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        game = Emulator.start();
    }

    @Test
    public void a_startShowsMainMenuWithSevenRows() throws Exception {
        assertEquals(7, game.mainMenu.items.size());
        assertEquals(0, game.mainMenu.getSelection());
        Emulator.press(Emulator.DOWN);
        assertEquals(1, game.mainMenu.getSelection());
        // Up from row 1 reaches row 0, and a second Up leaves it there, so the highlight does not
        // wrap past the top.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(0, game.mainMenu.getSelection());
    }

    @Test
    public void b_helpPagesAndBack() throws Exception {
        Emulator.choose(game.mainMenu, 4, 3);
        assertTrue(game.helpLines1.size() > 1);
        Emulator.choose(game.helpMenu1, 35, 11);
        assertTrue(game.helpLines2.size() > 1);
        Emulator.choose(game.helpMenu2, 38, 12);
        assertTrue(game.helpLines3.size() > 1);
        // Help pages are states 3, 11 and 12; Soft Left on the last page goes straight back to the
        // main menu.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(2, 5000);
    }

    @Test
    public void c_aboutShowsSuiteAndPages() throws Exception {
        Emulator.choose(game.mainMenu, 5, 4);
        String about = game.aboutLines.toString();
        // The assertion message is the whole about text, so a failure shows what was on screen.
        assertTrue(about, about.indexOf("Marble") >= 0 && about.indexOf("1.0.0") >= 0 && about.indexOf("Marble Team") >= 0);
        // About leads to the story (30), then the tips (31), then back to the main menu.
        Emulator.choose(game.aboutMenu, 44, 30);
        Emulator.choose(game.storyMenu, 126, 31);
        Emulator.choose(game.tipsMenu, 129, 2);
    }

    @Test
    public void d_settingsAreSavedAndLanguageReloadsMenus() throws Exception {
        // State 21 is settings; row 68 stays there and flips music, checked both in Main.record
        // and in whether music is playing.
        Emulator.choose(game.mainMenu, 67, 21);
        assertTrue(Main.isMusicPlaying(0));
        Emulator.choose(game.settingsMenu, 68, 21);
        assertEquals(0, Main.record.music);
        assertTrue(!Main.isMusicPlaying(0));
        Emulator.choose(game.settingsMenu, 68, 21);
        assertEquals(1, Main.record.music);
        assertTrue(Main.isMusicPlaying(0));
        Emulator.choose(game.settingsMenu, 71, 21);
        assertEquals(1, Main.record.sound);
        // Row 160 changes the language; leaving settings then passes through state 1, which Select
        // dismisses as at launch, and the rebuilt main menu shows the reloaded strings.
        Emulator.choose(game.settingsMenu, 160, 21);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(1, 30000);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(2, 5000);
        assertEquals("es", ScreenConfig.language);
        assertEquals(GameState.strings[1], ((Widget) game.mainMenu.items.elementAt(0)).rawText);
        // Reads the record store afresh, so the test proves the settings were written and not only
        // held in Main.record.
        PlayerRecord stored = new PlayerRecord();
        assertTrue(stored.readRecord(RecordStore.openRecordStore(Main.recordStore, false)));
        assertEquals(1, stored.languageIndex);
        assertEquals(1, stored.sound);
        assertEquals(1, stored.music);
        // unchanged language: back returns to the main menu
        Emulator.choose(game.mainMenu, 67, 21);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(2, 5000);
    }

    @Test
    public void e_highScoreTablesShowStoredRows() throws Exception {
        // The score is added and saved directly, then loaded back, before the table screen (state
        // 8) is opened.
        Main.addScore(0, "ANNA", 1200);
        Main.saveScores(Main.scoreStores[0]);
        assertEquals("ANNA", ((HighScore) Main.loadScores(Main.scoreStores[0]).elementAt(0)).name);
        Emulator.choose(game.mainMenu, 3, 8);
        assertEquals("ANNA", ((ScoreEntry) game.scoreMenu.items.elementAt(1)).name);
        // Rows 28 and 29 switch tables (states 9 and 10); row 27 returns to the main menu.
        Emulator.choose(game.scoreMenu, 28, 9);
        Emulator.choose(game.scoreMenu, 29, 10);
        Emulator.choose(game.scoreMenu, 27, 2);
    }

    @Test
    public void f_exitAsksThenEnds() throws Exception {
        // Row 6 asks to exit (state 6) and row 20 goes back to the main menu; asked again, Select
        // on the confirm menu's highlighted row ends the MIDlet, leaving runner null.
        Emulator.choose(game.mainMenu, 6, 6);
        Emulator.choose(game.confirmMenu, 20, 2);
        Emulator.choose(game.mainMenu, 6, 6);
        Emulator.press(Emulator.SELECT);
        Thread.sleep(500);
        assertNull(game.runner);
    }
}
