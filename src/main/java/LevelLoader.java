import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads a level in steps, one per GameState tick, from the resource "/level" + number + ".txt":
 * the first line is the level's time in ms, each further line a row of tiles (see
 * SpatialIndex.kindOf; '1' and '2' are the starts, 'H' a hazard start). The last level read is
 * kept, so playing it again reads no file, until releaseResources.
 */
final class LevelLoader {

    /**
     * Step 0 resets the world and the view's level clock, 1 reads the level (and sets
     * world.baseTime), 2 builds the grid, 3 places the hazards, 4 the marbles, 5 the camera, 6 asks
     * for the tiles to be drawn; 7 has nothing left to do. playerNumber 0 is single play: one
     * marble at start 1. 1 or 2 puts this phone's marble at that start and the peer's marble
     * (world.enemyLayer) at the other.
     */
    static void loadLevel(int levelNumber, World world, GameState state, int step, int playerNumber) {
        switch(step) {
            case 0:
                world.reset();
                world.view.levelTime = 0;
                world.view.ended = false;
                world.view.heldKeys = 0;
                break;

            case 1:
                if(cachedNumber != levelNumber) {
                    read(levelNumber);
                }
                world.spatialIndex.lines = cachedLines;
                world.baseTime = cachedTime;
                break;

            case 2:
                world.spatialIndex.rebuild();
                world.worldWidth = world.spatialIndex.cols * SpatialIndex.TILE;
                world.worldHeight = world.spatialIndex.rows * SpatialIndex.TILE;
                break;

            case 3:
                placeHazards(world);
                break;

            case 4:
                placePlayers(world, playerNumber);
                break;

            case 5:
                world.viewWidth = ScreenConfig.screenWidth;
                world.viewHeight = ScreenConfig.screenHeight;
                world.camera = new Camera(world.viewWidth, world.viewHeight, world.worldWidth, world.worldHeight);
                world.camera.follow(world.playerLayer);
                break;

            case 6:
                // world.view is the GameState's gameView
                world.view.needsRedraw = true;
                break;

            default:
                break;
        }
    }

    static void releaseResources() {
        cachedNumber = -1;
        cachedLines = null;
        cachedTime = 0;
    }

    private static void read(int levelNumber) {
        Vector lines = new Vector();
        int time = 0;
        try {
            InputStream in = LevelLoader.class.getResourceAsStream("/level" + levelNumber + ".txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            while((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = out.toString();
            int start = 0;
            boolean first = true;
            while(start < text.length()) {
                int end = text.indexOf('\n', start);
                if(end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                if(line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if(first) {
                    time = Integer.parseInt(line.trim());
                    first = false;
                } else {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        } catch(Exception exception) {
            throw new RuntimeException(new StringBuffer().append("LevelLoader: level ").append(levelNumber).append(' ').append(exception).toString());
        }
        // a blank line at the end is no row
        while(lines.size() > 0 && ((String)lines.lastElement()).trim().length() == 0) {
            lines.removeElementAt(lines.size() - 1);
        }
        cachedLines = lines;
        cachedTime = time;
        cachedNumber = levelNumber;
    }

    /**
     * A hazard on each 'H', from the pool. Hazards in even columns start rolling right, the others
     * left.
     */
    private static void placeHazards(World world) {
        Vector lines = world.spatialIndex.lines;
        for(int row = 0; lines != null && row < lines.size(); row++) {
            String line = (String)lines.elementAt(row);
            for(int col = line.indexOf('H'); col >= 0; col = line.indexOf('H', col + 1)) {
                Entity hazard = world.objectPool.obtain(world);
                if(hazard == null) {
                    return;
                }
                hazard.init(col, row, (col & 1) == 0 ? 1 : -1);
                world.addEntity(hazard);
            }
        }
    }

    private static void placePlayers(World world, int playerNumber) {
        if(playerNumber == 0) {
            place(world, world.playerLayer, '1');
            world.enemyLayer = null;
        } else {
            place(world, world.playerLayer, playerNumber == 2 ? '2' : '1');
            world.enemyLayer = new Player(world, 2);
            place(world, world.enemyLayer, playerNumber == 2 ? '1' : '2');
        }
    }

    /**
     * Puts a marble on the start tile; a level without that start uses start 1, then the top
     * left tile.
     */
    private static void place(World world, Player player, char start) {
        Vector lines = world.spatialIndex.lines;
        for(int pass = 0; pass < 2; pass++) {
            for(int row = 0; lines != null && row < lines.size(); row++) {
                int col = ((String)lines.elementAt(row)).indexOf(start);
                if(col >= 0) {
                    player.place(col, row);
                    return;
                }
            }
            start = '1';
        }
        player.place(0, 0);
    }

    private static int cachedNumber = -1;

    private static Vector cachedLines;

    private static int cachedTime;
}
