/* Stand-in for the MorphoSmart SDK's Coder (com.morpho.morphosmart.sdk): the values MorphoFP uses. */
package com.morpho.morphosmart.sdk;

public enum Coder {
	MORPHO_MSO_V9_CODER
}
