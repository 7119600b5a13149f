/*
 * Shows an error screen: a colored title bar, a bordered box with a ! badge and the wrapped,
 * scrollable message, and a footer naming the back command. paint rewraps the message on every
 * call and shifts it up by scroll. keyPressed changes scroll in two-line steps, within the limit
 * from maxScroll. The back command and the FIRE, 5 and 0 keys all return to the previous screen
 * through goBack.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TSErrorCanvas extends Canvas implements CommandListener {
	final Display display;

	final Displayable back;

	final String title;

	final String message;

	final int header;

	final int accent;

	final Command backCommand;

	final Font bold;

	final Font plain;

	/**
	 * Pixel offset that moves the message text upward. keyPressed keeps it between 0 and
	 * maxScroll.
	 */
	int scroll;
	TSErrorCanvas(Display display, String title, String message, Displayable back,
		int header, int accent, String backLabel) {
		this.bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.display = display;
		// A null title, message or label falls back to a default, so paint and wrap never receive
		// null.
		this.title = title == null ? "Error" : title;
		this.message = message == null ? "Error" : message;
		this.back = back;
		this.header = header;
		this.accent = accent;
		this.backCommand = new Command(backLabel == null ? "Back" : backLabel,
			Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);
		setFullScreenMode(false);
	}
	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		// Screens 300 pixels wide or more get larger padding, header and icon.
		boolean large = width >= 300;
		int pad = large ? 10 : 4;
		int head = Math.max(20, bold.getHeight() + (large ? 14 : 7));
		int footer = plain.getHeight() + (large ? 10 : 4);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(header);
		g.fillRect(0, 0, width, head);
		g.setColor(accent);
		g.fillRect(0, head - 2, width, 2);
		g.setFont(bold);
		g.setColor(0xeeeeee);
		g.drawString(clip(title, width - pad * 2, bold), pad,
			(head - bold.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		int top = head + pad;
		int bodyHeight = height - top - footer - pad;
		g.setColor(0x160808);
		g.fillRect(pad, top, width - pad * 2, bodyHeight);
		g.setColor(0xff5555);
		g.drawRect(pad, top, width - pad * 2 - 1, bodyHeight - 1);
		int iconSize = large ? 24 : 18;
		int iconX = pad * 2;
		int iconY = top + pad;
		g.setColor(0x550000);
		g.fillRect(iconX, iconY, iconSize, iconSize);
		g.setColor(0xff5555);
		g.drawRect(iconX, iconY, iconSize, iconSize);
		g.setFont(bold);
		g.setColor(0xffffff);
		g.drawString("!", iconX + iconSize / 2, iconY + (iconSize - bold.getHeight()) / 2,
			Graphics.TOP | Graphics.HCENTER);
		int textX = pad * 2;
		// Text starts below the icon and moves up by scroll.
		int textY = iconY + iconSize + pad - scroll;
		Vector lines = wrap(message, width - pad * 4);
		// The clip keeps scrolled lines inside the box below the icon. Its height is at least 1,
		// so a tiny screen never gets a negative clip.
		g.setClip(pad + 1, iconY + iconSize + 2, width - pad * 2 - 2,
			Math.max(1, bodyHeight - iconSize - pad * 2));
		g.setFont(plain);
		g.setColor(0xeeeeee);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), textX, textY,
				Graphics.TOP | Graphics.LEFT);
			textY += plain.getHeight() + 1;
		}
		// The full clip is restored before the footer is drawn.
		g.setClip(0, 0, width, height);
		g.setColor(0x888888);
		g.setFont(plain);
		g.drawString("[0] " + backCommand.getLabel(), pad,
			height - footer + (footer - plain.getHeight()) / 2,
			Graphics.TOP | Graphics.LEFT);
	}
	Vector wrap(String value, int width) {
		Vector out = new Vector();
		// Carriage returns count as line breaks, so CRLF produces an extra empty line. Looping
		// while start equals the length keeps a trailing empty line: "a\n" gives "a" and "".
		String text = value.replace('\r', '\n');
		for (int start = 0; start <= text.length();) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			wrapLine(line, width, out);
			if (end == text.length()) {
				break;
			}
			start = end + 1;
		}
		// A message made only of spaces adds no rows, so one empty line is supplied.
		if (out.size() == 0) {
			out.addElement("");
		}
		return out;
	}
	/**
	 * Greedy word wrap: runs of spaces collapse to one, and each word joins the current row while
	 * the row still fits the width.
	 */
	void wrapLine(String line, int width, Vector out) {
		if (line.length() == 0) {
			out.addElement("");
			return;
		}
		StringBuffer row = new StringBuffer();
		int start = 0;
		while (start < line.length()) {
			while (start < line.length() && line.charAt(start) == ' ') {
				start++;
			}
			int end = start;
			while (end < line.length() && line.charAt(end) != ' ') {
				end++;
			}
			String word = line.substring(start, end);
			if (word.length() == 0) {
				break;
			}
			String next = row.length() == 0 ? word : row.toString() + " " + word;
			if (plain.stringWidth(next) <= width) {
				row = new StringBuffer(next);
			} else {
				if (row.length() > 0) {
					out.addElement(row.toString());
				}
				// Break words wider than the line into pieces that fit
				while (plain.stringWidth(word) > width && word.length() > 1) {
					int chunk = word.length() - 1;
					// chunk never falls below 1, so each pass takes at least one character. The
					// loop therefore ends even when a single character is wider than the line.
					while (chunk > 1 && plain.stringWidth(word.substring(0, chunk)) > width) {
						chunk--;
					}
					out.addElement(word.substring(0, chunk));
					word = word.substring(chunk);
				}
				// What is left of the word starts the next row.
				row = new StringBuffer(word);
			}
			start = end + 1;
		}
		if (row.length() > 0) {
			out.addElement(row.toString());
		}
	}
	
	/**
	 * Drops characters until the text plus ... fits. If there is no room at all, the result is
	 * just ...
	 */
	static String clip(String value, int width, Font font) {
		if (font.stringWidth(value) <= width) {
			return value;
		}
		String suffix = "...";
		int end = value.length();
		while (end > 0 && font.stringWidth(value.substring(0, end) + suffix) > width) {
			end--;
		}
		return value.substring(0, end) + suffix;
	}
	int maxScroll() {
		int width = getWidth();
		// This width matches paint's width - pad * 4 (40 or 16), and half the screen height stands
		// in for the visible area. Example: 20 lines of a 12-pixel font take 260 pixels; on a
		// 320-high screen the limit is 260 - 160 = 100.
		int textWidth = width - (width >= 300 ? 40 : 16);
		int lines = wrap(message, textWidth).size();
		int visible = getHeight() / 2;
		return Math.max(0, lines * (plain.getHeight() + 1) - Math.max(plain.getHeight(), visible));
	}
	protected void keyPressed(int keyCode) {
		int action = 0;
		try {
			// getGameAction can throw for a key code the device does not map. action then stays 0,
			// and only the number keys can match.
			action = getGameAction(keyCode);
		} catch (Exception ignored) {
		}
		if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
			scroll = Math.max(0, scroll - plain.getHeight() * 2);
		} else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			scroll = Math.min(maxScroll(), scroll + plain.getHeight() * 2);
		} else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ||
				keyCode == Canvas.KEY_NUM0) {
			goBack();
		}
		repaint();
	}
	public void commandAction(Command command, Displayable source) {
		goBack();
	}
	
	/**
	 * With no back screen, the key or command does nothing.
	 */
	void goBack() {
		if (back != null) {
			display.setCurrent(back);
		}
	}
}
