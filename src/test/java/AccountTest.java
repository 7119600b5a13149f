/*
 * JUnit tests drive one MauMau MIDlet in headless MicroEmulator against a CasinoServer running in
 * the same JVM, covering the wallet, the shop, the loadout, the rankings and the admin grant. Each
 * test first sets the server's accounts directly, then acts through hubAction and gameAction, then
 * waits with Emu.waitFor for the screen that results. The MIDlet is started once for the whole
 * class, and guest resets its session fields before every test so that each one begins logged out
 * on a rebuilt hub.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Wallet, casino shop, loadout, rankings and admin against the stand-in casino server. */
public class AccountTest {
    static MauMau app;

    @BeforeClass
    public static void start() throws Exception {
        app = Emu.start("MauMau", Emu.casino());
    }

    @Before
    public void guest() throws Exception {
        // Empty token, owned and equip strings and chips of -1 drop whatever login a previous test
        // left behind.
        app.token = app.owned = app.equip = "";
        app.chips = -1;
        Emu.hub();
    }

    @Test
    public void walletShowsTheChipsAndShopBuysUntilTheChipsRunOutAndTheLoadoutEquips() throws Exception {
        CasinoServer.Account ben = Emu.casino.accounts.get("ben");
        // Ben's balance and wins are set on the server first, so the asserted "1000 chips" and "2
        // wins" do not depend on other tests.
        ben.chips = 1000;
        ben.wins.clear();
        ben.wins.put("bj", 2);
        Emu.login("ben", "ben-pass");
        app.hubAction("wallet");
        assertEquals("ben\n1000 chips\n2 wins", Emu.text(Emu.waitFor(Form.class, null)));
        app.hubAction("shop");
        List shop = (List) Emu.waitFor(List.class, null);
        assertEquals("Casino shop · 1000 chips", shop.getTitle());
        assertEquals("Gold felt: 500 chips", shop.getString(0));
        Emu.select(shop, 0);
        // Passing the old list as the excluded screen makes the wait end only on the rebuilt shop.
        shop = (List) Emu.waitFor(List.class, shop);
        assertEquals("Gold felt: owned", shop.getString(0));
        Emu.select(shop, 2);
        shop = (List) Emu.waitFor(List.class, shop);
        // Row 0 costs 500 and row 2 leaves 200 of 1000, so row 2 costs 300, and row 1 then fails
        // with NO_CHIPS.
        assertEquals(200, app.chips);
        assertEquals("felt_gold,felt_crimson", app.owned);
        Emu.select(shop, 1);
        assertEquals("The casino refused: NO_CHIPS", ((TSErrorCanvas) Emu.waitFor(TSErrorCanvas.class, null)).message);
        app.hubAction("settings");
        // Excluding the shop makes the wait end only once the loadout list replaces it.
        List loadout = (List) Emu.waitFor(List.class, shop);
        assertEquals("felt_crimson", loadout.getString(1));
        Emu.select(loadout, 1);
        loadout = (List) Emu.waitFor(List.class, loadout);
        assertEquals("felt_crimson (equipped)", loadout.getString(1));
        assertEquals("felt_crimson", app.equipped("felt"));
        // Loading again and finding the same felt checks that the equip outlasts a reload.
        app.load();
        assertEquals("felt_crimson", app.equipped("felt"));
    }

    @Test
    public void aGuestIsSentToTheLogin() throws Exception {
        app.hubAction("wallet");
        // A guest asking for the wallet gets the login TextBox, and Back leaves it before the shop
        // is tried.
        app.commandAction(app.back, Emu.waitFor(TextBox.class, null));
        app.hubAction("shop");
        List shop = (List) Emu.waitFor(List.class, null);
        // Without a login, the title carries no chip count.
        assertEquals("Casino shop", shop.getTitle());
        Emu.select(shop, 4);
        Emu.waitFor(TextBox.class, null);
    }

    @Test
    public void rankingsListTheGamesRowsAndGoBackToItsMenu() throws Exception {
        Emu.casino.accounts.get("ben").wins.put("mm", 3);
        app.hubAction("mm");
        Emu.waitFor(CasinoGameMenuCanvas.class, null);
        app.gameAction("wins");
        Form rank = (Form) Emu.waitFor(Form.class, null);
        assertEquals("Win ranking", rank.getTitle());
        // Ben's 3 MauMau wins rank him first, ahead of ada with 0.
        assertEquals("1. ben 3\n2. ada 0\n", Emu.text(rank));
        app.commandAction(app.back, rank);
        Emu.waitFor(CasinoGameMenuCanvas.class, null);
        app.gameAction("chips");
        // Only the leader is checked, since chip balances depend on the tests that ran before.
        assertTrue(Emu.text(Emu.waitFor(Form.class, rank)).startsWith("1. ada "));
    }

    /** Grants ben 250 chips through the admin form; gives the form. */
    static Form grant() throws Exception {
        app.hubAction("admin");
        // The admin form is a fixed field, so it is awaited by identity rather than by type.
        Emu.until(() -> app.dpy.getCurrent() == app.adminForm);
        app.adminUser.setString("ben");
        app.adminAmount.setString("250");
        app.commandAction(app.ok, app.adminForm);
        return app.adminForm;
    }

    @Test
    public void adminGrantsChipsAndAPlainUserIsRefused() throws Exception {
        int ben = Emu.casino.accounts.get("ben").chips;
        Emu.login("ada", "ada-pass");
        // grant returns the form still on screen, so the wait ends on the next Form, which holds
        // the result.
        assertEquals("ben: " + (ben + 250) + " chips", Emu.text(Emu.waitFor(Form.class, grant())));
        Emu.login("ben", "ben-pass");
        grant();
        assertEquals("The casino refused: NOT_ADMIN", ((TSErrorCanvas) Emu.waitFor(TSErrorCanvas.class, null)).message);
        // The refused grant leaves ben at the balance after ada's grant.
        assertEquals(ben + 250, Emu.casino.accounts.get("ben").chips);
    }
}
