/*
 * Holds static screen and key settings shared across the program. detectPlatform records the
 * canvas size and, when the microedition.platform property is present, swaps the default key codes
 * for negative handset codes and sets legacyPlatform. detectLanguage picks the language from the
 * saved record.
 */
import javax.microedition.lcdui.Canvas;

public final class ScreenConfig {

    /**
     * Returns true only when the platform property is non-null; the screen size is recorded either
     * way.
     */
    static final boolean detectPlatform(Canvas canvas) {
        boolean flag = false;
        String s = System.getProperty("microedition.platform");
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        new StringBuffer().append("Screen Size width = ").append(screenWidth).append(" height = ").append(screenHeight).toString();
        if(s != null) {
            new StringBuffer().append("platform string = \"").append(s).append("\"").toString();
            System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! 2 ");
            // a reported platform switches to the negative handset key codes
            keyLeft = -3;
            keyRight = -4;
            keyDown = -2;
            keyUp = -1;
            keySoftLeft = -6;
            keySoftRight = -7;
            keyFire = -5;
            legacyPlatform = true;
            flag = true;
        }
        return flag;
    }

    /**
     * A saved language index (record.languageIndex) of 0 or more must index GameState.langCodes. Otherwise "en" is used
     * and false tells the caller no saved choice applied.
     */
    static final boolean detectLanguage() {
        if(Main.record != null && Main.record.languageIndex >= 0) {
            language = GameState.langCodes[Main.record.languageIndex];
            return true;
        } else {
            language = "en";
            return false;
        }
    }

    /**
     * -1 until set elsewhere; ScrollingMenuItem changes its layout when it is 6.
     */
    static int platformId;

    static String language;

    static boolean legacyPlatform;

    static boolean debugMode;

    static int screenWidth;

    static int screenHeight;

    /**
     * These defaults stay unless detectPlatform finds a platform string.
     */
    static int keyLeft = 2;

    static int keyRight = 5;

    static int keyDown = 6;

    static int keyUp = 1;

    static int keySoftLeft = 9;

    static int keySoftRight = 10;

    static int keyFire = 8;

    static {
        debugMode = false;
        platformId = -1;
    }
}
