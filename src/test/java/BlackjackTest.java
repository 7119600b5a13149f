/*
 * Plays blackjack through the MIDlet: key 1 on the game menu opens a stake list, a chosen row
 * places the bet, and BlackjackCanvas takes key 5 to hit, 6 to stand and 2 to double. One test
 * settles a randomly dealt hand, one checks that a bet is refused, and play stacks the server's
 * hand and deck so that exact totals and results can be asserted.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Blackjack through the game menu and BlackjackCanvas against the stand-in casino server. */
public class BlackjackTest {
    static MauMau app;

    @BeforeClass
    public static void start() throws Exception {
        app = Emu.start("MauMau", Emu.casino());
    }

    /** From the Blackjack menu's "Deal a hand" with the stake of a row to the dealt hand. */
    static BlackjackCanvas deal(int row) throws Exception {
        app.hubAction("bj");
        ((CasinoGameMenuCanvas) Emu.waitFor(CasinoGameMenuCanvas.class, null)).keyPressed(Canvas.KEY_NUM1);
        // Clearing bjPhase makes the wait below end only on the phase that the new deal reports.
        app.bjPhase = "";
        Emu.select((List) Emu.waitFor(List.class, null), row);
        Emu.until(() -> app.bjPhase.length() > 0);
        return (BlackjackCanvas) Emu.waitFor(BlackjackCanvas.class, null);
    }

    @Test
    public void aHandDealtHitAndStoodSettlesTheChips() throws Exception {
        Emu.casino.accounts.get("ben").chips = 1000;
        Emu.login("ben", "ben-pass");
        BlackjackCanvas table = deal(1);
        // Row 1 is the 25-chip stake.
        assertEquals(25, app.bjBet);
        // A natural can end the hand at the deal, so the moves run only while it is still the
        // player's turn.
        if (app.bjPhase.equals("player")) {
            // The dealer's hole card shows as "?", and the stake is already taken: 1000 - 25 =
            // 975.
            assertEquals("?", app.bjDealer[1]);
            assertEquals(975, app.chips);
            table.keyPressed(Canvas.KEY_NUM5);
            Emu.until(() -> app.bjPlayer.length == 3);
            // The hit may have bust and ended the hand; otherwise key 6 stands.
            if (app.bjPhase.equals("player")) table.keyPressed(Canvas.KEY_NUM6);
            Emu.until(() -> app.bjPhase.equals("over"));
        }
        // Payouts on a stake of 25: blackjack 62 (25 × 2.5 rounded down), win 50, push 25 back,
        // loss 0.
        int paid = app.bjResult.equals("blackjack") ? 62 : app.bjResult.equals("win") ? 50 : app.bjResult.equals("push") ? 25 : 0;
        assertTrue(app.bjResult, paid > 0 || app.bjResult.equals("lose"));
        assertEquals(975 + paid, app.chips);
        assertEquals(app.chips, Emu.casino.accounts.get("ben").chips);
        assertNotEquals("?", app.bjDealer[1]);
    }

    @Test
    public void aBetLargerThanTheWalletIsRefused() throws Exception {
        Emu.casino.accounts.get("ben").chips = 5;
        Emu.login("ben", "ben-pass");
        app.hubAction("bj");
        ((CasinoGameMenuCanvas) Emu.waitFor(CasinoGameMenuCanvas.class, null)).keyPressed(Canvas.KEY_NUM1);
        // Row 0 is the 10-chip stake, which is still more than the 5 chips in the wallet.
        Emu.select((List) Emu.waitFor(List.class, null), 0);
        assertEquals("The casino refused: NO_CHIPS", ((TSErrorCanvas) Emu.waitFor(TSErrorCanvas.class, null)).message);
    }

    /** Stacks the guest's hand in the stand-in, stands (or doubles) on the canvas and reads the totals shown. */
    static String play(String dealer, String player, String deck, int key) throws Exception {
        // With an empty token the hand is played as a guest, and the server keys that hand by
        // app.guest.
        app.token = "";
        BlackjackCanvas table = deal(0);
        // Holds the server's monitor while the hand is rewritten, the same lock the tests take
        // around direct route calls.
        synchronized (Emu.casino) {
            CasinoServer.Hand h = Emu.casino.blackjack.get(app.guest);
            h.dealer = new java.util.ArrayList<>(Arrays.asList(dealer.split(",")));
            h.player = new java.util.ArrayList<>(Arrays.asList(player.split(",")));
            h.deck = new java.util.ArrayList<>(Arrays.asList(deck.split(",")));
            h.result = "";
        }
        // Reset to "player" so that the wait for "over" below ends only after this move.
        app.bjPhase = "player";
        table.keyPressed(key);
        Emu.until(() -> app.bjPhase.equals("over"));
        return app.bjDTotal + " " + app.bjPTotal + " " + app.bjResult + " " + app.bjBet;
    }

    @Test
    public void acesCountOneOrElevenAndTheDealerDrawsToSeventeen() throws Exception {
        // Stand on 20: the dealer's 16 draws AS, counted as 1, reaches 17 and stops, so 20 wins.
        assertEquals("17 20 win 10", play("TH,6S", "KD,QC", "AS,5H", Canvas.KEY_NUM6));
        // Doubling A5 (16) draws 5H to 21 and doubles the stake from 10 to 20.
        assertEquals("17 21 win 20", play("TH,7S", "AD,5C", "5H,2D", Canvas.KEY_NUM2));
        // Two aces count 12; the dealer's 11 draws 5 and then 9, reaching 25 and busting.
        assertEquals("25 12 win 10", play("6H,5S", "AD,AC", "5H,9D", Canvas.KEY_NUM6));
        // A7 is 18 for the dealer, so it stands, 2H is never drawn, and 18 against 18 pushes.
        assertEquals("18 18 push 10", play("AH,7S", "9D,9C", "2H", Canvas.KEY_NUM6));
        assertEquals("20 22 lose 20", play("KH,QS", "TD,2C", "KC", Canvas.KEY_NUM2));
        // The dealer's two aces make 12, and drawing 9C gives 21.
        assertEquals("21 12 lose 10", play("AH,AS", "5D,7C", "9C,2H", Canvas.KEY_NUM6));
    }
}
