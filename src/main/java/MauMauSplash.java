/*
 * Paints the loading screen: a striped green background, three fanned cards, a gold title with a
 * dark shadow and subtitles, and a Loading label whose trailing dots follow a tick counter. It has
 * no timer of its own; the caller advances the dots by calling setTick and then repainting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Boot screen: casino palette, gold title, a three-card crest and animated
 * loading dots.
 */
class MauMauSplash extends Canvas {
    private int tick = 0;

    /**
     * Only stores the value; the new dots appear on the next repaint.
     */
    void setTick(int t) { tick = t; }

    public void paint(Graphics gr) {
        int w = getWidth(), h = getHeight();
        gr.setColor(0x0A5A2A); gr.fillRect(0, 0, w, h);
        gr.setColor(0x086026); gr.fillRect(0, h / 2, w, h - h / 2);
        for (int y = 0; y < h; y += 6) {
            gr.setColor(0x0C6E34); gr.drawLine(0, y, w, y);
        }

        // From 300 px width the cards use larger sizes and offsets.
        boolean big = w >= 300;
        int cx = w / 2, cy = h / 2 - 4;

        // three playing cards forming a small crest
        int cw = big ? 45 : 30, ch = big ? 66 : 44;
        int spread = big ? 50 : 34, lift = big ? 24 : 16;
        // Both outer cards share one lift and the middle one sits higher, giving an arch; tilt is
        // used only to raise the middle card 2 px more.
        drawSplashCard(gr, cx - spread, cy - lift, cw, ch, "7", 'D', -1);
        drawSplashCard(gr, cx - cw / 2, cy - (big ? 36 : 24), cw, ch, "A", 'S', 0);
        drawSplashCard(gr, cx + (big ? 5 : 4), cy - lift, cw, ch, "K", 'H', 1);

        // title (gold) with dark shadow
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        gr.setFont(f);
        gr.setColor(0x063D1C); gr.drawString("MAUMAU", w / 2 + 1, 9, Graphics.TOP | Graphics.HCENTER);
        gr.setColor(0xFFD700); gr.drawString("MAUMAU", w / 2, 8, Graphics.TOP | Graphics.HCENTER);

        Font fS = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        gr.setFont(fS);
        gr.setColor(0xFF8000);
        gr.drawString("C A S I N O", w / 2, 10 + f.getHeight(), Graphics.TOP | Graphics.HCENTER);
        gr.setColor(0xBFE8BF);
        gr.drawString("Cardhouse Labs", w / 2, 10 + f.getHeight() + fS.getHeight(), Graphics.TOP | Graphics.HCENTER);

        StringBuffer dots = new StringBuffer("Loading");
        // tick % 4 gives zero to three dots in a repeating cycle; a negative tick gives none,
        // since the loop never runs.
        for (int i = 0; i < tick % 4; i++) dots.append('.');
        gr.setColor(0xBFE8BF);
        gr.drawString(dots.toString(), w / 2, h - fS.getHeight() - 6, Graphics.TOP | Graphics.HCENTER);
        gr.setColor(0x4A8A5A);
        gr.drawString("v" + MauMau.VER, w - 3, h - fS.getHeight() - 6, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws a white card with a black shadow offset 1 px right and 2 px down, the rank in red or
     * black by suit and a pip of radius 7.
     */
    private void drawSplashCard(Graphics gr, int x, int y, int w, int h, String r, char s, int tilt) {
        int yy = y + (tilt == 0 ? -2 : 0);
        // shadow
        gr.setColor(0x000000); gr.fillRoundRect(x + 1, yy + 2, w, h, 6, 6);
        gr.setColor(0xFFFFFF); gr.fillRoundRect(x, yy, w, h, 6, 6);
        gr.setColor(0x202020); gr.drawRoundRect(x, yy, w, h, 6, 6);
        gr.setColor(s == 'H' || s == 'D' ? 0xCC0000 : 0x101010);
        gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        gr.drawString(r, x + 3, yy + 1, Graphics.TOP | Graphics.LEFT);
        MauMau.drawPip(gr, s, x + w / 2, yy + h / 2 + 2, 7);
    }
}
