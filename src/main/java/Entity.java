/**
 * A thing in the world, positioned by its centre in 1/256 pixel. As it is, an Entity is a hazard:
 * it rolls along its row at a steady speed and turns round at a wall or at the edge of a void.
 * A marble touching it falls. Player overrides update with the marble's rules.
 */
class Entity {

    /** Hazard speed in 1/256 pixel per second (40 px/s). */
    static final int HAZARD_SPEED = 10240;

    /** Longest step taken at once, in ms, so nothing skips over a tile edge. */
    static final int SUBSTEP = 10;

    Entity(World world) {
        this.world = world;
        radius = 6 << 8;
    }

    /**
     * Puts a hazard at a tile centre, rolling right when dir is positive and left otherwise.
     */
    final void init(int col, int row, int dir) {
        x = ((col << 4) + 8) << 8;
        y = ((row << 4) + 8) << 8;
        vx = dir > 0 ? HAZARD_SPEED : -HAZARD_SPEED;
        vy = 0;
        active = true;
    }

    /**
     * Moves the hazard by dt ms. Returns false once ObjectPool has taken it back, so the world
     * drops it.
     */
    boolean update(int dt, int l) {
        while(active && dt > 0) {
            int s = dt > SUBSTEP ? SUBSTEP : dt;
            dt -= s;
            int nx = x + vx * s / 1000;
            int edge = vx > 0 ? nx + radius : nx - radius;
            int kind = world.spatialIndex.kindUnder(edge, y);
            if(kind == SpatialIndex.WALL || kind == SpatialIndex.VOID) {
                vx = -vx;
            } else {
                x = nx;
            }
        }
        return active;
    }

    /**
     * True when the two round shapes overlap. The square test first keeps the squares small.
     */
    final boolean touches(Entity other) {
        int reach = radius + other.radius;
        int dx = x - other.x;
        int dy = y - other.y;
        if(dx >= reach || dx <= -reach || dy >= reach || dy <= -reach) {
            return false;
        }
        return dx * dx + dy * dy < reach * reach;
    }

    World world;

    int x;

    int y;

    int vx;

    int vy;

    /** Half the size, in 1/256 pixel. */
    int radius;

    boolean active;
}
