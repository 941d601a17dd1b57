/*
 * Draws a menu row with a title beside the shared screenImage and a chosen value label, and
 * nextLabel cycles through the labels. The constructor fits the title and marks labels too wide
 * for the value area as scrollable. Unless platformId is 6, it also renders the image and title
 * once into cachedImage for the unselected look. While the row is selected, paint moves a
 * scrollable label one character per second forward and then back, pausing at each end. The
 * lastScrollTime timer is static, so all items share it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScrollingMenuItem extends Widget {

    ScrollingMenuItem(String s, String as[], int i, int j) {
        super(true);
        // These are static fields, so the platform 6 values apply to every item; baselineOffset is
        // then set to 0 on all platforms.
        if(ScreenConfig.platformId == 6) {
            backgroundColor = 0xff0000;
            baselineOffset = -1;
            padding = 5;
            imageWidth = 35;
            textOffset = 5;
            rightOffset = 90;
        }
        baselineOffset = 0;
        labels = as;
        selectedIndex = i;
        selection = j;
        displayText = text;
        boldFont = Font.getFont(0, 1, 8);
        smallFont = Font.getFont(0, 0, 8);
        normalFont = Font.getFont(0, 0, 8);
        rawText = s;
        if(rawText != null) {
            // The title is fitted to the screenImage width minus imageWidth, padding and 2 pixels,
            // so screenImage must be loaded before construction.
            text = Main.fitText(rawText.toUpperCase(), normalFont, screenImage.getWidth() - imageWidth - padding - 2);
        } else {
            text = null;
        }
        int k = labels.length;
        scrollOffsets = new int[k];
        scrollReversed = new boolean[k];
        scrollable = new boolean[k];
        // a label scrolls when it does not fit and gets cut off with "..."
        for(int l = 0; l < k; l++) {
            String s1;
            if((s1 = Main.fitText(labels[l], smallFont, imageWidth + padding)).length() > 3 && s1.endsWith("...")) {
                scrollable[l] = true;
            }
        }

        initialized = true;
        focused = true;
        if(focused) {
            displayText = text;
        }
        if(ScreenConfig.platformId != 6) {
            // The background color fills the image and is then passed to Main.makeTransparent
            // together with the rendered image.
            cachedImage = Image.createImage(screenImage.getWidth(), screenImage.getHeight());
            Graphics g;
            (g = cachedImage.getGraphics()).setColor(backgroundColor);
            g.fillRect(0, 0, screenImage.getWidth(), screenImage.getHeight());
            g.drawImage(screenImage, 0, 0, 20);
            g.setFont(normalFont);
            g.setColor(0xffffff);
            g.drawString(text, imageWidth + padding, baselineOffset, 20);
            cachedImage = Main.makeTransparent(cachedImage, backgroundColor);
        }
    }

    /**
     * A non-zero i draws the row as selected, with the bold title drawn live and the label
     * scrolling. Anchor 20 is top-left and 24 is top-right.
     */
    final void paint(Graphics g, int i) {
        if(i != 0) {
            g.setFont(boldFont);
        } else {
            g.setFont(normalFont);
        }
        g.setColor(0xffffff);
        // The title's x is mirrored from the right edge of the screen by posX.
        int j = ScreenConfig.screenWidth - posX;
        if(i != 0) {
            g.drawImage(screenImage, j - imageWidth, posY, 20);
            g.drawString(text, j + padding, posY + baselineOffset, 20);
        } else if(ScreenConfig.platformId != 6) {
            g.drawImage(cachedImage, j - imageWidth, posY, 20);
        } else {
            g.drawImage(screenImage, j - imageWidth, posY, 20);
            g.drawString(text, j + padding, posY + baselineOffset, 20);
        }
        g.drawImage(screenImage, posX + rightOffset, posY, 24);
        g.setFont(smallFont);
        String label = null;
        if(scrollable[selectedIndex]) {
            if(i != 0) {
                if(System.currentTimeMillis() - lastScrollTime > 1000L) {
                    if(!scrollReversed[selectedIndex]) {
                        scrollOffsets[selectedIndex]++;
                        if(scrollOffsets[selectedIndex] >= labels[selectedIndex].length()) {
                            scrollOffsets[selectedIndex] = 0;
                        }
                        String s = Main.fitText(labels[selectedIndex].substring(scrollOffsets[selectedIndex]), normalFont, imageWidth + padding);
                        lastScrollTime = System.currentTimeMillis();
                        // Once the rest of the label fits, the direction reverses and the next
                        // step waits an extra second.
                        if(s.length() > 3 && !s.endsWith("...")) {
                            scrollReversed[selectedIndex] = true;
                            lastScrollTime = System.currentTimeMillis() + 1000L;
                        }
                    } else {
                        scrollOffsets[selectedIndex]--;
                        lastScrollTime = System.currentTimeMillis();
                        if(scrollOffsets[selectedIndex] < 0) {
                            scrollReversed[selectedIndex] = false;
                            scrollOffsets[selectedIndex] = 0;
                            lastScrollTime = System.currentTimeMillis() + 1000L;
                        }
                    }
                }
            } else {
                // Leaving the row restarts its label from the first character.
                scrollOffsets[selectedIndex] = 0;
                scrollReversed[selectedIndex] = false;
            }
        }
        if(scrollable[selectedIndex] && i != 0) {
            String s1;
            // While the text is still cut off, the "..." becomes "." and a leading "." appears
            // after the first step: offset 0 turns "ABCDEF..." into "ABCDEF.", and a later offset
            // gives a form like ".CDEFGH.". Once the rest fits, the label gets only a leading ".".
            if((s1 = Main.fitText(labels[selectedIndex].substring(scrollOffsets[selectedIndex]), normalFont, imageWidth + padding)).length() > 3 && s1.endsWith("...")) {
                String s2 = "";
                String s3 = ".";
                if(scrollOffsets[selectedIndex] > 0) {
                    s2 = ".";
                }
                label = new StringBuffer().append(s2).append(s1.substring(0, s1.length() - 3)).append(s3).toString();
            } else {
                label = new StringBuffer().append(".").append(s1).toString();
            }
        }
        if(label == null) {
            label = Main.fitText(labels[selectedIndex].substring(scrollOffsets[selectedIndex]), normalFont, imageWidth + padding);
        }
        g.drawString(label, posX - textOffset, posY + baselineOffset, 20);
    }

    final int getHeight() {
        return screenImage.getHeight();
    }

    final void nextLabel() {
        lastScrollTime = System.currentTimeMillis();
        // Wraps to 0 after the last label and restarts the timer, so a new label waits a second
        // before scrolling.
        selectedIndex = (selectedIndex + 1) % labels.length;
    }

    Font boldFont;

    Font normalFont;

    Font smallFont;

    String labels[];

    int selectedIndex;

    int scrollOffsets[];

    boolean scrollReversed[];

    boolean scrollable[];

    Image cachedImage;

    static int padding = 5;

    static int imageWidth = 25;

    static int textOffset = 38;

    static int rightOffset = 65;

    static int baselineOffset = 2;

    static int backgroundColor = 0xf00000;

    static long lastScrollTime = System.currentTimeMillis();

}
