/*
 * Runs a three-stage login screen: username entry, then a choice of login method, then entry of
 * the credential for that method. Each stage is entered through its show method, which resets the
 * selected row, swaps Back or Exit and makes the canvas current. Keys, taps and commands all move
 * a shared selected row index, and activate() acts on that row: it opens a TextBox editor, submits
 * to the host, or cycles the network. Text is picked per language through the host, and an extra
 * connection row is appended whenever the host offers a network choice.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class BBLoginCanvas extends Canvas implements CommandListener {

    /**
     * Stage codes; the current one is passed back to the host on Back so it can tell which step to
     * leave.
     */
    static final int USER = 1, METHODS = 2, CREDENTIAL = 3;

    BBLoginHost host;
    Font title;
    Font text;
    Command edit;
    Command save;
    Command back;
    Command exit;
    TextBox box;

    int stage = USER;
    /**
     * Index of the highlighted row, from 0 to count() - 1; the connection row, when shown, sits at
     * index baseCount().
     */
    int selected = 0;
    /**
     * Row hit by the last pointer press, or -1 when no press is pending, so a release without a
     * matching press does nothing.
     */
    int pressed = -1;

    String product;
    String user = "";
    String credential = "";
    String method = "password";
    String credentialLabel = "";
    /**
     * Parallel arrays for the METHODS stage: labels[i] is drawn on row i and codes[i] is what gets
     * sent to the host when that row is chosen.
     */
    String[] codes = new String[0];
    String[] labels = new String[0];

    BBLoginCanvas(BBLoginHost host, String product) {
        this.host = host;
        this.product = product;
        title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        text = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        edit = new Command(tr("Edit", "Bearbeiten", "Bewerken", "Edytuj"),
                Command.SCREEN, 1);
        save = new Command(tr("Save", "Speichern", "Opslaan", "Zapisz"),
                Command.SCREEN, 1);
        back = new Command(tr("Back", "Zurück", "Terug", "Wstecz"),
                Command.BACK, 2);
        exit = new Command(tr("Exit", "Beenden", "Afsluiten", "Wyjdź"),
                Command.EXIT, 9);
        addCommand(edit);
        addCommand(exit);
        setCommandListener(this);
        setFullScreenMode(false);
    }

    /**
     * Picks one of four fixed translations from the host's language code; any code other than
     * "de", "nl" or "pl", including null, falls back to English.
     */
    String tr(String en, String de, String nl, String pl) {
        String language = host.bbLanguage();
        if ("de".equals(language)) {
            return de;
        }
        if ("nl".equals(language)) {
            return nl;
        }
        if ("pl".equals(language)) {
            return pl;
        }
        return en;
    }

    void showUser(String value) {
        stage = USER;
        // A null username is stored as empty so paint() and the editor can call length() and
        // trim() on it.
        user = value == null ? "" : value;
        selected = 0;
        commands(false);
        host.bbDisplay().setCurrent(this);
        repaint();
    }

    void showMethods(String value, String[] codeList, String[] labelList) {
        stage = METHODS;
        // Unlike showUser, the value is stored as given; paint() shows it as the detail line of
        // the first method row.
        user = value;
        codes = codeList;
        labels = labelList;
        selected = 0;
        commands(true);
        host.bbDisplay().setCurrent(this);
        repaint();
    }

    void showCredential(String value, String heading) {
        stage = CREDENTIAL;
        method = value;
        credentialLabel = heading;
        // The credential is cleared on every entry, so an earlier secret never shows up again when
        // a method is chosen anew.
        credential = "";
        selected = 0;
        commands(true);
        host.bbDisplay().setCurrent(this);
        repaint();
    }

    /**
     * Both commands are removed before one is re-added, so repeated stage changes never stack
     * duplicate Back or Exit commands; Edit stays attached the whole time.
     */
    void commands(boolean canGoBack) {
        removeCommand(back);
        removeCommand(exit);
        if (canGoBack) {
            addCommand(back);
        } else {
            addCommand(exit);
        }
    }

    /**
     * Y of the first row, below the title band and heading line; with a 20 px title font and an 18
     * px text font it gives max(42, 44) + 18 = 62.
     */
    int top() {
        return Math.max(42, title.getHeight() + 24) + text.getHeight();
    }

    /**
     * Row pitch with room for the main and detail lines; 20 px and 18 px fonts give max(52, 56) =
     * 56.
     */
    int rowH() {
        return Math.max(52, title.getHeight() + text.getHeight() + 18);
    }

    /**
     * The USER and CREDENTIAL stages always have two rows: the editable field at 0 and the
     * continue or login button at 1.
     */
    int baseCount() {
        return stage == METHODS ? labels.length : 2;
    }

    int count() {
        return baseCount() + (host.bbHasNetworkChoice() ? 1 : 0);
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // Narrow screens under 300 px get a 5 px margin instead of 12, so the clipped text keeps
        // more width.
        int margin = width >= 300 ? 12 : 5;
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        int h = Math.max(34, title.getHeight() + 16);
        g.setColor(0x001A66);
        g.fillRect(0, 0, width, h);
        g.setColor(0x4466CC);
        g.drawLine(0, h - 1, width, h - 1);
        g.setFont(title);
        g.setColor(0xCCFFCC);
        g.drawString(product, width / 2, (h - title.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
        g.setFont(text);
        g.setColor(0x00CCFF);
        String heading = stage == METHODS ? tr("Choose login method",
                "Anmeldemethode wählen", "Kies inlogmethode",
                "Wybierz metodę logowania") : tr("Konto login",
                "Konto-Anmeldung", "Konto-login", "Logowanie Konto");
        g.drawString(heading, margin, h + 4, Graphics.TOP | Graphics.LEFT);
        int y = top();
        int rowHeight = rowH();
        int total = count();
        int networkRow = baseCount();
        for (int index = 0; index < total; index++) {
            boolean active = index == selected;
            g.setColor(active ? 0x123822 : 0x101010);
            // Each row is drawn 6 px shorter than rowH() so a gap remains between neighbouring
            // rows.
            g.fillRoundRect(margin, y, width - margin * 2, rowHeight - 6, 8, 8);
            g.setColor(active ? 0x00CCFF : 0x383838);
            g.drawRoundRect(margin, y, width - margin * 2 - 1, rowHeight - 7,
                    8, 8);

            String mainText;
            String detail;
            // The connection row is tested first because its index equals baseCount() and would
            // otherwise fall into the method or button branches.
            if (index == networkRow) {
                mainText = tr("Connection", "Verbindung", "Verbinding",
                        "Połączenie") + ": " + host.bbNetworkLabel();
                detail = tr("Tap to change transport", "Antippen zum Wechseln",
                        "Tik om transport te wijzigen",
                        "Dotknij, aby zmienić transport");
            } else if (stage == METHODS) {
                mainText = labels[index];
                detail = index == 0 ? user : "";
            } else if (index == 0) {
                mainText = stage == USER ? tr("Username", "Benutzername",
                        "Gebruikersnaam", "Nazwa użytkownika") : credentialLabel;
                String value = stage == USER ? user : credential;
                // An empty value shows a typing hint; a password-method credential is shown as one
                // asterisk per character, and everything else is shown as typed.
                detail = value.length() == 0 ? tr("Tap to type",
                        "Antippen zum Eingeben", "Tik om te typen",
                        "Dotknij, aby wpisać") : stage == CREDENTIAL && "password".equals(method)
                        ? stars(value.length()) : value;
            } else {
                mainText = stage == USER ? tr("Continue", "Weiter",
                        "Doorgaan", "Dalej") : tr("Login", "Anmelden",
                        "Inloggen", "Zaloguj");
                detail = tr("Open the next login step",
                        "Nächsten Anmeldeschritt öffnen",
                        "Open de volgende inlogstap",
                        "Otwórz następny etap logowania");
            }
            g.setFont(title);
            g.setColor(active ? 0xFFFFFF : 0xCCFFCC);
            // Both lines are clipped to the row width minus two margins on each side, matching the
            // 2 × margin text inset.
            g.drawString(clip(mainText, width - margin * 4, title),
                    margin * 2, y + 6, Graphics.TOP | Graphics.LEFT);
            g.setFont(text);
            g.setColor(active ? 0xCCFFCC : 0x888888);
            g.drawString(clip(detail, width - margin * 4, text),
                    margin * 2, y + 9 + title.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            y += rowHeight;
        }
        g.setFont(text);
        g.setColor(0x888888);
        g.drawString(tr("Tap or press centre", "Tippen oder Mitte drücken",
                "Tik of druk midden", "Dotknij lub naciśnij środek"),
                width / 2, height - text.getHeight() - 3,
                Graphics.TOP | Graphics.HCENTER);
    }

    void activate() {
        // The connection row takes priority in every stage; only the label changes, so the canvas
        // just repaints without changing stage.
        if (host.bbHasNetworkChoice() && selected == baseCount()) {
            host.bbCycleNetwork();
            repaint();
            return;
        }
        if (stage == METHODS) {
            // Guards against a selection that has no matching code, for instance when labels is
            // longer than codes.
            if (selected >= 0 && selected < codes.length) {
                host.bbChooseMethod(codes[selected]);
            }
            return;
        }
        if (selected == 0) {
            boolean concealed = stage == CREDENTIAL && "password".equals(method);
            String value = stage == USER ? user : credential;
            // The editor starts with the current value, is limited to 64 characters, and uses the
            // PASSWORD constraint only for the password method; its Save and Back come back
            // through commandAction.
            box = new TextBox(stage == USER ? tr("Username", "Benutzername",
                    "Gebruikersnaam", "Nazwa użytkownika") : credentialLabel,
                    value, 64, concealed ? TextField.PASSWORD : 0);
            box.addCommand(save);
            box.addCommand(back);
            box.setCommandListener(this);
            host.bbDisplay().setCurrent(box);
        } else if (stage == USER) {
            // Row 1 submits; leading and trailing spaces are trimmed from what was typed.
            host.bbSubmitUsername(user.trim());
        } else {
            host.bbSubmitCredential(method, credential.trim());
        }
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction can throw for key codes it does not know, so such keys fall through as
            // action 0 and are only checked against the numeric key codes.
            action = getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        if (action == UP) {
            selected = Math.max(0, selected - 1);
        } else if (action == DOWN) {
            // Moving is clamped to the first and last row, so there is no wrap-around.
            selected = Math.min(count() - 1, selected + 1);
        } else if (action == FIRE || keyCode == Canvas.KEY_NUM5) {
            activate();
        } else if (keyCode == Canvas.KEY_NUM0) {
            host.bbBack(stage);
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        pressed = -1;
        // Integer division maps a y to a row band; for example y = 130 with top 62 and pitch 56
        // gives row 1.
        int row = (y - top()) / rowH();
        // The y >= top() test is needed because division truncates toward zero: y = 50 gives (50 -
        // 62) / 56 = 0, which would wrongly select row 0.
        if (y >= top() && row >= 0 && row < count()) {
            pressed = row;
            selected = row;
            repaint();
        }
    }

    protected void pointerReleased(int x, int y) {
        if (pressed < 0) {
            return;
        }
        int row = pressed;
        pressed = -1;
        // Activates only when the released row is still the selected one; a key press between
        // press and release can move the selection and cancel it.
        if (row == selected) {
            activate();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // The editor and the canvas share the same back command object, so the displayable decides
        // which one is meant; any command other than Save leaves the editor without storing text.
        if (displayable == box) {
            if (command == save) {
                if (stage == USER) {
                    user = box.getString();
                } else {
                    credential = box.getString();
                }
                host.bbDisplay().setCurrent(this);
                repaint();
            } else {
                host.bbDisplay().setCurrent(this);
            }
            return;
        }
        if (command == back) {
            host.bbBack(stage);
        } else if (command == exit) {
            host.bbExit();
        } else if (command == edit) {
            activate();
        }
    }

    /**
     * Builds the masked form of a password, one '*' per character, so its length stays visible but
     * its content does not.
     */
    static String stars(int count) {
        StringBuffer result = new StringBuffer();
        for (int index = 0; index < count; index++) {
            result.append('*');
        }
        return result.toString();
    }

    static String clip(String value, int width, Font current) {
        if (value == null) {
            return "";
        }
        // Text that already fits is returned unchanged, without an ellipsis.
        if (current.stringWidth(value) <= width) {
            return value;
        }
        int len = value.length();
        // Drops one character at a time until the prefix plus "..." fits; if nothing fits, len
        // reaches 0 and only "..." is returned.
        while (len > 0 && current.stringWidth(value.substring(0, len)
                + "...") > width) {
            len--;
        }
        return value.substring(0, len) + "...";
    }
}
