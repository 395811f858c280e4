/*
 * Renders score fact elements and is registered under the "@Score" key. Group elements get a link
 * to the project's process quality page and an initials-prefixed header label; other elements use
 * the base renderer.
 */
package com.cydevia.alm.qcentre.internal.reports;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.tools.render.BasicElementRenderer;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;

public class ProcessScoreFactsRenderer extends BasicElementRenderer {

	public String getURL(IBaseElement baseElement) {
		if (baseElement.getType().equals("Group")) {
			return new StringBuilder().append("/cydevia/#/project/")
					.append(baseElement.getFactBase().getArtifactId())
					.append("/quality/process?target=")
					.append(getShortName(baseElement.getId()))
					.toString();
		}
		return super.getURL(baseElement);
	}

	public String getPlainTextHeaderLabel(IBaseElement baseElement) {
		if (baseElement.getType().equals("Group")) {
			// The header reads the initials, a dash, then the full id, for example "PSF-Process
			// Score Facts".
			return new StringBuilder().append(getShortName(baseElement.getId())).append("-").append(baseElement.getId()).toString();
		}
		return super.getPlainTextHeaderLabel(baseElement);
	}

	public String getPlainTextContentLabel(IBaseElement baseElement) {
		return super.getPlainTextContentLabel(baseElement);
	}

	public static void register() {
		ElementRendererFactory.registerRenderer("@Score", new ProcessScoreFactsRenderer());
	}

	/**
	 * Takes the first character of each space-separated word, so "Process Score Facts" becomes
	 * "PSF".
	 */
	public static String getShortName(String name) {
		String[] names = name.split(" ");
		StringBuffer buffer = new StringBuffer();
		for (String word : names) {
			buffer.append(word.charAt(0));
		}
		return buffer.toString();
	}

}
