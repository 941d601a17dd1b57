import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A titled list of rows. Rows with an id (selection != -1) can be highlighted and chosen; choosing
 * raises the id in GameState, first as an immediate event and, when that is not handled, as an
 * event.
 */
final class Menu {

    /**
     * Rows are laid out top-down from top, below the title, gap pixels apart; centred menus place
     * the rows in the middle of height.
     */
    Menu(GameState state, int top, int height, String title, int titleX, int titleY, int gap, boolean centred) {
        this.state = state;
        this.top = top;
        this.height = height;
        this.title = title;
        this.titleX = titleX;
        this.titleY = titleY;
        this.gap = gap;
        this.centred = centred;
        items = new Vector();
        selection = -1;
        titleFont = Font.getFont(0, Font.STYLE_BOLD, 8);
    }

    final void addWidget(Widget widget) {
        items.addElement(widget);
    }

    final void clear() {
        items.removeAllElements();
        selection = -1;
    }

    final int getSelection() {
        return selection;
    }

    /**
     * Lays the rows out, highlights the first row with an id and lets every row reset itself.
     */
    final void enter(long now, GameState state) {
        int y = top;
        if(title != null) {
            y = Math.max(y, titleY + Widget.frameImage.getHeight()) + gap;
        }
        if(centred) {
            int total = 0;
            for(int i = 0; i < items.size(); i++) {
                total += ((Widget) items.elementAt(i)).getHeight() + gap;
            }
            y += (height - (y - top) - total) / 2;
        }
        selection = -1;
        for(int i = 0; i < items.size(); i++) {
            Widget widget = (Widget) items.elementAt(i);
            // Labels hang from the side they are anchored to; the other rows mirror a caption
            // from the left edge against a value at the right.
            if(widget instanceof ScrollLabel) {
                widget.posX = widget.active ? (ScreenConfig.screenWidth - Widget.logoImage.getWidth()) / 2 + 5 : (ScreenConfig.screenWidth + Widget.logoImage.getWidth()) / 2 - 5;
            } else {
                widget.posX = ScreenConfig.screenWidth - 10;
            }
            widget.posY = y;
            y += widget.getHeight() + gap;
            if(selection == -1 && widget.selection != -1) {
                selection = i;
            }
            widget.update(now);
        }
    }

    final void leave(long now, GameState state) {
    }

    final void tick(long now) {
        for(int i = 0; i < items.size(); i++) {
            ((Widget) items.elementAt(i)).tick(now);
        }
    }

    /**
     * The highlighted row is painted in mode 1, the others in mode.
     */
    final void paint(Graphics g, int mode) {
        if(title != null) {
            g.drawImage(Widget.frameImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
            g.setFont(titleFont);
            g.setColor(0xffffff);
            g.drawString(Main.fitText(title, titleFont, Widget.frameImage.getWidth() - 4), titleX + Widget.frameImage.getWidth() / 2, titleY + (Widget.frameImage.getHeight() - titleFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        for(int i = 0; i < items.size(); i++) {
            ((Widget) items.elementAt(i)).paint(g, i == selection ? 1 : mode);
        }
    }

    /**
     * Up and Down move over the rows with an id, Select and the right soft key choose the
     * highlighted row, the left soft key chooses the back row. An editable score row takes its
     * keys first.
     */
    final void keyPressed(int key, long now, GameState state) {
        Widget highlighted = selection == -1 ? null : (Widget) items.elementAt(selection);
        if(highlighted instanceof ScoreEntry && highlighted.initialized) {
            ((ScoreEntry) highlighted).onKeyPressed(key, now);
            if(key == ScreenConfig.keyLeft || key == ScreenConfig.keySoftRight) {
                return;
            }
        }
        if(key == ScreenConfig.keyUp || key == ScreenConfig.keyDown) {
            int step = key == ScreenConfig.keyDown ? 1 : -1;
            for(int i = selection + step; selection != -1 && i >= 0 && i < items.size(); i += step) {
                if(((Widget) items.elementAt(i)).selection != -1) {
                    selection = i;
                    return;
                }
            }
        } else if(key == ScreenConfig.keyFire || key == ScreenConfig.keySoftRight) {
            choose(highlighted);
        } else if(key == ScreenConfig.keySoftLeft) {
            for(int i = 0; i < items.size(); i++) {
                Widget widget = (Widget) items.elementAt(i);
                if(widget instanceof ScrollLabel && ((ScrollLabel) widget).back) {
                    choose(widget);
                    return;
                }
            }
        }
    }

    /**
     * A greyed row (setSelected(false)) is not raised. A choice row moves on to its next label
     * after its event, so the handler reads the label being left.
     */
    private void choose(Widget widget) {
        if(widget == null || !widget.initialized) {
            return;
        }
        if(!state.onImmediateEvent(widget.selection)) {
            state.onEvent(widget.selection);
        }
        if(widget instanceof ScrollingMenuItem) {
            ((ScrollingMenuItem) widget).nextLabel();
        }
    }

    Vector items;

    String title;

    private GameState state;

    private int top;

    private int height;

    private int titleX;

    private int titleY;

    private int gap;

    private boolean centred;

    private int selection;

    private Font titleFont;
}
