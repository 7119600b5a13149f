/*
 * Stand-in for the TickerSoft casino server and its Konto sign-in service, which can't be had.
 * A plain replacement, JDK only: the one endpoint POST /ts with TSChannel's legacy encrypted
 * channel, accounts read from stubs/accounts.txt, everything else kept in memory. It plays the
 * games (MauMau, Blackjack, Texas Hold'em) with real shuffled decks. The e-mail login codes are written to this
 * console, where the mail would have gone.
 *
 *     java stubs/CasinoServer.java [port]     (default 8080, from the repository root)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasinoServer {
    /** The master key the client's TSChannel is built with (MauMau.KEY). */
    static final byte[] MASTER = "MauMau-TS-Channel-2".getBytes(StandardCharsets.UTF_8);

    static class Account {
        String name, pass, secret, email, code = "", owned = "", equip = "";
        boolean admin;
        int chips;
        Map<String, Integer> wins = new HashMap<>(); // per game: mm, bj, pk
    }

    /** A blackjack hand; result "" while the player is to act. */
    static class Hand {
        List<String> deck, dealer = new ArrayList<>(), player = new ArrayList<>();
        int bet;
        String result = "";
    }

    /** A MauMau table; hands.get(i) belongs to players.get(i) and seats.get(i) (null for a guest), seat 0 is the host. */
    static class Table {
        List<String> players = new ArrayList<>(), deck, pile = new ArrayList<>();
        List<List<String>> hands = new ArrayList<>();
        List<Account> seats = new ArrayList<>();
        String phase = "lobby", top = "", wish = "-", chat = "", winner = "-";
        int turn, dir = 1, pending;
    }

    /** A Hold'em table, one hand: hands are the hole cards; per seat the table stack, this round's bet and state (- F A). */
    static class Holdem extends Table {
        List<String> board = new ArrayList<>();
        int[] stack, bet;
        char[] state;
        boolean[] acted;
        int pot, high;
    }

    static final List<String> STREETS = Arrays.asList("preflop", "flop", "turn", "river");

    static final String[] SHOP = {"felt_gold:Gold felt:500", "felt_noir:Noir felt:300", "felt_crimson:Crimson felt:300",
            "felt_purple:Purple felt:300", "felt_blue:Blue felt:200"};

    /** An ERR|CODE reply. */
    static class Refused extends RuntimeException {
        Refused(String code) { super(code); }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<String, Hand> blackjack = new HashMap<>();
    final Map<String, Table> tables = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        HttpServer http = new CasinoServer("stubs/accounts.txt").start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Casino stand-in at http://localhost:" + http.getAddress().getPort() + "/ts");
    }

    /** Accounts, one a line: user password totp-secret e-mail admin(0/1) chips; "-" for none. */
    CasinoServer(String accountsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
            String[] p = line.trim().split("\\s+");
            if (p.length < 6 || p[0].startsWith("#")) continue;
            Account a = new Account();
            a.name = p[0];
            a.pass = p[1];
            a.secret = p[2].equals("-") ? null : p[2];
            a.email = p[3].equals("-") ? null : p[3];
            a.admin = p[4].equals("1");
            a.chips = Integer.parseInt(p[5]);
            accounts.put(a.name, a);
        }
    }

    HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http;
    }

    /** POST /ts (anything after ';' is a BlackBerry transport suffix): plain form, or tsa/tsc2 encrypted. */
    synchronized void handle(HttpExchange x) throws IOException {
        String reply;
        int status = 200;
        if (!x.getRequestURI().getPath().split(";")[0].equals("/ts") || !x.getRequestMethod().equals("POST")) {
            status = 404;
            reply = "ERR|NOT_FOUND";
        } else {
            Map<String, String> f = form(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8));
            boolean sealed = f.containsKey("tsc2");
            byte[] plain = sealed ? decrypt(f.get("tsc2")) : null;
            if (sealed && plain == null) reply = "ERR|SECURE_AUTH";
            else {
                if (sealed) f = form(new String(plain, StandardCharsets.UTF_8));
                try {
                    reply = route(f.getOrDefault("_ts_route", ""), f);
                    if (sealed) reply = "TSC2|" + encrypt(reply.getBytes(StandardCharsets.UTF_8));
                } catch (Refused e) {
                    reply = "ERR|" + e.getMessage();
                }
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(status, out.length);
        OutputStream o = x.getResponseBody();
        o.write(out);
        o.close();
    }

    String route(String route, Map<String, String> f) {
        String tok = f.getOrDefault("tok", "");
        Account me = tokens.get(tok);
        String name = nameOf(me, f);
        switch (route) {
            case "check_user": {
                Account a = named(f.get("user"));
                return json("methods", (a.secret != null ? "1" : "0") + (a.email != null ? "1" : "0"));
            }
            case "send_code": {
                Account a = named(f.get("user"));
                if (a.email == null) throw new Refused("NO_EMAIL");
                a.code = String.format("%06d", random.nextInt(1000000));
                System.out.println("E-mail to " + a.email + ": your MauMau Casino login code is " + a.code);
                return json("ok", 1);
            }
            case "do_login": {
                Account a = named(f.get("user"));
                String method = f.getOrDefault("method", ""), cred = f.getOrDefault("cred", "");
                long step = System.currentTimeMillis() / 30000;
                boolean good = method.equals("password") ? a.pass.equals(cred)
                        : method.equals("email") ? a.code.length() > 0 && a.code.equals(cred)
                        : method.equals("totp") && a.secret != null && (totp(a.secret, step).equals(cred)
                                || totp(a.secret, step - 1).equals(cred) || totp(a.secret, step + 1).equals(cred));
                if (!good) throw new Refused("BAD_LOGIN");
                if (method.equals("email")) a.code = "";
                byte[] t = new byte[16];
                random.nextBytes(t);
                String token = hex(t);
                tokens.put(token, a);
                return json("token", token, "user", a.name, "chips", a.chips, "admin", a.admin ? 1 : 0,
                        "owned", a.owned, "equip", a.equip);
            }
            case "logout":
                tokens.remove(tok);
                return json("ok", 1);
            case "wallet": {
                if (me == null) throw new Refused("LOGIN");
                int wins = 0;
                for (int w : me.wins.values()) wins += w;
                return json("chips", me.chips, "wins", wins);
            }
            case "shop":
                return shop(me);
            case "buy": {
                if (me == null) throw new Refused("LOGIN");
                String item = f.getOrDefault("item", ""), found = null;
                for (String s : SHOP) if (s.startsWith(item + ":")) found = s;
                if (found == null) throw new Refused("UNKNOWN_ITEM");
                if (has(me.owned, item)) throw new Refused("OWNED");
                int price = Integer.parseInt(found.split(":")[2]);
                pay(me, price);
                me.owned = me.owned.isEmpty() ? item : me.owned + "," + item;
                return shop(me);
            }
            case "equip": {
                if (me == null) throw new Refused("LOGIN");
                String item = f.getOrDefault("item", "");
                if (!has(me.owned, item)) throw new Refused("NOT_OWNED");
                List<String> eq = new ArrayList<>(); // one item per slot, the slot being the id's part before '_'
                for (String e : me.equip.split(",")) if (!e.isEmpty()) eq.add(e.split("_")[0].equals(item.split("_")[0]) ? item : e);
                if (!eq.contains(item)) eq.add(item);
                me.equip = String.join(",", eq);
                return json("equip", me.equip);
            }
            case "rank": {
                String game = f.getOrDefault("game", "");
                boolean byChips = "chips".equals(f.get("kind"));
                ToIntFunction<Account> v = a -> byChips ? a.chips : a.wins.getOrDefault(game, 0);
                List<Account> all = new ArrayList<>(accounts.values());
                all.sort((a, b) -> Integer.compare(v.applyAsInt(b), v.applyAsInt(a))); // stable: ties keep file order
                List<String> rows = new ArrayList<>();
                for (Account a : all.subList(0, Math.min(10, all.size()))) rows.add(a.name + ":" + v.applyAsInt(a));
                return json("rows", String.join(";", rows));
            }
            case "admin_grant": {
                if (me == null || !me.admin) throw new Refused("NOT_ADMIN");
                Account a = named(f.get("user"));
                a.chips += number(f.get("amount"), "BAD_AMOUNT");
                return json("chips", a.chips);
            }
            case "bj_deal": {
                int bet = number(f.get("bet"), "BAD_BET");
                if (bet < 1) throw new Refused("BAD_BET");
                pay(me, bet);
                Hand h = new Hand();
                h.deck = deck("23456789TJQKA");
                h.bet = bet;
                for (int i = 0; i < 2; i++) h.player.add(h.deck.remove(0));
                for (int i = 0; i < 2; i++) h.dealer.add(h.deck.remove(0));
                blackjack.put(name, h);
                if (total(h.player) == 21 || total(h.dealer) == 21) settle(h, me);
                return bj(h, me);
            }
            case "bj_hit":
            case "bj_stand":
            case "bj_dbl": {
                Hand h = blackjack.get(name);
                if (h == null || !h.result.isEmpty()) throw new Refused("NO_HAND");
                if (route.equals("bj_dbl")) {
                    pay(me, h.bet);
                    h.bet *= 2;
                }
                if (!route.equals("bj_stand")) h.player.add(h.deck.remove(0));
                boolean bust = total(h.player) > 21;
                if (bust || !route.equals("bj_hit")) {
                    while (!bust && total(h.dealer) < 17) h.dealer.add(h.deck.remove(0));
                    settle(h, me);
                }
                return bj(h, me);
            }
            case "mm_new":
            case "pk_new": {
                String code;
                do code = String.valueOf(1000 + random.nextInt(9000)); while (tables.containsKey(code));
                Table t = route.equals("pk_new") ? new Holdem() : new Table();
                t.players.add(name);
                t.hands.add(new ArrayList<>());
                t.seats.add(me);
                tables.put(code, t);
                return json("code", code);
            }
            case "mm_join":
            case "pk_join": {
                Table t = table(route, f);
                if (!t.players.contains(name)) {
                    if (!t.phase.equals("lobby")) throw new Refused("STARTED");
                    if (t.players.size() >= 6) throw new Refused("FULL");
                    t.players.add(name);
                    t.hands.add(new ArrayList<>());
                    t.seats.add(me);
                }
                return json("code", f.get("code"));
            }
            case "mm_start":
            case "pk_start": {
                Table t = table(route, f);
                if (t.players.indexOf(name) != 0) throw new Refused("NOT_HOST");
                if (t.players.size() < 2) throw new Refused("TOO_FEW");
                if (!t.phase.equals("lobby")) throw new Refused("STARTED");
                if (t instanceof Holdem) {
                    deal((Holdem) t);
                    return json("ok", 1);
                }
                t.deck = deck("789TJQKA", "W1", "W2");
                for (List<String> hand : t.hands) for (int i = 0; i < 5; i++) hand.add(t.deck.remove(0));
                t.top = t.deck.remove(0); // the starting card has no effect
                t.phase = "play";
                return json("ok", 1);
            }
            case "mm_state":
                return mm(table(route, f), name, me);
            case "mm_play":
            case "mm_draw": {
                Table t = table(route, f);
                if (!t.phase.equals("play")) throw new Refused("NOT_PLAYING");
                int pid = t.players.indexOf(name);
                if (pid != t.turn) throw new Refused("NOT_YOUR_TURN");
                List<String> hand = t.hands.get(pid);
                int steps = 1;
                if (route.equals("mm_play")) {
                    String card = f.getOrDefault("card", ""), wish = f.getOrDefault("wish", "");
                    if (!hand.contains(card)) throw new Refused("NO_CARD");
                    if (!playable(card, t.top, t.wish, t.pending)) throw new Refused("NOT_PLAYABLE");
                    char r = card.charAt(0);
                    boolean wild = r == 'J' || r == 'W';
                    if (wild && !wish.matches("[HDCS]")) throw new Refused("BAD_WISH");
                    hand.remove(card);
                    t.pile.add(t.top);
                    t.top = card;
                    t.wish = wild ? wish : "-";
                    if (r == '7') t.pending += 2;
                    if (r == '9') t.dir = -t.dir;
                    if (r == '8') steps = 2;
                    if (hand.isEmpty()) {
                        t.phase = "over";
                        t.winner = name;
                        if (me != null) {
                            me.chips += 50 * (t.players.size() - 1);
                            me.wins.merge("mm", 1, Integer::sum);
                        }
                        return mm(t, name, me);
                    }
                } else {
                    for (int n = t.pending > 0 ? t.pending : 1; n > 0; n--) {
                        if (t.deck.isEmpty()) { // the discard pile, not the top card, becomes the deck
                            t.deck.addAll(t.pile);
                            t.pile.clear();
                            Collections.shuffle(t.deck, random);
                        }
                        if (t.deck.isEmpty()) break;
                        hand.add(t.deck.remove(0));
                    }
                    t.pending = 0;
                }
                int seats = t.players.size();
                t.turn = ((t.turn + t.dir * steps) % seats + seats) % seats;
                return mm(t, name, me);
            }
            case "mm_chat":
            case "pk_chat": {
                Table t = table(route, f);
                t.chat = name + ": " + f.getOrDefault("msg", "");
                return json("ok", 1);
            }
            case "pk_state":
                return pk((Holdem) table(route, f), name);
            case "pk_act": {
                Holdem t = (Holdem) table(route, f);
                int pid = t.players.indexOf(name);
                if (!STREETS.contains(t.phase)) throw new Refused("NOT_PLAYING");
                if (pid != t.turn) throw new Refused("NOT_YOUR_TURN");
                String move = f.getOrDefault("move", "");
                if (move.equals("fold")) t.state[pid] = 'F';
                else if (move.equals("call") || move.equals("raise")) bet(t, pid, (move.equals("raise") ? t.high + 20 : t.high) - t.bet[pid]);
                else throw new Refused("BAD_MOVE");
                t.acted[pid] = true;
                List<Integer> in = new ArrayList<>();
                for (int i = 0; i < t.state.length; i++) if (t.state[i] != 'F') in.add(i);
                if (in.size() == 1) win(t, in); // the last player left takes the pot
                else {
                    t.turn = next(t, pid + 1);
                    while (t.turn < 0 && !t.phase.equals("over")) street(t);
                }
                return pk(t, name);
            }
            default:
                throw new Refused("UNKNOWN_ROUTE");
        }
    }

    Account named(String user) {
        Account a = accounts.get(user == null ? "" : user);
        if (a == null) throw new Refused("UNKNOWN_USER");
        return a;
    }

    /** The caller's seat and display name: the account's, or the guest's nick. */
    static String nameOf(Account me, Map<String, String> f) {
        return me != null ? me.name : f.getOrDefault("nick", "?");
    }

    /** A guest has no wallet. */
    static int chips(Account a) {
        return a != null ? a.chips : -1;
    }

    /** Takes chips from the caller's wallet (NO_CHIPS when short); a guest plays without one. */
    static void pay(Account me, int amount) {
        if (me == null) return;
        if (me.chips < amount) throw new Refused("NO_CHIPS");
        me.chips -= amount;
    }

    static boolean has(String list, String id) {
        return !id.isEmpty() && Arrays.asList(list.split(",")).contains(id);
    }

    static int number(String s, String code) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Refused(code);
        }
    }

    List<String> deck(String ranks, String... extra) {
        List<String> d = new ArrayList<>(Arrays.asList(extra));
        for (char r : ranks.toCharArray()) for (char s : "HDCS".toCharArray()) d.add("" + r + s);
        Collections.shuffle(d, random);
        return d;
    }

    String shop(Account me) {
        List<String> items = new ArrayList<>();
        for (String s : SHOP) items.add(s + (me != null && has(me.owned, s.split(":")[0]) ? ":1" : ":0"));
        return json("items", String.join(";", items), "chips", chips(me), "owned", me != null ? me.owned : "");
    }

    // ---- blackjack ----

    /** Pictures count 10, an ace 11 or 1 while the total is over 21. */
    static int total(List<String> cards) {
        int t = 0, aces = 0;
        for (String c : cards) {
            char r = c.charAt(0);
            if (r == 'A') aces++;
            t += r == 'A' ? 11 : "TJQK".indexOf(r) >= 0 ? 10 : r - '0';
        }
        for (; t > 21 && aces > 0; aces--) t -= 10;
        return t;
    }

    /** A natural pays 3:2 (a push against the dealer's natural), a win 1:1; a push returns the bet. */
    static void settle(Hand h, Account me) {
        int p = total(h.player), d = total(h.dealer);
        boolean pn = p == 21 && h.player.size() == 2, dn = d == 21 && h.dealer.size() == 2;
        h.result = pn ? (dn ? "push" : "blackjack") : p > 21 ? "lose" : d > 21 || p > d ? "win" : p == d ? "push" : "lose";
        if (me == null) return;
        me.chips += h.result.equals("blackjack") ? h.bet + h.bet * 3 / 2 : h.result.equals("win") ? 2 * h.bet
                : h.result.equals("push") ? h.bet : 0;
        if (h.result.equals("blackjack") || h.result.equals("win")) me.wins.merge("bj", 1, Integer::sum);
    }

    static String bj(Hand h, Account me) {
        boolean over = !h.result.isEmpty();
        return json("phase", over ? "over" : "player", "dealer", over ? String.join(",", h.dealer) : h.dealer.get(0) + ",?",
                "player", String.join(",", h.player), "dtotal", total(over ? h.dealer : h.dealer.subList(0, 1)),
                "ptotal", total(h.player), "bet", h.bet, "result", h.result, "chips", chips(me));
    }

    // ---- MauMau ----

    /** J and W go on anything; a wish must be followed; while cards are pending only a 7 plays. */
    static boolean playable(String c, String top, String wish, int pending) {
        char r = c.charAt(0);
        if (pending > 0) return r == '7';
        if (r == 'J' || r == 'W') return true;
        if (!wish.equals("-")) return c.charAt(1) == wish.charAt(0);
        return r == top.charAt(0) || c.charAt(1) == top.charAt(1) || top.charAt(0) == 'W';
    }

    /** The table of the form's code; a MauMau code is no Hold'em table and the other way round. */
    Table table(String route, Map<String, String> f) {
        Table t = tables.get(f.getOrDefault("code", ""));
        if (t == null || (t instanceof Holdem) != route.startsWith("pk")) throw new Refused("NO_TABLE");
        return t;
    }

    static String mm(Table t, String name, Account me) {
        int pid = t.players.indexOf(name);
        List<String> counts = new ArrayList<>();
        for (List<String> hand : t.hands) counts.add(String.valueOf(hand.size()));
        return json("phase", t.phase, "players", String.join(",", t.players), "counts", String.join(",", counts),
                "pid", pid, "turn", t.turn, "dir", t.dir, "top", t.top, "wish", t.wish, "pending", t.pending,
                "hand", pid < 0 ? "" : String.join(",", t.hands.get(pid)), "chat", t.chat, "winner", t.winner,
                "delta", me != null && t.winner.equals(name) ? 50 * (t.players.size() - 1) : 0, "chips", chips(me));
    }

    // ---- Texas Hold'em ----

    /** 1000 table chips each, two hole cards, blinds 10 and 20 from seats 0 and 1; the seat after the big blind acts. */
    void deal(Holdem t) {
        int n = t.players.size();
        t.stack = new int[n];
        t.bet = new int[n];
        t.state = new char[n];
        t.acted = new boolean[n];
        Arrays.fill(t.stack, 1000);
        Arrays.fill(t.state, '-');
        t.deck = deck("23456789TJQKA");
        for (List<String> hole : t.hands) for (int i = 0; i < 2; i++) hole.add(t.deck.remove(0));
        bet(t, 0, 10);
        bet(t, 1, 20);
        t.phase = "preflop";
        t.turn = next(t, 2 % n);
    }

    /** Puts up to amount from the seat's stack into the pot (all-in when short); a higher bet reopens the round. */
    static void bet(Holdem t, int i, int amount) {
        amount = Math.min(amount, t.stack[i]);
        t.stack[i] -= amount;
        t.bet[i] += amount;
        t.pot += amount;
        if (t.stack[i] == 0) t.state[i] = 'A';
        if (t.bet[i] > t.high) {
            t.high = t.bet[i];
            Arrays.fill(t.acted, false);
        }
    }

    /** The first seat from 'from' on that is still in, not all-in, and has yet to act or to match; -1 when none. */
    static int next(Holdem t, int from) {
        int n = t.state.length;
        for (int k = 0; k < n; k++) {
            int i = (from + k) % n;
            if (t.state[i] == '-' && (!t.acted[i] || t.bet[i] < t.high)) return i;
        }
        return -1;
    }

    /** The betting round is over: the next street is dealt, or after the river the best five of seven win. */
    void street(Holdem t) {
        if (t.phase.equals("river")) {
            List<Integer> winners = new ArrayList<>();
            int top = -1;
            for (int i = 0; i < t.state.length; i++) {
                if (t.state[i] == 'F') continue;
                List<String> seven = new ArrayList<>(t.board);
                seven.addAll(t.hands.get(i));
                int score = best(seven);
                if (score > top) winners.clear();
                if (score >= top) winners.add(i);
                top = Math.max(top, score);
            }
            win(t, winners);
            return;
        }
        t.phase = STREETS.get(STREETS.indexOf(t.phase) + 1);
        for (int i = t.board.isEmpty() ? 3 : 1; i > 0; i--) t.board.add(t.deck.remove(0));
        Arrays.fill(t.bet, 0);
        Arrays.fill(t.acted, false);
        t.high = 0;
        int able = 0;
        for (char state : t.state) if (state == '-') able++;
        t.turn = able > 1 ? next(t, 0) : -1; // with one or none able to bet the board is dealt out
    }

    /** The winners share the pot; each account gets its seat's net result, a winner's a win. */
    static void win(Holdem t, List<Integer> winners) {
        List<String> names = new ArrayList<>();
        for (int k = 0; k < winners.size(); k++) {
            int w = winners.get(k);
            t.stack[w] += t.pot / winners.size() + (k == 0 ? t.pot % winners.size() : 0);
            names.add(t.players.get(w));
        }
        for (int i = 0; i < t.seats.size(); i++) {
            Account a = t.seats.get(i);
            if (a == null) continue;
            a.chips += t.stack[i] - 1000;
            if (winners.contains(i)) a.wins.merge("pk", 1, Integer::sum);
        }
        t.winner = String.join(", ", names);
        t.phase = "over";
        t.turn = -1;
    }

    /** The best five of seven cards as one number: the category, then the ranks by count and height. */
    static int best(List<String> seven) {
        int top = 0;
        for (int a = 0; a < seven.size(); a++) {
            for (int b = a + 1; b < seven.size(); b++) {
                List<String> five = new ArrayList<>(seven);
                five.remove(b);
                five.remove(a);
                top = Math.max(top, score(five));
            }
        }
        return top;
    }

    /** 0 high card, 1 pair, 2 two pair, 3 three of a kind, 4 straight (A-5 the lowest), 5 flush, 6 full house, 7 four, 8 straight flush. */
    static int score(List<String> five) {
        int[] count = new int[15];
        boolean flush = true;
        for (String c : five) {
            count["23456789TJQKA".indexOf(c.charAt(0)) + 2]++;
            flush &= c.charAt(1) == five.get(0).charAt(1);
        }
        List<Integer> ranks = new ArrayList<>();
        for (int k = 4; k > 0; k--) for (int r = 14; r > 1; r--) if (count[r] == k) ranks.add(r);
        boolean wheel = ranks.equals(Arrays.asList(14, 5, 4, 3, 2));
        if (wheel) ranks = Arrays.asList(5, 4, 3, 2, 1);
        boolean straight = ranks.size() == 5 && ranks.get(0) - ranks.get(4) == 4;
        int kind = straight && flush ? 8 : flush ? 5 : straight ? 4 : ranks.size() == 5 ? 0 : ranks.size() == 4 ? 1
                : ranks.size() == 3 ? (count[ranks.get(0)] == 3 ? 3 : 2) : count[ranks.get(0)] == 4 ? 7 : 6;
        int s = kind;
        for (int i = 0; i < 5; i++) s = s * 15 + (i < ranks.size() ? ranks.get(i) : 0);
        return s;
    }

    static String pk(Holdem t, String name) {
        int pid = t.players.indexOf(name);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < t.players.size(); i++) {
            rows.add(t.players.get(i) + (t.stack == null ? ":1000:0:-" : ":" + t.stack[i] + ":" + t.bet[i] + ":" + t.state[i]));
        }
        return json("phase", t.phase, "players", String.join(";", rows), "pid", pid, "turn", t.turn, "pot", t.pot,
                "board", String.join(",", t.board), "hole", pid < 0 ? "" : String.join(",", t.hands.get(pid)), "chat", t.chat,
                "winner", t.winner);
    }

    // ---- replies and forms ----

    /** A flat JSON object from key, value pairs; numbers stay bare. */
    static String json(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append('"').append(kv[i]).append("\":");
            if (kv[i + 1] instanceof Integer) b.append(kv[i + 1]);
            else {
                b.append('"');
                for (char c : String.valueOf(kv[i + 1]).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c < 32 || c > 126) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
        return b.append('}').toString();
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                throw new Refused("BAD_FORM");
            }
        }
        return f;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v & 255));
        return s.toString();
    }

    // ---- TSChannel's legacy encryption: nonce(8) | XTEA-CTR cipher text | HMAC-SHA1(nonce | cipher text), Base64 ----

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(new SecretKeySpec(key, "HmacSHA1"));
            return m.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** XTEA (32 cycles) over the block counter, keyed by the first 16 bytes of HMAC(master, nonce); XOR both ways. */
    static byte[] ctr(byte[] in, byte[] nonce) {
        int[] k = new int[4];
        ByteBuffer.wrap(hmac(MASTER, nonce), 0, 16).asIntBuffer().get(k);
        byte[] out = new byte[in.length];
        for (int pos = 0, block = 0; pos < in.length; pos += 8, block++) {
            int l = 0, r = block, sum = 0;
            for (int i = 0; i < 32; i++) {
                l += (((r << 4) ^ (r >>> 5)) + r) ^ (sum + k[sum & 3]);
                sum += 0x9e3779b9;
                r += (((l << 4) ^ (l >>> 5)) + l) ^ (sum + k[(sum >>> 11) & 3]);
            }
            byte[] stream = ByteBuffer.allocate(8).putInt(l).putInt(r).array();
            for (int i = 0; i < 8 && pos + i < in.length; i++) out[pos + i] = (byte) (in[pos + i] ^ stream[i]);
        }
        return out;
    }

    static byte[] decrypt(String encoded) {
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (raw.length < 28) return null;
        int split = raw.length - 20;
        byte[] body = new byte[split], mac = new byte[20];
        System.arraycopy(raw, 0, body, 0, split);
        System.arraycopy(raw, split, mac, 0, 20);
        if (!MessageDigest.isEqual(mac, hmac(MASTER, body))) return null;
        byte[] nonce = new byte[8], cipher = new byte[split - 8];
        System.arraycopy(body, 0, nonce, 0, 8);
        System.arraycopy(body, 8, cipher, 0, cipher.length);
        return ctr(cipher, nonce);
    }

    String encrypt(byte[] plain) {
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        byte[] cipher = ctr(plain, nonce);
        ByteBuffer body = ByteBuffer.allocate(8 + cipher.length + 20).put(nonce).put(cipher);
        body.put(hmac(MASTER, java.util.Arrays.copyOf(body.array(), 8 + cipher.length)));
        return Base64.getEncoder().encodeToString(body.array());
    }

    /** RFC 6238 TOTP: HMAC-SHA1 of the 30 s step under the Base32 secret, 6 digits. */
    static String totp(String secret, long step) {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : secret.toUpperCase().toCharArray()) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (v < 0) continue;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                key.write((buffer >>> bits) & 255);
            }
        }
        byte[] h = hmac(key.toByteArray(), ByteBuffer.allocate(8).putLong(step).array());
        int o = h[19] & 15;
        int v = ((h[o] & 127) << 24) | ((h[o + 1] & 255) << 16) | ((h[o + 2] & 255) << 8) | (h[o + 3] & 255);
        return String.format("%06d", v % 1000000);
    }
}
