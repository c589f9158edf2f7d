import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen manager: builds the screens, turns the page from one to the next, paints the current
 * one and takes its keys. Left soft key arrives as -7, the right one as -6.
 */
public final class GameScreen implements Constants, Theme {
    // Main menu rows, each the index of its label in PictoCanvas.strings
    static final int PLAY = 12, NAMES = 13, SCORES = 14, SOUND = 15, VIBRATION = 17, RESET = 19,
            HELP = 21, MORE = 22, BUY = 25, EXIT = 26;
    // The palette colour of the pages
    static final int PAGE = 4;

    public static int screenWidth, screenHeight, gameAreaHeight;
    public static BitmapFont fontSmall;

    public Menu currentScreen, menuScreen, menuHighScores, entryScreen, playScreen, resultScreen,
            textScreen;
    public String[] rows = new String[0];
    /**
     * The selected row of a menu, or the first row shown of a text page.
     */
    public int cursor;
    public boolean transitioning, playNext;
    public long lastFrameTime, transitionDeadline, timerEnd;
    public int stageHeight, elapsed, roundTime, stepTime;
    public Banner banner;
    public Image screenBuffer;
    public TextInput input;

    public GameScreen(PictoCanvas canvas) {
        fontSmall = new BitmapFont(0);
        fontSmall.recolor(0, 0xffffff);
        PictoCanvas.opponent = new Opponent();
    }

    public void buildScreens() {
        String[] s = PictoCanvas.strings;
        int[] items = {PLAY, NAMES, SCORES, SOUND, VIBRATION, RESET, HELP, MORE, BUY, EXIT};
        int n = 0;
        for (int i = 0; i < items.length; i++)
            if (!(items[i] == MORE && PictoCanvas.moreGamesMode == 0
                    || items[i] == BUY && PictoCanvas.buyUri == null))
                items[n++] = items[i];
        int[] shown = new int[n];
        System.arraycopy(items, 0, shown, 0, n);

        menuScreen = new Menu(0, s[29], shown);
        // Until a language is chosen the high scores screen lists the languages
        menuHighScores = PictoCanvas.language < 0 ? new Menu(0, s[10], new int[] {5, 6, 7, 8, 9})
                : new Menu(1, s[14], null);
        entryScreen = new Menu(2, null, null);
        resultScreen = new Menu(3, null, null);
        playScreen = new Menu(4, null, null);
        textScreen = new Menu(1, null, null);
    }

    /**
     * Keeps the page on screen in screenBuffer, for the page turn that the run loop starts.
     */
    public void showScreen(Menu screen) {
        if (screenBuffer == null)
            screenBuffer = Image.createImage(screenWidth, screenHeight);
        screenBuffer.getGraphics().drawImage(PictoCanvas.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        currentScreen = screen;
        cursor = 0;
        fill();
        PictoCanvas.pendingStart = true;
    }

    /**
     * Sets rows to the current screen's lines: a menu's labels or the top ten.
     */
    void fill() {
        Menu m = currentScreen;
        String[] s = PictoCanvas.strings;
        if (m.items != null) {
            rows = new String[m.items.length];
            for (int i = 0; i < rows.length; i++) {
                int id = m.items[i];
                if (id == SOUND && !PictoCanvas.soundOn || id == VIBRATION && !PictoCanvas.vibrationOn)
                    id++;
                rows[i] = s[id];
            }
        } else if (m == menuHighScores) {
            Vector v = PictoCanvas.loadTopTen(5);
            rows = new String[v.size()];
            for (int i = 0; i < rows.length; i++) {
                ScoreEntry e = (ScoreEntry) v.elementAt(i);
                rows[i] = (i + 1) + ". " + e.name + "  " + e.score;
            }
        } else {
            rows = new String[0];
        }
    }

    /**
     * Shows a text page, wrapped to the screen.
     */
    void showPage(String heading, String text) {
        textScreen.heading = heading;
        showScreen(textScreen);
        char[] c = PictoCanvas.font.wrap(text, screenWidth - 8);
        String t = new String(c);
        Vector v = new Vector();
        for (int start = 0, end; start <= t.length(); start = end + 1) {
            end = t.indexOf('\n', start);
            if (end < 0)
                end = t.length();
            v.addElement(t.substring(start, end));
        }
        rows = new String[v.size()];
        v.copyInto(rows);
    }

    /**
     * Starts the text input for the name board row nameRow. With preset set it holds the row's
     * saved name, or the default player name, until the first key replaces it.
     */
    public void showInputBox(boolean preset) {
        input = new TextInput(0, 11, input == null ? 0 : input.mode);
        if (preset) {
            input.text = PictoCanvas.readRow(PictoCanvas.nameRow);
            if (input.text.length() == 0)
                input.text = PictoCanvas.strings[23] + (PictoCanvas.nameRow + 1);
        }
    }

    /**
     * The name entry for the name board row, stage 4; preset as for showInputBox.
     */
    void startEntry(int row, boolean preset) {
        PictoCanvas.stage = 4;
        PictoCanvas.nameRow = row;
        entryScreen.heading = PictoCanvas.strings[entryHeadings[row]];
        showInputBox(preset);
        showScreen(entryScreen);
    }

    void endEntry() {
        PictoCanvas.stage = -1;
        PictoCanvas.saveProgress();
        if (playNext)
            startPlay();
        else
            showScreen(menuScreen);
    }

    /**
     * A game of one team per named row of the name board; with no names the name entry comes
     * first.
     */
    void startPlay() {
        Vector teams = new Vector();
        for (int i = 0; i < PictoCanvas.nameBoard.length; i++) {
            String name = PictoCanvas.readRow(i);
            if (name.length() > 0) {
                ScoreEntry e = new ScoreEntry(name);
                e.eligible = true;
                teams.addElement(e);
            }
        }
        playNext = teams.size() == 0;
        if (playNext) {
            startEntry(0, true);
            return;
        }
        PictoCanvas.candidates = teams;
        PictoCanvas.stage = 5;
        PictoCanvas.aiEnabled = true;
        PictoCanvas.roundCount = 0;
        PictoCanvas.stopSound();
        nextTurn();
    }

    /**
     * The run loop starts the round once the page has turned.
     */
    void nextTurn() {
        PictoCanvas.opponent.team = PictoCanvas.pickFreeSlot();
        PictoCanvas.opponent.thinking = true;
        showScreen(playScreen);
    }

    void endRound(boolean guessed) {
        ScoreEntry team = (ScoreEntry) PictoCanvas.candidates.elementAt(PictoCanvas.opponent.team);
        if (guessed)
            team.score += (roundTime - elapsed) / 1000;
        else
            PictoCanvas.vibrateIfEnabled(500);
        PictoCanvas.opponent.ready = false;
        timerEnd = System.currentTimeMillis();

        resultScreen.heading = PictoCanvas.strings[guessed ? 48 : 37];
        showScreen(resultScreen);
        Vector v = PictoCanvas.sortByScore(PictoCanvas.candidates);
        rows = new String[v.size() + 2];
        rows[0] = banner.word;
        rows[1] = "";
        for (int i = 0; i < v.size(); i++) {
            ScoreEntry e = (ScoreEntry) v.elementAt(i);
            rows[i + 2] = e.name + "  " + e.score;
        }
    }

    /**
     * Puts every team's score into the top ten of the game's stage and shows it.
     */
    void endGame() {
        Vector top = PictoCanvas.loadTopTen(PictoCanvas.stage);
        for (int i = 0; i < PictoCanvas.candidates.size(); i++)
            top.addElement(PictoCanvas.candidates.elementAt(i));
        top = PictoCanvas.sortByScore(top);
        while (top.size() > 10)
            top.removeElementAt(10);
        PictoCanvas.saveTopTen(top, PictoCanvas.stage);

        PictoCanvas.stage = -1;
        PictoCanvas.aiEnabled = false;
        showScreen(menuHighScores);
        PictoCanvas.playSound("theme", true);
    }

    public void handleKey(int k) {
        Menu m = currentScreen;
        if (k == 0)
            return;
        if (m.kind == 2)
            entryKey(k);
        else if (m.kind == 3) {
            // A second's grace, so a key held at the end of the round is not taken here
            if (k == -7 && System.currentTimeMillis() > timerEnd + 1000)
                nextTurn();
            else if (k == -6)
                endGame();
        } else if (m.kind == 4)
            playKey(k);
        else if (k == Canvas.UP || k == Canvas.DOWN) {
            cursor += k == Canvas.UP ? -1 : 1;
            if (m.kind == 0)
                cursor = (cursor + rows.length) % rows.length;
            else
                cursor = Math.max(0, Math.min(cursor, rows.length - 1));
        } else if (k == -6) {
            if (m != menuScreen && PictoCanvas.language >= 0)
                showScreen(menuScreen);
        } else if (m.kind == 0 && (k == -7 || k == Canvas.FIRE || k == Canvas.KEY_NUM5))
            choose(m.items[cursor]);
    }

    void choose(int id) {
        String[] s = PictoCanvas.strings;
        switch (id) {
        case PLAY:
            startPlay();
            break;
        case NAMES:
            playNext = false;
            startEntry(0, true);
            break;
        case SCORES:
            showScreen(menuHighScores);
            break;
        case SOUND:
            PictoCanvas.soundOn = !PictoCanvas.soundOn;
            PictoCanvas.saveProgress();
            if (PictoCanvas.soundOn)
                PictoCanvas.playSound("theme", true);
            else
                PictoCanvas.stopSound();
            fill();
            break;
        case VIBRATION:
            PictoCanvas.vibrationOn = !PictoCanvas.vibrationOn;
            PictoCanvas.saveProgress();
            PictoCanvas.vibrateIfEnabled(200);
            fill();
            break;
        case RESET:
            // resetSave steps the bar 17 times
            PictoCanvas.startTransition(17);
            PictoCanvas.resetSave();
            PictoCanvas.saveProgress();
            PictoCanvas.endTransition();
            fill();
            break;
        case HELP:
            showPage(s[HELP], s[30] + "\n\n" + s[40]);
            break;
        case MORE:
            if (PictoCanvas.moreGamesMode == 1)
                request(PictoCanvas.moreGamesUri);
            else
                showPage(s[MORE], s[31]);
            break;
        case BUY:
            request(PictoCanvas.buyUri);
            break;
        case EXIT:
            PictoCanvas.running = false;
            break;
        default:
            // One of the languages, 5 to 9: loads its strings and goes on to the main menu
            PictoCanvas.language = id - 5;
            PictoCanvas.saveProgress();
            PictoCanvas.startTransition(12 + 133);
            PictoCanvas.loadStrings(true);
            PictoCanvas.endTransition();
            PictoCanvas.openMenu();
        }
    }

    void request(String uri) {
        try {
            PictoCanvas.midlet.platformRequest(uri);
        } catch (Exception e) {
        }
    }

    /**
     * # switches the input mode, the left soft key stores the row and goes on to the next one; an
     * empty row, the fifth one or the right soft key ends the session.
     */
    void entryKey(int k) {
        if (k == Canvas.KEY_POUND) {
            input.mode = (input.mode + 1) % 3;
        } else if (k == -7) {
            input.commitPending();
            String t = input.text;
            char[] row = PictoCanvas.nameBoard[PictoCanvas.nameRow];
            for (int i = 0; i < row.length; i++)
                row[i] = i < t.length() ? t.charAt(i) : 0;
            if (t.length() > 0 && PictoCanvas.nameRow + 1 < entryHeadings.length)
                startEntry(PictoCanvas.nameRow + 1, true);
            else
                endEntry();
        } else if (k == -6) {
            endEntry();
        } else {
            input.handleKey(k);
        }
    }

    /**
     * The left soft key ends the round's title, then means "guessed"; the right one pauses. While
     * paused the left one resumes and the right one ends the game.
     */
    void playKey(int k) {
        Opponent o = PictoCanvas.opponent;
        if (!PictoCanvas.idle) {
            if (k == -7)
                PictoCanvas.idle = true;
        } else if (o.ready) {
            if (k == -7)
                endRound(true);
            else if (k == -6)
                PictoCanvas.pauseOpponent();
        } else if (!o.thinking) {
            if (k == -7) {
                o.ready = PictoCanvas.aiReady;
                lastFrameTime = System.currentTimeMillis();
            } else if (k == -6) {
                endGame();
            }
        }
    }

    public void paint(Graphics g) {
        String[] s = PictoCanvas.strings;
        BitmapFont f = PictoCanvas.font;
        Opponent o = PictoCanvas.opponent;
        String left = " ", right = " ";

        // The round's clock runs only while the pad is ready and no title shows
        long now = System.currentTimeMillis();
        if (currentScreen == playScreen && o.ready && PictoCanvas.idle) {
            elapsed += now - lastFrameTime;
            if (elapsed >= o.delay && !o.hurried) {
                o.hurried = true;
                PictoCanvas.vibrateIfEnabled(300);
                PictoCanvas.addMessage(s[38], false);
            }
            if (elapsed >= roundTime)
                endRound(false);
        }
        lastFrameTime = now;

        Menu m = currentScreen;
        g.setClip(0, 0, screenWidth, gameAreaHeight);
        paintBackground(g, PAGE, 0);
        int y = ((Sprite) PictoCanvas.imageCache.get("spiral")).offsetY + 4;
        if (m.kind == 4) {
            int t = roundTime - elapsed;
            g.setColor(0xffffff);
            if (t > 10000) {
                g.fillRect(2, 3, (t - 10000 + stepTime - 1) / stepTime, 7);
                g.drawRect(2, 3, 38, 7);
            } else {
                fontSmall.drawString(g, "" + (t + 999) / 1000, 2, 1, 0);
            }
            PictoCanvas.drawMessages(g, fontSmall, 44, 0, screenWidth - 46, fontSmall.lineHeight);
            if (o.ready) {
                left = s[35];
                right = s[36];
            } else if (!o.thinking) {
                f.drawString(g, s[32], screenWidth >> 1, screenHeight >> 1, 3);
                left = s[33];
                right = s[34];
            }
        } else {
            if (m.heading != null) {
                f.drawString(g, m.heading, screenWidth >> 1, y, 1);
                y += f.lineHeight + 4;
            }
            if (m.kind == 2) {
                input.paint(g, f, f, y + 4);
                fontSmall.drawString(g, s[44 + input.mode], screenWidth >> 1, y + f.lineHeight + 10, 1);
                left = s[43];
                right = s[28];
            } else if (m.kind == 3) {
                left = s[39];
                right = s[34];
            } else if (m == menuHighScores && PictoCanvas.language < 0) {
                left = s[11];
            } else {
                left = m.kind == 0 ? s[27] : " ";
                right = m == menuScreen ? " " : s[28];
            }
            int visible = (screenHeight - y) / f.lineHeight;
            int first = m.kind == 0 ? Math.max(0, cursor - visible + 1) : cursor;
            for (int i = first; i < rows.length && i < first + visible; i++, y += f.lineHeight) {
                if (m.kind == 0 && i == cursor)
                    drawRoundedPanel(g, 6, y - 1, screenWidth - 12, f.lineHeight + 1, CURSOR, PAD, -1, -1, -1);
                f.drawString(g, rows[i], screenWidth >> 1, y, 1);
            }
        }
        drawSplitBar(g, fontSmall, left, right);

        // The old page peels off upwards and uncovers the new one
        if (transitioning) {
            long t = transitionDeadline - now;
            stageHeight = t > 0 ? (int) (t * screenHeight / 750) : 0;
            if (stageHeight <= 0 || screenBuffer == null) {
                transitioning = false;
            } else {
                g.setClip(0, 0, screenWidth, stageHeight);
                g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screenWidth, gameAreaHeight);
                Sprite peel = (Sprite) PictoCanvas.imageCache.get("page_peel");
                for (int x = 0; x < screenWidth; x += peel.width)
                    peel.draw(g, x, stageHeight - peel.offsetY, (int) ((750 - t) * 4 / 750));
            }
        }
    }

    /**
     * The soft key strip below the play area.
     */
    public static void drawSplitBar(Graphics g, BitmapFont font, String leftLabel, String rightLabel) {
        int h = gameAreaHeight - screenHeight, y = screenHeight + (h >> 1);
        g.setClip(0, screenHeight, screenWidth, h);
        g.setColor(STRIP);
        g.fillRect(0, screenHeight, screenWidth, h);
        g.setColor(PAD);
        g.drawLine(0, screenHeight, screenWidth, screenHeight);
        g.drawLine(screenWidth >> 1, screenHeight + 3, screenWidth >> 1, gameAreaHeight - 3);
        font.drawString(g, leftLabel, 3, y, 2);
        font.drawString(g, rightLabel, screenWidth - 3 - font.stringWidth(rightLabel), y, 2);
        g.setClip(0, 0, screenWidth, gameAreaHeight);
    }

    /**
     * The page from y down, in palette colour colourIndex shaded darker towards the bottom, with
     * the spiral across its top.
     */
    public static void paintBackground(Graphics g, int colourIndex, int y) {
        for (int i = y; i < gameAreaHeight; i += 8) {
            g.setColor(PictoCanvas.adjustBrightness(palette[colourIndex],
                    -0x20 - (i - y) * 0x60 / gameAreaHeight));
            g.fillRect(0, i, screenWidth, 8);
        }
        Sprite spiral = (Sprite) PictoCanvas.imageCache.get("spiral");
        for (int x = 0; x < screenWidth; x += spiral.width)
            spiral.draw(g, x, y, 0);
    }

    /**
     * a is the colour of a shadow below and right of the panel, b of a second border inside the
     * first and c of a highlight over its top third; -1 leaves each out.
     */
    public static void drawRoundedPanel(Graphics g, int x, int y, int w, int h, int fill, int border,
            int a, int b, int c) {
        if (a != -1) {
            g.setColor(a);
            g.fillRoundRect(x + 2, y + 2, w, h, 8, 8);
        }
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, 8, 8);
        if (c != -1) {
            g.setColor(c);
            g.fillRoundRect(x + 2, y + 2, w - 4, h / 3, 6, 6);
        }
        g.setColor(border);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
        if (b != -1) {
            g.setColor(b);
            g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 6, 6);
        }
    }
}
