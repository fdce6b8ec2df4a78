/* Stand-in for the MorphoSmart SDK's LatentDetection (com.morpho.morphosmart.sdk): the values MorphoFP uses. */
package com.morpho.morphosmart.sdk;

public enum LatentDetection {
	LATENT_DETECT_DISABLE
}
