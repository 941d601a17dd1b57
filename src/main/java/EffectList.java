import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The marble sprite frames, and the rings left where a marble fell. The frames are read once and
 * kept across levels; reset only clears the rings.
 */
final class EffectList {

    /** How long a ring shows, in ms. */
    static final int RING_TIME = 600;

    EffectList() {
        ringX = new int[8];
        ringY = new int[8];
        ringLeft = new int[8];
    }

    /**
     * Reads "/" + file, a PNG holding a horizontal strip of square frames, and cuts it into
     * frames. loaded is set once the file has been tried, so a missing sprite only leaves frames
     * null (the marble is then drawn as a plain circle) instead of being retried every step.
     */
    final void loadSprite(String file) {
        try {
            Image strip = Image.createImage("/" + file);
            int size = strip.getHeight();
            int count = strip.getWidth() / size;
            Image[] cut = new Image[count];
            for(int i = 0; i < count; i++) {
                cut[i] = Image.createImage(strip, i * size, 0, size, size, Sprite.TRANS_NONE);
            }
            frames = cut;
        } catch(Exception exception) {
            frames = null;
        }
        loaded = true;
    }

    /**
     * Clears the rings; the frames stay loaded.
     */
    final void reset() {
        for(int i = 0; i < ringLeft.length; i++) {
            ringLeft[i] = 0;
        }
    }

    /**
     * Starts a ring at a point in 1/256 pixel, in a free slot or else over the oldest.
     */
    final void add(int x, int y) {
        int slot = 0;
        for(int i = 1; i < ringLeft.length; i++) {
            if(ringLeft[i] < ringLeft[slot]) {
                slot = i;
            }
        }
        ringX[slot] = x;
        ringY[slot] = y;
        ringLeft[slot] = RING_TIME;
    }

    final void update(int dt) {
        for(int i = 0; i < ringLeft.length; i++) {
            if(ringLeft[i] > 0) {
                ringLeft[i] -= dt;
            }
        }
    }

    boolean loaded;

    Image frames[];

    int ringX[];

    int ringY[];

    /** ms left of each ring; 0 or less is a free slot. */
    int ringLeft[];
}
