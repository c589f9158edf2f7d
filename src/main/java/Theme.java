/**
 * The colours the screens share, as 0xRRGGBB.
 */
public interface Theme {
    static final int
        PAGE = 4,           // Constants.palette index of the page background
        INK = 0x204060,     // text on light panels
        PANEL = 0xfff8d0,   // panel fill
        BORDER = 0x604020,  // panel border
        CURSOR = 0x0060c0,  // selected menu row
        STRIP = 0x004b13,   // soft key strip
        PAD = 0xffffff;     // drawing pad
}
