/*
 * Tests the MIDlet shell as a guest, with TS-Server pointing at a port where nothing listens, so
 * every network operation fails. Before each test the hub is rebuilt; tiles are opened with number
 * keys on CasinoHubCanvas and left with Back or key 0. The last test calls the static split,
 * parseIntSafe and disp helpers directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet shell as a guest sees it: splash, hub, game menus, sound, help and the error screen. */
public class ShellTest {
    static MauMau app;

    @BeforeClass
    public static void start() throws Exception {
        // Emu.nowhere binds a free port and then closes it, so connections to that address are
        // refused.
        app = Emu.start("MauMau", Emu.nowhere());
    }

    @Before
    public void hub() throws Exception {
        Emu.hub();
    }

    static CasinoHubCanvas hubCanvas() throws Exception {
        return (CasinoHubCanvas) Emu.waitFor(CasinoHubCanvas.class, null);
    }

    @Test
    public void splashThenHubWhoseMenusLeadBack() throws Exception {
        // Emu.first is the first screen Emu.start saw, before the hub appeared.
        assertTrue(Emu.first instanceof MauMauSplash);
        // Key 2 opens the Blackjack menu ("bj"), and key 0 there leads back to the hub.
        hubCanvas().keyPressed(Canvas.KEY_NUM2);
        CasinoGameMenuCanvas menu = (CasinoGameMenuCanvas) Emu.waitFor(CasinoGameMenuCanvas.class, null);
        assertEquals("bj", app.game);
        menu.keyPressed(Canvas.KEY_NUM0);
        hubCanvas();
    }

    @Test
    public void soundTileTogglesAndKeepsIt() throws Exception {
        CasinoHubCanvas before = hubCanvas();
        boolean was = app.soundOn;
        before.keyPressed(Canvas.KEY_NUM7);
        assertEquals(!was, app.soundOn);
        // The toggle takes effect at once, and the hub then shows as a new canvas.
        Emu.waitFor(CasinoHubCanvas.class, before);
        // The field is restored by hand before load(), so getting the toggled value back shows
        // that it was stored.
        app.soundOn = was;
        app.load();
        assertEquals(!was, app.soundOn);
    }

    /** Opens a hub tile that shows a text screen, and goes Back to the hub; gives the text. */
    static String textTile(int key) throws Exception {
        hubCanvas().keyPressed(key);
        Form f = (Form) Emu.waitFor(Form.class, null);
        app.commandAction(app.back, f);
        hubCanvas();
        // The text is read after leaving, from the form still held in f.
        return ((StringItem) f.get(0)).getText();
    }

    @Test
    public void soundTestReportsAndGoesBack() throws Exception {
        String report = textTile(Canvas.KEY_NUM8);
        assertTrue(report, report.indexOf("wav=") >= 0);
    }

    @Test
    public void helpShowsTheRulesOfAllThreeGames() throws Exception {
        String help = textTile(Canvas.KEY_NUM9);
        assertTrue(help.indexOf("MauMau") >= 0 && help.indexOf("Blackjack") >= 0 && help.indexOf("Hold'em") >= 0);
    }

    @Test
    public void failedOperationShowsErrorWithBackToItsScreen() throws Exception {
        // Key 6 asks for a name, and OK starts a network call that fails against the dead address.
        hubCanvas().keyPressed(Canvas.KEY_NUM6);
        TextBox box = (TextBox) Emu.waitFor(TextBox.class, null);
        box.setString("anna");
        app.commandAction(app.ok, box);
        TSErrorCanvas err = (TSErrorCanvas) Emu.waitFor(TSErrorCanvas.class, null);
        assertTrue(err.message, err.message.startsWith("Network error"));
        err.keyPressed(Canvas.KEY_NUM0);
        // Key 0 on the error screen must return to the very same TextBox.
        assertSame(box, Emu.waitFor(TextBox.class, null));
    }

    @Test
    public void splitParseAndDisp() {
        // A trailing separator gives an empty last field, and an empty string gives one empty
        // field.
        assertArrayEquals(new String[] { "a", "b", "" }, MauMau.split("a,b,", ','));
        assertArrayEquals(new String[] { "" }, MauMau.split("", ','));
        // A leading space is accepted, and unparsable text gives 0.
        assertEquals(20, MauMau.parseIntSafe(" 20"));
        assertEquals(0, MauMau.parseIntSafe("x"));
        // The rank T shows as "10", and the suit letter is dropped.
        assertEquals("10", MauMau.disp("TH"));
        assertEquals("Q", MauMau.disp("QS"));
    }
}
