/*
 * Formatting helpers that turn report values into display text or HTML. Escaping goes through
 * EscapeChars, and IBaseElement values are handled by a fact-base element renderer. Null inputs
 * map to fixed placeholders instead of throwing.
 */
package com.cydevia.alm.qcentre.report;

import com.cydevia.alm.qcentre.factbase.renderers.DistributionFormatter;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;
import com.cydevia.qcentre.factbase.tools.render.IElementRenderer;

import java.util.Collection;
import java.util.Iterator;

public class FormatterTool {

	/**
	 * Starts from the factory's renderer and replaces it with a DistributionFormatter when the
	 * element's kind property equals "distribution".
	 */
	private IElementRenderer getElementRenderer(IBaseElement object) {
		IElementRenderer elementRenderer = ElementRendererFactory.getElementRenderer(object);

		boolean distribution =
			"distribution".equals(object.getPropertyValue("kind"));
		if (distribution) {
			elementRenderer = new DistributionFormatter();
		}

		return elementRenderer;
	}

	/**
	 * Base elements get their renderer's HTML content label, other objects go through format, and
	 * null shows as "--".
	 */
	public String formatHTML(Object object) {
		if (object != null) {
			if (object instanceof IBaseElement) {
				IBaseElement baseElement = (IBaseElement) object;
				IElementRenderer renderer = getElementRenderer(baseElement);
				return renderer.getHTMLContentLabel(baseElement);
			}
			return format(object);
		}
		return "--";
	}

	/**
	 * Text containing "</", "/>", "<BR>" or "<br>" is taken as HTML already and returned
	 * unchanged; anything else is escaped. So "a < b" is escaped, while "x<br>y" passes through.
	 */
	public String formatPlainTextToHTML(Object object) {
		if (object == null) {
			return "";
		}
		String string = object.toString();
		int idx = string.indexOf("</");
		if (idx == -1) {
			idx = string.indexOf("/>");
		}
		if (idx == -1) {
			idx = string.indexOf("<BR>");
		}
		if (idx == -1) {
			idx = string.indexOf("<br>");
		}
		if (idx == -1) {
			string = EscapeChars.forHTMLTag(string, false);
		}
		return string;
	}

	/**
	 * Puts a newline between every pair of characters before escaping, so "abc" becomes "a\nb\nc".
	 * The buffer is sized at twice the length to hold the added separators. Null gives "-<br/>-".
	 */
	public String formatHTMLToColumn(String str) {
		if (str != null) {
			StringBuffer buf = new StringBuffer(str.length() * 2);
			boolean first = true;
			for (int i = 0; i < str.length(); i++) {
				if (first) {
					first = false;
				} else {
					buf.append("\n");
				}
				buf.append(str.charAt(i));
			}
			return EscapeChars.forHTMLTag(buf.toString(), false);
		}
		return "-<br/>-";
	}

	public String formatHTMLForTag(Object object) {
		if (object != null) {
			return object.toString();
		}
		return "--";
	}

	/**
	 * Persistent objects show the object name from their local id, and base elements their
	 * renderer's plain-text content label. Anything else uses toString, and null gives an empty
	 * string.
	 */
	public String format(Object object) {
		if (object != null) {
			if (object instanceof IPObject) {
				IPObject pObject = (IPObject) object;
				return pObject.getLocalId().getObjectName();
			} else if (object instanceof IBaseElement) {
				IBaseElement baseElement = (IBaseElement) object;
				IElementRenderer renderer = getElementRenderer(baseElement);
				return renderer.getPlainTextContentLabel(baseElement);
			}
			return object.toString();
		}
		return "";
	}

	/**
	 * Base elements render their HTML header label. A plain "id" label, in any letter case, is
	 * replaced by its localized text.
	 */
	public String formatLabel(Object label) {
		if (label == null) {
			return "";
		}
		if (label instanceof IBaseElement) {
			IBaseElement baseElement = (IBaseElement) label;
			IElementRenderer renderer = getElementRenderer(baseElement);
			return renderer.getHTMLHeaderLabel(baseElement);
		}
		if (label.toString().equalsIgnoreCase("id")) {
			return Localization.getString("core.qcentre.label.id");
		}
		return label.toString();
	}

	/**
	 * The result is formatLabel(key) whatever the collection holds, including when it is null.
	 */
	public String formatLabel(Collection wdos, String key) {
		if (wdos != null) {
			Iterator iter = wdos.iterator();
			if (iter.hasNext()) {
				return formatLabel(key);
			}
		}
		return formatLabel(key);
	}

	public String escape(String string) {
		if (string != null) {
			return EscapeChars.forHTMLTag(string, false);
		}
		return "";
	}

	public String escapeForURL(String string) {
		if (string != null) {
			return EscapeChars.forURL(string);
		}
		return "";
	}

	public String escapeForEdit(String string) {
		if (string != null) {
			return EscapeChars.forHTMLTag(string, true);
		}
		return "";
	}

	public String escapeForJavascriptString(String string) {
		if (string != null) {
			return EscapeChars.forJavascriptString(string);
		}
		return "";
	}

	public String escapeForJavascriptMethod(String string) {
		if (string != null) {
			return EscapeChars.forJavascriptMethodName(string);
		}
		return "";
	}

	/**
	 * Read once when the class loads, so later changes to the system property are not seen.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public String getLineSeparator() {
		return LINE_SEPARATOR;
	}
}
