import java.util.Vector;

/**
 * The tile grid the marbles roll on. LevelLoader hands over the level's rows of tile characters
 * in lines; rebuild turns them into one kind per tile. Positions elsewhere are in 1/256 pixel, so
 * a position shifted right by SHIFT is a tile column or row. Anything outside the grid is void.
 */
final class SpatialIndex {

    /** Tile size in pixels. */
    static final int TILE = 16;

    /** Shift from 1/256 pixel to tiles: 16 px * 256 = 1 << 12. */
    static final int SHIFT = 12;

    static final int FLOOR = 0;
    static final int VOID = 1;
    static final int WALL = 2;
    static final int SLOPE_UP = 3;
    static final int SLOPE_DOWN = 4;
    static final int SLOPE_LEFT = 5;
    static final int SLOPE_RIGHT = 6;
    static final int GOAL = 7;

    SpatialIndex() {
        reset();
    }

    /**
     * Clears the grid and drops the loaded rows.
     */
    final void reset() {
        lines = null;
        grid = new byte[0];
        cols = 0;
        rows = 0;
    }

    /**
     * Builds the grid from lines, as wide as the longest row; short rows are padded with void.
     * With nothing loaded the grid is empty.
     */
    final void rebuild() {
        rows = lines == null ? 0 : lines.size();
        cols = 0;
        for(int r = 0; r < rows; r++) {
            int len = ((String)lines.elementAt(r)).length();
            if(len > cols) {
                cols = len;
            }
        }
        grid = new byte[cols * rows];
        for(int r = 0; r < rows; r++) {
            String line = (String)lines.elementAt(r);
            for(int c = 0; c < cols; c++) {
                grid[r * cols + c] = (byte)kindOf(c < line.length() ? line.charAt(c) : ' ');
            }
        }
    }

    final int kindAt(int col, int row) {
        if(col < 0 || row < 0 || col >= cols || row >= rows) {
            return VOID;
        }
        return grid[row * cols + col];
    }

    /**
     * The kind of the tile under a point given in 1/256 pixel.
     */
    final int kindUnder(int x, int y) {
        return kindAt(x >> SHIFT, y >> SHIFT);
    }

    /**
     * '.', starts '1' '2' and hazard starts 'H' are floor, '#' wall, '^' 'v' '<' '>' slopes
     * pushing that way, 'G' goal; anything else (a space) is void.
     */
    static final int kindOf(char c) {
        switch(c) {
            case '.':
            case '1':
            case '2':
            case 'H':
                return FLOOR;
            case '#':
                return WALL;
            case '^':
                return SLOPE_UP;
            case 'v':
                return SLOPE_DOWN;
            case '<':
                return SLOPE_LEFT;
            case '>':
                return SLOPE_RIGHT;
            case 'G':
                return GOAL;
            default:
                return VOID;
        }
    }

    /** The level's rows of tile characters (Strings), set by LevelLoader. */
    Vector lines;

    byte grid[];

    int cols;

    int rows;
}
