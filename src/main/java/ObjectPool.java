/**
 * Hands out the hazard entities and takes them all back on reset, so levels reuse the same
 * objects instead of making new ones.
 */
final class ObjectPool {

    static final int SIZE = 16;

    ObjectPool() {
        items = new Entity[SIZE];
        used = 0;
    }

    /**
     * A hazard for world, inactive until init; null when all SIZE are out.
     */
    final Entity obtain(World world) {
        if(used == SIZE) {
            return null;
        }
        if(items[used] == null) {
            items[used] = new Entity(world);
        }
        Entity entity = items[used++];
        entity.world = world;
        entity.active = false;
        return entity;
    }

    /**
     * Takes back every hazard handed out: each becomes inactive, so a world still holding one
     * drops it on its next update.
     */
    final void reset() {
        for(int i = 0; i < used; i++) {
            items[i].active = false;
        }
        used = 0;
    }

    private final Entity items[];

    /** How many are handed out. */
    int used;
}
