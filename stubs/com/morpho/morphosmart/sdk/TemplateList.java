/*
 * Stand-in for the MorphoSmart SDK's TemplateList (com.morpho.morphosmart.sdk): templates, and the
 * images of a capture when full image retrieving is on.
 */
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;

public class TemplateList {
	final List<Template> templates = new ArrayList<>();
	final List<MorphoImage> images = new ArrayList<>();
	boolean fullImage;

	public void putTemplate(Template template) {
		templates.add(template);
	}

	public void setActivateFullImageRetrieving(boolean fullImage) {
		this.fullImage = fullImage;
	}

	public MorphoImage getImage(int index) {
		return images.get(index);
	}
}
