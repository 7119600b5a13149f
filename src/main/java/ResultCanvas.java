/*
 * End-of-game screen built from values fixed at construction. It paints a green or red background
 * by result and a title. It shows the winner's name only when the player lost, and the chip gain
 * only when it is positive. Any key or tap returns to the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ResultCanvas extends Canvas {

	private final MauMau game;
	private final String winner;
	private final boolean win;
	private final int delta;

	ResultCanvas(MauMau game, String winner, boolean win, int delta) {
		this.game = game;
		this.winner = winner;
		this.win = win;
		this.delta = delta;
	}

	protected void keyPressed(int k) {
		game.backToMenu();
	}

	protected void pointerPressed(int x, int y) {
		game.backToMenu();
	}

	public void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(win ? 0x0A5A2A : 0x5A0A0A);
		g.fillRect(0, 0, w, h);

		g.setColor(0xFFD700);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		String title = win ? "YOU WIN!" : "GAME OVER";
		g.drawString(title, w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int y = h / 2;
		// The name is skipped when it is null or "-".
		if (!win && winner != null && !winner.equals("-")) {
			g.drawString(winner + " wins", w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += 16;
		}
		// A zero or negative delta prints nothing.
		if (delta > 0) {
			g.setColor(0xFFE060);
			g.drawString("+" + delta + " chips", w / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(0xCFE8CF);
		g.drawString("Press any key", w / 2, h - 22, Graphics.TOP | Graphics.HCENTER);
	}
}
