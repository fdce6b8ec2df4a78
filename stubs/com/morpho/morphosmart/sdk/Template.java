/* Stand-in for the MorphoSmart SDK's Template (com.morpho.morphosmart.sdk): one fingerprint template. */
package com.morpho.morphosmart.sdk;

public class Template {
	byte[] data;
	TemplateType type;
	int index;

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setTemplateType(TemplateType type) {
		this.type = type;
	}

	public void setDataIndex(int index) {
		this.index = index;
	}
}
