/*
 * Shows the second-level menu for one card game as a grid of tiles and hands the chosen action
 * code to app.gameAction. The constructor fills three parallel arrays (codes, labels, notes) that
 * share one index; sel points into them and scrollRow is the first grid row on screen. keyPressed,
 * pointerPressed and paint each call layout first, so sizes and fonts match the current canvas
 * before any move, hit test or draw. Selection changes go through move and ensureVisible, which
 * keep the selected row inside the visible window.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class CasinoGameMenuCanvas extends Canvas {
    private final MauMau app;
    private final String game, title;
    private String[] codes, labels, notes;
    private int sel, scrollRow;
    private boolean roomy;
    private Font small, bold, big;

    CasinoGameMenuCanvas(MauMau app, String game) {
        this.app = app;
        this.game = game;
        // Any code other than "bj" or "pk" gets the MauMau title, and only "bj" gets the
        // three-entry menu, so "pk" and every other code share the four-entry table menu.
        title = game.equals("bj") ? "Blackjack" : game.equals("pk") ? "Texas Hold'em" : "MauMau";
        if (game.equals("bj")) {
            codes = new String[] { "play", "chips", "wins" };
            labels = new String[] { app.tr("Deal a hand", "Karten geben", "Kaarten delen", "Rozdaj karty"),
                    app.tr("Chip ranking", "Chip-Rangliste", "Ficheranglijst", "Ranking żetonów"),
                    app.tr("Win ranking", "Siegrangliste", "Overwinningen", "Ranking wygranych") };
            notes = new String[] { app.tr("Choose your stake", "Einsatz wählen", "Kies je inzet", "Wybierz stawkę"),
                    app.tr("The richest players", "Die reichsten Spieler", "De rijkste spelers", "Najbogatsi gracze"),
                    app.tr("The sharpest players", "Die besten Spieler", "De beste spelers", "Najlepsi gracze") };
        } else {
            codes = new String[] { "new", "join", "chips", "wins" };
            labels = new String[] { app.tr("New table", "Neuer Tisch", "Nieuwe tafel", "Nowy stół"),
                    app.tr("Join table", "Tisch beitreten", "Tafel betreden", "Dołącz do stołu"),
                    app.tr("Chip ranking", "Chip-Rangliste", "Ficheranglijst", "Ranking żetonów"),
                    app.tr("Win ranking", "Siegrangliste", "Overwinningen", "Ranking wygranych") };
            notes = new String[] { app.tr("Host a fresh game", "Neues Spiel erstellen", "Start een nieuw spel",
                    "Utwórz nową grę"),
                    app.tr("Enter a table code", "Tischcode eingeben", "Voer tafelcode in", "Wpisz kod stołu"),
                    app.tr("The richest players", "Die reichsten Spieler", "De rijkste spelers", "Najbogatsi gracze"),
                    app.tr("The sharpest players", "Die besten Spieler", "De beste spelers", "Najlepsi gracze") };
        }
    }

    private void layout() {
        // At 300 pixels wide or more the menu uses two columns and larger fonts and spacing; every
        // size helper branches on this flag, so it must be set before they are called.
        roomy = getWidth() >= 300;
        small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, roomy ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, roomy ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, roomy ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        ensureVisible();
    }

    private int cols() {
        return roomy ? 2 : 1;
    }

    private int header() {
        return roomy ? 82 : 58;
    }

    private int gap() {
        return roomy ? 10 : 5;
    }

    private int cellH() {
        return roomy ? 78 : 48;
    }

    private int footer() {
        return roomy ? 22 : 17;
    }

    private int visibleRows() {
        // Counts the rows that fit between header and footer, each a cell plus its gap, after one
        // leading gap; e.g. roomy and 480 high gives (480-82-22-10)/(78+10) = 4. The result is
        // never below one.
        int rows = (getHeight() - header() - footer() - gap()) / (cellH() + gap());
        return rows < 1 ? 1 : rows;
    }

    private void ensureVisible() {
        // Scrolls only as far as needed: up when the selected row is above the window, down when
        // it is below it.
        int row = sel / cols(), visible = visibleRows();
        if (row < scrollRow)
            scrollRow = row;
        if (row >= scrollRow + visible)
            scrollRow = row - visible + 1;
        if (scrollRow < 0)
            scrollRow = 0;
    }

    private void move(int dx, int dy) {
        int cols = cols(), row = sel / cols, col = sel % cols;
        int last = (codes.length - 1) / cols;
        if (dx < 0 && col > 0)
            col--;
        else if (dx > 0 && col < cols - 1)
            col++;
        if (dy < 0 && row > 0)
            row--;
        else if (dy > 0 && row < last)
            row++;
        int n = row * cols + col;
        // A partly filled last row can push the index past the end; e.g. 3 entries in 2 columns,
        // moving down from index 1 gives 3, which is clamped to 2.
        if (n >= codes.length)
            n = codes.length - 1;
        if (n != sel) {
            sel = n;
            ensureVisible();
            repaint();
        }
    }

    private void open() {
        app.gameAction(codes[sel]);
    }

    protected void keyPressed(int keyCode) {
        layout();
        int action = 0;
        // getGameAction throws IllegalArgumentException for an invalid key code, so such keys keep
        // action 0 and reach only the digit checks.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (action == UP)
            move(0, -1);
        else if (action == DOWN)
            move(0, 1);
        else if (action == LEFT)
            move(-1, 0);
        else if (action == RIGHT)
            move(1, 0);
        else if (action == FIRE || keyCode == Canvas.KEY_NUM5)
            open();
        else if (keyCode == Canvas.KEY_NUM0)
            app.buildMenu();
        else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM4) {
            // The numeric key codes are consecutive character values, so key 1 maps to entry 0;
            // with three entries, key 4 gives index 3 and is ignored.
            int n = keyCode - Canvas.KEY_NUM1;
            if (n < codes.length) {
                sel = n;
                open();
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        layout();
        int top = header(), gap = gap(), cols = cols(), cellH = cellH();
        if (y < top || y >= getHeight() - footer())
            return;
        // Two columns split at the midpoint of the width, so each gap counts toward the cell it
        // borders.
        int col = roomy ? (x < getWidth() / 2 ? 0 : 1) : 0;
        // Screen row plus scrollRow gives the grid row; e.g. not roomy, y = 120 gives
        // (120-58)/(48+5) = 1, the second entry when scrollRow is 0.
        int row = ((y - top) / (cellH + gap)) + scrollRow;
        int n = row * cols + col;
        // A tap on the empty half of a partly filled last row gives an index past the end and does
        // nothing.
        if (n >= 0 && n < codes.length) {
            sel = n;
            repaint();
            open();
        }
    }

    public void paint(Graphics g) {
        layout();
        int w = getWidth(), h = getHeight(), top = header(), gap = gap(), cols = cols();
        // Cells share what is left after cols+1 gaps; e.g. 320 wide and roomy gives (320-30)/2 =
        // 145.
        int width = (w - gap * (cols + 1)) / cols, cellH = cellH(), radius = roomy ? 14 : 8;
        g.setColor(0x030705);
        g.fillRect(0, 0, w, h);
        g.setColor(0x0A5A2A);
        g.fillRect(0, 0, w, top);
        CasinoSkin.mark(g, roomy ? 18 : 11, roomy ? 40 : 28, roomy ? 13 : 8);
        g.setFont(bold);
        g.setColor(0xD8FFE1);
        g.drawString("CARDWORKS", roomy ? 47 : 29, roomy ? 8 : 5, Graphics.TOP | Graphics.LEFT);
        g.setFont(big);
        g.setColor(0xFFD700);
        g.drawString(title, roomy ? 47 : 29, roomy ? 33 : 23, Graphics.TOP | Graphics.LEFT);
        g.setFont(small);
        g.setColor(0xFFB020);
        g.drawString(app.tr("SELECT A TABLE", "TISCH WÄHLEN", "KIES EEN TAFEL", "WYBIERZ STÓŁ"), w - 7, roomy ? 50 : 37,
                Graphics.TOP | Graphics.RIGHT);
        // One row beyond the visible count is drawn so a partly visible row still shows; the
        // footer painted afterwards covers whatever spills into it.
        int first = scrollRow * cols, last = Math.min(codes.length, (scrollRow + visibleRows() + 1) * cols);
        for (int i = first; i < last; i++) {
            int row = i / cols - scrollRow, col = i % cols;
            int x = gap + col * (width + gap), y = top + gap + row * (cellH + gap), iy = y + cellH / 2;
            g.setColor(i == sel ? 0x173D25 : 0x0B1C12);
            g.fillRoundRect(x, y, width, cellH, radius, radius);
            g.setColor(i == sel ? 0xFFD700 : 0x2C6A3B);
            g.drawRoundRect(x, y, width, cellH, radius, radius);
            CasinoSkin.icon(g, codes[i], x + (roomy ? 30 : 20), iy, roomy ? 14 : 9, i == sel);
            int tx = x + (roomy ? 58 : 38);
            g.setFont(bold);
            g.setColor(i == sel ? 0xFFFFFF : 0xD8FFE1);
            g.drawString(CasinoSkin.fit(labels[i], bold, width - (tx - x) - 8), tx, y + (roomy ? 13 : 7),
                    Graphics.TOP | Graphics.LEFT);
            g.setFont(small);
            g.setColor(i == sel ? 0xFFE9A0 : 0x82A98B);
            g.drawString(CasinoSkin.fit(notes[i], small, width - (tx - x) - 8), tx, y + (roomy ? 42 : 26),
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x07130C);
        g.fillRect(0, h - footer(), w, footer());
        g.setFont(small);
        g.setColor(0x82A98B);
        g.drawString(app.tr("0 = casino home", "0 = Casino-Start", "0 = casino-start", "0 = strona kasyna"), w / 2,
                h - footer() + (footer() - small.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
