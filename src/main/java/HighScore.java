/**
 * One row of a high-score table.
 */
final class HighScore {

    HighScore(String name, int score) {
        this.name = name;
        this.score = score;
    }

    String name;

    int score;
}
