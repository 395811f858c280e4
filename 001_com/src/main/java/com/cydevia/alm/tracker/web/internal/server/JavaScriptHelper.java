package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.reina.web.shared.JSSharedUtil;

public class JavaScriptHelper {
	
	private static JavaScriptHelper instance = null;
	
	public static JavaScriptHelper getInstance() {
		if (instance == null) {
			instance = new JavaScriptHelper();
		}
		return instance;
	}

	/**
	 * Escapes backslash, both quote characters and line breaks, so the result fits inside a single- or
	 * double-quoted JavaScript literal; null yields an empty string. Example: it's becomes it\'s.
	 */
	public String escapeForJavaScriptString(String string) {
		if (string == null) {
			return "";
		}
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			// Backslash must be doubled so an existing backslash is not read as the start of an
			// escape.
			case '\\':
				buff.append("\\\\");
				break;
			case '"':
				buff.append("\\\"");
				break;
			case '\'':
				buff.append("\\'");
				break;
			case '\n':
				buff.append("\\n");
				break;
			case '\r':
				buff.append("\\r");
				break;
			default:
				buff.append(c);
				break;
			}
		}
		return buff.toString();
	}
	
	public String formatDateOnly(DateOnly date) {
		if (date == null) {
			return null;
		}
		return JSSharedUtil.formatDateOnly(date.getDate());
	}

}
