// Stand-in for the Prowess SDK's WSQ encoder: no package on Maven Central encodes WSQ (JNBIS, used by
// Z_WSQDecoder, only decodes). A plain WSQ writer that JNBIS reads back: the standard 9/7 wavelet packet
// split into the WSQ subbands, one bin width for all coded subbands (from the bit rate), and one
// Huffman table of fixed 8-bit codes. No bit-rate optimisation.
package com.nornevik.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class Z_WSQEncoder
{
	private static final double[] LO = {0.037828455506995, -0.023849465019380, -0.11062440441842, 0.37740285561265,
			0.85269867900940, 0.37740285561265, -0.11062440441842, -0.023849465019380, 0.037828455506995};
	private static final double[] HI = {0.064538882628938, -0.040689417609558, -0.41809227322221, 0.78848561640566,
			-0.41809227322221, -0.040689417609558, 0.064538882628938};

	// wavelet tree (20 regions, each split once) and quantisation tree (64 subbands): x, y, lenx, leny
	private final int[][] w = new int[20][4], q = new int[64][4];
	private final boolean[] invrw = new boolean[20], invcl = new boolean[20];

	public static void encode(OutputStream out, Z_Bitmap bitmap, float bitrate, boolean nistHeader, String comment) throws IOException
	{
		out.write(new Z_WSQEncoder().encode(bitmap, bitrate, nistHeader, comment));
	}

	private byte[] encode(Z_Bitmap bm, float bitrate, boolean nistHeader, String comment) throws IOException
	{
		int width = bm.width, height = bm.height, n = width * height;
		double sum = 0, min = 255, max = 0;
		for (int i = 0; i < n; i++) { int p = bm.pixels[i] & 0xFF; sum += p; min = Math.min(min, p); max = Math.max(max, p); }
		int mShift = (int) Math.round(sum / n * 10), rScale = (int) Math.max(1, Math.round(Math.max(max - sum / n, sum / n - min) / 128 * 1000));
		float[] f = new float[n];
		for (int i = 0; i < n; i++) f[i] = (float) (((bm.pixels[i] & 0xFF) - mShift / 10.0) / (rScale / 1000.0));

		trees(width, height);
		float[] t = new float[n];
		for (int node = 0; node < 20; node++) {
			int[] r = w[node];
			int base = r[1] * width + r[0];
			for (int row = 0; row < r[3]; row++) split(f, t, base + row * width, 1, r[2], invrw[node]);
			for (int col = 0; col < r[2]; col++) split(t, f, base + col, width, r[3], invcl[node]);
		}

		int qBin = (int) Math.round(1000 * 6.0 / bitrate), zBin = qBin * 6 / 5; // bin widths (3 decimals): about `bitrate` bits a pixel
		double qb = qBin / 1000.0, zb = zBin / 1000.0;
		List<Integer> sym = new ArrayList<>();
		int run = 0;
		for (int s = 0; s < 60; s++)
			for (int y = q[s][1]; y < q[s][1] + q[s][3]; y++)
				for (int x = q[s][0]; x < q[s][0] + q[s][2]; x++) {
					double c = f[y * width + x];
					int v = Math.abs(c) <= zb / 2 ? 0 : (int) ((Math.abs(c) - zb / 2) / qb) + 1;
					if (c < 0) v = -v;
					if (v == 0) { run++; continue; }
					run = flushRun(sym, run);
					if (v >= -73 && v <= 74) sym.add(v + 180);
					else { sym.add((Math.abs(v) > 255 ? 103 : 101) + (v < 0 ? 1 : 0)); sym.add(Math.abs(v) > 255 ? -Math.min(Math.abs(v), 0xFFFF) : -Math.abs(v)); }
				}
		flushRun(sym, run);

		ByteArrayOutputStream o = new ByteArrayOutputStream();
		marker(o, 0xFFA0);
		String com = (nistHeader ? "NIST_COM 5\nPIX_WIDTH " + width + "\nPIX_HEIGHT " + height + "\nPIX_DEPTH 8\nLOSSY 1\n" : "")
				+ (comment == null ? "" : comment);
		if (com.length() > 0) { marker(o, 0xFFA8); u16(o, com.length() + 2); o.write(com.getBytes("US-ASCII")); }
		marker(o, 0xFFA4); u16(o, 58); o.write(7); o.write(9); // transform table: halves of the 7- and 9-tap filters
		for (int i = 0; i < 4; i++) coefficient(o, (i % 2 == 0 ? 1 : -1) * HI[3 + i]);
		for (int i = 0; i < 5; i++) coefficient(o, (i % 2 == 0 ? 1 : -1) * LO[4 + i]);
		marker(o, 0xFFA5); u16(o, 389); o.write(2); u16(o, 44); // quantisation table, bin centre 0.44
		for (int s = 0; s < 64; s++) { o.write(3); u16(o, s < 60 ? qBin : 0); o.write(3); u16(o, s < 60 ? zBin : 0); }
		TreeSet<Integer> used = new TreeSet<>();
		for (int s : sym) if (s > 0) used.add(s);
		int[] code = new int[256];
		int k = 0;
		marker(o, 0xFFA6); u16(o, 19 + used.size()); o.write(0); // Huffman table 0: every code 8 bits long
		for (int i = 1; i <= 16; i++) o.write(i == 8 ? used.size() : 0);
		for (int s : used) { o.write(s); code[s] = k++; }
		marker(o, 0xFFA2); u16(o, 17); o.write(0); o.write(255); u16(o, height); u16(o, width); // frame header
		o.write(1); u16(o, mShift); o.write(3); u16(o, rScale); o.write(2); u16(o, 0);
		marker(o, 0xFFA3); u16(o, 3); o.write(0); // block header
		Bits bits = new Bits(o);
		for (int i = 0; i < sym.size(); i++) {
			int s = sym.get(i);
			bits.put(code[s], 8);
			if (s >= 101 && s <= 106) bits.put(-sym.get(++i), s == 101 || s == 102 || s == 105 ? 8 : 16);
		}
		bits.flush();
		marker(o, 0xFFA1);
		return o.toByteArray();
	}

	// zero runs: 1..100 as themselves, longer with an 8- or 16-bit count (105 / 106); extra values are stored negated
	private static int flushRun(List<Integer> sym, int run)
	{
		while (run > 0) {
			int r = Math.min(run, 0xFFFF);
			if (r <= 100) sym.add(r);
			else { sym.add(r <= 255 ? 105 : 106); sym.add(-r); }
			run -= r;
		}
		return 0;
	}

	// one row or column of n samples at base, base + step, ...: low band then high band (high first when inv).
	// A decoder synthesises with LO (low band) and HI (high band), so the split filters are HI and LO modulated.
	private static void split(float[] src, float[] dst, int base, int step, int n, boolean inv)
	{
		int ll = (n + 1) / 2, hl = n / 2, lo0 = inv ? hl : 0, hi0 = inv ? 0 : ll;
		for (int k = 0; k < ll; k++) {
			double s = 0;
			for (int t = -3; t <= 3; t++) s += (t % 2 == 0 ? 1 : -1) * HI[t + 3] * src[base + step * mirror(2 * k + t, n)];
			dst[base + step * (lo0 + k)] = (float) s;
		}
		for (int k = 0; k < hl; k++) {
			double s = 0;
			for (int t = -4; t <= 4; t++) s += (t % 2 == 0 ? 1 : -1) * LO[t + 4] * src[base + step * mirror(2 * k + 1 + t, n)];
			dst[base + step * (hi0 + k)] = (float) s;
		}
	}

	private static int mirror(int i, int n)
	{
		if (n == 1) return 0;
		while (i < 0 || i >= n) i = i < 0 ? -i : 2 * (n - 1) - i;
		return i;
	}

	// The WSQ subband geometry (the same splits a decoder rebuilds from width and height).
	private void trees(int width, int height)
	{
		for (int i : new int[] {2, 4, 7, 9, 11, 13, 16, 18}) invrw[i] = true;
		for (int i : new int[] {3, 5, 8, 9, 12, 13, 17, 18}) invcl[i] = true;
		w4(0, 1, width, height, 0, 0, true);
		int lx = (w[1][2] + 1) / 2, lx2 = w[1][2] / 2, ly = (w[1][3] + 1) / 2, ly2 = w[1][3] / 2;
		w4(4, 6, lx2, ly, lx, 0, false);
		w4(5, 10, lx, ly2, 0, ly, false);
		w4(14, 15, lx, ly, 0, 0, false);
		w[19] = new int[] {0, 0, (w[15][2] + 1) / 2, (w[15][3] + 1) / 2};
		q16(3, w[14], false, false);
		q16(19, w[4], false, true);
		q16(48, w[0], false, false);
		q16(35, w[5], true, false);
		q4(0, w[19][2], w[19][3], w[19][0], w[19][1], false, false);
	}

	private void w4(int p1, int p2, int lenx, int leny, int x, int y, boolean stop)
	{
		w[p1] = new int[] {x, y, lenx, leny};
		int ax = lenx % 2 == 0 ? lenx / 2 : p1 == 4 ? (lenx - 1) / 2 : (lenx + 1) / 2, bx = lenx - ax;
		int ay = leny % 2 == 0 ? leny / 2 : p1 == 5 ? (leny - 1) / 2 : (leny + 1) / 2, by = leny - ay;
		w[p2] = new int[] {x, y, ax, ay};
		w[p2 + 1] = new int[] {x + ax, y, bx, ay};
		w[p2 + 2] = new int[] {x, y + ay, ax, by};
		if (!stop) w[p2 + 3] = new int[] {x + ax, y + ay, bx, by};
	}

	private void q16(int p, int[] r, boolean rw, boolean cl)
	{
		int lenx = r[2], leny = r[3];
		int tx = lenx % 2 == 0 || !cl ? (lenx + 1) / 2 : lenx / 2, ty = leny % 2 == 0 || !rw ? (leny + 1) / 2 : leny / 2;
		q4(p, tx, ty, r[0], r[1], false, false);
		q4(p + 4, lenx - tx, ty, r[0] + tx, r[1], true, false);
		q4(p + 8, tx, leny - ty, r[0], r[1] + ty, false, true);
		q4(p + 12, lenx - tx, leny - ty, r[0] + tx, r[1] + ty, true, true);
	}

	// four subbands in a 2x2 grid; on an odd length the first column / row is the larger unless small*
	private void q4(int p, int lenx, int leny, int x, int y, boolean smallX, boolean smallY)
	{
		int ax = smallX ? lenx / 2 : (lenx + 1) / 2, ay = smallY ? leny / 2 : (leny + 1) / 2;
		q[p] = new int[] {x, y, ax, ay};
		q[p + 1] = new int[] {x + ax, y, lenx - ax, ay};
		q[p + 2] = new int[] {x, y + ay, ax, leny - ay};
		q[p + 3] = new int[] {x + ax, y + ay, lenx - ax, leny - ay};
	}

	private static void marker(OutputStream o, int m) throws IOException
	{
		u16(o, m);
	}

	private static void u16(OutputStream o, int v) throws IOException
	{
		o.write(v >> 8);
		o.write(v);
	}

	// sign, scale and a 32-bit value, 9 decimals
	private static void coefficient(OutputStream o, double c) throws IOException
	{
		long v = Math.round(Math.abs(c) * 1e9);
		o.write(c < 0 ? 1 : 0);
		o.write(9);
		u16(o, (int) (v >> 16));
		u16(o, (int) v & 0xFFFF);
	}

	// entropy-coded bits, MSB first, a 00 stuffed after each FF byte, the last byte padded with 1s
	private static class Bits
	{
		final OutputStream o;
		int acc, count;

		Bits(OutputStream o)
		{
			this.o = o;
		}

		void put(int v, int n) throws IOException
		{
			for (int i = n - 1; i >= 0; i--) {
				acc = acc << 1 | (v >> i & 1);
				if (++count == 8) byteOut();
			}
		}

		void flush() throws IOException
		{
			while (count != 0) put(1, 1);
		}

		private void byteOut() throws IOException
		{
			o.write(acc);
			if ((acc & 0xFF) == 0xFF) o.write(0);
			acc = 0;
			count = 0;
		}
	}
}
