import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The play screen: owns the World, keeps the held arrow keys, steps the world, ends the level and
 * draws it. The tiles are drawn once per level into an image (redraw); paint draws that image
 * through the camera, then the hazards, the marbles and the time and score.
 */
final class LevelView {

    static final int MUSIC = 1;

    LevelView(GameState state) {
        this.state = state;
        world = new World(this);
        world.game = state;
    }

    final World getWorld() {
        return world;
    }

    final void keyPressed(int keyCode) {
        heldKeys |= keyBit(keyCode);
    }

    final void releaseKey(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        int action;
        try {
            action = state.getGameAction(keyCode);
        } catch(IllegalArgumentException exception) {
            return 0;
        }
        switch(action) {
            case Canvas.UP:
                return GameCanvas.UP_PRESSED;
            case Canvas.DOWN:
                return GameCanvas.DOWN_PRESSED;
            case Canvas.LEFT:
                return GameCanvas.LEFT_PRESSED;
            case Canvas.RIGHT:
                return GameCanvas.RIGHT_PRESSED;
            default:
                return 0;
        }
    }

    /**
     * One step of dt ms: this phone's marble rolls with keys and, in two-player play, the peer's
     * with remoteKeys. The world gets the level time elapsed (levelTime) as its l. Then the end of
     * the level is checked.
     */
    final void update(int dt, int keys, int remoteKeys) {
        if(ended) {
            return;
        }
        if(!musicOn) {
            Main.playMusic(MUSIC);
            musicOn = true;
        }
        levelTime += dt;
        Player player = world.playerLayer;
        Player peer = world.enemyLayer;
        player.keys = keys;
        if(peer != null) {
            peer.keys = remoteKeys;
        }
        world.effects.update(dt);
        world.update(dt, levelTime);
        if(world.camera != null) {
            world.camera.follow(player);
        }
        checkEnd(player, peer);
    }

    /**
     * Single play ends when the marble is done: at the goal with endGame(1, time left, score),
     * out of time with endGame(5, 0, score). Two-player play ends when both marbles are done, with
     * the round result from both. Either is called once.
     */
    private void checkEnd(Player player, Player peer) {
        if(!state.multiplayer) {
            if(player.finishTime != 0) {
                ended = true;
                stop();
                if(player.finishTime > 0) {
                    state.endGame(1, player.timeValue, player.scoreValue);
                } else {
                    state.endGame(5, 0, player.scoreValue);
                }
            }
        } else if(player.finishTime != 0 && peer.finishTime != 0) {
            ended = true;
            stop();
            state.applyRoundResult(player.finishTime, peer.finishTime, player.timeValue, peer.timeValue,
                    player.scoreValue, peer.scoreValue);
        }
    }

    /**
     * Draws the level's tiles into the tiles image, a plain colour per kind.
     */
    final void redraw() {
        SpatialIndex grid = world.spatialIndex;
        int width = grid.cols * SpatialIndex.TILE;
        int height = grid.rows * SpatialIndex.TILE;
        needsRedraw = false;
        if(width == 0 || height == 0) {
            tiles = null;
            return;
        }
        if(tiles == null || tiles.getWidth() != width || tiles.getHeight() != height) {
            tiles = null;
            tiles = Image.createImage(width, height);
        }
        Graphics g = tiles.getGraphics();
        for(int row = 0; row < grid.rows; row++) {
            for(int col = 0; col < grid.cols; col++) {
                drawTile(g, grid.kindAt(col, row), col * SpatialIndex.TILE, row * SpatialIndex.TILE, (col + row) & 1);
            }
        }
    }

    private static void drawTile(Graphics g, int kind, int x, int y, int odd) {
        int t = SpatialIndex.TILE;
        int h = t / 2;
        switch(kind) {
            case SpatialIndex.VOID:
                g.setColor(0x000000);
                g.fillRect(x, y, t, t);
                return;
            case SpatialIndex.WALL:
                g.setColor(0x5a5a78);
                g.fillRect(x, y, t, t);
                g.setColor(0x8080a0);
                g.fillRect(x, y, t, 3);
                return;
            case SpatialIndex.GOAL:
                g.setColor(0xf0d020);
                g.fillRect(x, y, t, t);
                g.setColor(0x202020);
                g.fillRect(x + odd * h, y, h, h);
                g.fillRect(x + (1 - odd) * h, y + h, h, h);
                return;
            case SpatialIndex.FLOOR:
                g.setColor(odd == 0 ? 0xc8c8b4 : 0xbcbca8);
                g.fillRect(x, y, t, t);
                return;
            default:
                break;
        }
        // a slope: green with a darker arrow pointing the way it pushes
        g.setColor(0x90c090);
        g.fillRect(x, y, t, t);
        g.setColor(0x408040);
        int m = x + h;
        int n = y + h;
        if(kind == SpatialIndex.SLOPE_UP) {
            g.fillTriangle(m, y + 3, x + 3, y + t - 4, x + t - 3, y + t - 4);
        } else if(kind == SpatialIndex.SLOPE_DOWN) {
            g.fillTriangle(m, y + t - 3, x + 3, y + 4, x + t - 3, y + 4);
        } else if(kind == SpatialIndex.SLOPE_LEFT) {
            g.fillTriangle(x + 3, n, x + t - 4, y + 3, x + t - 4, y + t - 3);
        } else {
            g.fillTriangle(x + t - 3, n, x + 4, y + 3, x + 4, y + t - 3);
        }
    }

    final void paint(Graphics g) {
        int width = ScreenConfig.screenWidth;
        int height = ScreenConfig.screenHeight;
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        Camera camera = world.camera;
        if(camera == null) {
            return;
        }
        int cx = camera.x;
        int cy = camera.y;
        if(tiles != null) {
            g.drawImage(tiles, -cx, -cy, Graphics.TOP | Graphics.LEFT);
        }
        EffectList effects = world.effects;
        g.setColor(0xffffff);
        for(int i = 0; i < effects.ringLeft.length; i++) {
            if(effects.ringLeft[i] > 0) {
                int r = 4 + (EffectList.RING_TIME - effects.ringLeft[i]) / 50;
                g.drawArc((effects.ringX[i] >> 8) - cx - r, (effects.ringY[i] >> 8) - cy - r, 2 * r, 2 * r, 0, 360);
            }
        }
        for(int i = 0; i < world.entities.length; i++) {
            Entity e = world.entities[i];
            if(e != null && e.active && !(e instanceof Player)) {
                int r = e.radius >> 8;
                int ex = (e.x >> 8) - cx;
                int ey = (e.y >> 8) - cy;
                g.setColor(0xd02020);
                g.fillArc(ex - r, ey - r, 2 * r, 2 * r, 0, 360);
                g.setColor(0xffe000);
                g.drawArc(ex - r, ey - r, 2 * r - 1, 2 * r - 1, 0, 360);
            }
        }
        if(world.enemyLayer != null) {
            drawMarble(g, world.enemyLayer, cx, cy);
        }
        if(world.playerLayer != null) {
            drawMarble(g, world.playerLayer, cx, cy);
            drawHud(g, world.playerLayer, width);
        }
    }

    /**
     * The sprite frame picked by the distance rolled, with a ring in the marble's own colour
     * (white here, orange the peer's) so it shows whatever the sprite holds. A falling marble
     * shrinks to nothing.
     */
    private void drawMarble(Graphics g, Player p, int cx, int cy) {
        int r = p.radius >> 8;
        int px = (p.x >> 8) - cx;
        int py = (p.y >> 8) - cy;
        int ring = p.number == 1 ? 0xffffff : 0xff8000;
        if(p.fallTime > 0) {
            r = r * p.fallTime / Player.FALL_TIME;
            g.setColor(ring);
            g.fillArc(px - r, py - r, 2 * r, 2 * r, 0, 360);
            return;
        }
        Image[] frames = world.effects.frames;
        if(frames != null && frames.length > 0) {
            Image frame = frames[(p.roll >>> 10) % frames.length];
            g.drawImage(frame, px, py, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            g.setColor(p.number == 1 ? 0x2040ff : 0xc04000);
            g.fillArc(px - r, py - r, 2 * r, 2 * r, 0, 360);
        }
        g.setColor(ring);
        g.drawArc(px - r, py - r, 2 * r - 1, 2 * r - 1, 0, 360);
        g.fillRect(px - 2, py - 2, 2, 2);
    }

    /**
     * Time left as m:ss at the left, score at the right.
     */
    private static void drawHud(Graphics g, Player p, int width) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, g.getFont().getHeight() + 2);
        int seconds = (p.timeValue + 999) / 1000;
        StringBuffer time = new StringBuffer().append(seconds / 60).append(':');
        if(seconds % 60 < 10) {
            time.append('0');
        }
        time.append(seconds % 60);
        g.setColor(p.timeValue < 10000 ? 0xff4040 : 0xffffff);
        g.drawString(time.toString(), 2, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(String.valueOf(p.scoreValue), width - 2, 1, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * The level ended or was left: the level music stops.
     */
    final void stop() {
        Main.stopMusic(MUSIC);
        musicOn = false;
    }

    /**
     * The screen is hidden during play: the music stops and the held keys are forgotten, as their
     * releases will not arrive. The next update or resume starts the music again.
     */
    final void suspend() {
        Main.stopMusic(MUSIC);
        musicOn = false;
        heldKeys = 0;
    }

    final void resume() {
        Main.playMusic(MUSIC);
        musicOn = true;
    }

    private final GameState state;

    private final World world;

    /** Held arrow keys, GameCanvas UP_PRESSED, DOWN_PRESSED, LEFT_PRESSED and RIGHT_PRESSED bits. */
    int heldKeys;

    boolean needsRedraw;

    /** Level time elapsed, in ms; World.update's l. */
    int levelTime;

    /** Set once the level's end has been reported. */
    boolean ended;

    private boolean musicOn;

    private Image tiles;
}
