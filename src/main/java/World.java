public final class World {

    public World(LevelView levelView) {
        view = levelView;
        state = 0;
        worldWidth = 7500;
        worldHeight = 7500;
        viewWidth = 2048;
        viewHeight = 3072;
        objectPool = new ObjectPool();
        entities = new Entity[40];
        entityCount = 0;
        spatialIndex = new SpatialIndex();
        effects = new EffectList();
    }

    /**
     * Drops the camera and every entity reference, then calls System.gc and pauses 30 ms before a
     * new level is built.
     */
    public final void reset() {
        camera = null;
        objectPool.reset();
        spatialIndex.reset();
        effects.reset();
        for(int i = 0; i < entities.length; i++) {
            entities[i] = null;
        }

        entityCount = 0;
        System.gc();
        try {
            Thread.sleep(30L);
        } catch(InterruptedException interruptedexception) {
        }
    }

    /**
     * Fills the first null slot, so slots emptied during update are reused. Returns false when all
     * 40 slots are taken.
     */
    public final boolean addEntity(Entity entity) {
        for(int i = 0; i < entities.length; i++) {
            if(entities[i] == null) {
                entities[i] = entity;
                entityCount++;
                return true;
            }
        }

        return false;
    }

    /**
     * A zero i does nothing. game.connectStage sets the player order: 0 updates only playerLayer, 1
     * updates enemyLayer first, and any other value updates playerLayer first. game and the
     * layers it uses must be set.
     */
    public final void update(int i, int l) {
        new StringBuffer().append("World.update").append(l).toString();
        if(i == 0) {
            return;
        }
        try {
            if(game.connectStage == 0) {
                playerLayer.update(i, l);
            } else if(game.connectStage == 1) {
                enemyLayer.update(i, l);
                playerLayer.update(i, l);
            } else {
                playerLayer.update(i, l);
                enemyLayer.update(i, l);
            }

            // players are updated above; other entities drop out once their update returns false
            for(int i1 = 0; i1 < entities.length; i1++) {
                if(entities[i1] != null && !(entities[i1] instanceof Player) && !entities[i1].update(i, l)) {
                    entities[i1] = null;
                    entityCount--;
                }
            }

        } catch(Exception exception) {
            new StringBuffer().append("World.update ").append(exception).toString();
            // Any failure, including a null game or layer, is rethrown as a RuntimeException
            // carrying the original exception text.
            throw new RuntimeException(new StringBuffer().append("World: update()").append(exception).toString());
        }
    }


    public int state;

    public int baseTime;

    public int viewWidth;

    public int viewHeight;

    public SpatialIndex spatialIndex;

    public EffectList effects;

    public ObjectPool objectPool;

    public int entityCount;

    public int worldWidth;

    public int worldHeight;

    public Camera camera;

    public Entity entities[];

    public Player enemyLayer;

    public Player playerLayer;

    public LevelView view;

    public GameState game;

    public static boolean enabled = true;
}
