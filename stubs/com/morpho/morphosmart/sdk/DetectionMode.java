/* Stand-in for the MorphoSmart SDK's DetectionMode (com.morpho.morphosmart.sdk): the values MorphoFP uses. */
package com.morpho.morphosmart.sdk;

public enum DetectionMode {
	MORPHO_VERIF_DETECT_MODE;

	public int getValue() {
		return ordinal();
	}
}
