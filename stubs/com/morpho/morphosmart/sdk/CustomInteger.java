/* Stand-in for the MorphoSmart SDK's CustomInteger (com.morpho.morphosmart.sdk): an int out-parameter. */
package com.morpho.morphosmart.sdk;

public class CustomInteger {
	int value;

	public int getValueOf() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
