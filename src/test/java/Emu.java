import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts a MIDlet of this suite in headless MicroEmulator, in this JVM, and waits on its screens. */
class Emu {
    /**
     * Static, so every test class works on the MIDlet it last started.
     */
    static MauMau app;
    /**
     * Only the first MIDlet started in this JVM records its first screen; later starts end the
     * loop at once.
     */
    static Displayable first;
    static CasinoServer casino;

    /** Starts the stand-in casino server in this JVM on a free port; gives its address for TS-Server. */
    static String casino() throws Exception {
        casino = new CasinoServer("stubs/accounts.txt");
        // Port 0 lets the system pick a free port.
        return "http://localhost:" + casino.start(0).getAddress().getPort() + "/";
    }

    /** Starts the MIDlet with TS-Server at the given address and waits for the hub. */
    static MauMau start(String midlet, String server) throws Exception {
        File jad = File.createTempFile("maumau", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // Both MIDlets are declared; the midlet argument picks the one to run.
        w.write("MIDlet-1: MauMau, , MauMau\nMIDlet-2: MauMau BB, , MauMauBB\nTS-Server: " + server + "\n");
        w.close();
        // The system class loader lets tests read the MIDlet's fields as the same classes.
        Headless.main(new String[] { "--propertiesjad", jad.getPath(), "--appclassloader", "system",
                "--rms", "memory", midlet });
        app = (MauMau) MIDletBridge.getCurrentMIDlet();
        // Up to 100 × 20 ms = 2 s for the first screen.
        for (int i = 0; i < 100 && first == null; i++, Thread.sleep(20))
            first = app.dpy == null ? null : app.dpy.getCurrent();
        waitFor(CasinoHubCanvas.class, null);
        return app;
    }

    /** Konto login by password through the MIDlet's own do_login step. */
    static void login(String user, String password) throws Exception {
        app.loginUser = user;
        app.loginMethod = "password";
        app.inCred = password;
        // Runs the login step directly, with none of the login screens.
        app.operate("do_login");
    }

    /** Chooses a row of an implicit List. */
    static void select(javax.microedition.lcdui.List list, int row) {
        list.setSelectedIndex(row, true);
        // setSelectedIndex alone fires no command; SELECT_COMMAND is handed to the app as a device
        // press would.
        app.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    /** The text of a Form made of one text item. */
    static String text(Displayable form) {
        try { return ((javax.microedition.lcdui.StringItem) ((javax.microedition.lcdui.Form) form).get(0)).getText(); }
        catch (IndexOutOfBoundsException e) { return ""; } // a poll is rewriting the lobby: deleteAll, then append
    }

    /** Rebuilds the hub and waits for it. */
    static void hub() throws Exception {
        Displayable old = app.dpy.getCurrent();
        app.buildMenu();
        // The old screen is excluded so a hub already on show doesn't count.
        waitFor(CasinoHubCanvas.class, old);
    }

    /** An address where nothing listens. */
    static String nowhere() throws Exception {
        // A free port is taken and closed at once, so connections there fail.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return "http://localhost:" + port + "/";
    }

    /** Waits until the condition holds. */
    static void until(BooleanSupplier ok) throws Exception {
        // 200 × 50 ms = 10 s, as the message says.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("waited 10 s", ok.getAsBoolean());
    }

    /** Waits until a screen of the type, other than the one given, is shown (setCurrent takes effect later). */
    static Displayable waitFor(Class type, Displayable not) throws Exception {
        // Also 10 s: 200 × 50 ms.
        for (int i = 0; i < 200; i++) {
            Displayable d = app.dpy.getCurrent();
            if (type.isInstance(d) && d != not) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " on screen but " + app.dpy.getCurrent());
    }
}
