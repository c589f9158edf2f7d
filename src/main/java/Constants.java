/**
 * Shared integer tables that classes implementing this interface, such as SoundCanvas, inherit as
 * constants.
 */
public interface Constants {
    static final int
        entryHeadings[] = {71, 72, 73, 74, 75},
        palette[] = {0xffffff, 0xc0c0c0, 0xff0000, 0xffff00, 0x00ff00, 0x804000, 0x0000ff, 0x000000},
        oddSteps[] = {1, 3, 5, 7, 9},
        spacings[] = {8, 16, 20, 24, 28, 32, 38, 42};
}
