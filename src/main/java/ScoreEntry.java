/**
 * A team in a game or an entry of a top ten. rank is the team's place in the turn order, 0 while
 * it has not drawn in the current turn cycle.
 */
public final class ScoreEntry {
    public String name;
    public int score, rank;
    public boolean eligible;

    public ScoreEntry(String name) {
        this.name = name;
    }
}
