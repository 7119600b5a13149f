/*
 * Draws the in-game table and turns key presses and taps into moves on the shared game object,
 * whose hand, turn, player id and playable test drive both painting and input. paint lays out the
 * header, opponents' card counts, the discard pile, an optional Draw/Chat bar and a wrapped hand
 * grid, and stores that geometry in fields. pointerPressed reads the stored geometry back to map a
 * tap to a card, so taps match only what was last painted. Playing a jack or joker sets picking,
 * which switches both paint and input to a four-suit menu until a suit is sent or the menu is
 * cancelled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen. Renders the table and maps input. The hand grid wraps across rows,
 * so pointer hits are computed to reuse the last layout's cell geometry.
 */
class MauMauCanvas extends Canvas {
    private final MauMau game;
    /**
     * sel can fall out of range when the hand shrinks, so fixSel clamps it and playCurrent checks
     * bounds before use.
     */
    int sel = 0;                       // index into hand
    // palette
    private static final int FELT = 0x0A5A2A, FELT2 = 0x0C6E34, WHITE = 0xFFFFFF,
        GREY = 0xB0B0B0, RED = 0xCC0000, BLACK = 0x101010, GOLD = 0xFFD700,
        DIMTXT = 0x707070;

    // density-aware layout + fonts (set from getWidth() in paint/pointerPressed)
    private Font fS = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font fB = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * -1 never equals a real width, so the first sizeFonts call always runs.
     */
    private int layoutW = -1;
    /**
     * Written by paint and read back by pointerPressed; before the first paint they are zero,
     * which the Math.max(1, ...) divisors there guard against.
     */
    private int gridTop, cardW, cardH, cardStepX, cardStepY, cardsPerRow;
    private int pileX, pileY, pileW, pileH; // discard card hit area (tap = draw)
    /**
     * actionTop is -1 whenever the bar is not drawn, and pointerPressed tests for that before
     * checking a tap against the bar.
     */
    private int actionTop = -1, actionH;
    private boolean roomy;

    /**
     * Rebuilds the fonts only when the width changes, so paints at the same width reuse the cached
     * Font objects. Example: width 320 sets roomy and SIZE_MEDIUM; width 240 keeps SIZE_SMALL.
     */
    private void sizeFonts(int w) {
        if (w == layoutW) return;
        layoutW = w;
        roomy = w >= 300;
        int sz = roomy ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        fS = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sz);
        fB = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, sz);
    }

    MauMauCanvas(MauMau game) { this.game = game; }

    /**
     * While true, paint shows only the suit menu and all input is read as a suit choice; pickCard
     * holds the jack or joker awaiting its wish.
     */
    boolean picking = false;           // wish-suit picker (after J/W)
    String pickCard = "";

    /**
     * Clamps sel into the hand and, on the player's turn, moves it to the first playable card if
     * the current one is unplayable; if none is playable sel stays where it was. An empty hand
     * resets sel to 0.
     */
    void fixSel() {
        String[] h = game.hand;
        int n = h.length;
        if (n == 0) { sel = 0; return; }
        if (sel < 0) sel = 0;
        if (sel >= n) sel = n - 1;
        if (game.turn == game.pid && !game.playable(h[sel])) {
            for (int i = 0; i < n; i++) if (game.playable(h[i])) { sel = i; break; }
        }
    }

    protected void keyPressed(int key) { handleKey(key); }

    /**
     * Held left or right keeps scrolling outside the picker; repeats of fire, draw or digit keys
     * are ignored, so holding them cannot play or draw twice.
     */
    protected void keyRepeated(int key) {
        int ga = 0;
        // getGameAction can throw for a code that is not a valid key; that is treated as no
        // action.
        try { ga = getGameAction(key); } catch (Exception e) { ga = 0; }
        if (!picking && (ga == Canvas.LEFT || key == Canvas.KEY_NUM4)) move(-1);
        else if (!picking && (ga == Canvas.RIGHT || key == Canvas.KEY_NUM6)) move(1);
    }

    private void handleKey(int key) {
        int ga = 0;
        try { ga = getGameAction(key); } catch (Exception e) { ga = 0; }

        // Keys 1 to 4 choose hearts, diamonds, clubs and spades in the order the menu lists them;
        // star or fire cancels without playing the card, and any other key is swallowed.
        if (picking) {
            char sc = 0;
            if (key == Canvas.KEY_NUM1) sc = 'H';
            else if (key == Canvas.KEY_NUM2) sc = 'D';
            else if (key == Canvas.KEY_NUM3) sc = 'C';
            else if (key == Canvas.KEY_NUM4) sc = 'S';
            else if (key == Canvas.KEY_STAR || ga == Canvas.FIRE) { picking = false; repaint(); return; }
            // The picker closes before sendWish gets the held card and the suit letter as a
            // one-character string.
            if (sc != 0) { picking = false; game.sendWish(pickCard, "" + sc); }
            return;
        }

        // Outside the picker, down or 0 draws only on the player's turn, and # opens chat at any
        // time.
        if (ga == Canvas.LEFT || key == Canvas.KEY_NUM4) move(-1);
        else if (ga == Canvas.RIGHT || key == Canvas.KEY_NUM6) move(1);
        else if (ga == Canvas.FIRE || ga == Canvas.UP || key == Canvas.KEY_NUM5) playCurrent();
        else if (ga == Canvas.DOWN || key == Canvas.KEY_NUM0) {
            if (game.turn == game.pid) game.doAsync("draw");
        } else if (key == '#') game.openChat();
    }

    /**
     * Acts only on the player's turn with sel in range and the card playable; a jack or joker
     * opens the suit picker instead of being played, anything else goes straight to playSelected
     * with the index.
     */
    private void playCurrent() {
        String[] h = game.hand;
        if (game.turn != game.pid || sel < 0 || sel >= h.length) return;
        if (!game.playable(h[sel])) return;
        // The first character is the rank code; J and W need a wished suit before they can be
        // sent.
        char r = h[sel].charAt(0);
        if (r == 'J' || r == 'W') {
            pickCard = h[sel]; picking = true; repaint();
        } else game.playSelected(sel);
    }

    /**
     * Steps sel by dir with wraparound and, on the player's turn, keeps stepping past unplayable
     * cards. At most n steps are tried, so with nothing playable sel ends back where it started.
     * Example: hand of 5, sel 4, dir 1 wraps to 0.
     */
    private void move(int dir) {
        String[] h = game.hand;
        int n = h.length;
        if (n == 0) return;
        boolean myTurn = game.turn == game.pid;
        // skip non-playable cards when it's my turn (so keys match the dimmed view)
        for (int tries = 0; tries < n; tries++) {
            sel += dir;
            if (sel < 0) sel = n - 1;
            if (sel >= n) sel = 0;
            if (!myTurn || game.playable(h[sel])) break;
        }
        repaint();
    }

    public void paint(Graphics gr) {
        int w = getWidth(), h = getHeight();
        sizeFonts(w);
        // The suit menu replaces the whole table; its top offset and row height must match the
        // formula pointerPressed uses to turn a tap into a suit index.
        if (picking) {
            gr.setColor(0x102810); gr.fillRect(0, 0, w, h);
            gr.setColor(GOLD); gr.setFont(fB);
            gr.drawString("Pick a suit:", w / 2, 6, Graphics.TOP | Graphics.HCENTER);
            String[] nm = {"1 Hearts", "2 Diamonds", "3 Clubs", "4 Spades"};
            char[] sc = {'H', 'D', 'C', 'S'};
            int yy = fB.getHeight() + (roomy ? 24 : 14);
            for (int i = 0; i < nm.length; i++) {
                int px = roomy ? 28 : 14;
                drawPip(gr, sc[i], px, yy + fS.getHeight() / 2, roomy ? 9 : 6);
                gr.setColor(WHITE); gr.drawString(nm[i], roomy ? 50 : 28, yy, Graphics.TOP | Graphics.LEFT);
                yy += Math.max(roomy ? 44 : 0, fS.getHeight() + 10);
            }
            gr.setColor(0xBFE8BF);
            gr.drawString("(* = cancel)", w / 2, h - fS.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        String felt = game.equipped("felt");
        // Any felt name not listed here falls back to the standard green.
        int bg = felt.equals("felt_gold") ? 0x6A5A0A : felt.equals("felt_noir") ? 0x111111 : felt.equals("felt_crimson") ? 0x5A0A1A : felt.equals("felt_purple") ? 0x3A0A5A : felt.equals("felt_blue") ? 0x0A2A6A : FELT;
        gr.setColor(bg); gr.fillRect(0, 0, w, h);
        // casino header + chips
        int y = CasinoSkin.gameHeader(gr, w, "MAUMAU",
                (game.chips >= 0 ? (Integer.toString(game.chips) + " chips") : ""), roomy) + 2;
        gr.setFont(fS);

        boolean myTurn = game.turn == game.pid;
        String arrow = game.dir >= 0 ? ">>" : "<<";
        gr.setColor(GOLD);
        gr.drawString((myTurn ? "YOUR TURN " : "Turn: " + game.pName(game.turn) + " ") + arrow, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += fS.getHeight() + 2;

        StringBuffer others = new StringBuffer();
        for (int i = 0; i < game.players.length; i++) {
            // Skips the local player and any seat whose count reads "x"; the seat whose turn it is
            // gets a leading star.
            if (i == game.pid || "x".equals(game.pCount(i))) continue;
            if (others.length() > 0) others.append("  ");
            others.append(i == game.turn ? "*" : "").append(game.pName(i)).append(':').append(game.pCount(i));
        }
        gr.setColor(0xCFE8CF);
        gr.drawString(others.toString(), w / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += fS.getHeight() + 4;
        if (game.lastChat.length() > 0) {
            gr.setColor(0xFFE8A0);
            // Chat longer than 34 characters is cut to its first 34.
            gr.drawString(game.lastChat.length() > 34 ? game.lastChat.substring(0, 34) : game.lastChat, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += fS.getHeight() + 2;
        }

        // discard pile
        int dw = roomy ? 45 : 30, dh = roomy ? 63 : 42;
        int dx = (w - dw) / 2, dy = y + 4;
        // Stored so pointerPressed can treat a tap near the pile as a draw.
        pileX = dx; pileY = dy; pileW = dw; pileH = dh;
        drawCard(gr, dx, dy, dw, dh, game.topCard, false, false);
        // A red badge at the pile's top right shows the pending draw count, such as +2.
        if (game.pending > 0) {
            gr.setColor(RED); gr.fillRoundRect(dx + dw - 4, dy - 6, 22, 14, 4, 4);
            gr.setColor(WHITE); gr.setFont(fB);
            gr.drawString("+" + game.pending, dx + dw + 7, dy - 5, Graphics.TOP | Graphics.HCENTER);
        }
        // A wish of "-" means none is set; otherwise its first letter is drawn as a pip left of
        // the pile.
        if (!game.wish.equals("-")) {
            gr.setColor(WHITE); gr.setFont(fS); gr.drawString("wish:", dx - 30, dy + 2, Graphics.TOP | Graphics.LEFT);
            drawPip(gr, game.wish.charAt(0), dx - 14, dy + dh / 2, 6);
        }

        // action bar (big finger-friendly buttons, anchored just above the hand)
        String[] hand = game.hand;
        int n = hand.length;
        cardW = roomy ? 36 : 20;
        cardH = roomy ? 52 : 30;
        cardStepX = cardW + (roomy ? 4 : 2);
        cardStepY = cardH + (roomy ? 5 : 3);
        // At least one card per row. Example: width 240, not roomy: step 22, 238 / 22 gives 10 per
        // row, so a 13-card hand needs 2 rows.
        cardsPerRow = Math.max(1, (w - 2) / cardStepX);
        int rows = Math.max(1, (n + cardsPerRow - 1) / cardsPerRow);
        // The grid is anchored to the bottom edge and grows upward. Continuing the example:
        // cardStepY 33, so gridTop is h - 68.
        gridTop = h - rows * cardStepY - 2;

        gr.setColor(FELT2); gr.fillRect(0, gridTop - 2, w, h - (gridTop - 2));
        actionH = roomy ? 38 : 22;
        actionTop = gridTop - actionH - (roomy ? 8 : 4);
        // The bar is drawn only if it clears the discard pile; otherwise actionTop becomes -1 and
        // taps there fall through to the pile and hand tests.
        if (actionTop > dy + dh + 2) {
            // Two buttons share the width with three gaps; the right one takes the rounding
            // remainder.
            int gap = roomy ? 8 : 3, bw = (w - gap * 3) / 2;
            tableButton(gr, gap, actionTop, bw, game.tr("Draw", "Ziehen", "Trekken", "Dobierz"), myTurn ? 0x66FF66 : 0x526458);
            tableButton(gr, gap * 2 + bw, actionTop, w - (gap * 3 + bw), game.tr("Chat", "Chat", "Chat", "Czat"), 0x66CCFF);
        } else actionTop = -1;

        if (n > 0) {
            for (int i = 0; i < n; i++) {
                int rr = i / cardsPerRow, cc = i % cardsPerRow;
                // Only the last row can be short; each row is centred on its own width, which
                // pointerPressed recomputes the same way.
                int rowN = (rr == rows - 1) ? (n - rr * cardsPerRow) : cardsPerRow;
                // The trailing gap is left out of the row width so centring is symmetric.
                int rowW = rowN * cardStepX - (roomy ? 4 : 2);
                int sx = (w - rowW) / 2 + cc * cardStepX;
                int sy = gridTop + rr * cardStepY;
                boolean isSel = i == sel;
                // Cards are greyed only on the player's turn, the same cards move skips.
                boolean dim = myTurn && !game.playable(hand[i]);
                drawCard(gr, sx, sy - (isSel ? 2 : 0), cardW, cardH, hand[i], isSel, dim);
            }
        } else {
            gr.setColor(WHITE); gr.setFont(fS);
            gr.drawString("(no cards)", w / 2, h - 16, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Tests the picker menu, the action bar, the discard pile and then the hand grid, returning at
     * the first hit.
     */
    protected void pointerPressed(int px, int py) {
        sizeFonts(getWidth());
        if (picking) {
            int top = fB.getHeight() + (roomy ? 24 : 14);
            // Example: roomy with a 20 px bold font and a plain font under 34 px: top 44, row
            // height 44, so a tap at y 100 gives idx 1, diamonds. The py >= top test rejects taps
            // above the menu that truncate to 0.
            int idx = (py - top) / Math.max(1, Math.max(roomy ? 44 : 0, fS.getHeight() + 10));
            if (py >= top && idx < 4) { char[] sc = {'H', 'D', 'C', 'S'}; picking = false; game.sendWish(pickCard, "" + sc[idx]); }
            return;
        }
        // action bar
        if (actionTop >= 0 && py >= actionTop && py <= actionTop + actionH) {
            // Left half draws on the player's turn and right half opens chat, matching the two
            // buttons.
            if (px < getWidth() / 2) { if (game.turn == game.pid) game.doAsync("draw"); } else game.openChat();
            return;
        }
        // tap the discard card to draw
        if (px >= pileX - 8 && px <= pileX + pileW + 8
                && py >= pileY - 8 && py <= pileY + pileH + 8 && py < gridTop) {
            if (game.turn == game.pid) game.doAsync("draw");
            return;
        }
        if (py < gridTop || game.hand.length == 0) return;
        // A row past the hand's last row is rejected by the base check below.
        int row = (py - gridTop) / Math.max(1, cardStepY);
        int base = row * cardsPerRow;
        if (base >= game.hand.length) return;
        int rowN = Math.min(cardsPerRow, game.hand.length - base);
        int rowW = rowN * cardStepX - (roomy ? 4 : 2);
        int w = getWidth();
        int sx = (w - rowW) / 2;
        int col = (px - sx) / Math.max(1, cardStepX);
        // Each column spans a card plus the gap to its right.
        if (px < sx || col < 0 || col >= rowN || base + col >= game.hand.length) return;
        // A tap both selects and plays, so tapping a jack or joker opens the suit picker; an
        // unplayable card stays selected without playing.
        sel = base + col; repaint();
        playCurrent();
    }

    /**
     * The button has height actionH, and its label is passed through CasinoSkin.fit with the
     * button width less 6 and centred vertically.
     */
    private void tableButton(Graphics gr, int bx, int by, int bw, String txt, int border) {
        gr.setColor(0x06170D); gr.fillRoundRect(bx, by, bw, actionH, roomy ? 8 : 5, roomy ? 8 : 5);
        gr.setColor(border); gr.drawRoundRect(bx, by, bw, actionH, roomy ? 8 : 5, roomy ? 8 : 5);
        gr.setFont(fB); gr.drawString(CasinoSkin.fit(txt, fB, bw - 6), bx + bw / 2, by + (actionH - fB.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Cards are strings of a rank char then a suit char; null or shorter strings draw a blank
     * face. Selection adds a doubled gold border, dimming a grey face and grey text.
     */
    private void drawCard(Graphics gr, int x, int y, int w, int h, String c, boolean sel, boolean dim) {
        gr.setColor(dim ? GREY : WHITE);
        gr.fillRoundRect(x, y, w, h, 5, 5);
        gr.setColor(sel ? GOLD : BLACK);
        gr.drawRoundRect(x, y, w, h, 5, 5);
        if (sel) gr.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
        if (c == null || c.length() < 2) return;
        char r = c.charAt(0), s = c.charAt(1);
        // Rank W is drawn as a joker: a JK label and a star in place of the suit pip.
        if (r == 'W') {
            int col = dim ? DIMTXT : 0x8A2BE2;
            gr.setColor(col); gr.setFont(fB);
            gr.drawString("JK", x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
            drawStar(gr, x + w / 2, y + h / 2 + 2, Math.min(w, h) / 4, col);
            return;
        }
        int col = (s == 'H' || s == 'D') ? RED : BLACK;
        if (dim) col = DIMTXT;
        gr.setColor(col); gr.setFont(fB);
        gr.drawString(MauMau.disp(c), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        drawPip(gr, s, x + w / 2, y + h / 2 + 2, Math.min(w, h) / 5);
    }

    /**
     * An upward and a downward triangle overlaid around (cx, cy) form the star.
     */
    private void drawStar(Graphics gr, int cx, int cy, int r, int col) {
        gr.setColor(col);
        gr.fillTriangle(cx, cy - r, cx - r, cy + r, cx + r, cy + r);
        gr.fillTriangle(cx, cy + r, cx - r, cy - r / 2, cx + r, cy - r / 2);
    }

    /**
     * Delegates to MauMau.drawPip, which the splash screen uses too, so both share the same suit
     * shapes.
     */
    private void drawPip(Graphics gr, char s, int cx, int cy, int r) { MauMau.drawPip(gr, s, cx, cy, r); }
}
