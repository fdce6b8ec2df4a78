/*
 * Stand-in for a MyKad (or MyPR) / MyKid chip card: its JPN application answers the APDUs of
 * shared/mykad-protocol.md (Select Application, Get Response, Set Length, Select Info, Read Info)
 * from the field values, photo and thumbprints given to it. The file layout mirrors the layout
 * table of src/main/jni/myid.c (the library's own layout beyond the public name / IC number
 * offsets): jpn-1-1 byte 0 is the card type, 'D' for a MyKad, 'K' for a MyKid; a MyKid has no
 * jpn-1-2 (photo) and no jpn-1-3 (thumbprints).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MyIDCard {
	/**
	 * Field (MYKAD / MYKID getter name), file (jpn-1-n), offset, length, encoding: 'a' ASCII padded
	 * with spaces, 'm' lines of 40 such characters (value lines split by '\n'), 'd' BCD yyyyMMdd
	 * (value "yyyy-MM-dd"), 't' BCD yyyyMMddHHmmss (value "yyyy-MM-dd HH:mm:ss"), 'p' BCD postcode
	 * (3 bytes); all-zero BCD = no value. Photo, jpn-1-2: length (2, LE) at 0, JPEG at 2 (at most
	 * 4000 bytes). Thumbprints, jpn-1-3: right and left lengths (2, LE) at 0 and 2, templates at 4
	 * and 0x204 (at most 512 bytes each).
	 */
	private static final Object[][] KAD = {
		{"name", 1, 0x003, 0x96, 'a'}, {"gmpcName", 1, 0x099, 0x50, 'm'}, {"kptName", 1, 0x0E9, 0x28, 'a'},
		{"icNo", 1, 0x111, 0x0D, 'a'}, {"gender", 1, 0x11E, 1, 'a'}, {"oldIcNo", 1, 0x11F, 8, 'a'},
		{"dob", 1, 0x127, 4, 'd'}, {"pob", 1, 0x12B, 0x19, 'a'}, {"issueDate", 1, 0x144, 4, 'd'},
		{"citizenship", 1, 0x148, 0x12, 'a'}, {"race", 1, 0x15A, 0x19, 'a'}, {"religion", 1, 0x173, 0x0B, 'a'},
		{"address1", 4, 0x03, 0x1E, 'a'}, {"address2", 4, 0x21, 0x1E, 'a'}, {"address3", 4, 0x3F, 0x1E, 'a'},
		{"postcode", 4, 0x5D, 3, 'p'}, {"city", 4, 0x60, 0x19, 'a'}, {"state", 4, 0x79, 0x1E, 'a'}};
	private static final Object[][] KID = {
		{"name", 1, 0x003, 0x96, 'a'}, {"icNo", 1, 0x099, 0x0D, 'a'}, {"birthCertNo", 1, 0x0A6, 0x0C, 'a'},
		{"gender", 1, 0x0B2, 1, 'a'}, {"citizenship", 1, 0x0B3, 0x12, 'a'}, {"registrationDate", 1, 0x0C5, 4, 'd'},
		{"pob", 1, 0x0C9, 0x19, 'a'}, {"dob", 1, 0x0E2, 7, 't'},
		{"address1", 4, 0x03, 0x1E, 'a'}, {"address2", 4, 0x21, 0x1E, 'a'}, {"address3", 4, 0x3F, 0x1E, 'a'},
		{"postcode", 4, 0x5D, 3, 'p'}, {"city", 4, 0x60, 0x19, 'a'}, {"state", 4, 0x79, 0x1E, 'a'},
		{"fatherName", 1, 0x0E9, 0x96, 'a'}, {"fatherIcNo", 1, 0x17F, 0x0D, 'a'},
		{"fatherResidentType", 1, 0x18C, 0x14, 'a'}, {"fatherRace", 1, 0x1A0, 0x19, 'a'},
		{"fatherReligion", 1, 0x1B9, 0x0B, 'a'}, {"motherName", 1, 0x1C4, 0x96, 'a'},
		{"motherIcNo", 1, 0x25A, 0x0D, 'a'}, {"motherResidentType", 1, 0x267, 0x14, 'a'},
		{"motherRace", 1, 0x27B, 0x19, 'a'}, {"motherReligion", 1, 0x294, 0x0B, 'a'}};
	private static final byte[] AID = {(byte) 0xA0, 0, 0, 0, 0x74, 0x4A, 0x50, 0x4E, 0, 0x10};
	private static final byte[] FCI = {0x6F, 0x03, (byte) 0x82, 0x01, 0x38};

	private final boolean kid;
	private final Map<String, String> values = new HashMap<>();
	private byte[] photo, right, left;
	private boolean selected, fciPending;
	private int length = -1, pos, remain;
	private byte[] file;

	private MyIDCard(boolean kid) {
		this.kid = kid;
	}

	/** A MyKad with sample values, a small JPEG photo and two thumbprint templates. */
	public static MyIDCard myKad() {
		MyIDCard card = new MyIDCard(false).set("name", "AHMAD BIN ALI").set("gmpcName", "AHMAD BIN\nALI")
				.set("kptName", "AHMAD BIN ALI").set("icNo", "900521145678").set("gender", "L").set("oldIcNo", "A1234567")
				.set("dob", "1990-05-21").set("pob", "SELANGOR").set("issueDate", "2012-08-15")
				.set("citizenship", "WARGANEGARA").set("race", "MELAYU").set("religion", "ISLAM")
				.set("address1", "NO 12 JALAN MAWAR 3").set("address2", "TAMAN MAWAR").set("address3", "")
				.set("postcode", "43000").set("city", "KAJANG").set("state", "SELANGOR");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return card.setPhoto(jpeg.toByteArray()).setThumbs("RIGHT THUMB 900521145678".getBytes(StandardCharsets.US_ASCII),
				"LEFT THUMB 900521145678".getBytes(StandardCharsets.US_ASCII));
	}

	/** A MyKid with sample values (no photo, no thumbprints). */
	public static MyIDCard myKid() {
		return new MyIDCard(true).set("name", "NUR AISYAH BINTI AHMAD").set("icNo", "150309101234")
				.set("birthCertNo", "AB12345678").set("gender", "P").set("citizenship", "WARGANEGARA")
				.set("registrationDate", "2015-03-20").set("pob", "KUALA LUMPUR").set("dob", "2015-03-09 08:30:00")
				.set("address1", "NO 12 JALAN MAWAR 3").set("address2", "TAMAN MAWAR").set("address3", "")
				.set("postcode", "43000").set("city", "KAJANG").set("state", "SELANGOR")
				.set("fatherName", "AHMAD BIN ALI").set("fatherIcNo", "900521145678")
				.set("fatherResidentType", "WARGANEGARA").set("fatherRace", "MELAYU").set("fatherReligion", "ISLAM")
				.set("motherName", "SITI BINTI OMAR").set("motherIcNo", "920101105566")
				.set("motherResidentType", "WARGANEGARA").set("motherRace", "MELAYU").set("motherReligion", "ISLAM");
	}

	/** Sets a field by its getter name (case ignored, so "postCode" works too). */
	public MyIDCard set(String field, String value) {
		values.put((String) row(field)[0], value == null ? "" : value);
		return this;
	}

	public String get(String field) {
		return values.getOrDefault((String) row(field)[0], "");
	}

	/** The field names of this card type. */
	public String[] fields() {
		return Arrays.stream(kid ? KID : KAD).map(r -> (String) r[0]).toArray(String[]::new);
	}

	public boolean isMyKid() {
		return kid;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public MyIDCard setPhoto(byte[] jpeg) {
		photo = jpeg;
		return this;
	}

	public MyIDCard setThumbs(byte[] right, byte[] left) {
		this.right = right;
		this.left = left;
		return this;
	}

	/** Answer to reset; resets the card's selection state. */
	public byte[] atr() {
		selected = fciPending = false;
		length = -1;
		file = null;
		return new byte[] {0x3B, 0x03, 'J', 'P', 'N'};
	}

	/** One APDU in, response data plus SW1 SW2 out. */
	public byte[] transmit(byte[] apdu) {
		if (apdu == null || apdu.length < 4)
			return sw(0x6700);
		int cmd = (apdu[0] & 0xFF) << 8 | apdu[1] & 0xFF, p1p2 = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
		int le = apdu.length == 5 ? apdu[4] & 0xFF : -1;
		byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), apdu.length);
		boolean fci = fciPending;
		fciPending = false;
		if (cmd != 0x00A4 && cmd != 0x00C0 && cmd != 0xC832 && cmd != 0xCC00 && cmd != 0xCC06)
			return sw(cmd >> 8 == 0x00 || cmd >> 8 == 0xC8 || cmd >> 8 == 0xCC ? 0x6D00 : 0x6E00);
		if (apdu.length > 5 && (apdu[4] & 0xFF) != data.length)
			return sw(0x6700);
		if (p1p2 != (cmd == 0x00A4 ? 0x0400 : 0))
			return sw(0x6A86);
		switch (cmd) {
		case 0x00A4: // Select Application
			selected = Arrays.equals(data, AID);
			length = -1;
			file = null;
			if (!selected)
				return sw(0x6A82);
			fciPending = true;
			return sw(0x6100 | FCI.length);
		case 0x00C0: // Get Response
			if (!fci)
				return sw(0x6985);
			return le == FCI.length ? reply(FCI) : sw(0x6C00 | FCI.length);
		}
		if (!selected)
			return sw(0x6985);
		switch (cmd) {
		case 0xC832: // Set Length
			if (data.length != 5 || data[0] != 8 || data[1] != 0 || data[2] != 0)
				return sw(0x6A80);
			length = word(data, 3);
			file = null;
			return sw(0x9000);
		case 0xCC00: // Select Info: file, 1, offset, length (the Set Length one)
			if (data.length != 8 || word(data, 2) != 1)
				return sw(0x6A80);
			if (word(data, 6) != length)
				return sw(0x6985);
			byte[] f = file(word(data, 0));
			if (f == null)
				return sw(0x6A82);
			if (word(data, 4) + length > f.length)
				return sw(0x6B00);
			file = f;
			pos = word(data, 4);
			remain = length;
			return sw(0x9000);
		default: // Read Info
			if (file == null || remain == 0)
				return sw(0x6985);
			if (le < 0)
				return sw(0x6700);
			int n = le == 0 ? 256 : le;
			if (n > remain)
				return sw(0x6C00 | remain);
			pos += n;
			remain -= n;
			return reply(Arrays.copyOfRange(file, pos - n, pos));
		}
	}

	private Object[] row(String field) {
		for (Object[] r : kid ? KID : KAD)
			if (((String) r[0]).equalsIgnoreCase(field))
				return r;
		throw new IllegalArgumentException("No field " + field + " on a " + (kid ? "MyKid" : "MyKad"));
	}

	/** Builds file jpn-1-n from the current values; null when the card has no such file. */
	private byte[] file(int n) {
		if (n == 2 || n == 3) {
			if (kid)
				return null;
			byte[] f = new byte[n == 2 ? 2 + 4000 : 4 + 2 * 512];
			if (n == 2) {
				put(f, 0, photo, 2);
			} else {
				put(f, 0, right, 4);
				put(f, 2, left, 0x204);
			}
			return f;
		}
		int size = 0;
		for (Object[] r : kid ? KID : KAD)
			if ((int) r[1] == n)
				size = Math.max(size, (int) r[2] + (int) r[3]);
		if (size == 0)
			return null;
		byte[] f = new byte[size];
		if (n == 1)
			f[0] = (byte) (kid ? 'K' : 'D');
		for (Object[] r : kid ? KID : KAD) {
			if ((int) r[1] != n)
				continue;
			int off = (int) r[2], len = (int) r[3];
			char enc = (char) r[4];
			String v = values.getOrDefault((String) r[0], "");
			if (enc == 'a' || enc == 'm') {
				Arrays.fill(f, off, off + len, (byte) ' ');
				int w = enc == 'm' ? 40 : len;
				String[] lines = enc == 'm' ? v.split("\n") : new String[] {v};
				for (int i = 0; i < lines.length && i * w < len; i++) {
					byte[] b = lines[i].getBytes(StandardCharsets.US_ASCII);
					System.arraycopy(b, 0, f, off + i * w, Math.min(b.length, w));
				}
			} else if (!(v = v.replaceAll("\\D", "")).isEmpty()) {
				v = "0".repeat(2 * len - v.length()) + v;
				for (int i = 0; i < len; i++)
					f[off + i] = (byte) Integer.parseInt(v.substring(2 * i, 2 * i + 2), 16);
			}
		}
		return f;
	}

	private static void put(byte[] f, int lengthAt, byte[] data, int at) {
		if (data == null)
			return;
		f[lengthAt] = (byte) data.length;
		f[lengthAt + 1] = (byte) (data.length >> 8);
		System.arraycopy(data, 0, f, at, data.length);
	}

	private static int word(byte[] b, int at) {
		return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8;
	}

	private static byte[] sw(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	private static byte[] reply(byte[] data) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) 0x90;
		return r;
	}
}
