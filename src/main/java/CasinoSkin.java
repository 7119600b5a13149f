/*
 * Draws the shared casino visuals onto a MIDP Graphics: a width-limited text trimmer, a
 * card-shaped badge with a heart pip, menu icons picked by an id string, and a top header bar. The
 * header uses fit to keep its title and right-hand text within fixed fractions of the screen
 * width. The icons draw the badge for the "mm" and "resume" ids. Pip shapes come from
 * MauMau.drawPip. The header returns its height so callers can start their layout below it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Shared visuals for the larger games. */
class CasinoSkin {
    /**
     * Removes one character at a time until s plus ".." fits in w pixels. It stops at one
     * character, so on a very narrow w the result is the first character plus ".." and may still
     * be wider than w.
     */
    static String fit(String s, Font f, int w) {
        if (s == null) return "";
        if (f.stringWidth(s) <= w) return s;
        String e = "..";
        while (s.length() > 1 && f.stringWidth(s + e) > w) s = s.substring(0, s.length() - 1);
        return s + e;
    }

    static void mark(Graphics g, int cx, int cy, int r) {
        g.setColor(0xffffff);
        // The height is r*2+3, so the badge is a little taller than wide, like a card.
        g.fillRoundRect(cx - r, cy - r, r * 2, r * 2 + 3, 4, 4);
        g.setColor(0xcc0000);
        MauMau.drawPip(g, 'H', cx, cy + 1, Math.max(2, r / 3));
        g.setColor(0xffd700);
        // The border is drawn after the fill so the gold edge stays on top.
        g.drawRoundRect(cx - r, cy - r, r * 2, r * 2 + 3, 4, 4);
    }

    static void icon(Graphics g, String id, int cx, int cy, int r, boolean sel) {
        // Selected icons are drawn in gold. Any id not matched below falls to the last branch.
        int fg = sel ? 0xffd700 : 0x6da87b;
        int hole = 0x08120c;
        if (id.equals("mm") || id.equals("resume")) {
            mark(g, cx, cy, r);
        } else if (id.equals("bj") || id.equals("play")) {
            g.setColor(0xffffff); g.fillRoundRect(cx-r, cy-r, r*2, r*2+3, 4, 4);
            // The text is raised by half the default font height so "21" sits roughly centred on
            // cy.
            g.setColor(0x101010); g.drawString("21", cx, cy - Font.getDefaultFont().getHeight()/2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(fg); g.drawRoundRect(cx-r, cy-r, r*2, r*2+3, 4, 4);
        } else if (id.equals("pk") || id.equals("new") || id.equals("join")) {
            g.setColor(fg); g.fillArc(cx-r, cy-r, r*2, r*2, 0, 360);
            // A disc in the hole colour, inset by 3 px, turns the filled circle into a ring before
            // the spade is drawn on it.
            g.setColor(hole); g.fillArc(cx-r+3, cy-r+3, r*2-6, r*2-6, 0, 360);
            g.setColor(fg); MauMau.drawPip(g, 'S', cx, cy, Math.max(2, r/3));
        } else if (id.equals("wallet") || id.equals("chips") || id.equals("wins")) {
            g.setColor(fg); g.fillArc(cx-r, cy-r, r*2, r*2, 0, 360);
            g.setColor(0xb06b00); g.drawArc(cx-r+3, cy-r+3, r*2-6, r*2-6, 0, 360);
        } else if (id.equals("shop")) {
            g.setColor(fg); g.drawRect(cx-r, cy-r/2, r*2, r+r/2); g.drawLine(cx-r, cy-r/2, cx-r/2, cy-r); g.drawLine(cx+r, cy-r/2, cx+r/2, cy-r);
        } else if (id.equals("sound") || id.equals("soundtest")) {
            // A speaker triangle with an arc from -45 to 45 degrees on its right side.
            g.setColor(fg); g.fillTriangle(cx-r, cy, cx, cy-r, cx, cy+r); g.drawArc(cx-r/2, cy-r, r*2, r*2, -45, 90);
        } else {
            g.setColor(fg); g.drawRoundRect(cx-r, cy-r, r*2, r*2, 5, 5); g.fillArc(cx-r/3, cy-r/3, r*2/3, r*2/3, 0, 360);
        }
    }

    static int gameHeader(Graphics g, int w, String title, String right, boolean large) {
        // The large header has two rows: brand and right text at y=3, title at y=20. The small one
        // puts everything on one row at y=2. For example, with w=240 and large, the right text is
        // capped at 80 px and the title at 220 px.
        int h = large ? 42 : 20;
        Font brand = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, large ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, large ? Font.SIZE_LARGE : Font.SIZE_SMALL);
        g.setColor(0x06170d); g.fillRect(0, 0, w, h);
        g.setColor(0x1b6a32); g.drawLine(0, h - 1, w, h - 1);
        g.setFont(brand); g.setColor(0xd8ffe1); g.drawString(large ? "TICKERSOFT" : "TS", 5, large ? 3 : 2, Graphics.LEFT | Graphics.TOP);
        if (right != null && right.length() > 0) {
            g.setColor(0xffb020);
            g.drawString(fit(right, brand, large ? w / 3 : w / 4), w - 5, large ? 3 : 2, Graphics.RIGHT | Graphics.TOP);
        }
        g.setFont(f); g.setColor(0xffd700);
        g.drawString(fit(title, f, large ? w - 20 : w * 2 / 3), w / 2, large ? 20 : 2, Graphics.HCENTER | Graphics.TOP);
        return h;
    }
}
