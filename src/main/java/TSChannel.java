/*
 * Wraps app requests in an encrypted, authenticated envelope, unwraps the replies, and tracks
 * which transport the caller should use. request builds a form body whose tsc2 field holds the
 * base64 of a nonce, counter-mode ciphertext and an HMAC-SHA1 tag, all derived from the master
 * bytes. response checks the tag and decrypts a reply that starts with TSC2|. A message counter
 * and an HTTPS pin flag live in a per-app record store; they are read once in the constructor and
 * rewritten on each nonce and on useHttps. The block cipher, SHA-1, HMAC, base64 and URL encoding
 * are all built here on plain arrays.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

class TSChannel {
	/**
	 * Mode values returned by mode(). Every new instance starts in AUTO, because load restores
	 * only the counter and the pin flag.
	 */
	static final int AUTO = 0;
	
	static final int HTTPS = 1;
	static final int LEGACY = 2;
	private static final String B64 =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private final String app;
	private final String storeName;
	private final byte[] master;
	
	private int mode;
	
	/**
	 * Message counter placed in each nonce. It is persisted as the first four bytes of record 1
	 * and incremented before every encryption.
	 */
	private int counter;
	
	/**
	 * Persisted HTTPS pin. Once useHttps sets it, it survives restarts and makes useLegacy a
	 * no-op.
	 */
	private boolean pinnedHttps;
	
	/**
	 * Session-only HTTPS choice that is never saved. useHttpsSession sets it and useLegacySession
	 * clears it.
	 */
	private boolean forcedHttps;
	TSChannel(String app, byte[] master) {
		this.app = app;
		this.master = master;
		// The store name includes the app, so each app keeps its own counter and pin.
		this.storeName = "TSN_" + app;
		this.mode = AUTO;
		load();
	}
	int mode() {
		return mode;
	}
	
	boolean pinned() {
		return pinnedHttps || forcedHttps;
	}
	void useLegacy() {
		if (!pinnedHttps) {
			mode = LEGACY;
		}
	}
	
	/**
	 * Switches to legacy even when pinned. pinnedHttps stays set, so pinned() can still report
	 * true afterwards.
	 */
	void useLegacySession() {
		mode = LEGACY;
		forcedHttps = false;
	}
	void useHttpsSession() {
		mode = HTTPS;
		forcedHttps = true;
	}
	
	void useHttps() {
		mode = HTTPS;
		pinnedHttps = true;
		save();
	}
	String label() {
		return mode == HTTPS ? "HTTPS" :
			(mode == LEGACY ? "Legacy encrypted" : "Secure auto");
	}
	String https(String url) {
		if (url.startsWith("http://")) {
			return "https://" + url.substring(7);
		}
		return url;
	}
	
	String http(String url) {
		if (url.startsWith("https://")) {
			return "http://" + url.substring(8);
		}
		return url;
	}
	
	/**
	 * fields is appended as given, so the caller must form-encode it first; app and route are
	 * encoded here. Example: route x with fields a=1 encrypts _ts_app=<app>&_ts_route=x&a=1. The
	 * base64 result is then form-encoded again, so + / = travel as %2B %2F %3D.
	 */
	String request(String route, String fields) {
		String plain = "_ts_app=" + form(app) + "&_ts_route=" + form(route) +
			(fields == null || fields.length() == 0 ? "" : "&" + fields);
		return "tsa=" + form(app) + "&tsc2=" + form(string(encrypt(bytes(plain))));
	}
	
	static String base64(byte[] value) {
		return b64(value);
	}
	
	byte[] response(byte[] raw) throws Exception {
		String text = string(raw);
		// Any reply without the TSC2| prefix fails. A server ERR| text becomes the exception
		// message; anything else becomes ERR|SECURE_RESPONSE.
		if (!text.startsWith("TSC2|")) {
			throw new Exception(text.startsWith("ERR|") ? text : "ERR|SECURE_RESPONSE");
		}
		byte[] out = decrypt(text.substring(5));
		// decrypt returns null for bad base64, a too-short envelope or a tag mismatch, and all
		// three are reported as ERR|SECURE_AUTH.
		if (out == null) {
			throw new Exception("ERR|SECURE_AUTH");
		}
		return out;
	}
	
	// Layout: nonce (8 bytes) | ciphertext | HMAC-SHA1 over nonce and ciphertext (20 bytes)
	private byte[] encrypt(byte[] plain) {
		byte[] nonce = nonce();
		// The 16-byte cipher key is the first 16 bytes of HMAC(master, nonce), so each distinct
		// nonce gives a different key.
		byte[] iv = first(hmac(master, nonce), 16);
		byte[] cipher = ctr(plain, words(iv));
		byte[] body = join(nonce, cipher);
		// The tag covers both nonce and ciphertext, which lets decrypt reject altered data before
		// it decrypts anything.
		byte[] mac = hmac(master, body);
		return bytes(b64(join(body, mac)));
	}
	
	private byte[] decrypt(String encoded) {
		byte[] raw = unb64(encoded);
		// 28 bytes is the smallest valid envelope: an 8-byte nonce plus a 20-byte tag with empty
		// ciphertext.
		if (raw == null || raw.length < 28) {
			return null;
		}
		int split = raw.length - 20;
		byte[] body = slice(raw, 0, split);
		byte[] mac = slice(raw, split, 20);
		// The tag is checked before decryption. same compares every byte and does not stop at the
		// first difference.
		if (!same(mac, hmac(master, body))) {
			return null;
		}
		byte[] nonce = slice(body, 0, 8);
		byte[] cipher = slice(body, 8, body.length - 8);
		byte[] iv = first(hmac(master, nonce), 16);
		return ctr(cipher, words(iv));
	}
	
	// Low 32 bits of the clock followed by the persisted message counter
	private synchronized byte[] nonce() {
		// The counter is raised and saved before it is used, so a restart resumes after the last
		// value written. synchronized stops two callers from taking the same value.
		counter++;
		save();
		long time = System.currentTimeMillis();
		byte[] out = new byte[8];
		out[0] = (byte) (time >>> 24);
		out[1] = (byte) (time >>> 16);
		out[2] = (byte) (time >>> 8);
		out[3] = (byte) time;
		out[4] = (byte) (counter >>> 24);
		out[5] = (byte) (counter >>> 16);
		out[6] = (byte) (counter >>> 8);
		out[7] = (byte) counter;
		return out;
	}
	/**
	 * Reads record 1 as four big-endian counter bytes followed by a pin byte. A new store, a short
	 * record or any error leaves counter at 0 and the pin off.
	 */
	private void load() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				if (data.length >= 5) {
					counter = ((data[0] & 255) << 24) | ((data[1] & 255) << 16) |
						((data[2] & 255) << 8) | (data[3] & 255);
					pinnedHttps = data[4] == 1;
				}
			}
		} catch (Exception ignored) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}
	
	/**
	 * Writes the five-byte layout that load reads, adding record 1 on first use and overwriting it
	 * afterwards. Failures are ignored, so the state then exists only in memory.
	 */
	private void save() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] data = new byte[5];
			data[0] = (byte) (counter >>> 24);
			data[1] = (byte) (counter >>> 16);
			data[2] = (byte) (counter >>> 8);
			data[3] = (byte) counter;
			data[4] = (byte) (pinnedHttps ? 1 : 0);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ignored) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}
	
	/**
	 * Packs the first 16 bytes, big-endian, into four ints. value must hold at least 16 bytes.
	 */
	private static int[] words(byte[] value) {
		int[] out = new int[4];
		for (int i = 0; i < 4; i++) {
			out[i] = ((value[i * 4] & 255) << 24) |
				((value[i * 4 + 1] & 255) << 16) |
				((value[i * 4 + 2] & 255) << 8) |
				(value[i * 4 + 3] & 255);
		}
		return out;
	}
	// XTEA-style 64-bit block encryption, 32 cycles
	private static void block(int[] value, int[] key) {
		int left = value[0];
		int right = value[1];
		int total = 0;
		int delta = 0x9e3779b9;
		for (int i = 0; i < 32; i++) {
			// + binds tighter than ^, so each half becomes (shift mix + other half) XOR (total +
			// the selected key word), as in XTEA.
			left += ((right << 4) ^ (right >>> 5)) + right ^ (total + key[total & 3]);
			total += delta;
			right += ((left << 4) ^ (left >>> 5)) + left ^ (total + key[(total >>> 11) & 3]);
		}
		value[0] = left;
		value[1] = right;
	}
	
	// Counter mode: XOR with the encrypted block counter, so it both encrypts and decrypts
	private static byte[] ctr(byte[] value, int[] key) {
		byte[] out = new byte[value.length];
		int position = 0;
		int block = 0;
		while (position < value.length) {
			// Each counter block is {0, block number}. Encrypting it gives 8 keystream bytes, read
			// big-endian from the two words. Example: 13 bytes use blocks 0 and 1, and block 1
			// supplies 5 of them.
			int[] vector = { 0, block };
			block(vector, key);
			for (int i = 0; i < 8 && position + i < value.length; i++) {
				int part = vector[i >> 2];
				int shift = 24 - ((i & 3) * 8);
				int stream = (part >>> shift) & 255;
				out[position + i] = (byte) ((value[position + i] & 255) ^ stream);
			}
			position += 8;
			block++;
		}
		return out;
	}
	private static byte[] hmac(byte[] key, byte[] data) {
		// As HMAC requires, keys over 64 bytes are hashed first and shorter keys are zero-padded
		// to the 64-byte block.
		if (key.length > 64) {
			key = sha1(key);
		}
		byte[] inner = new byte[64];
		byte[] outer = new byte[64];
		for (int i = 0; i < 64; i++) {
			int part = i < key.length ? key[i] : 0;
			inner[i] = (byte) (part ^ 0x36);
			outer[i] = (byte) (part ^ 0x5c);
		}
		return sha1(join(outer, sha1(join(inner, data))));
	}
	
	private static byte[] sha1(byte[] value) {
		int a = 0x67452301;
		int b = 0xefcdab89;
		int c = 0x98badcfe;
		int d = 0x10325476;
		int e = 0xc3d2e1f0;
		int length = value.length;
		// The padded length leaves room for the 0x80 marker and the 8-byte bit length. Example: 55
		// bytes pad to 64, while 56 bytes need 128.
		int blocks = ((length + 8) / 64 + 1) * 64;
		byte[] data = new byte[blocks];
		System.arraycopy(value, 0, data, 0, length);
		data[length] = (byte) 128;
		// The message length in bits goes big-endian into the last 8 bytes.
		long bits = length * 8L;
		for (int i = 0; i < 8; i++) {
			data[blocks - 1 - i] = (byte) (bits >>> (8 * i));
		}
		int[] word = new int[80];
		for (int offset = 0; offset < blocks; offset += 64) {
			for (int i = 0; i < 16; i++) {
				word[i] = ((data[offset + i * 4] & 255) << 24) |
					((data[offset + i * 4 + 1] & 255) << 16) |
					((data[offset + i * 4 + 2] & 255) << 8) |
					(data[offset + i * 4 + 3] & 255);
			}
			// Extends the 16 words to 80; each new word is the XOR of four earlier words, rotated
			// left by one.
			for (int i = 16; i < 80; i++) {
				int mix = word[i - 3] ^ word[i - 8] ^ word[i - 14] ^ word[i - 16];
				word[i] = (mix << 1) | (mix >>> 31);
			}
			int aa = a;
			int bb = b;
			int cc = c;
			int dd = d;
			int ee = e;
			for (int i = 0; i < 80; i++) {
				int function;
				int constant;
				if (i < 20) {
					function = (bb & cc) | (~bb & dd);
					constant = 0x5a827999;
				} else if (i < 40) {
					function = bb ^ cc ^ dd;
					constant = 0x6ed9eba1;
				} else if (i < 60) {
					function = (bb & cc) | (bb & dd) | (cc & dd);
					constant = 0x8f1bbcdc;
				} else {
					function = bb ^ cc ^ dd;
					constant = 0xca62c1d6;
				}
				int temp = ((aa << 5) | (aa >>> 27)) + function + ee + constant + word[i];
				ee = dd;
				dd = cc;
				cc = (bb << 30) | (bb >>> 2);
				bb = aa;
				aa = temp;
			}
			a += aa;
			b += bb;
			c += cc;
			d += dd;
			e += ee;
		}
		byte[] out = new byte[20];
		int[] state = { a, b, c, d, e };
		for (int i = 0; i < 5; i++) {
			out[i * 4] = (byte) (state[i] >>> 24);
			out[i * 4 + 1] = (byte) (state[i] >>> 16);
			out[i * 4 + 2] = (byte) (state[i] >>> 8);
			out[i * 4 + 3] = (byte) state[i];
		}
		return out;
	}
	
	/**
	 * Form-encodes the UTF-8 bytes. Letters, digits, - _ and . are kept, a space becomes +, and
	 * every other byte becomes %XX in uppercase hex. Example: / (0x2F) gives %2F, and byte 0x0A
	 * gives hex A, padded to %0A.
	 */
	static String form(String value) {
		byte[] bytes = bytes(value);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 255;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') ||
					(b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
				out.append((char) b);
			} else if (b == ' ') {
				out.append('+');
			} else {
				out.append('%');
				String hex = Integer.toHexString(b).toUpperCase();
				if (hex.length() < 2) {
					out.append('0');
				}
				out.append(hex);
			}
		}
		return out.toString();
	}
	/**
	 * Standard base64 with = padding. Example: 5 bytes give one full group of 4 characters, then
	 * the 2 leftover bytes give 3 characters and one =.
	 */
	private static String b64(byte[] value) {
		StringBuffer out = new StringBuffer();
		int i;
		for (i = 0; i + 2 < value.length; i += 3) {
			int n = ((value[i] & 255) << 16) | ((value[i + 1] & 255) << 8) |
				(value[i + 2] & 255);
			out.append(B64.charAt((n >>> 18) & 63))
				.append(B64.charAt((n >>> 12) & 63))
				.append(B64.charAt((n >>> 6) & 63))
				.append(B64.charAt(n & 63));
		}
		int left = value.length - i;
		if (left == 1) {
			int n = (value[i] & 255) << 16;
			out.append(B64.charAt((n >>> 18) & 63))
				.append(B64.charAt((n >>> 12) & 63))
				.append("==");
		} else if (left == 2) {
			int n = ((value[i] & 255) << 16) | ((value[i + 1] & 255) << 8);
			out.append(B64.charAt((n >>> 18) & 63))
				.append(B64.charAt((n >>> 12) & 63))
				.append(B64.charAt((n >>> 6) & 63))
				.append('=');
		}
		return out.toString();
	}
	
	private static byte[] unb64(String value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Decoding stops at the first =. Any character outside the alphabet returns null, and
			// fewer than 8 leftover bits are dropped.
			if (c == '=') {
				break;
			}
			int index = B64.indexOf(c);
			if (index < 0) {
				return null;
			}
			buffer = (buffer << 6) | index;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >>> bits) & 255);
			}
		}
		return out.toByteArray();
	}
	/**
	 * Falls back to the platform default encoding if UTF-8 is not supported; string does the same
	 * in reverse.
	 */
	private static byte[] bytes(String value) {
		try {
			return value.getBytes("UTF-8");
		} catch (Exception e) {
			return value.getBytes();
		}
	}
	static String string(byte[] value) {
		try {
			return new String(value, "UTF-8");
		} catch (Exception e) {
			return new String(value);
		}
	}
	private static byte[] join(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
	private static byte[] slice(byte[] value, int start, int length) {
		byte[] out = new byte[length];
		System.arraycopy(value, start, out, 0, length);
		return out;
	}
	private static byte[] first(byte[] value, int length) {
		return slice(value, 0, length);
	}
	/**
	 * Arrays of different lengths never match. Otherwise every byte pair is XORed into result, so
	 * the loop always runs the full length.
	 */
	private static boolean same(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return false;
		}
		int result = 0;
		for (int i = 0; i < a.length; i++) {
			result |= a[i] ^ b[i];
		}
		return result == 0;
	}
}
