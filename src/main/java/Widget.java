/*
 * Base for menu rows, holding position, text, selection and flags, with empty paint, update and
 * tick hooks for subclasses. getHeight gives defaultHeight, 5, unless overridden, and the static
 * images are shared by every widget.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Widget {

    Widget(boolean active) {
        posX = 0;
        posY = 0;
        this.active = active;
        initialized = false;
        focused = false;
        selection = -1;
        defaultHeight = 5;
    }

    void paint(Graphics g, int i) {
    }

    int getHeight() {
        return defaultHeight;
    }

    void update(long l) {
    }

    void tick(long l) {
    }

    int posX;

    int posY;

    boolean active;

    boolean initialized;

    boolean focused;

    String text;

    String rawText;

    String displayText;

    int selection;

    static Image frameImage;

    static Image logoImage;

    static Image arrowImage;

    int defaultHeight;

    static Image screenImage;

    static Image cursorImage;
}
