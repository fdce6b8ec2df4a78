/* Stand-in for the MorphoSmart SDK's TemplateType (com.morpho.morphosmart.sdk): the values MorphoFP uses. */
package com.morpho.morphosmart.sdk;

public enum TemplateType {
	MORPHO_PK_MAT, MORPHO_PK_MAT_NORM
}
