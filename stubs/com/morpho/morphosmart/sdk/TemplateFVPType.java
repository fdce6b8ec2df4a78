/* Stand-in for the MorphoSmart SDK's TemplateFVPType (com.morpho.morphosmart.sdk): the values MorphoFP uses. */
package com.morpho.morphosmart.sdk;

public enum TemplateFVPType {
	MORPHO_NO_PK_FVP
}
