/**
 * One of GameScreen's screens. kind is 0 for a menu, 1 a text page, 2 the name entry, 3 a round's
 * result and 4 the round's play screen. A menu's items are the string indexes of its rows, each
 * also naming the row's job.
 */
public final class Menu {
    public int kind;
    public String heading;
    public int[] items;

    public Menu(int kind, String heading, int[] items) {
        this.kind = kind;
        this.heading = heading;
        this.items = items;
    }
}
