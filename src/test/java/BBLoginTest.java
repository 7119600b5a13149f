/*
 * Runs MauMauBB with the device model set to BlackBerry and tests the Konto login on BBLoginCanvas
 * and the loadout's connection row. A default ProxySelector records every URI the networking code
 * opens and throws on the first one, so the login must carry on over another route. fill types
 * into the canvas's first row through a TextBox and then activates its second row.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** MauMau BB on a BlackBerry: Konto login through BBLoginCanvas over its Wi-Fi routes. */
public class BBLoginTest {
    /**
     * Every URI handed to the proxy selector, in call order; entry 0 is the route that failed.
     */
    static final Vector<String> routes = new Vector<>();

    /** Types into the canvas's first row and activates the second. */
    static void fill(BBLoginCanvas c, String text) throws Exception {
        // Key 5 on row 0 opens a TextBox, and saving it has to bring the canvas back before row 1
        // is activated.
        c.selected = 0;
        c.keyPressed(Canvas.KEY_NUM5);
        TextBox box = (TextBox) Emu.waitFor(TextBox.class, null);
        box.setString(text);
        c.commandAction(c.save, box);
        Emu.waitFor(BBLoginCanvas.class, null);
        c.selected = 1;
        c.keyPressed(Canvas.KEY_NUM5);
    }

    static MauMauBB app;

    @BeforeClass
    public static void start() throws Exception {
        // Set before Emu.start, so the property is already present when the MIDlet starts.
        System.setProperty("device.model", "BlackBerry");
        // the first connection fails the way a BlackBerry transport does
        ProxySelector.setDefault(new ProxySelector() {
            public java.util.List<Proxy> select(URI uri) {
                routes.addElement(uri.toString());
                // Only the first select throws; every later one connects directly.
                if (routes.size() == 1) throw new IllegalStateException("Tunnel failed");
                return Collections.singletonList(Proxy.NO_PROXY);
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        app = (MauMauBB) Emu.start("MauMauBB", Emu.casino());
    }

    @Test
    public void emailCodeLoginRetriesTheNextRouteAfterARouteFailure() throws Exception {
        app.hubAction("login");
        BBLoginCanvas c = (BBLoginCanvas) Emu.waitFor(BBLoginCanvas.class, null);
        fill(c, "ada");
        Emu.until(() -> c.stage == BBLoginCanvas.METHODS);
        // The second route tried ends in ";interface=wifi", so the retry went out over Wi-Fi.
        assertTrue(routes.size() > 1 && routes.get(1).endsWith("/ts;interface=wifi"));
        assertArrayEquals(new String[] { "password", "email", "totp" }, c.codes);
        c.keyPressed(Canvas.KEY_NUM0); // Back keeps the typed name
        Emu.until(() -> c.stage == BBLoginCanvas.USER);
        assertEquals("ada", c.user);
        // Row 1 from the user stage asks for the methods again, using the kept name.
        c.selected = 1;
        c.keyPressed(Canvas.KEY_NUM5);
        Emu.until(() -> c.stage == BBLoginCanvas.METHODS);
        // Row 1 of the methods is the second code, "email".
        c.selected = 1;
        c.keyPressed(Canvas.KEY_NUM5);
        CasinoServer.Account ada = Emu.casino.accounts.get("ada");
        // The wait ends once the server has issued a six-character code and the canvas asks for
        // it; the code is then read straight from ada's account.
        Emu.until(() -> ada.code.length() == 6 && c.stage == BBLoginCanvas.CREDENTIAL);
        fill(c, ada.code);
        Emu.waitFor(CasinoHubCanvas.class, null);
        assertEquals("ada", app.myUser);
        assertTrue(app.isAdmin);
    }

    @Test
    public void theLoadoutsConnectionRowCyclesTheNetwork() throws Exception {
        // Each select on the list's last row moves the connection one step, and the loop checks
        // six steps in this order.
        String[] labels = { "Wi-Fi · HTTPS", "Mobile data · HTTP", "Mobile data · HTTPS", "Automatic · HTTP",
                "Automatic · HTTPS", "Wi-Fi · HTTP" };
        for (int i = 0; i < labels.length; i++) {
            app.hubAction("settings");
            // The list is re-read from the field after every hubAction, because the hub action can
            // build a new list.
            javax.microedition.lcdui.List loadout = app.settingsList;
            Emu.select(loadout, loadout.size() - 1);
            assertEquals("Connection: " + labels[i], app.settingsList.getString(loadout.size() - 1));
        }
    }
}
