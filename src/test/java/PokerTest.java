import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** A Hold'em table: ben through the MIDlet, the second seat (Zoe, a guest) by direct calls to the stand-in. */
public class PokerTest {
    static MauMau app;

    @BeforeClass
    public static void start() throws Exception {
        app = Emu.start("MauMau", Emu.casino());
        Emu.login("ben", "ben-pass");
    }

    /** Zoe's call of a route at the table. */
    static String zoe(String route, String move) {
        Map<String, String> f = new HashMap<>();
        f.put("nick", "Zoe");
        f.put("code", app.tableCode);
        f.put("move", move);
        // Locked as the server's own requests are; a refusal comes back as a RuntimeException
        // whose message is the code.
        synchronized (Emu.casino) { return Emu.casino.route(route, f); }
    }

    /** New table from the Hold'em menu, Zoe joins, ben starts; ben's and Zoe's hole cards and the deck are stacked. */
    static PokerCanvas table(String ben, String zoe, String deck) throws Exception {
        app.hubAction("pk");
        Emu.waitFor(CasinoGameMenuCanvas.class, null);
        app.gameAction("new");
        Form lobby = (Form) Emu.waitFor(Form.class, null);
        zoe("pk_join", "");
        // The lobby lists one player per line; start only when both are seated.
        Emu.until(() -> Emu.text(lobby).contains("\nben\nZoe\n"));
        app.commandAction(app.start, lobby);
        PokerCanvas table = (PokerCanvas) Emu.waitFor(PokerCanvas.class, null);
        synchronized (Emu.casino) {
            CasinoServer.Holdem t = (CasinoServer.Holdem) Emu.casino.tables.get(app.tableCode);
            // Seat 0 is ben, who made the table; seat 1 is Zoe.
            t.hands.set(0, new ArrayList<>(Arrays.asList(ben.split(","))));
            t.hands.set(1, new ArrayList<>(Arrays.asList(zoe.split(","))));
            t.deck = new ArrayList<>(Arrays.asList(deck.split(",")));
        }
        // Wait until the client has polled ben's stacked cards and it is ben's turn.
        Emu.until(() -> app.pkMyHole.equals(ben) && app.pkTurn == 0);
        return table;
    }

    /** Ben's button: 0 Check/Call, 1 Raise, 2 Fold; waits until it is Zoe's turn or the hand is over. */
    static void ben(PokerCanvas table, int button) throws Exception {
        // Three equal buttons along the bottom: 5 px into the chosen third, 2 px above the edge.
        table.pointerPressed(table.getWidth() * button / 3 + 5, table.getHeight() - 2);
        Emu.until(() -> app.pkTurn != 0);
    }

    @Test
    public void aHandIsBetAndShownDown() throws Exception {
        int chips = Emu.casino.accounts.get("ben").chips;
        PokerCanvas table = table("AH,AD", "2C,7D", "KS,9H,4C,JD,3S");
        // name:behind:bet:state; stacks start at 1000 and ben has the 10 blind in, Zoe the 20.
        assertEquals("ben:990:10:-", app.pkPlayers[0]);
        ben(table, 0);
        zoe("pk_act", "call"); // the big blind checks: the flop
        Emu.until(() -> app.pkBoard.equals("KS,9H,4C") && app.pkTurn == 0);
        // The flop raise and call bring the pot to 80: 20 + 20 preflop, 20 + 20 on the flop.
        ben(table, 1);
        assertTrue(zoe("pk_act", "call").contains("\"phase\":\"turn\""));
        // Turn and river are checked through; each call by Zoe returns the next phase.
        for (String street : new String[] { "river", "over" }) {
            Emu.until(() -> app.pkTurn == 0);
            ben(table, 0);
            assertTrue(zoe("pk_act", "call").contains("\"phase\":\"" + street + "\""));
        }
        Emu.until(() -> app.pkPhase.equals("over"));
        assertEquals("ben", app.pkWinner);
        assertEquals(80, app.pkPot);
        assertEquals("KS,9H,4C,JD,3S", app.pkBoard);
        // ben wins the 80 pot after putting in 40: +40.
        assertEquals(chips + 40, Emu.casino.accounts.get("ben").chips);
        // The table code is cleared once the hand is over.
        assertEquals("", app.tableCode);
        table.pointerPressed(5, table.getHeight() - 2);
        Emu.waitFor(CasinoGameMenuCanvas.class, null);
    }

    @Test
    public void outOfTurnIsRefusedAndAFoldEndsTheHand() throws Exception {
        int chips = Emu.casino.accounts.get("ben").chips;
        PokerCanvas table = table("2C,7D", "AH,AD", "KS,9H,4C,JD,3S");
        // Zoe acting on ben's turn is refused.
        assertEquals("NOT_YOUR_TURN", refused(() -> zoe("pk_act", "raise")));
        ben(table, 2);
        Emu.until(() -> app.pkPhase.equals("over"));
        assertEquals("Zoe", app.pkWinner);
        assertEquals("", app.pkBoard);
        // Zoe's 980 behind plus the 30 pot makes 1010.
        assertEquals("ben:990:10:F;Zoe:1010:20:-", String.join(";", app.pkPlayers));
        // ben's fold costs only his 10 blind.
        assertEquals(chips - 10, Emu.casino.accounts.get("ben").chips);
    }

    @Test
    public void anAllInDealsTheBoardOut() throws Exception {
        PokerCanvas table = table("2C,7D", "AH,AD", "KS,9H,4C,JD,3S");
        synchronized (Emu.casino) { ((CasinoServer.Holdem) Emu.casino.tables.get(app.tableCode)).stack[0] = 15; }
        ben(table, 1); // raise to 40 with 15 behind: all-in for 25
        // 15 behind plus the 10 blind: 25 in, 0 behind, all-in.
        assertEquals("ben:0:25:A", app.pkPlayers[0]);
        zoe("pk_act", "call");
        Emu.until(() -> app.pkPhase.equals("over"));
        // With no one left to bet, the whole board is dealt out.
        assertEquals("KS,9H,4C,JD,3S", app.pkBoard);
        assertEquals("Zoe", app.pkWinner);
        // ben's 25 and Zoe's matching 25.
        assertEquals(50, app.pkPot);
    }

    static String refused(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        return "nothing refused";
    }

    @Test
    public void bestFiveOfSevenRanksTheHands() {
        String[] rising = { // each beats the one before
            "2C,5D,9H,JS,KD,3C,4S", // high card
            "2C,5D,9H,JS,KD,3C,3S", // pair
            "2C,5D,9H,JS,KD,9C,5S", // two pair
            "2C,5D,9H,JS,KD,9C,9S", // three of a kind
            "AC,5D,9H,2S,KD,3C,4S", // the ace-low straight
            "6C,5D,9H,2S,KD,3C,4S", // six-high straight
            "2C,5C,9C,JS,KD,3C,4C", // flush
            "2C,5D,9H,9S,KD,9C,5S", // full house
            "2C,9D,9H,9S,KD,9C,5S", // four of a kind
            "2C,5C,9H,JS,AC,3C,4C", // straight flush, ace low
        };
        for (int i = 1; i < rising.length; i++)
            assertTrue(rising[i], score(rising[i]) > score(rising[i - 1]));
        // 3C and 4C are outside both best fives.
        assertEquals(score("AH,KD,QC,JS,9D,3C,2S"), score("AH,KD,QC,JS,9D,4C,2S")); // the same best five: a tie
        assertTrue(score("AH,AD,KC,QS,9D,3C,2S") > score("AH,AD,KC,JS,9D,3C,2S")); // the kicker counts
    }

    static int score(String seven) {
        return CasinoServer.best(Arrays.asList(seven.split(",")));
    }
}
