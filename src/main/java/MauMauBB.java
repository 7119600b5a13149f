/*
 * BlackBerry client that reuses the MauMau client and replaces its login screens with one lazily
 * created BBLoginCanvas. Login goes from the username screen (check_user), through the method
 * choice, to the credential screen (do_login). The canvas calls back through the BBLoginHost
 * methods, which store loginUser, loginMethod and inCred before starting the async step. All HTTP
 * traffic passes through bbNetwork: it builds URLs and applies the secure flag, and rawPost
 * retries across its routes. Settings gain an extra row that cycles the connection type.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * BlackBerry client. Reuses the complete MIDP client and overrides the login
 * screens with {@link BBLoginCanvas}.
 */
public class MauMauBB extends MauMau implements BBLoginHost {
    final BBNetwork bbNetwork = new BBNetwork();
    /**
     * Created on first use by bb() and then shared by every login stage.
     */
    BBLoginCanvas bbLogin;

    BBLoginCanvas bb() {
        if (bbLogin == null) bbLogin = new BBLoginCanvas(this, "MauMau BB");
        return bbLogin;
    }

    void showLogin() { bb().showUser(loginUser); }

    void showMethods() {
        Vector methods = new Vector();
        Vector names = new Vector();
        methods.addElement("password"); names.addElement(tr("Password", "Passwort", "Wachtwoord", "Hasło"));
        // loginMethods is a flag string: index 0 enables TOTP and index 1 enables the email code.
        // For example, "11" gives password, email, TOTP; "" or "00" gives only password.
        if (loginMethods.length() > 1 && loginMethods.charAt(1) == '1') {
            methods.addElement("email"); names.addElement(tr("Email code", "E-Mail-Code", "E-mailcode", "Kod e-mail"));
        }
        if (loginMethods.length() > 0 && loginMethods.charAt(0) == '1') {
            methods.addElement("totp"); names.addElement("TOTP");
        }
        bb().showMethods(loginUser, strings(methods), strings(names));
    }

    void showCred(String method) {
        loginMethod = method;
        // Any method other than password or totp is titled as the email code.
        String title = "password".equals(method) ? tr("Password", "Passwort", "Wachtwoord", "Hasło")
                : "totp".equals(method) ? "TOTP" : tr("Email code", "E-Mail-Code", "E-mailcode", "Kod e-mail");
        bb().showCredential(method, title);
    }

    public Display bbDisplay() { return dpy; }
    public String bbLanguage() { return lang; }

    public void bbSubmitUsername(String u) {
        // An empty username is ignored and no request is made.
        if (u.length() == 0) return;
        loginUser = u; doAsync("check_user");
    }

    /**
     * The credential screen is shown first, and only then is the code requested for email.
     */
    public void bbChooseMethod(String method) { showCred(method); if ("email".equals(method)) doAsync("send_code"); }

    public void bbSubmitCredential(String method, String value) {
        if (value.length() == 0) return;
        // inCred must be set before do_login runs, because the async step reads it.
        loginMethod = method; inCred = value; doAsync("do_login");
    }

    public void bbBack(int stage) {
        // Credential goes back to methods, methods go back to username, and any other stage
        // returns to the main menu.
        if (stage == BBLoginCanvas.CREDENTIAL) showMethods();
        else if (stage == BBLoginCanvas.METHODS) showLogin();
        else buildMenu();
    }

    public void bbExit() { destroyApp(true); }

    public String bbNetworkLabel() { return bbNetwork.label(); }
    public boolean bbHasNetworkChoice() { return bbNetwork.hasChoice(); }
    public void bbCycleNetwork() { bbNetwork.cycle(); }

    String connectionUrl(String path) { return bbNetwork.url(path); }
    String httpPost(String path, String body) throws IOException {
        // The secure setting is pushed into bbNetwork before each post so the URL matches it.
        bbNetwork.apply(secure);
        return super.httpPost(path, body);
    }

    /**
     * Tries each BlackBerry route in turn until one succeeds or a failure
     * occurs that is not route-related.
     */
    byte[] rawPost(String path, String body, int maxStatus, boolean needJson) throws Exception {
        if (!bbNetwork.blackberry) return super.rawPost(path, body, maxStatus, needJson);
        Exception last = null;
        try {
            // Route failures move on to the next route. Any other exception is rethrown at once.
            // If every route fails, the last route error is thrown.
            for (int i = 0; i < bbNetwork.attempts(); i++) {
                bbNetwork.attempt(i);
                try { return super.rawPost(path, body, maxStatus, needJson); }
                catch (Exception e) {
                    last = e;
                    if (!BBNetwork.routeFailure(e)) throw e;
                    /* Route failure: advance to the next route. */
                }
            }
            throw last;
        } finally { bbNetwork.reset(); }
    }

    /**
     * Polls more often in WIFI mode than on the other routes.
     */
    int pollDelay() { return bbNetwork.mode == BBNetwork.WIFI ? 1800 : 2600; }

    void showSettings() {
        super.showSettings();
        if (bbNetwork.hasChoice()) {
            String[] ids = settingsIds;
            // super.showSettings rebuilds settingsIds and the list. The sentinel id is appended
            // last so it stays at the same index as the appended list row.
            String[] next = new String[ids.length + 1];
            for (int i = 0; i < ids.length; i++) next[i] = ids[i];
            next[ids.length] = "__network__";
            settingsIds = next;
            settingsList.append(tr("Connection", "Verbindung", "Verbinding", "Połączenie") + ": " + bbNetwork.label(), null);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (d == settingsList && c == List.SELECT_COMMAND) {
            int i = settingsList.getSelectedIndex();
            // Checks the bounds because the list index is only meaningful while it falls inside
            // settingsIds.
            if (i >= 0 && i < settingsIds.length && "__network__".equals(settingsIds[i])) {
                // Rebuilding the settings refreshes the row so it shows the new connection label.
                bbNetwork.cycle(); showSettings(); return;
            }
        }
        super.commandAction(c, d);
    }

    static String[] strings(Vector v) { String[] out = new String[v.size()]; v.copyInto(out); return out; }
}
