/**
 * Limits of the high-score tables that Main keeps.
 */
final class HighScoreTable {

    static final int maxNameLength = 8;
}
