/* Stand-in for the MorphoSmart SDK's MorphoImage (com.morpho.morphosmart.sdk): 8-bit gray pixels, row by row. */
package com.morpho.morphosmart.sdk;

public class MorphoImage {
	public static class Header {
		private final int columns, rows;

		Header(int columns, int rows) {
			this.columns = columns;
			this.rows = rows;
		}

		public int getNbColumn() {
			return columns;
		}

		public int getNbRow() {
			return rows;
		}
	}

	private final Header header;
	private final byte[] image;

	MorphoImage(int columns, int rows, byte[] image) {
		header = new Header(columns, rows);
		this.image = image;
	}

	public Header getMorphoImageHeader() {
		return header;
	}

	public byte[] getImage() {
		return image;
	}
}
