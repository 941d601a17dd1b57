/*
 * Full-screen canvas base that defers state changes: setState only stores a state name and
 * parameter, and flushState passes them to Main.stateManager when the owner calls it. Only the
 * last request before a flush takes effect.
 */
import com.hellomoto.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

abstract class StateCanvas extends GAMECANVAS implements CommandListener {

    StateCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        pendingState = null;
        pendingParam = 0;
        setFullScreenMode(true);
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    final void setState(String s, int i) {
        new StringBuffer().append("SuperState.setState(").append(s).append(", ").append(i).append(")").toString();
        pendingState = s;
        pendingParam = i;
    }

    /**
     * The request is cleared before it is passed on, so a setState made during that call waits for
     * the next flush.
     */
    final boolean flushState() {
        if(pendingState != null) {
            String s = pendingState;
            int i = pendingParam;
            pendingState = null;
            pendingParam = -1;
            Main.stateManager.setState(s, i);
            return true;
        }
        return false;
    }

    String pendingState;

    int pendingParam;
}
