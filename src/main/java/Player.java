import javax.microedition.lcdui.game.GameCanvas;

/**
 * A marble. Held arrow keys (keys, GameCanvas key-state bits) accelerate it, slopes push it,
 * friction slows it and walls bounce it back at half speed. Over a void, or touching a hazard, it
 * falls and is back at its start after FALL_TIME ms, while the clock runs on. Reaching the goal
 * or running out of time makes it done: it stops, and finishTime says how it ended.
 * Integer arithmetic only: position in 1/256 pixel, velocity in 1/256 pixel per second.
 */
final class Player extends Entity {

    /** Acceleration of a held key, per ms, in 1/256 pixel per second. */
    static final int KEY_ACCEL = 50;

    /** Acceleration on a slope, per ms. */
    static final int SLOPE_ACCEL = 25;

    /** Each ms the speed loses 1/FRICTION of itself. */
    static final int FRICTION = 600;

    /** Top speed, 1/256 pixel per second (about 78 px/s). */
    static final int MAX_SPEED = 20000;

    /** Below this speed, with nothing pushing, the marble stops. */
    static final int REST_SPEED = 256;

    static final int FALL_TIME = 1000;

    static final int GOAL_SCORE = 1000;

    /**
     * n 1 is this phone's marble, 2 the peer's; it only picks the colour it is drawn in.
     */
    Player(World world, int n) {
        super(world);
        number = n;
        radius = 5 << 8;
    }

    /**
     * Sets the start to a tile centre and puts the marble there, at rest and not done.
     */
    final void place(int col, int row) {
        startX = ((col << 4) + 8) << 8;
        startY = ((row << 4) + 8) << 8;
        x = startX;
        y = startY;
        vx = 0;
        vy = 0;
        keys = 0;
        fallTime = 0;
        finishTime = 0;
        active = true;
    }

    /**
     * One step of dt ms; l is the level time elapsed with this step, recorded as finishTime when
     * the goal is reached. The clock counts down first; a done marble does nothing.
     */
    boolean update(int dt, int l) {
        if(finishTime != 0) {
            return true;
        }
        timeValue -= dt;
        if(timeValue <= 0) {
            timeValue = 0;
            finishTime = -1;
            return true;
        }
        if(fallTime > 0) {
            fallTime -= dt;
            if(fallTime <= 0) {
                fallTime = 0;
                x = startX;
                y = startY;
            }
            return true;
        }
        while(dt > 0) {
            int s = dt > SUBSTEP ? SUBSTEP : dt;
            dt -= s;
            step(s);
            int kind = world.spatialIndex.kindUnder(x, y);
            if(kind == SpatialIndex.GOAL) {
                finishTime = l > 0 ? l : 1;
                scoreValue += GOAL_SCORE;
                return true;
            }
            if(kind == SpatialIndex.VOID || touchesHazard()) {
                fall();
                return true;
            }
        }
        return true;
    }

    private void step(int s) {
        int ax = 0;
        int ay = 0;
        if((keys & GameCanvas.LEFT_PRESSED) != 0) {
            ax -= KEY_ACCEL;
        }
        if((keys & GameCanvas.RIGHT_PRESSED) != 0) {
            ax += KEY_ACCEL;
        }
        if((keys & GameCanvas.UP_PRESSED) != 0) {
            ay -= KEY_ACCEL;
        }
        if((keys & GameCanvas.DOWN_PRESSED) != 0) {
            ay += KEY_ACCEL;
        }
        switch(world.spatialIndex.kindUnder(x, y)) {
            case SpatialIndex.SLOPE_UP:
                ay -= SLOPE_ACCEL;
                break;
            case SpatialIndex.SLOPE_DOWN:
                ay += SLOPE_ACCEL;
                break;
            case SpatialIndex.SLOPE_LEFT:
                ax -= SLOPE_ACCEL;
                break;
            case SpatialIndex.SLOPE_RIGHT:
                ax += SLOPE_ACCEL;
                break;
            default:
                break;
        }
        vx = slow(vx + ax * s, ax, s);
        vy = slow(vy + ay * s, ay, s);
        int nx = x + vx * s / 1000;
        if(blocked(nx, y)) {
            vx = -vx / 2;
        } else {
            roll += nx > x ? nx - x : x - nx;
            x = nx;
        }
        int ny = y + vy * s / 1000;
        if(blocked(x, ny)) {
            vy = -vy / 2;
        } else {
            roll += ny > y ? ny - y : y - ny;
            y = ny;
        }
    }

    /**
     * Friction and the speed limit on one axis.
     */
    private static int slow(int v, int a, int s) {
        v -= v * s / FRICTION;
        if(a == 0 && v < REST_SPEED && v > -REST_SPEED) {
            return 0;
        }
        if(v > MAX_SPEED) {
            return MAX_SPEED;
        }
        if(v < -MAX_SPEED) {
            return -MAX_SPEED;
        }
        return v;
    }

    /**
     * True when a corner of the marble's square at (px, py) is in a wall.
     */
    private boolean blocked(int px, int py) {
        SpatialIndex grid = world.spatialIndex;
        int r = radius - 1;
        return grid.kindUnder(px - r, py - r) == SpatialIndex.WALL
                || grid.kindUnder(px + r, py - r) == SpatialIndex.WALL
                || grid.kindUnder(px - r, py + r) == SpatialIndex.WALL
                || grid.kindUnder(px + r, py + r) == SpatialIndex.WALL;
    }

    private boolean touchesHazard() {
        for(int i = 0; i < world.entities.length; i++) {
            Entity e = world.entities[i];
            if(e != null && !(e instanceof Player) && e.active && touches(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the fall: the marble stops where it is and leaves a ring in the effect list.
     */
    private void fall() {
        vx = 0;
        vy = 0;
        fallTime = FALL_TIME;
        world.effects.add(x, y);
    }

    /** 1 this phone's marble, 2 the peer's. */
    int number;

    /** Held keys, GameCanvas UP_PRESSED, DOWN_PRESSED, LEFT_PRESSED and RIGHT_PRESSED bits. */
    int keys;

    int startX;

    int startY;

    /** ms left of a fall; 0 when rolling. */
    int fallTime;

    /** 0 while playing, the level time at the goal (> 0), or -1 when the time ran out. */
    int finishTime;

    /** Distance rolled, in 1/256 pixel; picks the sprite frame. */
    int roll;

    int scoreValue;

    /** Time left, in ms. */
    int timeValue;
}
