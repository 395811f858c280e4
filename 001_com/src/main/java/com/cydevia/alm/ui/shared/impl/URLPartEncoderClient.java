/*
 * Encodes URL components with GWT's URL utility, turning each "+" in the encoded text into %20;
 * decoding uses GWT's query-string decoder.
 */
package com.cydevia.alm.ui.shared.impl;

import com.google.gwt.http.client.URL;
import com.cydevia.reina.web.shared.JSSharedUtil;

public class URLPartEncoderClient implements URLPartEncoder {

	public String encodeURLPart(String str) {
		str = URL.encodeComponent(str);
		str = JSSharedUtil.replaceAllSimple(str, "+", "%20");
		return str;
	}

	public String decodeURLPart(String str) {
		return URL.decodeQueryString(str);
	}

}
