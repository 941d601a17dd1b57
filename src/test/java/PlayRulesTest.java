/*
 * Tests the game's physics and level loading on real World, Player and Entity objects without
 * driving the screens. world builds a World from text rows through SpatialIndex.rebuild, with '1'
 * placing this phone's marble, and each test advances objects by calling update with a step and a
 * running clock in milliseconds. Positions are fixed-point, so a pixel is 1 << 8 and a tile is 1
 * << SpatialIndex.SHIFT. Only the hazard-reset test needs the running GameState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/**
 * The rules of play on the real World, Player, hazards and LevelLoader; the emulator runs only for
 * the GameState that the world's update reads.
 */
public class PlayRulesTest {

    /** A world holding these rows, with this phone's marble on '1' and 10 s on its clock. */
    static World world(String... rows) {
        // The rows go straight into the spatial index and are rebuilt, so the grid matches exactly
        // these strings.
        World w = new LevelView(null).getWorld();
        Vector lines = new Vector();
        for (int i = 0; i < rows.length; i++) {
            lines.addElement(rows[i]);
            // Only a row containing '1' creates a marble; a later such row would replace the
            // earlier one.
            int col = rows[i].indexOf('1');
            if (col >= 0) {
                w.playerLayer = new Player(w, 1);
                // place takes a column and a row in tiles, and 10000 ms on the clock is the base
                // the time checks subtract from.
                w.playerLayer.place(col, i);
                w.playerLayer.timeValue = 10000;
            }
        }
        w.spatialIndex.lines = lines;
        w.spatialIndex.rebuild();
        return w;
    }

    @Test
    public void voidOrHazardMakesTheMarbleFallAndComeBackToItsStartWhileTheClockRuns() {
        // The marble rolls right from column 1 into the spaces at columns 3 and 4, which start a
        // fall.
        World w = world("#######", "#1.  .#", "#######");
        Player p = w.playerLayer;
        int startX = p.x;
        p.keys = GameCanvas.RIGHT_PRESSED;
        int t = 0;
        while (p.fallTime == 0 && t < 3000) {
            p.update(50, t += 50);
        }
        assertTrue(p.fallTime > 0);
        assertTrue(p.x > startX);
        // One FALL_TIME step ends the fall: the marble is back at its start x, and the clock has
        // lost all of t, the fall included.
        p.update(Player.FALL_TIME, t += Player.FALL_TIME);
        assertEquals(0, p.fallTime);
        assertEquals(startX, p.x);
        assertEquals(10000 - t, p.timeValue);

        // Here the hazard on column 4 replaces the void; updating it and the marble together stops
        // once touching it starts a fall.
        w = world("#######", "#1..H.#", "#######");
        Entity hazard = w.objectPool.obtain(w);
        hazard.init(4, 1, -1);
        w.addEntity(hazard);
        for (t = 0; w.playerLayer.fallTime == 0 && t < 3000; t += 50) {
            hazard.update(50, t);
            w.playerLayer.update(50, t);
        }
        assertTrue(w.playerLayer.fallTime > 0);
    }

    @Test
    public void wallBouncesBackAtHalfSpeed() {
        World w = world("#####", "#.1.#", "#####");
        Player p = w.playerLayer;
        p.vx = Player.MAX_SPEED;
        // One 400 ms step at MAX_SPEED reaches the wall at column 4; the marble must end no
        // further than that wall's left edge, moving left at half speed or less.
        p.update(400, 400);
        assertTrue(p.vx < 0);
        assertTrue(-p.vx <= Player.MAX_SPEED / 2);
        assertTrue(p.x + p.radius <= 4 << SpatialIndex.SHIFT);
    }

    @Test
    public void slopePushesAndFrictionStops() {
        World w = world("#######", "#.1>..#", "#######");
        Player p = w.playerLayer;
        // Moves the resting marble one tile right onto '>'; one step must give it rightward speed
        // and no vertical speed.
        p.x += 16 << 8;
        p.update(100, 100);
        assertTrue(p.vx > 0);
        assertEquals(0, p.vy);

        w = world("#########", "#1......#", "#########");
        p = w.playerLayer;
        // 8000 is a starting speed with no keys held; sixty 50 ms steps (3 s) must bring it to 0
        // after some forward movement.
        p.vx = 8000;
        int x = p.x;
        for (int t = 50; t <= 3000; t += 50) {
            p.update(50, t);
        }
        assertEquals(0, p.vx);
        assertTrue(p.x > x);
    }

    @Test
    public void goalMakesTheMarbleDoneWithItsFinishTimeAndTimeOutWithMinusOne() {
        World w = world("######", "#1.G.#", "######");
        Player p = w.playerLayer;
        p.keys = GameCanvas.RIGHT_PRESSED;
        int t = 0;
        while (p.finishTime == 0 && t < 3000) {
            p.update(50, t += 50);
        }
        // finishTime is the clock of the step that reached G; after that an update neither moves
        // the marble nor takes time.
        assertEquals(t, p.finishTime);
        assertEquals(Player.GOAL_SCORE, p.scoreValue);
        int x = p.x;
        int time = p.timeValue;
        p.update(50, t + 50);
        assertEquals(x, p.x);
        assertEquals(time, p.timeValue);

        p = world("####", "#1.#", "####").playerLayer;
        // With 120 ms left, the first 100 ms step leaves 20 ms and no result; the second runs out,
        // giving finishTime -1 and a clock held at 0.
        p.timeValue = 120;
        p.update(100, 100);
        assertEquals(0, p.finishTime);
        p.update(100, 200);
        assertEquals(-1, p.finishTime);
        assertEquals(0, p.timeValue);
    }

    @Test
    public void hazardTurnsAtWallsAndVoidsAndIsTakenBackOnReset() throws Exception {
        // One row and no marble: walls at columns 0 and 7, a space at column 6. Over 6 s the
        // hazard must stay out of column 0 and column 6 yet come within 1024 units of column 1's
        // left edge, so it did reach the wall before turning.
        World w = world("#..H.. #");
        Entity hazard = w.objectPool.obtain(w);
        hazard.init(3, 0, 1);
        w.addEntity(hazard);
        int minX = hazard.x;
        int maxX = hazard.x;
        for (int t = 0; t < 6000; t += 50) {
            assertTrue(hazard.update(50, t));
            minX = Math.min(minX, hazard.x);
            maxX = Math.max(maxX, hazard.x);
        }
        assertTrue(minX - hazard.radius >= 1 << SpatialIndex.SHIFT);
        assertTrue(minX - hazard.radius < (1 << SpatialIndex.SHIFT) + 1024);
        assertTrue(maxX + hazard.radius <= 6 << SpatialIndex.SHIFT);
        // reset takes the pooled entities back, and update then answers false.
        w.objectPool.reset();
        assertFalse(hazard.update(50, 0));
        // the world drops a hazard taken back and frees its slot, however often that happens
        w = world("#1.#");
        // World.update reads GameState, so the running instance is attached; 41 add-then-update
        // rounds must leave entityCount at 0, with addEntity accepting each time.
        w.game = Emulator.start();
        for (int t = 50; t <= 50 * 41; t += 50) {
            assertTrue(w.addEntity(hazard));
            w.update(50, t);
        }
        assertEquals(0, w.entityCount);
    }

    @Test
    public void loaderStepsBuildGridHazardsMarblesCameraAndTime() {
        SpatialIndex empty = new SpatialIndex();
        // An index rebuilt with no lines must answer VOID at (0, 0) rather than fail.
        empty.rebuild();
        assertEquals(SpatialIndex.VOID, empty.kindAt(0, 0));

        LevelView view = new LevelView(null);
        World w = view.getWorld();
        w.playerLayer = new Player(w, 1);
        // Every load step from 0 to 7 is run, and the whole load twice, so a reload must not
        // double the entities or pool slots.
        for (int load = 0; load < 2; load++) {
            for (int step = 0; step <= 7; step++) {
                LevelLoader.loadLevel(2, w, null, step, 2);
            }
        }
        assertEquals(70000, w.baseTime);
        assertEquals(16, w.spatialIndex.cols);
        assertEquals(34, w.spatialIndex.rows);
        // 16 by 34 tiles, the goal at column 7, row 31, two hazards from the pool, the marble on
        // column 8, row 1, and enemyLayer on column 7.
        assertEquals(SpatialIndex.GOAL, w.spatialIndex.kindAt(7, 31));
        assertEquals(2, w.entityCount);
        assertEquals(2, w.objectPool.used);
        assertEquals(8, w.playerLayer.x >> SpatialIndex.SHIFT);
        assertEquals(1, w.playerLayer.y >> SpatialIndex.SHIFT);
        assertNotNull(w.enemyLayer);
        assertEquals(7, w.enemyLayer.x >> SpatialIndex.SHIFT);
        assertNotNull(w.camera);
        assertTrue(w.camera.y >= 0 && w.camera.y <= 34 * SpatialIndex.TILE);
        assertTrue(view.needsRedraw);

        // Step 0 of another load already empties the entities; the remaining steps must leave no
        // enemyLayer, no pool slots used and 60000 ms.
        LevelLoader.loadLevel(1, w, null, 0, 0);
        assertEquals(0, w.entityCount);
        for (int step = 1; step <= 7; step++) {
            LevelLoader.loadLevel(1, w, null, step, 0);
        }
        assertNull(w.enemyLayer);
        assertEquals(60000, w.baseTime);
        assertEquals(0, w.objectPool.used);
    }

    @Test
    public void cameraStaysInTheLevelAndResetKeepsTheSpriteFrames() {
        // A 176 by 220 view on a 256 by 640 level: a marble at x 250 px gives x clamped to 256 -
        // 176 = 80, near the top y is 0, and at y 400 px the camera is at 400 - 220 / 2 = 290.
        Camera camera = new Camera(176, 220, 256, 640);
        Entity marble = new Entity(null);
        marble.x = 250 << 8;
        marble.y = 10 << 8;
        camera.follow(marble);
        assertEquals(80, camera.x);
        assertEquals(0, camera.y);
        marble.y = 400 << 8;
        camera.follow(marble);
        assertEquals(290, camera.y);

        EffectList effects = new EffectList();
        Image[] frames = new Image[4];
        effects.frames = frames;
        effects.loaded = true;
        // reset must clear the ring, ringLeft[0] back to 0, while leaving frames and loaded as
        // they were.
        effects.add(0, 0);
        effects.reset();
        assertTrue(effects.loaded);
        assertSame(frames, effects.frames);
        assertEquals(0, effects.ringLeft[0]);
    }
}
