/*
 * Draws the casino's top-level hub as a scrolling grid of tiles and passes the chosen tile's code
 * to app.hubAction. buildItems decides once, when the canvas is built, which tiles exist, using
 * the app's resume code, login token, admin flag and sound setting, and stores them as parallel
 * arrays of codes, titles and notes. layout writes width-dependent sizes into fields that move,
 * ensureVisible, pointerPressed and paint read, so it must run before them. sel and scrollRow
 * carry the selection and scroll position between key, pointer and paint calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class CasinoHubCanvas extends Canvas {
    private final MauMau app;
    private String[] codes, titles, notes;
    private int sel, cols, headerH, footerH, tileH, gap, scrollRow;
    private boolean roomy;
    private Font small, bold, title;

    CasinoHubCanvas(MauMau app) {
        this.app = app;
        buildItems();
    }

    private void buildItems() {
        Vector c = new Vector(), t = new Vector(), n = new Vector();
        // The resume tile exists only when a saved table code is present; it then takes slot 1 and
        // shifts every later tile's shortcut digit by one.
        if (app.resumeCode.length() > 0)
            add(c, t, n, "resume",
                    app.tr("Resume table", "Tisch fortsetzen", "Tafel hervatten", "Wznów stół"),
                    app.tr("Your saved live game", "Dein gespeichertes Spiel", "Je opgeslagen spel", "Zapisana gra"));
        add(c, t, n, "mm", "MauMau",
                app.tr("Classic online table", "Klassischer Online-Tisch", "Klassieke online tafel",
                        "Klasyczny stół online"));
        add(c, t, n, "bj", "Blackjack",
                app.tr("Play against the house", "Spiele gegen die Bank", "Speel tegen het huis", "Graj przeciw kasynu"));
        add(c, t, n, "pk", "Texas Hold'em",
                app.tr("Host or join a table", "Tisch erstellen oder beitreten", "Maak of betreed een tafel",
                        "Utwórz stół lub dołącz"));
        // Logged in, the note shows the chip count, or "?" while chips is negative; guests get a
        // rewards hint. The count is read here, so the note keeps the value from when the list was
        // built, while paint's header reads it afresh.
        add(c, t, n, "wallet", app.tr("Wallet", "Brieftasche", "Portemonnee", "Portfel"),
                app.token.length() > 0 ? ((app.chips < 0) ? "?" : Integer.toString(app.chips)) + " "
                        + app.tr("chips", "Chips", "fiches", "żetonów")
                        : app.tr("Konto rewards", "Konto-Belohnungen", "Konto-beloningen", "Nagrody Konto"));
        add(c, t, n, "shop", app.tr("Casino shop", "Casino-Laden", "Casino-winkel", "Sklep kasyna"),
                app.tr("Felts, backs and extras", "Filze, Rückseiten und Extras",
                        "Vilt, kaartachterkanten en extra's", "Stoły, rewersy i dodatki"));
        // The loadout tile appears only while a login token is held.
        if (app.token.length() > 0)
            add(c, t, n, "settings", app.tr("Loadout", "Ausstattung", "Uitrusting", "Wyposażenie"),
                    app.tr("Equip your table style", "Deinen Tischstil ausrüsten", "Kies je tafelstijl",
                            "Wybierz styl stołu"));
        // One slot switches between the "login" and "logout" codes on the token; when logged in
        // its title names the current user.
        add(c, t, n, app.token.length() > 0 ? "logout" : "login",
                app.token.length() > 0 ? (app.tr("Konto: ", "Konto: ", "Konto: ", "Konto: ") + app.myUser)
                        : app.tr("Konto login", "Konto-Anmeldung", "Konto-login", "Logowanie Konto"),
                app.token.length() > 0
                        ? app.tr("Select to log out", "Zum Abmelden auswählen", "Kies om uit te loggen",
                                "Wybierz, aby się wylogować")
                        : app.tr("Sync chips and unlocks", "Chips und Extras synchronisieren",
                                "Synchroniseer fiches en extra's", "Synchronizuj żetony i dodatki"));
        if (app.isAdmin)
            add(c, t, n, "admin", "Admin",
                    app.tr("Casino controls", "Casino-Steuerung", "Casino-beheer", "Sterowanie kasynem"));
        // The title shows the sound state at the moment the list is built.
        add(c, t, n, "sound",
                app.tr("Sound", "Ton", "Geluid", "Dźwięk") + ": "
                        + (app.soundOn ? app.tr("On", "An", "Aan", "Włączony")
                        : app.tr("Off", "Aus", "Uit", "Wyłączony")),
                app.tr("Toggle table audio", "Tischton umschalten", "Tafelgeluid wisselen", "Przełącz dźwięk stołu"));
        add(c, t, n, "soundtest",
                app.tr("Sound test", "Tontest", "Geluidstest", "Test dźwięku"),
                app.tr("Check this handset", "Dieses Gerät prüfen", "Controleer dit toestel", "Sprawdź ten telefon"));
        add(c, t, n, "help", app.tr("How to play", "Spielanleitung", "Speluitleg", "Jak grać"),
                app.tr("Rules and keypad guide", "Regeln und Tastenhilfe", "Regels en toetsen", "Zasady i klawisze"));
        // The three vectors were filled in step by add, so the arrays share indexes; the list
        // holds at least 9 tiles (guest, no resume, no admin) and at most 12.
        codes = strings(c);
        titles = strings(t);
        notes = strings(n);
    }

    private static void add(Vector c, Vector t, Vector n, String code, String title, String note) {
        c.addElement(code);
        t.addElement(title);
        n.addElement(note);
    }

    private static String[] strings(Vector v) {
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    private void layout() {
        // cols is set here before ensureVisible divides by it; until the first layout it is still
        // 0.
        roomy = getWidth() >= 300;
        cols = roomy ? 2 : 1;
        gap = roomy ? 8 : 4;
        headerH = roomy ? 72 : 48;
        footerH = roomy ? 24 : 18;
        tileH = roomy ? 55 : 38;
        small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, roomy ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, roomy ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, roomy ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        ensureVisible();
    }

    private int visibleRows() {
        // Rows that fit under the header and above the footer; e.g. roomy and 360 high gives
        // (360-72-24-8)/(55+8) = 4, and never less than one.
        int rows = (getHeight() - headerH - footerH - gap) / (tileH + gap);
        return rows < 1 ? 1 : rows;
    }

    private void ensureVisible() {
        int row = sel / cols, visible = visibleRows();
        if (row < scrollRow)
            scrollRow = row;
        if (row >= scrollRow + visible)
            scrollRow = row - visible + 1;
        if (scrollRow < 0)
            scrollRow = 0;
    }

    private void move(int dx, int dy) {
        // keyPressed does not run layout, so this refreshes cols; without it a key before the
        // first paint would divide by zero.
        layout();
        int row = sel / cols, col = sel % cols;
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
        // A partly filled last row can push the index past the end, so it is clamped to the last
        // tile.
        if (n >= codes.length)
            n = codes.length - 1;
        if (n != sel) {
            sel = n;
            ensureVisible();
            repaint();
        }
    }

    private void open() {
        if (sel >= 0 && sel < codes.length)
            app.hubAction(codes[sel]);
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException on an invalid key code; action then
            // stays 0 and only the digit checks can match.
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
        else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            // Keys 1 to 9 map to tiles 0 to 8, matching the digits drawn on the tiles; a digit
            // beyond the list is ignored, and tiles from the tenth on have no shortcut.
            int n = keyCode - Canvas.KEY_NUM1;
            if (n < codes.length) {
                sel = n;
                open();
            }
        }
    }

    /**
     * Held keys repeat only vertical moves, so holding the pad scrolls the list but never repeats
     * a sideways step or opens a tile.
     */
    protected void keyRepeated(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (action == UP)
            move(0, -1);
        else if (action == DOWN)
            move(0, 1);
    }

    protected void pointerPressed(int x, int y) {
        layout();
        // Taps on the header or footer bands are ignored.
        if (y < headerH || y >= getHeight() - footerH)
            return;
        int col = roomy ? (x < getWidth() / 2 ? 0 : 1) : 0;
        // Screen row plus scrollRow gives the grid row; e.g. not roomy, y = 100 gives
        // (100-48)/(38+4) = 1.
        int row = ((y - headerH) / (tileH + gap)) + scrollRow;
        int n = row * cols + col;
        // A tap on the empty half of a partly filled last row lands past the end and does nothing.
        if (n >= 0 && n < codes.length) {
            sel = n;
            repaint();
            open();
        }
    }

    public void paint(Graphics g) {
        layout();
        int w = getWidth(), h = getHeight();
        g.setColor(0x030705);
        g.fillRect(0, 0, w, h);
        g.setColor(0x0A5A2A);
        g.fillRect(0, 0, w, headerH);
        // Draws a lighter line every 6 pixels across the header band for a striped look.
        for (int y = 0; y < headerH; y += 6) {
            g.setColor(0x0C6E34);
            g.drawLine(0, y, w, y);
        }
        CasinoSkin.mark(g, roomy ? 16 : 10, roomy ? 34 : 24, roomy ? 12 : 8);
        int tx = roomy ? 42 : 27;
        g.setFont(bold);
        g.setColor(0xD8FFE1);
        g.drawString("CARDWORKS", tx, roomy ? 7 : 4, Graphics.TOP | Graphics.LEFT);
        g.setFont(title);
        g.setColor(0xFFD700);
        g.drawString(app.tr("MauMau Casino", "MauMau Casino", "MauMau Casino", "Kasyno MauMau"), tx,
                roomy ? 29 : 19, Graphics.TOP | Graphics.LEFT);
        // The account line and version appear only on wide screens, to the right of the title.
        if (roomy) {
            g.setFont(small);
            g.setColor(0xBFE8BF);
            String who = app.token.length() > 0
                    ? (app.myUser + "  " + ((app.chips < 0) ? "?" : Integer.toString(app.chips)) + " chips")
                    : app.tr("Guest table", "Gasttisch", "Gasttafel", "Stół gościa");
            g.drawString(CasinoSkin.fit(who, small, w - tx - 10), w - 8, 8, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0xFFB020);
            g.drawString("v" + MauMau.VER, w - 8, 31, Graphics.TOP | Graphics.RIGHT);
        }
        // Total grid rows, rounded up; e.g. 11 tiles in 2 columns gives (11+1)/2 = 6.
        int rows = (codes.length + cols - 1) / cols;
        int first = scrollRow * cols;
        // One row beyond the visible count is drawn so a partly visible row still shows; the
        // footer painted later covers any overflow.
        int last = Math.min(codes.length, (scrollRow + visibleRows() + 1) * cols);
        int width = (w - gap * (cols + 1)) / cols;
        for (int i = first; i < last; i++) {
            int row = i / cols - scrollRow;
            int col = i % cols;
            drawTile(g, i, gap + col * (width + gap), headerH + gap + row * (tileH + gap), width, tileH,
                    i == sel);
        }
        // The gold triangle just under the header appears while rows are hidden above.
        if (scrollRow > 0) {
            g.setColor(0xFFD700);
            g.fillTriangle(w - 12, headerH + 3, w - 4, headerH + 3, w - 8, headerH - 3);
        }
        // The second triangle, just above the footer, appears while rows remain below the window.
        if (scrollRow + visibleRows() < rows) {
            int fy = h - footerH - 4;
            g.setColor(0xFFD700);
            g.fillTriangle(w - 12, fy - 5, w - 4, fy - 5, w - 8, fy + 1);
        }
        g.setColor(0x07130C);
        g.fillRect(0, h - footerH, w, footerH);
        g.setFont(small);
        g.setColor(0xBFE8BF);
        g.drawString(roomy ? app.tr("Trackpad / touch: open", "Trackpad / Touch: öffnen", "Trackpad / touch: openen",
                "Trackpad / dotyk: otwórz")
                : app.tr("D-pad + 5: open", "D-Pad + 5: öffnen", "D-pad + 5: openen", "D-pad + 5: otwórz"), w / 2,
                h - footerH + (footerH - small.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws one tile inside the given box; the active tile gets a darker fill, a gold border and a
     * gold bar down its left edge, and its icon, title and note are drawn in brighter colours.
     */
    private void drawTile(Graphics g, int i, int x, int y, int width, int height, boolean active) {
        int radius = roomy ? 12 : 7;
        g.setColor(active ? 0x173D25 : 0x0B1C12);
        g.fillRoundRect(x, y, width, height, radius, radius);
        g.setColor(active ? 0xFFD700 : 0x2C6A3B);
        g.drawRoundRect(x, y, width, height, radius, radius);
        if (active) {
            g.setColor(0xFFD700);
            g.fillRoundRect(x + 1, y + 1, roomy ? 5 : 3, height - 2, 4, 4);
        }
        // The icon sits at a fixed inset from the left, centred vertically, and the text column
        // starts right of it.
        int ix = x + (roomy ? 24 : 17), iy = y + height / 2;
        CasinoSkin.icon(g, codes[i], ix, iy, roomy ? 12 : 8, active);
        int tx = x + (roomy ? 47 : 32);
        g.setFont(bold);
        g.setColor(active ? 0xFFFFFF : 0xD8FFE1);
        g.drawString(CasinoSkin.fit(titles[i], bold, width - (tx - x) - 7), tx, y + (roomy ? 7 : 4),
                Graphics.TOP | Graphics.LEFT);
        g.setFont(small);
        g.setColor(active ? 0xFFE9A0 : 0x82A98B);
        g.drawString(CasinoSkin.fit(notes[i], small, width - (tx - x) - 7), tx, y + (roomy ? 30 : 20),
                Graphics.TOP | Graphics.LEFT);
        // Shortcut digit for the first nine tiles
        if (i < 9) {
            g.setFont(small);
            g.setColor(active ? 0xFFD700 : 0x527A5B);
            g.drawString(Integer.toString(i + 1), x + width - 5, y + 3, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
