import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Konto login and logout of MauMau's plain MIDP screens against the stand-in casino server. */
public class LoginTest {
    static MauMau app;

    @BeforeClass
    public static void start() throws Exception {
        app = Emu.start("MauMau", Emu.casino());
    }

    @Before
    public void hub() throws Exception {
        // Each test starts from a fresh hub.
        Emu.hub();
    }

    /** Types into the TextBox on screen, other than the one given, and presses OK; gives the box. */
    static TextBox type(TextBox not, String text) throws Exception {
        // "not" skips a box still on screen from the step before.
        TextBox box = (TextBox) Emu.waitFor(TextBox.class, not);
        box.setString(text);
        app.commandAction(app.ok, box);
        return box;
    }

    /** From the hub's login tile through check_user to the credential box of a method row. */
    static TextBox credential(String user, int row) throws Exception {
        app.hubAction("login");
        TextBox userBox = type(null, user);
        List methods = (List) Emu.waitFor(List.class, null);
        // Rows: 0 password, 1 email, 2 totp.
        assertEquals(3, methods.size());
        methods.setSelectedIndex(row, true);
        app.commandAction(List.SELECT_COMMAND, methods);
        // The credential box is another TextBox than the user box.
        return (TextBox) Emu.waitFor(TextBox.class, userBox);
    }

    static void logout() throws Exception {
        Displayable hub = app.dpy.getCurrent();
        app.hubAction("logout");
        Emu.waitFor(CasinoHubCanvas.class, hub);
        assertEquals("", app.token);
        assertEquals(-1, app.chips);
    }

    @Test
    public void passwordLoginLandsOnTheHubAsTheUserAndLogoutMakesAGuest() throws Exception {
        TextBox password = credential("ben", 0);
        // The password box masks its input.
        assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
        type(null, "ben-pass");
        Emu.waitFor(CasinoHubCanvas.class, null);
        assertEquals("ben", app.myUser);
        assertEquals(1000, app.chips);
        assertFalse(app.isAdmin);
        // With the token cleared, the user name still comes back from load(), so it is read from
        // storage.
        app.token = "";
        app.load();
        assertEquals("ben", app.myUser);
        logout();
    }

    @Test
    public void totpLogin() throws Exception {
        credential("ada", 2);
        // The code for the current 30-second step.
        type(null, CasinoServer.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis() / 30000));
        Emu.waitFor(CasinoHubCanvas.class, null);
        assertEquals("ada", app.myUser);
        assertTrue(app.isAdmin);
        logout();
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        TextBox password = credential("ben", 0);
        type(null, "nope");
        TSErrorCanvas err = (TSErrorCanvas) Emu.waitFor(TSErrorCanvas.class, null);
        assertEquals("The casino refused: BAD_LOGIN", err.message);
        // KEY_NUM0 on the error goes back to the very box that failed.
        err.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM0);
        assertSame(password, Emu.waitFor(TextBox.class, null));
        assertEquals("", app.token);
        // Back twice: to the method list, then to the user box.
        app.commandAction(app.back, password);
        app.commandAction(app.back, Emu.waitFor(List.class, null));
        // The password box is excluded, so the name goes into the user box.
        type(password, "zed");
        err = (TSErrorCanvas) Emu.waitFor(TSErrorCanvas.class, err);
        assertEquals("The casino refused: UNKNOWN_USER", err.message);
    }
}
