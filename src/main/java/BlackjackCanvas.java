/*
 * Draws the blackjack table from the round state held in the game object and turns keys and taps
 * into round actions. paint() lays out the dealer row, the player row and a button strip at the
 * bottom, and records buttonTop; pointerPressed() relies on that value for hit-testing. In the
 * "player" phase input is sent as hit, stand or double commands through doAsync; in any other
 * phase, input starts a new round. Fonts and button height are computed again only when the canvas
 * width changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Blackjack table: touch and key actions for hit, stand and double. */
class BlackjackCanvas extends Canvas {
    private final MauMau game;
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Width the current fonts and button height were computed for; -1 forces layout on the first
     * call.
     */
    private int layoutW = -1;
    /**
     * Top of the button strip, written by paint() and read by pointerPressed().
     */
    private int buttonTop;
    private int buttonH;
    private boolean roomy;

    BlackjackCanvas(MauMau game) { this.game = game; }

    private void layout(int width) {
        // Cached per width, so the repeated calls from paint and touch handling do not rebuild
        // fonts.
        if (width == layoutW) return;
        layoutW = width;
        roomy = width >= 300;
        int sz = roomy ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sz);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, sz);
        // The button is at least 38 px tall on roomy screens and 20 px otherwise, or taller when
        // the bold font needs it: an 18 px bold font on a roomy screen gives max(38, 32) = 38.
        buttonH = Math.max(roomy ? 38 : 20, boldFont.getHeight() + (roomy ? 14 : 5));
    }

    protected void keyPressed(int keyCode) {
        // Outside the "player" phase only the centre key or FIRE does anything, and it deals a new
        // round.
        if (!game.bjPhase.equals("player")) { if (keyCode == Canvas.KEY_NUM5 || getGameActionSafe(keyCode) == Canvas.FIRE) game.startBlackjack(); return; }
        int action = getGameActionSafe(keyCode);
        if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) game.doAsync("bj_hit");
        else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) game.doAsync("bj_stand");
        else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM2) game.doAsync("bj_dbl");
    }

    /**
     * Unknown key codes make getGameAction throw; returning 0 lets them match only the numeric key
     * checks.
     */
    private int getGameActionSafe(int keyCode) { try { return getGameAction(keyCode); } catch (Exception e) { return 0; } }

    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        layout(width);
        g.setColor(0x0A5A2A);
        g.fillRect(0, 0, width, height);
        // The header helper returns the y where content can start; a negative chip count is shown
        // as 0.
        int y = CasinoSkin.gameHeader(g, width, "BLACKJACK", (game.chips < 0 ? "0" : Integer.toString(game.chips)) + " chips", roomy) + 4;
        g.setColor(0xE8FFE8);
        g.setFont(smallFont);
        g.drawString("Dealer: " + game.bjDTotal, 4, y, Graphics.TOP | Graphics.LEFT);
        y += smallFont.getHeight() + 2;
        y = row(g, game.bjDealer, 4, y, width) + 4;
        g.setColor(0xE8FFE8);
        g.drawString("You: " + game.bjPTotal + "   bet " + game.bjBet + "   chips " + (game.chips < 0 ? 0 : game.chips), 4, y, Graphics.TOP | Graphics.LEFT);
        y += smallFont.getHeight() + 2;
        row(g, game.bjPlayer, 4, y, width);

        buttonTop = height - buttonH - 2;
        if (game.bjPhase.equals("over")) {
            // Any result other than "blackjack", "win" or "push" falls through to "YOU LOSE", but
            // only "lose" gets the red colour.
            String message = game.bjResult.equals("blackjack") ? "BLACKJACK! +win" : game.bjResult.equals("win") ? "YOU WIN" : game.bjResult.equals("push") ? "PUSH" : "YOU LOSE";
            g.setColor(game.bjResult.equals("lose") ? 0xFF6666 : 0xFFD700);
            g.setFont(boldFont);
            g.drawString(message, width / 2, buttonTop - boldFont.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
            actionButton(g, 2, buttonTop, width - 4, game.tr("Deal again", "Neu geben", "Opnieuw delen", "Rozdaj ponownie"), 0xFFD700);
        } else {
            int margin = roomy ? 6 : 2;
            // Three buttons with four margins; at width 240 and margin 2, each of the first two is
            // (240 - 8) / 3 = 77 px and the third gets 240 - 162 = 78, taking up the rounding
            // remainder.
            int buttonW = (width - margin * 4) / 3;
            actionButton(g, margin, buttonTop, buttonW, game.tr("Hit", "Karte", "Kaart", "Dobierz"), 0x66FF66);
            actionButton(g, margin * 2 + buttonW, buttonTop, buttonW, game.tr("Stand", "Halten", "Passen", "Stój"), 0xFFFF99);
            actionButton(g, margin * 3 + buttonW * 2, buttonTop, width - (margin * 4 + buttonW * 2), game.tr("Double", "Verdoppeln", "Verdubbelen", "Podwój"), 0x66CCFF);
        }
    }

    private void actionButton(Graphics g, int x, int y, int w, String label, int color) {
        g.setColor(0x063D1C);
        g.fillRoundRect(x, y, w, buttonH, 6, 6);
        g.setColor(color);
        g.drawRoundRect(x, y, w, buttonH, 6, 6);
        g.setFont(boldFont);
        g.drawString(label, x + w / 2, y + (buttonH - boldFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void pointerPressed(int x, int y) {
        // Ensures buttonH matches the current width before the tap is tested, in case no paint has
        // run since a size change.
        layout(getWidth());
        if (y < buttonTop) return;
        if (!game.bjPhase.equals("player")) { game.startBlackjack(); return; }
        // Taps are split into plain thirds of the width rather than the drawn button bounds, so
        // the margins count toward the nearest third.
        int third = getWidth() / 3;
        if (x < third) game.doAsync("bj_hit");
        else if (x < third * 2) game.doAsync("bj_stand");
        else game.doAsync("bj_dbl");
    }

    /**
     * Lays cards left to right and starts a new line when the next card would pass maxX; it
     * returns the bottom y of the last line so the next section can be placed below it.
     */
    private int row(Graphics g, String[] cards, int startX, int y, int maxX) {
        int width = roomy ? 34 : 22;
        int height = roomy ? 48 : 32;
        int step = width + (roomy ? 5 : 3);
        int x = startX;
        for (int i = 0; i < cards.length; i++) {
            drawBJCard(g, x, y, width, height, cards[i]);
            x += step;
            // With roomy cards, 34 px wide on a 39 px step from x = 4 with maxX = 320, eight cards
            // fit on a line before the next one wraps.
            if (x + width > maxX) { x = startX; y += height + 2; }
        }
        return y + height;
    }

    private void drawBJCard(Graphics g, int x, int y, int width, int height, String card) {
        if (card == null) return;
        // "?" is drawn as a face-down card back with a double border.
        if (card.equals("?")) {
            g.setColor(0x202080);
            g.fillRoundRect(x, y, width, height, 5, 5);
            g.setColor(0x6060C0);
            g.drawRoundRect(x, y, width, height, 5, 5);
            g.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 3, 3);
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, width, height, 5, 5);
        g.setColor(0x101010);
        g.drawRoundRect(x, y, width, height, 5, 5);
        // A one-character card keeps a blank face; otherwise the second character is the suit, and
        // 'H' or 'D' is drawn in red.
        if (card.length() < 2) return;
        char suit = card.charAt(1);
        boolean red = suit == 'H' || suit == 'D';
        g.setColor(red ? 0xCC0000 : 0x101010);
        g.setFont(boldFont);
        g.drawString(MauMau.disp(card), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        // The pip is centred slightly below the middle, sized to a fifth of the card's smaller
        // side: 32 / 5 = 6 for 22 × 32 cards.
        MauMau.drawPip(g, suit, x + width / 2, y + height / 2 + 2, Math.min(width, height) / 5);
    }
}
