/*
 * Runs a MIDP casino client. It shows a splash, then a hub, and turns hub codes, game-menu codes
 * and command events into server operations that run on background threads. Each operation posts
 * form fields, plus the account token and nick, to a single endpoint. It parses the flat JSON
 * reply into a Hashtable, stores the values in fields that the canvases read, and switches the
 * display. The account, the sound setting, the owned and equipped items and a resumable MauMau
 * table code live in one RMS record; save() writes it and load() reads it back in the same field
 * order. While the player is seated, a timer polls the table state and table() routes each reply
 * to the lobby, the table canvas or the result screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The complete MIDP client: splash, casino hub, game menus, sound, help and
 * the casino server channel.
 */
public class MauMau extends MIDlet implements CommandListener {
    static final String VER = "1.0.0";
    /**
     * Its bytes are passed to the TSChannel built in startApp().
     */
    static final String KEY = "MauMau-TS-Channel-2";

    /**
     * Null until the first startApp(); startApp() uses that to skip setup when the MIDlet is
     * resumed.
     */
    Display dpy;
    String lang = "en";
    /**
     * The value is joined straight to "ts" in httpPost(), so it has to end where that path segment
     * can follow, e.g. with a slash.
     */
    String server = "";
    /**
     * Decides whether httpPost() tries HTTPS with a plain body or goes straight to the legacy
     * encoded request.
     */
    TSChannel secure;
    /**
     * Every sound goes through cue(), which checks soundOn first.
     */
    final Snd snd = new MMSnd();
    Command back, ok;

    // Konto account, kept in RMS
    String myUser = "", token = "", guest = "", owned = "", equip = "";
    /**
     * -1 means no balance is known; logout sets it back to -1, and the shop title leaves the count
     * out while it is negative.
     */
    int chips = -1;
    boolean isAdmin, soundOn = true;
    /**
     * Code of the last MauMau table joined, stored so the hub can offer to resume it. forget(),
     * login and logout clear it.
     */
    String resumeCode = "";

    // login flow
    String loginUser = "", loginMethod = "password", loginMethods = "", inCred = "";
    TextBox userBox, credBox;
    List methodList;
    /**
     * Parallel to the rows of methodList, so the selected index picks the method id.
     */
    String[] methodIds = new String[0];

    // loadout, shop, rankings and admin
    String[] settingsIds = new String[0], shopIds = new String[0];
    List settingsList, shopList, stakeList;
    /**
     * item is the id sent with buy and equip; rankKind is either "chips" or "wins" and is sent as
     * the rank kind.
     */
    String item = "", rankKind = "chips";
    Form rankForm, adminForm;
    TextField adminUser, adminAmount;

    /**
     * Also the prefix of table routes, e.g. "mm" gives "mm_state", "mm_new" and "mm_chat".
     */
    String game = "mm";

    // MauMau table
    String[] hand = new String[0], players = new String[0], counts = new String[0];
    /**
     * pid is this player's seat index in players. While pending is above zero, playable() accepts
     * only a 7.
     */
    int turn = -1, pid, dir = 1, pending;
    /**
     * "-" means that no suit is wished.
     */
    String topCard = "", wish = "-", lastChat = "";
    // the table being played (MauMau or Hold'em), its lobby and the state polling
    String tableCode = "", move = "", moveWish = "", chat = "";
    Form lobby;
    Canvas tableCanvas;
    TextBox joinBox, chatBox;
    Command start;
    /**
     * Non-null only while seated; seat() replaces it and leave() cancels it.
     */
    Timer poller;

    // Blackjack
    String bjPhase = "", bjResult = "";
    String[] bjDealer = new String[0], bjPlayer = new String[0];
    /**
     * stake is what this client sends on every bj_ call; bjBet is the bet the server reports back,
     * e.g. after a double.
     */
    int bjDTotal, bjPTotal, bjBet = 10, stake = 10;
    static final int[] STAKES = { 10, 25, 50, 100 };
    BlackjackCanvas bjCanvas;

    // Hold'em
    String pkBoard = "", pkMyHole = "", pkPhase = "", pkWinner = "", pkLastChat = "", inMove = "";
    String[] pkPlayers = new String[0];
    /**
     * pkPid and pkTurn are seat indexes into pkPlayers.
     */
    int pkTurn = -1, pkPid, pkPot;

    public void startApp() {
        // startApp() runs again when the MIDlet resumes after pauseApp(); this guard stops it from
        // rebuilding the screens and the channel.
        if (dpy != null) return;
        dpy = Display.getDisplay(this);
        String loc = System.getProperty("microedition.locale");
        // A locale such as "de-DE" becomes "de"; a missing locale, or one shorter than two
        // characters, falls back to English.
        loc = loc == null || loc.length() < 2 ? "en" : loc.substring(0, 2).toLowerCase();
        // Only German, Dutch and Polish have translations; any other language uses the English
        // strings.
        lang = loc.equals("de") || loc.equals("nl") || loc.equals("pl") ? loc : "en";
        String s = getAppProperty("TS-Server");
        server = s == null ? "" : s.trim();
        back = new Command(tr("Back", "Zurück", "Terug", "Wstecz"), Command.BACK, 2);
        ok = new Command("OK", Command.OK, 1);
        // The saved account is read before the splash timer can reach buildMenu().
        load();
        secure = new TSChannel("maumau", KEY.getBytes());
        final MauMauSplash splash = new MauMauSplash();
        dpy.setCurrent(splash);
        // The first tick fires after 250 ms and then every 250 ms. Tick 6 comes at 1500 ms, when
        // the hub replaces the splash.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int tick;
            public void run() {
                splash.setTick(++tick);
                splash.repaint();
                // Cancelling on tick 6 stops the timer, so buildMenu() is called only once.
                if (tick == 6) { timer.cancel(); buildMenu(); }
            }
        }, 250, 250);
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        // Stops table polling first, so no state request is still running while the account is
        // saved and the MIDlet exits.
        leave();
        save();
        notifyDestroyed();
    }

    String tr(String en, String de, String nl, String pl) {
        // Any language other than the three translated ones gets the English text.
        return "de".equals(lang) ? de : "nl".equals(lang) ? nl : "pl".equals(lang) ? pl : en;
    }

    // ---- saved state ----

    void load() {
        try {
            // The true flag creates the store if it is missing. The account always lives in record
            // 1, the only record save() writes.
            RecordStore rs = RecordStore.openRecordStore("MauMau", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                // The read order must match save() field for field. A shorter record throws
                // partway through, the catch below swallows it, and the fields read so far keep
                // their values.
                token = in.readUTF(); myUser = in.readUTF(); chips = in.readInt(); isAdmin = in.readBoolean();
                soundOn = in.readBoolean(); resumeCode = in.readUTF(); owned = in.readUTF(); equip = in.readUTF();
                guest = in.readUTF();
            }
            rs.closeRecordStore();
        } catch (Exception e) { /* a fresh start */ }
        // Makes a guest nick once per install and saves it with the account, e.g. nextInt()
        // returning 123 gives "Guest1123". The range is Guest1000 to Guest9999.
        if (guest.length() == 0) guest = "Guest" + (1000 + new Random().nextInt(9000));
    }

    void save() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeUTF(token); out.writeUTF(myUser); out.writeInt(chips); out.writeBoolean(isAdmin);
            out.writeBoolean(soundOn); out.writeUTF(resumeCode); out.writeUTF(owned); out.writeUTF(equip);
            out.writeUTF(guest);
            byte[] data = b.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("MauMau", true);
            // The first save adds the record, which gets id 1 in a new store; every later save
            // overwrites record 1.
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) { /* nothing to keep it in */ }
    }

    /** The item equipped for a slot ("felt" gives e.g. "felt_gold"), or "". */
    String equipped(String slot) {
        String[] items = split(equip, ',');
        // Adding the underscore keeps a short slot name from matching a longer one: for equip
        // "felt_gold,back_red", slot "felt" returns "felt_gold" but "fel" returns "". An empty
        // equip splits into one empty item and also returns "".
        for (int i = 0; i < items.length; i++) if (items[i].startsWith(slot + "_")) return items[i];
        return "";
    }

    // ---- screens ----

    void buildMenu() {
        dpy.setCurrent(new CasinoHubCanvas(this));
    }

    void hubAction(String code) {
        // Choosing a game only sets game and opens that game's menu; its own codes then arrive at
        // gameAction().
        if (code.equals("mm") || code.equals("bj") || code.equals("pk")) {
            game = code;
            backToMenu();
        } else if (code.equals("login")) showLogin();
        else if (code.equals("logout")) doAsync("logout");
        else if (code.equals("settings")) showSettings();
        else if (code.equals("wallet")) {
            // The wallet route needs a logged-in account, so a guest is sent to the login screen
            // instead.
            if (token.length() == 0) showLogin();
            else doAsync("wallet");
        } else if (code.equals("shop")) doAsync("shop");
        else if (code.equals("admin")) showAdmin();
        else if (code.equals("resume")) {
            // Only MauMau tables are kept as resumeCode, so resuming always switches to MauMau.
            game = "mm";
            seat(resumeCode);
        }
        else if (code.equals("sound")) {
            soundOn = !soundOn;
            // The toggle is saved at once. cue() runs after the flip, so the test sound plays only
            // when sound has just been turned on; the hub is then rebuilt.
            save();
            cue("card.wav");
            buildMenu();
        } else if (code.equals("soundtest")) {
            // Shows whatever text snd.diag returns for the card sound.
            info(tr("Sound test", "Tontest", "Geluidstest", "Test dźwięku"), snd.diag("card.wav"));
        } else if (code.equals("help")) {
            // One help text per language, each covering the three games and their keys; tr() picks
            // one by lang.
            info(tr("How to play", "Spielanleitung", "Speluitleg", "Jak grać"), tr(
                "MauMau: play a card of the same suit or rank as the top card. J and the jokers go on anything and wish a suit. 7: the next player draws two more unless they answer with a 7. 8 skips the next player, 9 turns the direction. No card to play? Draw one. The first with no cards wins 50 chips per opponent.\nKeys: 4/6 choose, 5 play, 0 draw, # chat; after J or joker 1-4 picks the suit.\n\n"
                + "Blackjack: get closer to 21 than the dealer without going over. Aces count 1 or 11, pictures 10. The dealer draws to 17. Blackjack pays 3:2, a win 1:1, a push returns the bet. Double doubles the bet for one last card.\nKeys: 5 hit, 6 stand, 2 double, 5 deals again.\n\n"
                + "Texas Hold'em: two hole cards each, five on the board. Blinds 10/20, a raise adds 20. The best five of seven cards wins the pot, or the last player left.\nTouch: Check/Call, Raise, Fold; # chat.",
                "MauMau: Lege eine Karte mit gleicher Farbe oder gleichem Wert wie die oberste. Bube und Joker passen immer und wünschen eine Farbe. 7: Der Nächste zieht zwei mehr, außer er antwortet mit einer 7. 8 setzt den Nächsten aus, 9 dreht die Richtung. Keine passende Karte? Ziehe eine. Wer zuerst keine Karten hat, gewinnt 50 Chips pro Gegner.\nTasten: 4/6 wählen, 5 legen, 0 ziehen, # Chat; nach Bube oder Joker wählt 1-4 die Farbe.\n\n"
                + "Blackjack: Komme näher an 21 als die Bank, ohne darüber zu gehen. Asse zählen 1 oder 11, Bilder 10. Die Bank zieht bis 17. Blackjack zahlt 3:2, ein Sieg 1:1, Gleichstand gibt den Einsatz zurück. Verdoppeln verdoppelt den Einsatz für eine letzte Karte.\nTasten: 5 Karte, 6 halten, 2 verdoppeln, 5 neu geben.\n\n"
                + "Texas Hold'em: zwei eigene Karten, fünf auf dem Tisch. Blinds 10/20, Erhöhen legt 20 drauf. Die besten fünf von sieben Karten gewinnen den Pot, oder der letzte Spieler.\nTouch: Check/Call, Erhöhen, Passen; # Chat.",
                "MauMau: leg een kaart van dezelfde kleur of waarde als de bovenste. Boer en jokers passen altijd en wensen een kleur. 7: de volgende pakt er twee bij, tenzij die met een 7 antwoordt. 8 slaat de volgende over, 9 draait de richting om. Geen kaart? Pak er een. Wie eerst geen kaarten heeft, wint 50 fiches per tegenstander.\nToetsen: 4/6 kiezen, 5 leggen, 0 pakken, # chat; na boer of joker kiest 1-4 de kleur.\n\n"
                + "Blackjack: kom dichter bij 21 dan de bank zonder erover te gaan. Azen tellen 1 of 11, plaatjes 10. De bank trekt tot 17. Blackjack betaalt 3:2, winst 1:1, gelijkspel geeft de inzet terug. Verdubbelen verdubbelt de inzet voor een laatste kaart.\nToetsen: 5 kaart, 6 passen, 2 verdubbelen, 5 opnieuw delen.\n\n"
                + "Texas Hold'em: twee eigen kaarten, vijf op tafel. Blinds 10/20, verhogen legt 20 bij. De beste vijf van zeven kaarten winnen de pot, of de laatste speler.\nTouch: Check/Call, Verhogen, Folden; # chat.",
                "MauMau: połóż kartę w tym samym kolorze lub o tej samej wartości co wierzchnia. Walet i jokery pasują zawsze i żądają koloru. 7: następny dobiera dwie więcej, chyba że odpowie siódemką. 8 pomija następnego, 9 zmienia kierunek. Brak karty? Dobierz jedną. Kto pierwszy pozbędzie się kart, wygrywa 50 żetonów od przeciwnika.\nKlawisze: 4/6 wybór, 5 zagraj, 0 dobierz, # czat; po walecie lub jokerze 1-4 wybiera kolor.\n\n"
                + "Blackjack: zbliż się do 21 bardziej niż krupier, nie przekraczając. As liczy się 1 lub 11, figury 10. Krupier dobiera do 17. Blackjack płaci 3:2, wygrana 1:1, remis zwraca stawkę. Podwojenie podwaja stawkę za jedną ostatnią kartę.\nKlawisze: 5 dobierz, 6 stój, 2 podwój, 5 rozdaj ponownie.\n\n"
                + "Texas Hold'em: dwie karty własne, pięć na stole. Ciemne 10/20, podbicie dodaje 20. Najlepsze pięć z siedmiu kart wygrywa pulę, albo ostatni gracz.\nDotyk: Czekaj/Sprawdź, Podbij, Spasuj; # czat."));
        }
    }

    /** A text screen with Back to the hub. */
    Form info(String title, String text) {
        // The form is returned so that callers such as the ranking can keep it and commandAction()
        // can recognise its Back.
        Form f = new Form(title);
        f.append(text);
        f.addCommand(back);
        f.setCommandListener(this);
        dpy.setCurrent(f);
        return f;
    }

    /** Shows a screen with OK and Back, this MIDlet as its listener. */
    void ask(Displayable d) {
        d.addCommand(ok);
        d.addCommand(back);
        d.setCommandListener(this);
        dpy.setCurrent(d);
    }

    /** An implicit List with Back, this MIDlet as its listener. */
    List list(String title, String[] rows) {
        // IMPLICIT makes selecting a row fire the list's select command. commandAction() then
        // reaches the branch for this list, because that command is neither back nor start.
        List l = new List(title, List.IMPLICIT);
        for (int i = 0; i < rows.length; i++) l.append(rows[i], null);
        l.addCommand(back);
        l.setCommandListener(this);
        dpy.setCurrent(l);
        return l;
    }

    String chipsWord() { return tr("chips", "Chips", "fiches", "żetonów"); }

    void gameAction(String code) {
        if (code.equals("chips") || code.equals("wins")) {
            rankKind = code;
            doAsync("rank");
        } else if (code.equals("play")) {
            String[] rows = new String[STAKES.length];
            // The rows stay parallel to STAKES, so row 2 reads "50 chips" and selecting it sets
            // the stake to 50.
            for (int i = 0; i < rows.length; i++) rows[i] = STAKES[i] + " " + chipsWord();
            stakeList = list(tr("Choose your stake", "Einsatz wählen", "Kies je inzet", "Wybierz stawkę"), rows);
        } else if (code.equals("new")) doAsync("new");
        else if (code.equals("join")) {
            // Numeric entry of at most 8 characters; a non-empty code is sent as the join route's
            // code.
            joinBox = new TextBox(tr("Table code", "Tischcode", "Tafelcode", "Kod stołu"), "", 8, TextField.NUMERIC);
            ask(joinBox);
        }
    }

    void backToMenu() {
        dpy.setCurrent(new CasinoGameMenuCanvas(this, game));
    }

    void cue(String name) {
        if (soundOn) snd.play(name);
    }

    void showLogin() {
        userBox = new TextBox(tr("Konto login", "Konto-Anmeldung", "Konto-login", "Logowanie Konto"), loginUser, 64, 0);
        ask(userBox);
    }

    /** Password, then e-mail code and TOTP when check_user's flags (TOTP first, e-mail second) offer them. */
    void showMethods() {
        // Password is always offered; e-mail is appended before TOTP. For example, flags "11" give
        // "password,email,totp", "10" gives "password,totp", and an empty string gives "password"
        // alone.
        methodIds = split("password" + (loginMethods.length() > 1 && loginMethods.charAt(1) == '1' ? ",email" : "")
                + (loginMethods.length() > 0 && loginMethods.charAt(0) == '1' ? ",totp" : ""), ',');
        methodList = new List(tr("Choose login method", "Anmeldemethode wählen", "Kies inlogmethode",
                "Wybierz metodę logowania"), List.IMPLICIT);
        for (int i = 0; i < methodIds.length; i++) methodList.append(methodName(methodIds[i]), null);
        methodList.addCommand(back);
        methodList.setCommandListener(this);
        dpy.setCurrent(methodList);
    }

    String methodName(String method) {
        return "password".equals(method) ? tr("Password", "Passwort", "Wachtwoord", "Hasło")
                : "totp".equals(method) ? "TOTP" : tr("Email code", "E-Mail-Code", "E-mailcode", "Kod e-mail");
    }

    void showCred(String method) {
        loginMethod = method;
        // Only the password is masked; e-mail and TOTP codes are entered in plain text.
        credBox = new TextBox(methodName(method), "", 64, "password".equals(method) ? TextField.PASSWORD : 0);
        ask(credBox);
    }

    /** The loadout: the owned items, the equipped ones marked; choosing one equips it. */
    void showSettings() {
        // An empty owned string would split into one empty id, so it is treated as no items.
        settingsIds = owned.length() == 0 ? new String[0] : split(owned, ',');
        String[] rows = new String[settingsIds.length];
        for (int i = 0; i < rows.length; i++)
            rows[i] = settingsIds[i] + (has(equip, settingsIds[i]) ? " (" + tr("equipped", "ausgerüstet", "in gebruik", "założone") + ")" : "");
        settingsList = list(tr("Loadout", "Ausstattung", "Uitrusting", "Wyposażenie"), rows);
    }

    /**
     * Wrapping both strings in commas matches whole ids only: has("felt_golden,x", "felt_gold") is
     * false and has("a,bc", "bc") is true.
     */
    static boolean has(String list, String id) { return ("," + list + ",").indexOf("," + id + ",") >= 0; }

    /** The shop reply's items "id:name:price:owned;..." as a list; the wallet and owned items are kept. */
    void showShop(Hashtable h) {
        // The balance is always taken from the reply; owned is taken only with a token, so a
        // guest's stored owned list is left alone.
        chips = parseIntSafe((String) h.get("chips"));
        if (token.length() > 0) owned = (String) h.get("owned");
        save();
        String[] items = split((String) h.get("items"), ';'), rows = new String[items.length];
        shopIds = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // Each item needs four ':' parts, e.g. "felt_gold:Gold felt:200:0" becomes "Gold felt:
            // 200 chips", while a last part of "1" shows the owned label instead of the price.
            String[] p = split(items[i], ':');
            shopIds[i] = p[0];
            rows[i] = p[1] + ": " + ("1".equals(p[3]) ? tr("owned", "gekauft", "in bezit", "posiadane") : p[2] + " " + chipsWord());
        }
        // The balance is added to the title only when it is known, i.e. not negative.
        shopList = list(tr("Casino shop", "Casino-Laden", "Casino-winkel", "Sklep kasyna") + (chips < 0 ? "" : " · " + chips + " " + chipsWord()), rows);
    }

    void showAdmin() {
        adminForm = new Form("Admin");
        adminUser = new TextField(tr("User", "Benutzer", "Gebruiker", "Użytkownik"), "", 64, 0);
        // NUMERIC with at most nine characters; the text is trimmed and sent as the amount
        // unchanged.
        adminAmount = new TextField(tr("Chips to grant", "Chips gutschreiben", "Fiches toekennen", "Żetony do przyznania"), "", 9, TextField.NUMERIC);
        adminForm.append(adminUser);
        adminForm.append(adminAmount);
        ask(adminForm);
    }

    /**
     * Deals with the current stake, which every bj_ call sends.
     */
    void startBlackjack() { doAsync("bj_deal"); }

    void openChat() {
        chatBox = new TextBox("Chat", "", 64, 0);
        ask(chatBox);
    }

    /**
     * Plays the chosen hand card with no wished suit; a suit can be passed by calling sendWish()
     * directly.
     */
    void playSelected(int i) { sendWish(hand[i], ""); }

    void sendWish(String card, String suit) {
        move = card;
        moveWish = suit;
        doAsync("mm_play");
    }

    /** Sits at a table and follows its state every pollDelay() ms; a MauMau table is kept to resume. */
    synchronized void seat(String code) {
        // Cancels any earlier poller first, so only one timer follows a table at a time.
        leave();
        tableCode = code;
        // Only MauMau tables are kept for resuming; the code is saved at once so it survives an
        // exit.
        if (game.equals("mm")) resumeCode = code;
        save();
        // Clearing both screens makes the first state reply build a new lobby or table canvas for
        // this table.
        lobby = null;
        tableCanvas = null;
        poller = new Timer();
        poller.schedule(new TimerTask() {
            public void run() {
                // Runs on the timer thread. For example, "mm_state" goes through the mm_ branch of
                // operate() and "pk_state" through the pk_ branch, and both end in table().
                try { operate(game + "_state"); }
                catch (Throwable t) {
                    // Network failures are ignored and the next tick tries again. A reply starting
                    // with ERR| ends the table: polling stops, resume is dropped, and the error
                    // screen returns to the game menu.
                    if (t.getMessage() == null || !t.getMessage().startsWith("ERR|")) return;
                    forget();
                    showError(t, new CasinoGameMenuCanvas(MauMau.this, game));
                }
            }
        }, 0, pollDelay());
    }

    /**
     * It shares a lock with seat() and table(). table() returns early on an empty tableCode, so a
     * state reply still in flight after leave() is dropped.
     */
    synchronized void leave() {
        tableCode = "";
        if (poller != null) poller.cancel();
        poller = null;
    }

    /** The table is over or gone: stop following it and no longer offer to resume it. */
    void forget() {
        leave();
        resumeCode = "";
        save();
    }

    /**
     * Unlike split(), null or empty input gives no items instead of one empty string.
     */
    static String[] items(String s) { return s == null || s.length() == 0 ? new String[0] : split(s, ','); }

    /** A MauMau or Hold'em table state: the lobby, the table or the result. */
    synchronized void table(Hashtable h) {
        // The player has left the table, so this late reply is ignored.
        if (tableCode.length() == 0) return;
        String phase = (String) h.get("phase");
        boolean pk = game.equals("pk");
        pid = parseIntSafe((String) h.get("pid"));
        if (pk) {
            // Hold'em seats are "name:stack:bet:state" strings. They are copied into players too,
            // so showLobby() and pName() work for both games.
            pkPlayers = players = split((String) h.get("players"), ';');
            pkPid = pid;
            pkTurn = parseIntSafe((String) h.get("turn"));
            pkPot = parseIntSafe((String) h.get("pot"));
            pkBoard = (String) h.get("board");
            pkMyHole = (String) h.get("hole");
            pkPhase = phase;
            pkWinner = (String) h.get("winner");
            pkLastChat = (String) h.get("chat");
        } else {
            players = items((String) h.get("players"));
            counts = items((String) h.get("counts"));
            hand = items((String) h.get("hand"));
            turn = parseIntSafe((String) h.get("turn"));
            dir = parseIntSafe((String) h.get("dir"));
            pending = parseIntSafe((String) h.get("pending"));
            topCard = (String) h.get("top");
            wish = (String) h.get("wish");
            lastChat = (String) h.get("chat");
            // The balance is taken from MauMau states only.
            chips = parseIntSafe((String) h.get("chips"));
        }
        if (phase.equals("lobby")) showLobby();
        else if (phase.equals("over") && !pk) {
            forget();
            cue("card.wav");
            String w = (String) h.get("winner");
            // Winning is judged by name: with players {"Guest1234", "Guest5678"} and pid 1, a
            // winner of "Guest5678" counts as this player's win. The reply's delta is passed on as
            // a number.
            dpy.setCurrent(new ResultCanvas(this, w, w.equals(pName(pid)), parseIntSafe((String) h.get("delta"))));
        } else {
            // The canvas is built once per seat; later state replies only repaint it.
            if (tableCanvas == null) {
                tableCanvas = pk ? new PokerCanvas(this) : new MauMauCanvas(this);
                tableCanvas.addCommand(back);
                tableCanvas.setCommandListener(this);
                dpy.setCurrent(tableCanvas);
            }
            if (!pk) ((MauMauCanvas) tableCanvas).fixSel();
            else if (phase.equals("over")) leave(); // the canvas shows the winner and Back to menu
            tableCanvas.repaint();
        }
    }

    /** The table code and who is seated; Start for the host. */
    void showLobby() {
        // The form is built once per seat; each later state only replaces its text.
        if (lobby == null) {
            lobby = new Form(tr("Table", "Tisch", "Tafel", "Stół") + " " + tableCode);
            // One Start command is created lazily and shared. Only the host, seat 0, gets it.
            if (start == null) start = new Command("Start", Command.SCREEN, 1);
            if (pid == 0) lobby.addCommand(start);
            lobby.addCommand(back);
            lobby.setCommandListener(this);
            dpy.setCurrent(lobby);
        }
        StringBuffer b = new StringBuffer(tr("Table code", "Tischcode", "Tafelcode", "Kod stołu") + ": " + tableCode + "\n"
                + tr("Seated", "Am Tisch", "Aan tafel", "Przy stole") + ":\n");
        // Taking the part before the first ':' gives the name for both a Hold'em seat string and a
        // plain MauMau name.
        for (int i = 0; i < players.length; i++) b.append(split(players[i], ':')[0]).append('\n'); // Hold'em: name:stack:bet:state
        if (pid == 0) b.append(tr("Start when two or more are seated.", "Start, sobald zwei oder mehr am Tisch sind.",
                "Start zodra er twee of meer aan tafel zitten.", "Start, gdy przy stole są co najmniej dwie osoby."));
        lobby.deleteAll();
        lobby.append(b.toString());
    }

    int pollDelay() { return 2000; }

    /**
     * An index outside players, such as the -1 starting turn, shows "?" instead of throwing.
     */
    String pName(int i) { return i >= 0 && i < players.length ? players[i] : "?"; }

    String pCount(int i) { return i >= 0 && i < counts.length ? counts[i] : "x"; }

    /** MauMau rules: suit or rank, J and W on anything, the wish, and only a 7 while 7s are pending. */
    boolean playable(String c) {
        char r = c.charAt(0);
        // A card is a rank character then a suit character, e.g. "7H". While 7s are pending, "7S"
        // is playable and "8S" is not.
        if (pending > 0) return r == '7';
        // Any card goes on an empty table (top shorter than two characters).
        if (r == 'J' || r == 'W' || topCard.length() < 2) return true;
        // A wish overrides the top card: with top "JS" and wish "H", "5S" is refused even though
        // its suit matches the top, and "9H" is allowed.
        if (!wish.equals("-")) return c.charAt(1) == wish.charAt(0);
        // With top "QS", "QD" matches the rank and "5S" the suit; a joker on top accepts anything.
        return r == topCard.charAt(0) || c.charAt(1) == topCard.charAt(1) || topCard.charAt(0) == 'W';
    }

    public void commandAction(Command c, Displayable d) {
        // Screens are told apart by identity against the fields that hold them, so each field must
        // still refer to the screen on display.
        if (d == userBox) {
            if (c != ok) { buildMenu(); return; }
            String u = userBox.getString().trim();
            // An empty entry keeps the box open without any request.
            if (u.length() == 0) return;
            loginUser = u;
            doAsync("check_user");
        } else if (d == methodList) {
            if (c == back) { showLogin(); return; }
            showCred(methodIds[methodList.getSelectedIndex()]);
            // The e-mail code is requested as soon as the credential box opens.
            if ("email".equals(loginMethod)) doAsync("send_code");
        } else if (d == credBox) {
            // Back from the credential box returns to the method list, not to the hub.
            if (c != ok) { showMethods(); return; }
            String v = credBox.getString().trim();
            if (v.length() == 0) return;
            inCred = v;
            doAsync("do_login");
        } else if (d == chatBox) {
            chat = chatBox.getString().trim();
            // The table comes back whether or not anything was sent; only OK with non-empty text
            // posts the chat.
            if (c == ok && chat.length() > 0) doAsync(game + "_chat");
            dpy.setCurrent(tableCanvas);
        } else if (c == back) {
            // This branch comes before the per-screen branches, so Back on any screen is handled
            // here. Leaving the lobby or the table stops polling; canvases, the ranking, the stake
            // list, the join box and the lobby return to the game menu, and everything else
            // returns to the hub.
            if (d == lobby || d == tableCanvas) leave();
            if (d instanceof Canvas || d == rankForm || d == stakeList || d == joinBox || d == lobby) backToMenu();
            else buildMenu();
        } else if (c == start) doAsync(game + "_start");
        else if (d == joinBox) {
            // OK on the join box gets here, after the Back branch above; an empty code does
            // nothing.
            if (joinBox.getString().trim().length() > 0) doAsync("join");
        } else if (d == shopList) {
            // Buying needs a token; choosing an item that is already owned sends nothing.
            item = shopIds[shopList.getSelectedIndex()];
            if (token.length() == 0) showLogin();
            else if (!has(owned, item)) doAsync("buy");
        } else if (d == settingsList) {
            item = settingsIds[settingsList.getSelectedIndex()];
            doAsync("equip");
        } else if (d == stakeList) {
            // bjBet is set for display, and stake is the value sent with the deal.
            bjBet = stake = STAKES[stakeList.getSelectedIndex()];
            startBlackjack();
        } else if (d == adminForm) doAsync("admin_grant");
    }

    // ---- casino server ----

    /** Runs an operation off the UI thread; a failure shows the error screen with Back to where it came from. */
    void doAsync(final String op) {
        // The screen is taken before the worker starts, so the error screen's Back goes to where
        // the action began.
        final Displayable from = dpy.getCurrent();
        // Keeps the blocking HTTP call off the UI event thread; each call starts a new thread.
        new Thread() {
            public void run() {
                try { operate(op); }
                catch (Throwable t) { showError(t, from); }
            }
        }.start();
    }

    void operate(String op) throws Exception {
        // Each operation posts one route, copies the reply into fields and sets the next screen,
        // all from the worker thread.
        if (op.equals("check_user")) {
            loginMethods = (String) post("check_user", "user=" + TSChannel.form(loginUser)).get("methods");
            showMethods();
        } else if (op.equals("send_code")) {
            // Only a failure matters here; the reply is not read.
            post("send_code", "user=" + TSChannel.form(loginUser));
        } else if (op.equals("do_login")) {
            Hashtable h = post("do_login", "user=" + TSChannel.form(loginUser) + "&method=" + loginMethod
                    + "&cred=" + TSChannel.form(inCred));
            token = (String) h.get("token");
            myUser = (String) h.get("user");
            chips = parseIntSafe((String) h.get("chips"));
            isAdmin = "1".equals(h.get("admin"));
            owned = (String) h.get("owned");
            equip = (String) h.get("equip");
            inCred = resumeCode = ""; // a table seats by name: this one can't resume the old name's
            save();
            buildMenu();
        } else if (op.equals("logout")) {
            post("logout", "");
            // The logout route is posted while the token is still set; the local account is
            // cleared only after it succeeds.
            token = myUser = owned = equip = resumeCode = "";
            chips = -1;
            isAdmin = false;
            save();
            buildMenu();
        } else if (op.equals("wallet")) {
            Hashtable h = post("wallet", "");
            chips = parseIntSafe((String) h.get("chips"));
            save();
            info(tr("Wallet", "Brieftasche", "Portemonnee", "Portfel"), myUser + "\n" + chips + " " + chipsWord() + "\n"
                    + h.get("wins") + " " + tr("wins", "Siege", "overwinningen", "wygranych"));
        } else if (op.equals("shop") || op.equals("buy")) {
            // Shop and buy both answer with the full listing, so one screen shows either reply;
            // item is sent even when just browsing.
            showShop(post(op, "item=" + item));
        } else if (op.equals("equip")) {
            // The reply carries the whole equip list, which replaces the local one.
            equip = (String) post("equip", "item=" + item).get("equip");
            save();
            showSettings();
        } else if (op.equals("rank")) {
            String[] rows = split((String) post("rank", "kind=" + rankKind + "&game=" + game).get("rows"), ';');
            StringBuffer b = new StringBuffer();
            // Colons become spaces and empty rows are skipped, but numbering follows position:
            // "a:100;b:90" lists "1. a 100" and "2. b 90".
            for (int i = 0; i < rows.length; i++) if (rows[i].length() > 0) b.append(i + 1).append(". ").append(rows[i].replace(':', ' ')).append('\n');
            rankForm = info(rankKind.equals("chips") ? tr("Chip ranking", "Chip-Rangliste", "Ficheranglijst", "Ranking żetonów")
                    : tr("Win ranking", "Siegrangliste", "Overwinningen", "Ranking wygranych"), b.toString());
        } else if (op.equals("admin_grant")) {
            String u = adminUser.getString().trim();
            // Shows the balance the server returns for the granted user.
            info("Admin", u + ": " + post("admin_grant", "user=" + TSChannel.form(u) + "&amount=" + adminAmount.getString().trim()).get("chips") + " " + chipsWord());
        } else if (op.equals("new") || op.equals("join")) {
            // New sends an empty code and join sends the typed one, e.g. route "pk_join". The
            // table is seated with the code the reply returns.
            seat((String) post(game + "_" + op, "code=" + TSChannel.form(op.equals("join") ? joinBox.getString().trim() : "")).get("code"));
        } else if (op.endsWith("_start") || op.endsWith("_chat")) {
            // Start and chat share one request shape, so start also carries the current chat text
            // as msg.
            post(op, "code=" + tableCode + "&msg=" + TSChannel.form(chat));
        } else if (op.startsWith("mm_") || op.equals("draw")) {
            // "draw" is sent as "mm_draw"; every mm_ request carries the current move and wish,
            // and its reply is a table state.
            Hashtable h = post(op.equals("draw") ? "mm_draw" : op, "code=" + tableCode + "&card=" + move + "&wish=" + moveWish);
            if (op.equals("mm_play")) cue("card.wav");
            table(h);
        } else if (op.startsWith("pk_")) {
            table(post(op, "code=" + tableCode + "&move=" + inMove));
        } else if (op.startsWith("bj_")) {
            // Every blackjack step sends the chosen stake; the reply replaces the whole hand and
            // the balance, which is saved.
            Hashtable h = post(op, "bet=" + stake);
            bjPhase = (String) h.get("phase");
            bjResult = (String) h.get("result");
            bjDealer = split((String) h.get("dealer"), ',');
            bjPlayer = split((String) h.get("player"), ',');
            bjDTotal = parseIntSafe((String) h.get("dtotal"));
            bjPTotal = parseIntSafe((String) h.get("ptotal"));
            bjBet = parseIntSafe((String) h.get("bet"));
            chips = parseIntSafe((String) h.get("chips"));
            save();
            // The canvas is built once and reused for later hands.
            if (bjCanvas == null) {
                bjCanvas = new BlackjackCanvas(this);
                bjCanvas.addCommand(back);
                bjCanvas.setCommandListener(this);
            }
            dpy.setCurrent(bjCanvas);
            bjCanvas.repaint();
        }
    }

    void showError(Throwable t, Displayable from) {
        String m = t.getMessage() == null ? t.toString() : t.getMessage();
        // A refusal drops the ERR| prefix, e.g. "ERR|no table" shows "The casino refused: no
        // table"; anything else is shown as a network error.
        m = m.startsWith("ERR|") ? tr("The casino refused: ", "Das Casino lehnt ab: ", "Het casino weigert: ",
                "Kasyno odmawia: ") + m.substring(4)
            : tr("Network error: ", "Netzwerkfehler: ", "Netwerkfout: ", "Błąd sieci: ") + m;
        dpy.setCurrent(new TSErrorCanvas(dpy, tr("Error", "Fehler", "Fout", "Błąd"), m, from, 0x5A0A0A, 0xFF5555,
                tr("Back", "Zurück", "Terug", "Wstecz")));
    }

    /** One route with the account's token and nick; an ERR| reply is thrown. */
    Hashtable post(String route, String fields) throws Exception {
        // A guest sends an empty token and the guest name as nick. A reply starting with ERR|
        // becomes the exception message that showError() and the poller check for.
        String r = httpPost(route, fields + "&tok=" + TSChannel.form(token) + "&nick=" + TSChannel.form(token.length() > 0 ? myUser : guest)).trim();
        if (r.startsWith("ERR|")) throw new Exception(r);
        return json(r);
    }

    String connectionUrl(String url) { return url; }

    /** HTTPS with the plain body first; on failure the legacy encrypted channel. */
    String httpPost(String route, String fields) throws IOException {
        String url = server + "ts";
        try {
            // Unless the channel is in legacy mode, HTTPS is tried first, with the app and route
            // as plain fields in front of the caller's fields.
            if (secure.mode() != TSChannel.LEGACY) {
                try {
                    String r = TSChannel.string(rawPost(secure.https(url), "_ts_app=maumau&_ts_route=" + route + "&" + fields, 299, true));
                    // A successful HTTPS call switches an unpinned channel to HTTPS.
                    if (!secure.pinned()) secure.useHttps();
                    return r;
                } catch (Exception e) {
                    // A pinned channel surfaces the HTTPS failure; otherwise it switches to legacy
                    // and falls through to the request below.
                    if (secure.pinned()) throw e;
                    secure.useLegacy();
                }
            }
            // The legacy path passes route and fields through secure.request() and the reply
            // through secure.response().
            return TSChannel.string(secure.response(rawPost(secure.http(url), secure.request(route, fields), 299, false)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions become IOExceptions with the same message, so callers see a single
            // exception type.
            throw new IOException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    byte[] rawPost(String url, String body, int maxStatus, boolean needJson) throws Exception {
        HttpConnection c = null;
        try {
            // The true flag asks the connection to report timeouts.
            c = (HttpConnection) Connector.open(connectionUrl(url), Connector.READ_WRITE, true);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] data = body.getBytes("UTF-8");
            OutputStream out = c.openOutputStream();
            out.write(data);
            out.close();
            int status = c.getResponseCode();
            // Only status codes from 200 up to maxStatus are accepted; both callers pass 299,
            // which allows only 2xx.
            if (status < 200 || status > maxStatus) throw new IOException("HTTP " + status);
            InputStream in = c.openInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int n;
            byte[] buf = new byte[512];
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            in.close();
            byte[] reply = b.toByteArray();
            String text = TSChannel.string(reply).trim();
            // When JSON is required, a reply that starts with neither "{" nor "ERR|" fails, which
            // lets httpPost() fall back to the legacy path.
            if (needJson && !text.startsWith("{") && !text.startsWith("ERR|")) throw new IOException("not a casino reply");
            return reply;
        } finally {
            // The connection is closed on every path, and any error from closing it is ignored.
            if (c != null) try { c.close(); } catch (Exception e) { }
        }
    }

    /** The flat JSON object of a reply: string and integer values by key. */
    static Hashtable json(String s) {
        Hashtable h = new Hashtable();
        // Scanning starts after the first "{", or at index 0 if there is none, and each pass reads
        // one key and its value until no quote is left.
        int i = s.indexOf('{') + 1;
        while (true) {
            int k = s.indexOf('"', i);
            if (k < 0) break;
            int ke = s.indexOf('"', k + 1);
            String key = s.substring(k + 1, ke);
            i = s.indexOf(':', ke) + 1;
            while (s.charAt(i) == ' ') i++;
            StringBuffer v = new StringBuffer();
            if (s.charAt(i) == '"') {
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'n') ch = '\n';
                        else if (ch == 'u') { ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                    }
                    v.append(ch);
                }
                i++;
            } else {
                while (i < s.length() && ",} ".indexOf(s.charAt(i)) < 0) v.append(s.charAt(i++));
            }
            h.put(key, v.toString());
        }
        return h;
    }

    // ---- helpers the screens share ----

    static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        // Empty fields are kept, and the result always has at least one element: split("a,,b",
        // ',') gives {"a", "", "b"} and split("", ',') gives {""}.
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            v.addElement(s.substring(start, i));
            start = i + 1;
        }
        v.addElement(s.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    static int parseIntSafe(String s) {
        // Null, blank or non-numeric text gives 0, so a missing reply field reads as 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /** The rank as shown on a card: T shows as 10. */
    static String disp(String card) {
        // "TH" shows as "10" and "QS" as "Q".
        return card.charAt(0) == 'T' ? "10" : card.substring(0, 1);
    }

    /** A small suit symbol in the current colour, centred on cx, cy. */
    static void drawPip(Graphics g, char s, int cx, int cy, int r) {
        // h is half the radius. Diamonds are two triangles meeting at the middle line, hearts are
        // two circles over a downward triangle, and spades are an upward triangle with two circles
        // and a stem.
        int h = r / 2;
        if (s == 'D') {
            g.fillTriangle(cx, cy - r, cx - r + 1, cy, cx + r - 1, cy);
            g.fillTriangle(cx, cy + r, cx - r + 1, cy, cx + r - 1, cy);
        } else if (s == 'H') {
            g.fillArc(cx - r, cy - r, r + 1, r + 1, 0, 360);
            g.fillArc(cx, cy - r, r + 1, r + 1, 0, 360);
            g.fillTriangle(cx - r, cy - h + 1, cx + r + 1, cy - h + 1, cx, cy + r);
        } else if (s == 'S') {
            g.fillTriangle(cx, cy - r, cx - r, cy + h / 2, cx + r + 1, cy + h / 2);
            g.fillArc(cx - r, cy - h, r + 1, r + 1, 0, 360);
            g.fillArc(cx, cy - h, r + 1, r + 1, 0, 360);
            g.fillTriangle(cx, cy, cx - h, cy + r, cx + h, cy + r);
        } else {
            g.fillArc(cx - h, cy - r, r + 1, r + 1, 0, 360);
            g.fillArc(cx - r, cy - h / 2, r + 1, r + 1, 0, 360);
            g.fillArc(cx, cy - h / 2, r + 1, r + 1, 0, 360);
            g.fillTriangle(cx, cy, cx - h, cy + r, cx + h, cy + r);
        }
    }
}
