/**
 * Start-up text that depends on the language and on the suite's descriptor.
 */
final class GameSetup {

    /**
     * Pairs of language code and the words of the About text, looked up as GameState.quitPrompts.
     */
    static final String aboutWords[][] = {
            {"en", "Version", "by", "A marble race against the clock."},
            {"es", "Versión", "de", "Una carrera de canicas contra el reloj."},
            {"fr", "Version", "par", "Une course de billes contre la montre."},
            {"it", "Versione", "di", "Una corsa di biglie contro il tempo."},
            {"de", "Version", "von", "Ein Murmelrennen gegen die Uhr."}
    };

    /**
     * Sets the About text in the current language, with the suite's name, version and vendor.
     */
    static void init() {
        String words[] = aboutWords[0];
        for(int i = 0; i < aboutWords.length; i++) {
            if(aboutWords[i][0].equals(ScreenConfig.language)) {
                words = aboutWords[i];
            }
        }
        GameState.aboutText = new StringBuffer().append(Main.stateManager.getAppProperty("MIDlet-Name")).append("\n")
                .append(words[1]).append(" ").append(Main.stateManager.getAppProperty("MIDlet-Version")).append("\n")
                .append(words[2]).append(" ").append(Main.stateManager.getAppProperty("MIDlet-Vendor")).append("\n")
                .append(words[3]).toString();
    }
}
