/*
 * Stand-in for the TickerSoft casino server and its Konto sign-in service, which can't be had.
 * A plain replacement, JDK only: the one endpoint POST /ts with TSChannel's legacy encrypted
 * channel, accounts read from stubs/accounts.txt, everything else kept in memory. The e-mail
 * login codes are written to this console, where the mail would have gone.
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
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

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
    }

    /** An ERR|CODE reply. */
    static class Refused extends RuntimeException {
        Refused(String code) { super(code); }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> tokens = new HashMap<>();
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
            default:
                throw new Refused("UNKNOWN_ROUTE");
        }
    }

    Account named(String user) {
        Account a = accounts.get(user == null ? "" : user);
        if (a == null) throw new Refused("UNKNOWN_USER");
        return a;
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
