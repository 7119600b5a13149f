/*
 * Plays MauMau tables through the MIDlet with ben logged in once for the class, while the second
 * seat, Zoe, calls the server's route method directly under the server's lock. table creates a
 * table from the MauMau menu, waits until the lobby lists both players, starts it, then rewrites
 * ben's hand and the top card on the server and waits for the client to show them. The tests cover
 * playing, chat, drawing, touch input, the play rule checked on both client and server, winning
 * and resuming.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** A MauMau table: ben through the MIDlet, the second seat (Zoe, a guest) by direct calls to the stand-in. */
public class TableTest {
    static MauMau app;

    @BeforeClass
    public static void start() throws Exception {
        app = Emu.start("MauMau", Emu.casino());
        Emu.login("ben", "ben-pass");
    }

    /** Zoe's call of a route at the table. */
    static String zoe(String route) {
        Map<String, String> f = new HashMap<>();
        f.put("nick", "Zoe");
        // Zoe names the table by the code ben's client holds, so ben's table must already exist.
        f.put("code", app.tableCode);
        synchronized (Emu.casino) { return Emu.casino.route(route, f); }
    }

    /** New table from the MauMau menu, Zoe joins, ben starts; gives the table with ben's hand and the top card set. */
    static MauMauCanvas table(String hand, String top) throws Exception {
        app.hubAction("mm");
        Emu.waitFor(CasinoGameMenuCanvas.class, null);
        app.gameAction("new");
        Form lobby = (Form) Emu.waitFor(Form.class, null);
        zoe("mm_join");
        // The lobby text is polled because Zoe's join reaches the client only later.
        Emu.until(() -> Emu.text(lobby).contains("\nben\nZoe\n"));
        app.commandAction(app.start, lobby);
        MauMauCanvas table = (MauMauCanvas) Emu.waitFor(MauMauCanvas.class, null);
        synchronized (Emu.casino) {
            CasinoServer.Table t = Emu.casino.tables.get(app.tableCode);
            t.hands.set(0, new ArrayList<>(Arrays.asList(hand.split(","))));
            t.top = top;
        }
        // Matching the first card and the top card proves the client has picked up the rewritten
        // state rather than the dealt one.
        Emu.until(() -> app.hand.length > 0 && app.hand[0].equals(hand.substring(0, 2)) && app.topCard.equals(top));
        return table;
    }

    @Test
    public void twoSeatsPlayACardChatAndDraw() throws Exception {
        MauMauCanvas table = table("KH,7C,9C,8D,TD", "KS");
        // A running table is recorded as the one to resume, and ben sits in seat 0.
        assertEquals(app.tableCode, app.resumeCode);
        assertEquals(0, app.pid);
        // Key 5 plays the first card, KH on KS, which leaves four cards and passes the turn to
        // seat 1.
        table.keyPressed(Canvas.KEY_NUM5);
        Emu.until(() -> app.hand.length == 4 && app.turn == 1);
        assertEquals("KH", app.topCard);
        // Zoe draws, and the turn comes back to ben; the same wait checks the chat line.
        zoe("mm_draw");
        app.openChat();
        TextBox chat = (TextBox) Emu.waitFor(TextBox.class, null);
        chat.setString("hi");
        app.commandAction(app.ok, chat);
        Emu.until(() -> app.lastChat.equals("ben: hi") && app.turn == 0);
        // Key 0 draws for ben: five cards, and the turn goes to Zoe.
        table.keyPressed(Canvas.KEY_NUM0);
        Emu.until(() -> app.hand.length == 5 && app.turn == 1);
    }

    @Test
    public void touchPicksTheWishOnlyOnTheSuitRowsAndACardOverThePile() throws Exception {
        String hand = "JS,7C,8D,9S,AD,TD,QD,7D,8C,AC,TC,QC,7H,8H,AH"; // three rows of cards reach over the pile
        MauMauCanvas table = table(hand, "KS");
        // JS is a jack, so it opens the suit picker instead of being played at once.
        table.keyPressed(Canvas.KEY_NUM5);
        assertTrue(table.picking);
        // A tap on the title row at y 10 leaves the picker open.
        table.pointerPressed(88, 10); // the "Pick a suit:" title
        assertTrue(table.picking);
        // Key * is pressed and the canvas repainted before the tap by position that follows.
        table.keyPressed(Canvas.KEY_STAR);
        table.serviceRepaints();
        // Three card rows of 33 pixels above the bottom, less 2, plus 10 into the card: on a
        // canvas of height h the tap lands at h - 91.
        table.pointerPressed(88, table.getHeight() - 3 * 33 - 2 + 10); // the fourth card, 9S
        Emu.until(() -> app.turn == 1);
        assertEquals("9S", app.topCard);
    }

    @Test
    public void aLoginDropsTheTableToResume() throws Exception {
        // Back leaves the table running, and a fresh login then clears the resume code.
        app.commandAction(app.back, table("KH,7S", "KS"));
        Emu.login("ben", "ben-pass");
        assertEquals("", app.resumeCode);
    }

    @Test
    public void playableFollowsTheRules() {
        // Each row gives the top card, the wish ("-" for none), the pending 7s, the cards that may
        // be played and the cards that may not.
        String[][] cases = {
            { "KS", "-", "0", "KH 9S JC W1", "9H 8D" }, // suit or rank; J and W on anything
            { "JS", "H", "0", "9H JD W2", "9S KS" }, // the wish, not the top card's suit
            { "7H", "-", "2", "7S", "9H JH W1" }, // only a 7 while 7s are pending
            { "W1", "-", "0", "8C AS", "" }, // anything on a joker
        };
        for (String[] c : cases) {
            app.topCard = c[0];
            app.wish = c[1];
            app.pending = Integer.parseInt(c[2]);
            for (int k = 3; k < 5; k++)
                for (String card : c[k].split(" "))
                    if (card.length() > 0) {
                        // The client and the server must give the same verdict for every card.
                        assertEquals(c[0] + " " + card, k == 3, app.playable(card));
                        assertEquals(c[0] + " " + card, k == 3, CasinoServer.playable(card, c[0], c[1], app.pending));
                    }
        }
    }

    @Test
    public void theLastCardWinsAndEndsOnTheResultScreen() throws Exception {
        int chips = Emu.casino.accounts.get("ben").chips;
        table("JH", "9S");
        // Playing the only card, a jack with a wish of clubs, wins the table.
        app.sendWish("JH", "C");
        ResultCanvas result = (ResultCanvas) Emu.waitFor(ResultCanvas.class, null);
        // The win pays 50 chips, both on the server and in the client's balance.
        assertEquals(chips + 50, Emu.casino.accounts.get("ben").chips);
        assertEquals(chips + 50, app.chips);
        assertEquals("", app.resumeCode);
        // Key 5 on the result screen goes to the game menu.
        result.keyPressed(Canvas.KEY_NUM5);
        Emu.waitFor(CasinoGameMenuCanvas.class, null);
    }

    @Test
    public void resumeTakesThePlayerBackUntilTheTableIsGone() throws Exception {
        MauMauCanvas table = table("KH,7S", "KS");
        String code = app.tableCode;
        app.commandAction(app.back, table);
        Emu.waitFor(CasinoGameMenuCanvas.class, null);
        Emu.hub();
        app.hubAction("resume");
        // Excluding the old canvas means a fresh MauMauCanvas must appear, for the same code.
        Emu.waitFor(MauMauCanvas.class, table);
        assertEquals(code, app.tableCode);
        // Once the table is removed from the server, the client's next request is refused with
        // NO_TABLE, which also clears the resume code.
        synchronized (Emu.casino) { Emu.casino.tables.remove(code); }
        assertEquals("The casino refused: NO_TABLE", ((TSErrorCanvas) Emu.waitFor(TSErrorCanvas.class, null)).message);
        assertEquals("", app.resumeCode);
    }
}
