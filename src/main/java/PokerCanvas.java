/*
 * Draws a Hold'em table from string state kept on the shared game object: the pot header, five
 * board slots, one line per player, this player's hole cards, and a footer. The footer shows the
 * winner and a menu button when the hand is over, three action buttons on this client's turn, or a
 * waiting note otherwise. layout() caches the width-dependent fonts and button height, and both
 * paint and pointerPressed call it first. paint also sets buttonTop, which pointerPressed uses to
 * hit-test taps. A tap on this client's turn stores the chosen action in game.inMove and starts
 * "pk_act".
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texas Hold'em table: community cards + players + action buttons. Requests
 * actions (pk_act with inMove=call|raise|fold) and returns to the menu
 * when the hand is over.
 */
class PokerCanvas extends Canvas {

	/**
	 * All table data (pot, board, players, turn, phase) is read from this object's fields on every
	 * paint; none of it is copied here.
	 */
	private final MauMau game;

	// Fonts scale with the screen width. Rebuilt in layout() when width changes.
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Starts at -1 so the first layout() call rebuilds the fonts, since no real width matches it.
	 */
	private int layoutW = -1;
	private int buttonTop;  // where the action buttons start (set in paint from the screen height)
	private int buttonH;    // scaled button height
	private boolean roomy;  // full-screen layout (width >= 300)

	PokerCanvas(MauMau game) {
		this.game = game;
	}

	/** Fonts and spacing for the current screen width (small vs full screen). */
	private void layout(int width) {
		// Skips the rebuild while the width is unchanged, so fonts are not fetched again on every
		// paint and tap.
		if (width == layoutW) return;
		layoutW = width;
		roomy = width >= 300;
		int sz = roomy ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sz);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, sz);
		// Uses the larger of a fixed floor and the font height plus padding; a roomy 20-pixel font
		// gives max(38, 34) = 38.
		buttonH = Math.max(roomy ? 38 : 20, boldFont.getHeight() + (roomy ? 14 : 5));
	}

	protected void keyPressed(int k) {
		if (k == KEY_POUND) game.openChat();
	}

	public void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		layout(w);

		int y;
		// Recomputed from the current height on every paint; pointerPressed compares taps against
		// the value from the most recent paint.
		buttonTop = h - buttonH - 2;

		g.setColor(0x0A4A2A);   // tabletop
		g.fillRect(0, 0, w, h);
		// Casino header bar with the pot.
		y = CasinoSkin.gameHeader(g, w, "HOLD'EM", "pot " + game.pkPot, roomy) + 3;

		if (game.pkLastChat.length() > 0) {
			g.setColor(0xFFE8A0);
			g.setFont(smallFont);
			// Long chat text is cut to its first 32 characters.
			g.drawString(game.pkLastChat.length() > 32 ? game.pkLastChat.substring(0, 32) : game.pkLastChat, w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += smallFont.getHeight() + 1;
		}

		// An empty board string is checked first, so it yields zero cards.
		String[] board = game.pkBoard.length() == 0 ? new String[0] : MauMau.split(game.pkBoard, ',');
		int cw = roomy ? 32 : 20;
		int ch = roomy ? 45 : 28;
		int gap = roomy ? 5 : 2;
		// Centres five slots: roomy at width 320 gives (320 - 5*37) / 2 = 67, and small at width
		// 176 gives (176 - 5*22) / 2 = 33.
		int startX = (w - 5 * (cw + gap)) / 2;
		if (startX < 2) startX = 2;
		for (int i = 0; i < 5; i++) {
			// Slots past the dealt cards are drawn as dark empty placeholders.
			if (i < board.length) {
				card(g, startX, y, cw, ch, board[i]);
			} else {
				g.setColor(0x063D1C);
				g.fillRoundRect(startX, y, cw, ch, 4, 4);
			}
			startX += cw + gap;
		}
		y += ch + 3;

		g.setFont(smallFont);
		for (int i = 0; i < game.pkPlayers.length; i++) {
			// Fields are colon-separated: the name, a second value, the bet (hidden when "0"), and
			// a status letter, F for folded or A for all-in. Missing fields fall back to "?" or
			// "0".
			String[] p = MauMau.split(game.pkPlayers[i], ':');
			boolean folded = p.length > 3 && p[3].equals("F");
			boolean turn = i == game.pkTurn;
			// Folded wins over turn, so a folded player is dimmed even on their turn.
			int col = folded ? 0x668866 : (turn ? 0xFFD700 : 0xE8FFE8);
			g.setColor(col);
			String line = (turn ? ">" : " ") + (p.length > 0 ? p[0] : "?")
				+ "  " + (p.length > 1 ? p[1] : "0")
				+ (p.length > 2 && !p[2].equals("0") ? " bet " + p[2] : "")
				+ (folded ? " (fold)" : (p.length > 3 && p[3].equals("A") ? " (allin)" : ""));
			g.drawString(line, 3, y, Graphics.TOP | Graphics.LEFT);
			y += smallFont.getHeight() + 1;
		}

		y += 2;
		g.setColor(0xE8FFE8);
		g.drawString("Your hand:", 3, y, Graphics.TOP | Graphics.LEFT);
		y += smallFont.getHeight();
		String[] hole = game.pkMyHole.length() == 0 ? new String[0] : MauMau.split(game.pkMyHole, ',');
		int hw = roomy ? 36 : 24;
		int hh = roomy ? 50 : 32;
		int hx = 3;
		for (int i = 0; i < hole.length; i++) {
			card(g, hx, y, hw, hh, hole[i]);
			hx += hw + (roomy ? 6 : 3);
		}

		if (game.pkPhase.equals("over")) {
			g.setColor(0xFFD700);
			g.setFont(boldFont);
			// The winner line sits just above the button row.
			g.drawString("Winner: " + game.pkWinner, w / 2, buttonTop - boldFont.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
			actionButton(g, 2, buttonTop, w - 4, game.tr("Back to menu", "Zurück zum Menü", "Terug naar menu", "Wróć do menu"), 0xFFD700);
		} else if (game.pkTurn == game.pkPid) {
			int bgap = roomy ? 6 : 2;
			// At a small width of 240, bgap is 2 and bw = (240 - 8) / 3 = 77.
			int bw = (w - bgap * 4) / 3;
			actionButton(g, bgap, buttonTop, bw, game.tr("Check/Call", "Check/Call", "Check/Call", "Czekaj/Sprawdź"), 0x66FF66);
			actionButton(g, bgap * 2 + bw, buttonTop, bw, game.tr("Raise", "Erhöhen", "Verhogen", "Podbij"), 0xFFFF99);
			// The last button takes the remaining width, 240 - (8 + 154) = 78, which absorbs the
			// rounding.
			actionButton(g, bgap * 3 + bw * 2, buttonTop, w - (bgap * 4 + bw * 2), game.tr("Fold", "Passen", "Folden", "Spasuj"), 0xFF7777);
		} else {
			g.setColor(0xCFE8CF);
			g.setFont(smallFont);
			g.drawString("waiting...", w / 2, h - smallFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void actionButton(Graphics g, int x, int y, int bw, String label, int col) {
		g.setColor(0x063D1C);
		g.fillRoundRect(x, y, bw, buttonH, 6, 6);
		g.setColor(col);
		g.drawRoundRect(x, y, bw, buttonH, 6, 6);
		g.setFont(boldFont);
		String fit = label;
		// Drops trailing characters until the label fits within bw - 6 pixels, keeping at least
		// one character.
		while (fit.length() > 1 && boldFont.stringWidth(fit) > bw - 6) {
			fit = fit.substring(0, fit.length() - 1);
		}
		g.drawString(fit, x + bw / 2, y + (buttonH - boldFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	protected void pointerPressed(int x, int y) {
		// Makes sure buttonH matches the current width before the hit test.
		layout(getWidth());
		if (y < buttonTop) return;
		// After the hand, any tap in the button strip returns to the menu.
		if (game.pkPhase.equals("over")) {
			game.backToMenu();
			return;
		}
		if (game.pkTurn != game.pkPid) return;
		// Splits the width into thirds: at width 240, x < 80 calls, x < 160 raises, and anything
		// else folds.
		int bw = getWidth() / 3;
		game.inMove = (x < bw) ? "call" : (x < bw * 2 ? "raise" : "fold");
		game.doAsync("pk_act");
	}

	private int myBet() {
		if (game.pkPid < 0 || game.pkPid >= game.pkPlayers.length) return 0;
		String[] p = MauMau.split(game.pkPlayers[game.pkPid], ':');
		return p.length > 2 ? MauMau.parseIntSafe(p[2]) : 0;
	}

	private void card(Graphics g, int x, int y, int cw, int ch, String code) {
		g.setColor(0xFFFFFF);
		g.fillRoundRect(x, y, cw, ch, 4, 4);
		g.setColor(0x101010);
		g.drawRoundRect(x, y, cw, ch, 4, 4);
		// Codes shorter than two characters leave a blank white card; the second character is the
		// suit, and H or D is drawn red.
		if (code != null && code.length() >= 2) {
			char s = code.charAt(1);
			boolean red = s == 'H' || s == 'D';
			g.setColor(red ? 0xCC0000 : 0x101010);
			g.setFont(boldFont);
			g.drawString(MauMau.disp(code), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
			// The pip is centred, and its size is a fifth of the card's shorter side.
			MauMau.drawPip(g, s, x + cw / 2, y + ch / 2 + 2, Math.min(cw, ch) / 5);
		}
	}
}
