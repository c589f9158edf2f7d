/**
 * The colours the screens share, as 0xRRGGBB.
 */
public interface Theme {
    static final int
        CURSOR = 0x0060c0,  // selected menu row and the banner
        STRIP = 0x004b13,   // soft key strip
        PAD = 0xffffff;     // drawing pad, panel borders
}
