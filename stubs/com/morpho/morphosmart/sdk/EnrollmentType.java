/* Stand-in for the MorphoSmart SDK's EnrollmentType (com.morpho.morphosmart.sdk): the values MorphoFP uses. */
package com.morpho.morphosmart.sdk;

public enum EnrollmentType {
	ONE_ACQUISITIONS
}
