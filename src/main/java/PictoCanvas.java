import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PictoCanvas extends SoundCanvas implements Constants, Theme {
    // Whether the multi-language (EFIGS) build is active
    public static boolean efigsEnabled;

    // Number of string sets (languages) included (5 when efigs, 1 otherwise)
    public static int stringSetCount;

    // Value of the BUY_URI application property
    public static String buyUri;

    // Static reference to the MIDlet for use from static methods
    public static PictoMIDlet midlet;

    // Graphics context of the back buffer
    public static Graphics screenGraphics;

    // Off-screen buffer image
    public static Image backBuffer;

    // Game screen manager
    public static GameScreen scene;

    // Opponent controller
    public static Opponent opponent;

    // Shared PRNG used for shuffling the pictograms
    public static Random random;

    // Loaded sprites keyed by name
    public static Hashtable imageCache;

    // Current drawable area in pixels
    public static int canvasWidth;
    /**
     * Display height minus the bottom strip reserved in startGame.
     */
    public static int gameHeight;
    /**
     * Full display height.
     */
    public static int canvasHeight;

    // Current game mode, -1 when none
    public static int stage = -1;
    public static boolean skipIntro = false;
    public static boolean hideText;
    public static boolean idle;

    // Loading progress bar / scrolling title state
    public static boolean pendingStart;
    /**
     * 0 plain bar, 1 and 3 bar with a dark fill and progress text, 4 scrolling round title.
     */
    public static int animState;
    public static int progressTarget;
    /**
     * Bar fill count, or the title's x position while animState is 4.
     */
    public static int progressPos;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static String roundTitle;
    public static int highlightColor;
    /**
     * Time of the next 4-pixel title step.
     */
    public static long nextAnimTime;

    // Seed of the current pictogram shuffle
    public static long shuffleSeed;

    public static int startOffset;
    public static int timeLimit;

    // Name board row of the name entry
    public static int nameRow;

    // Number of rounds elapsed (drives the round time)
    public static int roundCount;

    public static int lastChoice;
    public static int spareCounter;

    // Selected language, -1 when none has been chosen yet
    public static int language;

    public static int spareIndex;

    // Pending key action
    public static int pendingAction;

    public static int spareValue;
    public static int spareTotal;
    public static int spareOffset;
    public static int selectedIndex;

    // Last handled key action (for repeat filtering)
    public static int lastAction;

    // Index into shuffled pictogram queue
    public static int pictureQueueIndex;

    // How "more games" is offered: 0 = none, 1 = WAP link, 2 = static
    public static int moreGamesMode;

    // Pending end of the loading transition when the app comes back
    public static boolean resumeRequested;

    // Opponent ready state saved when a round is paused
    public static boolean aiReady;

    // Input locked flag
    public static boolean inputLocked;

    // Whether the last key is a direction key that may repeat
    public static boolean keyRelevant;

    // Key is currently held
    public static boolean keyHeld;

    // Whether the canvas is currently hidden
    public static boolean hidden;

    // Whether the app has just started
    public static boolean firstRun;

    // Main loop running flag
    public static boolean running;

    // Whether a full repaint is pending
    public static boolean repaintNeeded;

    // Whether the opponent takes part in the game
    public static boolean aiEnabled;

    // Pending sound resume
    public static boolean pausePending;

    // Number of pictograms shown from the current shuffle
    public static int shownCount;

    // Number of pictograms available in the active language
    public static int pictureCount;

    // Whether the first name entry has been done
    public static boolean hasSave = false;

    // Sound / vibration user toggles
    public static boolean soundOn;
    public static boolean vibrationOn;

    // Player names
    public static String[] playerNames;

    // Loaded string table
    public static String[] strings;

    // Saved name rows
    public static char[][] nameBoard;

    // Characters assigned to each key
    public static char[][] keyTable;

    // Current font
    public static BitmapFont font;

    // Entries to pick slots from
    public static Vector candidates;

    // Shuffled pictogram order (queue)
    public static Vector shuffledPics;

    // Splash screen image
    public static Image splashImage;

    // Link used for "more games"
    public static String moreGamesUri;

    // Scrolling message state
    public static int messageX;
    /**
     * -1 starts the next queued message.
     */
    public static int messageWidth = -1;
    public static long messageTime;

    // Whether this message is sticky (not discarded after scroll)
    public static boolean messageSticky;

    // Queue of scrolling messages
    public static Vector messages;

    // CRC32 lookup table and sine table
    public static int[] crcTable;
    /**
     * Loaded only for the intro and released afterwards.
     */
    public static short[] sinTable;

    public PictoCanvas(PictoMIDlet app) {
        super();
        midlet = app;
        firstRun = true;
        idle = true;
        selectedIndex = -1;

        boolean ok;

        buyUri = midlet.getAppProperty("BUY_URI");

        // Decide if this is the EFIGS build
        try {
            // getAppProperty returns null when EFIGS is absent, so equals throws and the catch
            // picks the five-set build. The match is case-sensitive.
            String v = midlet.getAppProperty("EFIGS");
            if (v.equals("ON")) {
                efigsEnabled = true;
                stringSetCount = 5;
            } else {
                efigsEnabled = false;
                stringSetCount = 1;
            }
        } catch (Exception e) {
            // if not specified, assume efigs set active
            efigsEnabled = true;
            stringSetCount = 5;
        }

        // Check if "more games" is offered as a WAP link or statically
        moreGamesMode = 0;
        try {
            String v = midlet.getAppProperty("MoreGames_Impl");
            if (v == null) {
            } else {
                // Values are matched case-insensitively.
                String vl = v.toLowerCase();
                if (vl.equals("static")) {
                    moreGamesMode = 2;
                    moreGamesUri = null;
                } else if (vl.equals("wap") || vl.equals("wapstatic")) {
                    moreGamesMode = 1;
                    moreGamesUri = midlet.getAppProperty("MoreGames_WAP_URI");
                    ok = moreGamesUri != null;
                    if (ok) {
                        moreGamesUri = moreGamesUri.trim();
                        if (moreGamesUri.equals(""))
                            ok = false;
                    }
                    // A missing or blank WAP URI turns the link off.
                    if (!ok) {
                        moreGamesMode = 0;
                        moreGamesUri = null;
                    }
                    // if wapstatic but no uri supported, use
                    // static link
                    if (vl.equals("wapstatic") && moreGamesMode == 0)
                        moreGamesMode = 2;
                } else {
                    moreGamesMode = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    public static void loadStrings(boolean all) {
        int activeLanguage = language;
        if (activeLanguage < 0) activeLanguage = 0;

        // 12 fixed strings followed by 133 strings per language
        int totalStrings = 12 + (stringSetCount * 133) + 1;
        // Language 2 starts at 12 + 266 = 278; the sets before it are skipped in the stream.
        int targetStringIndex = 12 + (133 * activeLanguage);
        String[] allStrings = new String[totalStrings];
        InputStream file = midlet.getClass()
                .getResourceAsStream("/strings.bin");
        int[] offsets = new int[totalStrings];
        try {
            // Read out string offsets (low byte first)
            for (int i = 0; i < totalStrings; i++) {
                int b1 = file.read();
                int b2 = file.read();
                offsets[i] = (b2 << 8) + b1;
            }

            // Load the fixed strings and the active language, skip the rest
            for (int i = 0; i < (targetStringIndex + 133); i++) {
                int length = offsets[i + 1] - offsets[i];
                if (i >= 12 && i < targetStringIndex)
                    file.skip(length);
                else {
                    byte[] data = new byte[length];
                    file.read(data);
                    // Decoded with the platform default encoding.
                    allStrings[i] = new String(data);
                    advanceProgress();
                }
                // With all false the loop stops at index 12, so only the 12 fixed strings reach
                // the table and entries 12 onward stay null.
                if (i >= 12 && !all)
                    break;
            }
            file.close();

            // Keep the fixed strings at the front
            int newTotal = 12 + 133;
            strings = new String[newTotal];
            System.arraycopy(allStrings, 0, strings, 0, 12);

            // Copy only the active language strings
            if (language >= 0 && all) {
                System.arraycopy(allStrings, targetStringIndex, strings, 12, 133);
                // Only the first '%' is replaced, here by the MIDlet-Version property.
                strings[40] = formatString(strings[40],
                        midlet.getAppProperty("MIDlet-Version"));
            }

            // Load in keys table
            if (all) {
                file = midlet.getClass()
                        .getResourceAsStream("/" + 4 + ".key");
                DataInputStream keyFile = new DataInputStream(file);
                // 12 rows, each a length byte followed by that many 16-bit chars.
                keyTable = new char[12][];
                for (int i = 0; i < keyTable.length; i++) {
                    int l = keyFile.readByte();
                    keyTable[i] = new char[l];
                    for (int x = 0; x < l; x++) {
                        keyTable[i][x] = keyFile.readChar();
                    }
                }
                keyFile.close();

                // Count the pictograms available in the active language
                pictureCount = 0;
                final int totalPics = 60;
                for (int i = 0; i < totalPics; i++) {
                    try {
                        file = midlet.getClass()
                                .getResourceAsStream("/" + i + ".pic");
                        DataInputStream pictoFile = new DataInputStream(file);
                        byte l = pictoFile.readByte();
                        // The first byte of each .pic file is a mask with one bit per language;
                        // language 2 tests bit value 4. Missing files are skipped by the catch.
                        byte mask = (byte) (1 << language);
                        pictoFile.close();
                        if ((l & mask) != 0) {
                            pictureCount++;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns an empty list when the store for this stage does not exist. If the record is cut
     * short, the entries read so far are kept.
     */
    public static Vector loadTopTen(int stage) {
        Vector v = new Vector();

        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dais = null;
        try {
            // Retrieve list from storage
            store = RecordStore.openRecordStore("rspicto_topten"
                    + stage, false);

            // Record 1 holds a short count, then per entry an int score, a short name length and
            // that many chars. saveTopTen writes the same layout.
            byte[] buf = store.getRecord(1);

            // Decode buffer and transfer values to list.
            bais = new ByteArrayInputStream(buf);

            dais = new DataInputStream(bais);
        } catch (Exception e) {
            return v;
        }

        // Iterate entries
        try {
            short count = dais.readShort();
            for (int i = 0; i < count; i++) {
                ScoreEntry t = new ScoreEntry("");
                t.score = dais.readInt();
                int strl = dais.readShort();
                char[] nameBytes = new char[strl];
                for (int j = 0; j < nameBytes.length; j++) {
                    nameBytes[j] = dais.readChar();
                }
                t.name = new String(nameBytes);
                v.addElement(t);
            }
        } catch (Exception e) {
        }
        try {
            bais.close();
            dais.close();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return v;
    }

    /**
     * Entries are stored highest score first. The first save creates the store and adds record 1;
     * later saves overwrite record 1.
     */
    public static void saveTopTen(Vector topTenList, int stage) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        RecordStore store = null;
        Vector sortedTopTen;

        // Write count and all entries
        sortedTopTen = sortByScore(topTenList);
        try {
            dos.writeShort(sortedTopTen.size());
            for (byte i = 0; i < sortedTopTen.size(); i++) {
                ScoreEntry e = (ScoreEntry) sortedTopTen.elementAt(i);
                dos.writeInt(e.score);
                dos.writeShort(e.name.length());
                for (int x = 0; x < e.name.length(); x++) {
                    dos.writeChar(e.name.charAt(x));
                }
            }
        } catch (Exception e) { }

        // Dump to storage
        byte[] b = baos.toByteArray();
        try {
            store = RecordStore.openRecordStore(
                    "rspicto_topten" + stage, true);

            if (store.getNumRecords() == 0) {
                store.addRecord(b, 0, b.length);
            } else {
                store.setRecord(1, b, 0, b.length);
            }
        } catch (RecordStoreException e) { }

        try {
            store.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Selection sort, highest score first. Ties keep their input order because only a strictly
     * higher score replaces the pick. entries itself is not changed.
     */
    public static Vector sortByScore(Vector entries) {
        Vector sortedTopTen = new Vector();
        Vector remaining = new Vector();

        // Copy the entries into a working list
        for (int i = 0; i < entries.size(); i++) {
            remaining.addElement(entries.elementAt(i));
        }
        while (remaining.size() > 0) {
            int highest = 0;
            for (int i = 0; i < remaining.size(); i++) {
                ScoreEntry te = (ScoreEntry) remaining.elementAt(i);
                ScoreEntry hi = (ScoreEntry) remaining
                        .elementAt(highest);
                if (te.score > hi.score) {
                    highest = i;
                }
            }
            sortedTopTen
                    .addElement(remaining.elementAt(highest));
            remaining
                    .removeElementAt(highest);
        }
        return sortedTopTen;
    }

    /**
     * Replaces only the first '%'; text without one is returned unchanged. formatString("Round %",
     * "3") gives "Round 3".
     */
    public static String formatString(String in, String value) {
        int i;
        if ((i = in.indexOf('%')) >= 0) {
            return in.substring(0, i) + value
                    + in.substring(i + 1);
        }
        return in;
    }

    public static char toUpper(char c) {
        if (c >= 'a' && c <= 'z') {
            c = (char) ('A' + (c - 'a'));
        } else if (c >= 'A' && c <= 'Z') {
            // Keep it
        } else if (c >= 0xE0 && c <= 0xFD) {
            // Accented lowercase letters
            c = (char) (0xC0 + (c - 0xE0));
        }
        return c;
    }

    private static void sleep(long t) {
        try {
            Thread.sleep(t);
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        if (hidden)
            return;

        if (repaintNeeded && splashImage != null) {
            screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            screenGraphics.drawImage(splashImage, 0, 0,
                    Graphics.LEFT | Graphics.TOP);
            repaintNeeded = false;
        }

        // Until startGame creates the back buffer, screenGraphics takes the canvas's own Graphics,
        // so early drawing goes straight to the screen.
        if (font == null || screenGraphics == null || idle) {
            if (backBuffer != null) {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                screenGraphics = g;
            }
            return;
        }

        if (animState >= 1) {
            screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        screenGraphics.setClip(0, barY, canvasWidth, barHeight);

        // The bar is 3/4 of barWidth and centred, e.g. barWidth 120 gives 90 pixels starting 15
        // in.
        int bw = (barWidth * 3) >> 2;
        int lx = barX + (barWidth >> 1) - (bw >> 1), ly = barY
                + (barHeight >> 1) + 5;
        int fw;
        // Covers progressTarget values of 0 or -1 as well as overshoot, so the division only runs
        // while progressPos is below a positive target.
        if (progressPos >= progressTarget) {
            fw = bw;
        } else {
            fw = (bw * progressPos) / progressTarget;
        }
        if (fw > bw) fw = bw;

        // Paint progress bar background
        if (animState >= 1) {
            screenGraphics.setColor(6391113);
            screenGraphics.fillRect(0, barY, canvasWidth, barHeight);
            screenGraphics.setColor(14611678);
            screenGraphics.fillRect(0, barY + 1, canvasWidth,
                    barHeight - 2);
        }

        // Paint progression of progress bar
        if (animState == 4) {
            // Scroll the round title
            long t = System.currentTimeMillis();
            if (t > nextAnimTime) {
                // In state 4 progressPos is the title's x position: it moves 4 pixels every 80 ms
                // and wraps to the right edge once it has scrolled off.
                progressPos -= 4;
                nextAnimTime = t + 80;
            }
            if (progressPos < -barWidth) progressPos = canvasWidth;
            font.drawString(screenGraphics, roundTitle, progressPos,
                    barY + (barHeight >> 1) - (font.height >> 1), 0);

            screenGraphics.setColor(14611678);
            screenGraphics.setClip(0, canvasHeight - font.height - 1,
                    canvasWidth, font.height + 1);
            screenGraphics.fillRect(0, canvasHeight - font.height - 1,
                    canvasWidth, font.height + 1);
            screenGraphics.setClip(2, canvasHeight - font.height + 1,
                    font.stringWidth(strings[20]) + 2, font.height);
            font.drawString(screenGraphics, strings[20], 2,
                    canvasHeight - font.height + 1,
                    20);
        } else {
            screenGraphics.setColor(highlightColor);
            screenGraphics.fillRect(lx, ly, fw, 10);
            screenGraphics.setColor(0);
            screenGraphics.drawRect(lx, ly, bw, 10);
        }

        if ((animState == 3) || (animState == 1)) {
            if (strings != null && strings[24] != null && !hideText) {
                font.drawString(screenGraphics,
                        strings[24],
                        canvasWidth >> 1, barY + (barHeight >> 1) - font.height,
                        1);
            }
        }

        if (backBuffer != null) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            screenGraphics = g;
        }
    }

    public final void requestRepaint() {
        if (!hidden) {
            if (isShown()) {
                repaint();
                serviceRepaints();
            }
        }
    }

    public final synchronized void keyPressed(int k) {
        if (inputLocked) return;
        int action;
        // The two soft keys are swapped
        if (k == -6 || k == -7) {
            if (k == -6) {
                action = -7;
            } else {
                action = -6;
            }
        } else if (!((k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9)
                || k == Canvas.KEY_POUND || k == Canvas.KEY_STAR)) {
            action = getGameAction(k);
        } else {
            action = k;
        }
        keyRelevant = false;
        // Keys 0 and 5, star and pound are left out and never repeat while held.
        if (action == Canvas.KEY_NUM1 || action == Canvas.KEY_NUM2
                || action == Canvas.KEY_NUM3 || action == Canvas.KEY_NUM4
                || action == Canvas.KEY_NUM6 || action == Canvas.KEY_NUM7
                || action == Canvas.KEY_NUM8 || action == Canvas.KEY_NUM9
                || action == Canvas.UP || action == Canvas.DOWN
                || action == Canvas.RIGHT || action == Canvas.LEFT) {
            keyRelevant = true;
        }
        keyHeld = true;
        // Holds one action; a second press before the loop runs replaces the first.
        pendingAction = action;
    }

    public final synchronized void keyReleased(int k) {
        keyRelevant = false;
        keyHeld = false;
    }

    public final synchronized void hideNotify() {
        repaintNeeded = false;
        if (!hidden) {
            hidden = true;
            // Runs once per hide, because hidden is set first.
            restoreSound();
        }
    }

    public final synchronized void showNotify() {
        // The run loop picks this up to reset timers, finish a deferred transition and pause a
        // running round.
        repaintNeeded = true;
        hidden = false;
    }

    /**
     * The record layout must match saveProgress field for field. If the store is missing and spawn
     * is true, a new save is created with language -1 in the multi-language build. With spawn false
     * nothing is written and the current language is returned.
     */
    private static int loadProgress(boolean spawn) {
        RecordStore store;

        try {
            store = RecordStore.openRecordStore("rspicto", false);

            byte[] buffer = store.getRecord(1);

            // Transfer the properties
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dais = new DataInputStream(bais);
            try {
                language = dais.readInt();
                pictureQueueIndex = dais.readInt();
                shownCount = dais.readInt();
                shuffleSeed = dais.readLong();
                soundOn = dais.readBoolean();
                vibrationOn = dais.readBoolean();
                hasSave = dais.readBoolean();

                playerNames = new String[6];
                for (int p = 0; p < 6; p++) {
                    playerNames[p] = dais.readUTF();
                }

                nameBoard = new char[5][11];
                for (byte row = 0; row < 5; row++) {
                    for (byte c = 0; c <= 10; c++) {
                        nameBoard[row][c] = dais.readChar();
                    }
                }
            } catch (Exception e) {
                // Fields read before the failure are kept; resetSave only replaces sound,
                // vibration, names and the name board.
                if (spawn) resetSave();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            if (spawn) {
                // Create a persistent save otherwise
                resetSave();

                shuffleSeed = System.currentTimeMillis();
                pictureQueueIndex = 0;
                shownCount = 0;

                if (!efigsEnabled) {
                    language = 0;
                } else {
                    // -1 means no language has been chosen yet
                    language = -1;
                }

                saveProgress();
            }
        }
        return language;
    }

    public static void resetSave() {
        // Clear all top ten values
        for (int i = 0; i < 16; i++) {
            if (scene != null) advanceProgress();
            saveTopTen(new Vector(), 1 + i);
        }

        // Reset sound / vibration
        try {
            soundOn = midlet.getAppProperty("Sound-Default").equals("ON");
            vibrationOn = midlet.getAppProperty("Vibration-Default").equals("ON");
        } catch (Exception ex) {
            soundOn = true;
            vibrationOn = true;
        }
        int n = 6;
        playerNames = new String[n];

        // Default player names
        for (int i = 0; i < n; i++) {
            // Default names are strings[23] followed by 1 to 6, or empty before the strings are
            // loaded.
            playerNames[i] = strings != null ? strings[23] + (i + 1) : "";
        }

        // Init name board rows
        if (scene != null) advanceProgress();
        nameBoard = new char[5][11];
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x <= 10; x++) {
                nameBoard[y][x] = 0;
            }
        }
    }

    /**
     * Writes the layout loadProgress reads. Fields must be added to both in the same order.
     */
    public static void saveProgress() {
        byte[] bytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(language);
            dos.writeInt(pictureQueueIndex);
            dos.writeInt(shownCount);
            dos.writeLong(shuffleSeed);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(hasSave);

            // Write player names
            for (int p = 0; p < 6; p++) {
                dos.writeUTF(playerNames[p]);
            }

            // Write name board entries
            for (byte row = 0; row < 5; row++) {
                for (byte c = 0; c <= 10; c++) {
                    dos.writeChar(nameBoard[row][c]);
                }
            }

            bytes = baos.toByteArray();

            dos.close();
            baos.close();
        } catch (Exception ex) {
        }
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("rspicto", true);

            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * First call runs the whole intro and loading. After that the loop runs until running is
     * cleared and then destroys the MIDlet.
     */
    public final void run() {
        // On the first run start the game and end the loading transition
        if (firstRun) {
            firstRun = false;
            startGame();
            repaintNeeded = false;
            running = true;

            endTransition();
            idle = true;
        }

        while (running) {
            try {
                Thread.sleep(100);
                Thread.yield();
            } catch (InterruptedException ie) {
            }
            long frameStart = System.currentTimeMillis();

            // Pause working if the program is not in the foreground
            if (!hidden) {
                // Handle a pending full repaint
                if (repaintNeeded) {
                    repaintNeeded = false;

                    // Reset timers before paint
                    if (scene != null)
                        scene.lastFrameTime = System.currentTimeMillis();
                    if (resumeRequested) {
                        resumeRequested = false;
                        endTransition();
                    }

                    // Pause a running round
                    pauseOpponent();

                    sleep(250);
                    // Sound resumes on the next pass, except on the play and result screens, where
                    // the paused round waits for the player.
                    if ((scene.currentScreen != scene.playScreen)
                            && (scene.currentScreen != scene.resultScreen)) {
                        pausePending = true;
                    }
                }
                if (pausePending) {
                    pausePending = false;
                    replaySound();
                }

                // Probe pending keys and perform action
                if (pendingAction != 0) {
                    int action = pendingAction;

                    // Keep the key queued only while a held direction key
                    // may repeat during a round
                    if (!aiEnabled || opponent == null
                            || !opponent.ready || !keyHeld
                            || keyHeld && !keyRelevant) {
                        pendingAction = 0;
                    }

                    // Inhibit multiple rapid keypresses
                    if (pendingAction != 0
                            && (lastAction == pendingAction)) {
                        if (keyRelevant) {
                            // Proceed with event
                        } else {
                            pendingAction = 0;
                            action = 0;
                        }
                    }

                    if ((aiEnabled) && (opponent != null)
                            && opponent.ready)
                        opponent.handleKey(action);
                    scene.handleKey(action);
                    // Records what stays queued, which is 0 after a one-shot key, so only a held,
                    // kept action can match on the next pass.
                    lastAction = pendingAction;
                }

                if (pendingAction == 0) {
                    if (opponent != null) {
                        if (aiEnabled && opponent.ready) {
                            // With no key queued during a round, the opponent's selection is
                            // cleared.
                            Opponent.selected = -1;
                        }
                    }
                }

                // Paint the game onscreen and the opponent
                // if it's currently playing
                if (pendingStart) {
                    pendingStart = false;
                    scene.transitioning = true;
                    scene.transitionDeadline = System.currentTimeMillis() + 750;
                    scene.stageHeight = gameHeight;
                } else {
                    scene.paint(screenGraphics);
                }
                if (opponent != null) {
                    if (!scene.transitioning) {
                        if (opponent.ready || stage >= 5) {
                            if (opponent.thinking) {
                                if (idle) opponent.startNewRound();
                            }
                            if (opponent.ready) {
                                opponent.paint(screenGraphics);
                            }
                        }
                    }
                }

                stopTimedSound();

                // Flush to canvas
                requestRepaint();
            }

            // Fill the frame up to 40 ms if it finished early
            long frameEnd = System.currentTimeMillis();
            // frameStart is taken after the 100 ms sleep, so each pass takes at least 100 ms plus
            // the work, padded up to 40 ms.
            if ((frameEnd - frameStart) < 40) {
                int delay = (int) (40 - (frameEnd - frameStart));
                if (delay > 0 && delay < 40) sleep(delay);
            }
        } // while(running)

        // Stop any sound being played
        stopSound();

        // Die
        midlet.notifyDestroyed();
    }

    private void startGame() {
        // Temporary font used to measure the screen layout
        font = new BitmapFont(1);
        PictoMIDlet.displayWidth = getWidth();
        PictoMIDlet.displayHeight = getHeight();

        // Reserves 1.5 font heights plus 4 pixels below the play area, and 4 more for fonts of 8
        // pixels or less. A 10-pixel font reserves 19 pixels; an 8-pixel font reserves 20.
        int y = (font.height + (font.height >> 1)) + 4;
        if (font.height <= 8) y += 4;
        PictoMIDlet.playHeight = PictoMIDlet.displayHeight - y;
        font = null;

        canvasWidth = PictoMIDlet.displayWidth;
        gameHeight = PictoMIDlet.playHeight;
        canvasHeight = PictoMIDlet.displayHeight;
        GameScreen.screenWidth = canvasWidth;
        // screenHeight gets the play height and gameAreaHeight the full display height.
        GameScreen.screenHeight = gameHeight;
        GameScreen.gameAreaHeight = canvasHeight;
        backBuffer = Image.createImage(
                canvasWidth, canvasHeight);

        screenGraphics = backBuffer.getGraphics();

        // Create a font for the intro and the progress bar
        font = new BitmapFont(0);
        font.recolor(0, 16777215);
        font.shadow = 0;

        // Create a sprite cache
        imageCache = new Hashtable();

        try {
            Image img = Image.createImage("/spiral.png");
            imageCache.put("spiral", new Sprite(img));

            // Load the cursor sprite with palette entry 6 set to black
            byte[] data = readResource("/toolsCurs.png");
            setPaletteColor(data, 6, 0);
            img = loadPaletteImage(data);

            imageCache.put("toolsCurs", new Sprite(img, 7));
        } catch (Exception ex) {
        }

        // Pick the heading text from the saved language
        int heading = loadProgress(false);
        if (heading < 0 || heading >= 5) {
            heading = 0;
        }
        loadStrings(false);

        // Word wrap it so we can center align it
        char[] ca = (font.wrap(strings[heading], canvasWidth - 4));
        String headingText = new String(ca);
        int headingSize = font.measure(ca);

        Image logo = null;
        try {
            logo = Image.createImage("/movistar.png");
        } catch (Exception e) {
            System.out.println("Could not load Brightwave logo: " + e);
        }

        // Show the first logo for three seconds
        long timeout = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < timeout) {
            screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            screenGraphics.drawImage(logo,
                    (canvasWidth / 2), (gameHeight / 2),
                    Graphics.VCENTER | Graphics.HCENTER);
            requestRepaint();
        }

        // Load the second logo, the background buffer and the cursor sprite
        Image secondLogo = null, background = null;
        Sprite sprite = null;
        int spiralHeight = 0;
        try {
            secondLogo = Image.createImage("/ea.png");
            background = Image.createImage(canvasWidth, canvasHeight);
            sprite = (Sprite) imageCache.get("toolsCurs");
            Sprite spiralImg = (Sprite) imageCache.get("spiral");
            spiralHeight = spiralImg.offsetY;
        } catch (Exception e) {
        }

        // Logo rectangle and the triangle that wipes across it
        int logoWidth = secondLogo.getWidth();
        int logoHeight = secondLogo.getHeight(), logoX = (canvasWidth >> 1)
                - (logoWidth >> 1);
        int logoY = (gameHeight >> 1)
                - (logoHeight + headingSize >> 1), logoRight = logoX + logoWidth,
                logoBottom = logoY + logoHeight, coverLeft = logoX - logoWidth,
                coverBottom = logoBottom, coverRight = logoRight, coverTop = logoY - logoHeight;

        // Keep the logo below the spiral height
        if (logoY < (spiralHeight + 12)) logoY = spiralHeight + 12;

        final int duration = 6000;
        long timeToStop = 0;

        // Draw the background with a frame around the logo
        Graphics g = background.getGraphics();
        GameScreen.paintBackground(g, 4, 0);
        GameScreen.drawRoundedPanel(g, logoX - 6, logoY - 6,
                logoWidth + 12, logoHeight + 12, 16777215, 0, -1, -1, -1);
        timeToStop = System.currentTimeMillis()
                + duration;
        boolean finished = false;
        loadSinTable();
        boolean side = false;
        int px = -1, py = -1, tx = -1, ty = -1, force = -1, degree = 0;
        System.gc();
        while (!finished) {
            // Move the cursor towards its target (8.8 fixed point)
            if (force > 0) {
                px += (tx - px) / force;
                py += (ty - py) / force;
                force--;
            }
            if (force <= 0) {
                int ox, oy;
                // Only the first segment starts from the circle; later ones start where the last
                // one ended, so the path is continuous.
                if (px == -1) {
                    degree = (degree + 9);
                    ox = (sin(degree + 315) * (logoWidth >> 1) >> 8)
                            + (logoX + (logoWidth >> 1));
                    oy = (cos(degree + 315) * (logoWidth >> 1) >> 8)
                            + (logoY + (logoWidth >> 1));
                } else {
                    ox = tx >> 8;
                    oy = ty >> 8;
                }
                degree = (degree + 9);
                // Alternate between the two sides of the circle
                int degr = 675 - degree;
                if (!side) degr = 315 + degree;
                // sin and cos results are shifted right by 8, so the table is read as 8.8 fixed
                // point and the path has a radius of half the logo width around its centre.
                int mx = (sin(degr) * (logoWidth >> 1) >> 8)
                        + (logoX + (logoWidth >> 1));
                int my = (cos(degr) * (logoWidth >> 1) >> 8)
                        + (logoY + (logoWidth >> 1));
                px = ox << 8;
                py = oy << 8;
                tx = mx << 8;
                ty = my << 8;
                side = !side;

                force = 4;
                // Each segment adds 9 degrees, so the wipe ends after about 20 segments.
                if (degree >= 180) {
                    finished = true;
                }
            }
            screenGraphics.setClip(0, 0, canvasWidth,
                    canvasHeight);
            screenGraphics.drawImage(background, 0, 0,
                    Graphics.LEFT | Graphics.TOP);

            // Draw the logo clipped to its rectangle
            screenGraphics.setClip(logoX, logoY, logoWidth, logoHeight);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, canvasWidth,
                    gameHeight);
            screenGraphics.drawImage(secondLogo, logoX, logoY,
                    Graphics.LEFT | Graphics.TOP);

            // Cover the part of the logo not yet uncovered
            int t = (degree - 9) * logoWidth / 180;
            screenGraphics.setColor(16777215);
            DirectGraphics dg = DirectUtils
                    .getDirectGraphics(screenGraphics);
            // The triangle's right angle sits at the logo's bottom-right corner and its legs are
            // twice the logo size, so moving it by t along the diagonal uncovers the logo from the
            // top-left.
            dg.fillTriangle(coverLeft + t, coverBottom + t, coverRight + t, coverTop + t,
                    logoRight + t, logoBottom + t, 0xFFFFFFFF);

            // Draw the cursor sprite and the heading
            screenGraphics.setColor(16711935);
            screenGraphics.setClip(0, 0, canvasWidth,
                    canvasHeight);
            sprite.draw(screenGraphics, px >> 8, (py >> 8) - 18,
                    0);
            font.drawString(screenGraphics, headingText,
                    canvasWidth >> 1, logoY + logoHeight
                            + font.height,
                    1);
            requestRepaint();
            sleep(20);
        }
        releaseSinTable();

        // Keep the finished logo up until the intro time has passed
        while (System.currentTimeMillis() < timeToStop) {
            if (repaintNeeded) {
                repaintNeeded = false;
                screenGraphics.setClip(0, 0, canvasWidth,
                        canvasHeight);
                screenGraphics.drawImage(background, 0, 0,
                        Graphics.LEFT | Graphics.TOP);

                // Draw the logo clipped to its rectangle
                screenGraphics.setClip(logoX, logoY, logoWidth,
                        logoHeight);
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, canvasWidth,
                        gameHeight);
                screenGraphics.drawImage(secondLogo, logoX, logoY,
                        Graphics.LEFT | Graphics.TOP);
                screenGraphics.setClip(0, 0, canvasWidth,
                        canvasHeight);
                font.drawString(screenGraphics, headingText,
                        canvasWidth >> 1, logoY + logoHeight
                                + font.height,
                        1);
                requestRepaint();
            }
        }
        System.gc();
        splashImage = null;

        // Load in the splash graphic
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception ex) {
        }
        screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        screenGraphics.drawImage(splashImage, 0, 0,
                Graphics.LEFT | Graphics.TOP);

        repaintNeeded = false;
        requestRepaint();

        // Fewer loading steps when no language has been chosen yet
        int loadingSteps = 87 + 72;
        if ((efigsEnabled) && language == -1) {
            loadingSteps = 10 + 3;
        }
        startTransition(loadingSteps);
        highlightColor = 16776960;
        animState = 0;
        barY = (3 * gameHeight / 4) - barHeight;

        advanceProgress();
        loadProgress(true);

        // Init PRNG
        random = new Random(shuffleSeed);

        // Init shared shuffled pictogram array
        shuffledPics = new Vector();
        // The shuffle is seeded from shuffleSeed, which is saved with the progress, so after a
        // restart the same order is rebuilt and pictureQueueIndex carries on where it left off.
        for (int i = 0; i < 60; i++) {
            shuffledPics.addElement(new Integer(i));
        }
        shuffledPics = shuffle(shuffledPics);

        advanceProgress();

        // Reload the full string table once the language is known
        if (!efigsEnabled
                || (efigsEnabled && language > -1)) {
            strings = null;
            System.gc();
            loadStrings(true);
        }
        System.gc();

        advanceProgress();

        new TextInput(2, 2, 0);
        new Banner("");

        System.gc();
        advanceProgress();

        // Main menu font
        font = null;
        System.gc();
        font = new BitmapFont(1);
        font.recolor(19219, 16777215);
        font.shadow = 1;

        // More imgcache stuff
        try {
            Image img = Image.createImage("/page_peel.png");
            imageCache.put("page_peel", new Sprite(img, 4));
            img = Image.createImage("/arrows.png");
            imageCache.put("arrows",
                    new Sprite(img, 4));
            img = Image.createImage("/shadows.png");
            imageCache.put("shadows", new Sprite(img, 3));
        } catch (Exception ex) {
        }

        advanceProgress();

        splashImage = null;
        System.gc();

        scene = new GameScreen(this);
        advanceProgress();

        // Without a chosen language, start at the high scores screen
        if ((efigsEnabled) && language == -1) {
            scene.buildScreens();
            advanceProgress();
            scene.showScreen(scene.menuHighScores);
            skipIntro = true;
        } else {
            advanceProgress();
            openMenu();
        }
        endTransition();

        splashImage = null;

        System.gc();
        repaintNeeded = true;
    }

    /**
     * Shows the main menu once the language is known, runs the first name entry when it has not
     * been done and starts the theme.
     */
    public static void openMenu() {
        scene.buildScreens();
        scene.showScreen(scene.menuScreen);

        // Start a name entry session
        if (!hasSave) {
            scene.startEntry(0, false);
            hasSave = true;
            saveProgress();
        }

        // Begin sound playing
        playSound("theme", true);
    }

    public static void pauseOpponent() {
        // Nothing to pause without a stage, or when no opponent round is ready and the current
        // screen is not of kind 4.
        if (stage < 0 || ((opponent == null || !opponent.ready) && scene.currentScreen.kind != 4)) {
            return;
        }
        scene.showScreen(scene.playScreen);
        stopSound();
        // The ready flag is stored in aiReady and cleared so the opponent stops until the round
        // resumes.
        aiReady = opponent.ready;
        opponent.ready = false;
    }

    public static void startNewRound() {
        for (int i = 0; i < scene.rows.length; i++) {
            scene.rows[i] = null;
        }

        scene.banner = null;
        scene.screenBuffer = null;
        System.gc();

        String s = null;

        roundCount++;

        // Rounds get shorter as the game goes on, down to 45000
        scene.elapsed = 0;
        // Round 1 gives 73500 ms and every round removes 1500 ms; from round 20 on the time stays
        // at 45000.
        scene.roundTime = Math.max(45000, 75000 - roundCount * 1500);
        // Leaves 10000 ms and splits the rest into 38 steps, e.g. 73500 gives 1671 ms per step.
        scene.stepTime = (scene.roundTime - 10000) / 38;

        // Pick pictograms until one has a description
        while (true) {
            s = opponent.describe(pickNextPicture(), true);
            if (s != null) {
                break;
            }
        }

        opponent.setDelay(35000);
        opponent.ready = true;

        scene.banner = new Banner(s);
        scene.timerEnd = 0;
    }

    /**
     * The active language must have at least one pictogram with its bit set, or this loop never
     * ends. Pictograms without the bit, or whose file is missing, are skipped and still use up a
     * queue slot.
     */
    public static int pickNextPicture() {
        int pic = -1;
        while (pic == -1) {
            // Reshuffle with a new seed once the queue is used up
            if (pictureQueueIndex >= shuffledPics.size()) {
                shuffleSeed = System.currentTimeMillis();

                shuffledPics.removeAllElements();
                for (int i = 0; i < 60; i++) {
                    shuffledPics.addElement(new Integer(
                            i));
                }
                shuffledPics = shuffle(shuffledPics);
                pictureQueueIndex = 0;
                shownCount = 0;
            }

            // Take the next pictogram from the queue
            pic = (((Integer) shuffledPics
                    .elementAt(pictureQueueIndex)).intValue());
            pictureQueueIndex++;

            // Check if this picture is used in this language
            try {
                InputStream file = midlet.getClass()
                        .getResourceAsStream("/"
                                + pic + ".pic");
                DataInputStream pictoFile = new DataInputStream(file);
                byte languages = pictoFile.readByte();
                byte mask = (byte) (1 << language);
                pictoFile.close();
                if ((languages & mask) == 0) {
                    pic = -1;
                }
            } catch (Exception e) {
                pic = -1;
            }
        }
        // Progress is saved before shownCount is incremented, so the stored count excludes this
        // pick.
        saveProgress();
        shownCount++;
        return pic;
    }

    /**
     * Consumes v: every element is moved into the returned vector and v is left empty. The same
     * shuffleSeed always gives the same order; a seed of 0 or less falls back to the clock.
     */
    private static Vector shuffle(Vector v) {
        if (shuffleSeed > 0) {
            random.setSeed(shuffleSeed);
        } else {
            random.setSeed(System.currentTimeMillis());
        }
        Vector np = new Vector();
        while (v.size() > 0) {
            // The unsigned shift clears the sign bit so the modulo is never negative; for 60
            // elements the first index falls in 0..59.
            int index = (random.nextInt() >>> 1) % v.size();
            np.addElement(v.elementAt(index));
            v.removeElementAt(index);
        }
        return np;
    }

    /**
     * candidates must be non-empty (the modulo divides by its size) and must hold at least one
     * eligible entry, or the search does not end.
     */
    public static int pickFreeSlot() {
        Random r = new Random(System.currentTimeMillis());
        int value = (r.nextInt() >>> 1);
        value = value % candidates.size();
        int start = value;

        int result = -1;
        int winners = 0;
        for (int i = 0; i < candidates.size(); i++) {
            ScoreEntry se = (ScoreEntry) candidates.elementAt(i);
            if (se.rank > 0) {
                winners++;
            }
        }

        // Search from a random start until a free eligible slot is found
        while (result == -1) {
            ScoreEntry te = (ScoreEntry) candidates.elementAt(value);
            if (te.rank == 0 && te.eligible) {
                // Assign the next rank
                te.rank = winners + 1;
                result = value;
                break;
            }

            // Move to the next slot
            value++;
            if (value >= candidates.size()) value = 0;

            // All slots checked and none fits
            if (value == start && result == -1) {
                // Fall back to the rank 1 entry and reset the others
                for (int i = 0; i < candidates.size(); i++) {
                    te = (ScoreEntry) candidates.elementAt(i);
                    if (te.rank == 1 && te.eligible) {
                        result = i;
                    } else {
                        te.rank = 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reuses the progress bar state: animState 4 makes paint scroll the title, and progressPos
     * starts at the right edge as its x position.
     */
    public static void showTitle(String title) {
        // Now show a notification message on screen
        roundTitle = formatString(
                strings[90], roundCount + "")
                + title;
        highlightColor = 9221013;
        barHeight = (font.height << 1) + 20;
        barY = (gameHeight >> 1) - (barHeight >> 1);

        animState = 4;
        barWidth = GameScreen.fontSmall
                .stringWidth(roundTitle);
        idle = false;
        progressPos = canvasWidth;
        nextAnimTime = System.currentTimeMillis() + 80;
    }

    /**
     * Zero chars mark empty slots in the 11-char row and are left out, so a row holding "AB" and
     * nine zeros reads "AB".
     */
    public static String readRow(int index) {
        String s = "";
        for (int c = 0; c < nameBoard[index].length; c++) {
            if (nameBoard[index][c] != 0) {
                s += nameBoard[index][c];
            }
        }
        return s;
    }

    public static void vibrateIfEnabled(int ms) {
        if (vibrationOn) {
            SoundCanvas.vibrate(ms);
            // Blocks the calling thread 250 ms after starting the vibration.
            sleep(250);
        }
    }

    public static void addMessage(String s, boolean sticky) {
        if (messages == null) {
            messages = new Vector();
        }
        // A sticky message replaces the whole queue and stays after it scrolls off, so it repeats.
        // The last call decides stickiness for the whole queue.
        if (sticky) {
            messages.removeAllElements();
        }
        messages.addElement(s);
        messageSticky = sticky;
    }

    public static void drawMessages(Graphics g, BitmapFont f, int x, int y,
            int w, int h) {
        if (messages != null && messages.size() > 0) {
            // Set a clipping rectangle covering the notice area
            int ox, oy, ow, oh;
            ox = g.getClipX();
            oy = g.getClipY();
            ow = g.getClipWidth();
            oh = g.getClipHeight();
            g.clipRect(x, y, w, h);

            // Start the first message in the queue
            if (messageWidth < 0) {
                messageX = x + w;
                messageWidth = f.stringWidth((String) messages
                        .firstElement());
                messageTime = System.currentTimeMillis() + 80;
            }
            // Scroll messages that don't fit, center the others
            if (messageWidth >= w) {
                f.drawString(g,
                        (String) messages.firstElement(),
                        messageX, y + (h >> 1), 2);
            } else {
                f.drawString(g,
                        (String) messages.firstElement(),
                        x + (w >> 1), y + (h >> 1),
                        3);
            }
            if (messageX < x - messageWidth) {
                if (!messageSticky) {
                    messages.removeElementAt(0);
                }
                // Setting the width back to -1 makes the next call set up the following message.
                messageWidth = -1;
            } else if (System.currentTimeMillis() >= messageTime) {
                messageTime = System.currentTimeMillis() + 80;
                messageX -= 4;
            }
            // Restore the caller's clip.
            g.setClip(ox, oy, ow, oh);
        }
    }

    /**
     * Returns null if the resource is missing. Only the first 10240 bytes fit the buffer.
     */
    public static byte[] readResource(String path) {
        try {
            byte[] data = new byte[10240];

            InputStream s = midlet.getClass()
                    .getResourceAsStream(path);
            int len = s.read(data);
            s.close();

            byte[] copy = new byte[len];
            System.arraycopy(data, 0, copy, 0, len);
            return copy;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * d must contain a PLTE chunk. The type tag is 4 bytes after the length field and the RGB
     * entries start 8 bytes after it, 3 bytes each, so entry 6 starts 18 bytes into the data. The
     * chunk CRC is not updated here; loadPaletteImage does that.
     */
    public static void setPaletteColor(byte[] d, int index, int rgb) {
        int offset = new String(d).indexOf("PLTE");
        offset -= 4;
        int chunk = offset + 8;
        int pos = chunk + 3 * index;
        d[pos++] = (byte) (rgb >> 16);
        d[pos++] = (byte) (rgb >> 8);
        d[pos] = (byte) rgb;
    }

    public static Image loadPaletteImage(byte[] d) {
        try {
            // Recompute CRC for palette information
            int offset = new String(d).indexOf("PLTE");
            offset -= 4;
            // Without a PLTE chunk the bytes are decoded unchanged.
            if (offset > 0) {
                int length = (d[offset + 0] & 0xFF) << 24
                        | (d[offset + 1] & 0xFF) << 16
                        | (d[offset + 2] & 0xFF) << 8
                        | d[offset + 3] & 0xFF;

                int chunk = offset + 8;
                offset = chunk + length;

                // CRC covers the chunk type and data
                int checksum = ~crc32(d,
                        chunk - 4, length + 4);
                d[offset++] = (byte) ((checksum >> 24));
                d[offset++] = (byte) ((checksum >> 16));
                d[offset++] = (byte) ((checksum >> 8));
                d[offset] = (byte) checksum;
            }
            return Image.createImage(d, 0, d.length);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Table-driven CRC-32 with the reflected polynomial used by PNG. The table is built on first
     * use and kept for later calls.
     */
    private static int crc32(byte[] data, int offset, int len) {
        int crc, i, j;
        if (crcTable == null) {
            crcTable = new int[256];
            for (i = 0; i < 256; i++) {
                crc = i;
                for (j = 8; j > 0; j--) {
                    if ((crc & 1) == 1) {
                        crc = ((crc >>> 1) ^ 0xedb88320);
                    } else {
                        crc >>>= 1;
                    }
                }
                crcTable[i] = crc;
            }
        }
        crc = 0xffffffff;

        i = offset;
        while (len-- != 0) {
            crc = crcTable[(crc ^ data[i++]) & 0xff]
                    ^ (crc >>> 8);
        }
        return crc;
    }

    /**
     * rgb must be plain 0xRRGGBB: red is taken without a mask. Each channel is clamped to 0..255,
     * so 0x808080 with v of 0x90 gives 0xFFFFFF.
     */
    public static int adjustBrightness(int rgb, int v) {
        int r = rgb >> 16;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        r += v;
        if (r > 0xFF) {
            r = 0xFF;
        } else if (r < 0) {
            r = 0;
        }
        g += v;
        if (g > 0xFF) {
            g = 0xFF;
        } else if (g < 0) {
            g = 0;
        }
        b += v;
        if (b > 0xFF) {
            b = 0xFF;
        } else if (b < 0) {
            b = 0;
        }
        return (r << 16) | (g << 8) | b;
    }

    private static void loadSinTable() {
        try {
            InputStream s = midlet.getClass()
                    .getResourceAsStream("/sin.dat");
            DataInputStream d = new DataInputStream(s);
            // 361 entries, one per degree from 0 to 360.
            sinTable = new short[361];
            for (int i = 0; i < 361; i++) {
                sinTable[i] = d.readShort();
            }
            d.close();
        } catch (Exception ex) {
            sinTable = null;
        }
    }

    /**
     * deg must not be negative, since % keeps the sign.
     */
    private static short sin(int deg) {
        deg = deg % 360;
        return sinTable[deg];
    }

    /**
     * Subtracts 90 and wraps once, so deg 0 reads entry 270.
     */
    private static short cos(int deg) {
        deg -= 90;
        if (deg < 0) {
            deg = (360 + deg);
        }
        deg = deg % 360;
        return sinTable[deg];
    }

    private static void releaseSinTable() {
        sinTable = null;
        System.gc();
    }

    /**
     * Does nothing unless idle. Input stays locked until endTransition. Without a font the bar is
     * 10 pixels high and animState 0 skips the dark fill.
     */
    public static void startTransition(int maximum) {
        if (idle) {
            animState = 1;
            progressTarget = maximum;
            progressPos = 0;
            idle = false;

            inputLocked = true;

            barWidth = canvasWidth >> 1;
            if (font != null) {
                barHeight = (font.height << 1) + 20;
            } else {
                barHeight = 10;
                animState = 0;
            }
            barX = (canvasWidth >> 1) - (barWidth >> 1);
            barY = (gameHeight >> 1) - (barHeight >> 1);
            highlightColor = 9221013;

            if (scene != null) {
                GameScreen.drawSplitBar(screenGraphics, font, " ", " ");

                PictoMIDlet.canvas.requestRepaint();
            }
        }
    }

    public static void advanceProgress() {
        if (!idle) {
            // In state 4 progressPos is the title's x position, so it is not bumped.
            if (animState != 4) {
                progressPos++;
            }
            if (PictoMIDlet.canvas.isShown()) {
                PictoMIDlet.canvas.requestRepaint();
            }
        }
    }

    public static void endTransition() {
        // While hidden or before the pending repaint, the end is deferred; the run loop calls this
        // again after showNotify.
        if (repaintNeeded || hidden) {
            resumeRequested = true;
        } else {
            if (!idle) {
                // The title scroll is left running and the state stays not idle; only input is
                // unlocked.
                if (animState != 4) {
                    progressPos = progressTarget;

                    PictoMIDlet.canvas.requestRepaint();
                    // Shows the full bar for 250 ms before the state is reset.
                    sleep(250);
                    progressTarget = -1;
                    progressPos = -1;
                    idle = true;
                }
            }
        }
        // Always unlocks input and drops any key pressed during the transition, even when the end
        // is deferred.
        inputLocked = false;
        pendingAction = 0;
    }
}
