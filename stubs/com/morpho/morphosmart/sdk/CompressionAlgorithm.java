/* Stand-in for the MorphoSmart SDK's CompressionAlgorithm (com.morpho.morphosmart.sdk): the values MorphoFP uses. */
package com.morpho.morphosmart.sdk;

public enum CompressionAlgorithm {
	MORPHO_NO_COMPRESS;

	public int getCode() {
		return ordinal();
	}
}
