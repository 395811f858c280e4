/*
 * Customizes GWT history token encoding so '#' inside a token survives the round trip: encoding
 * applies the browser's encodeURI and then escapes '#' as %23. Decoding turns %23 back into '#'
 * before the inherited decoding runs.
 */
package com.google.gwt.user.client.impl;

import com.cydevia.reina.web.shared.JSSharedUtil;

public class CydeviaHistoryImpl extends HistoryImpl {
    @Override
    protected String decodeFragment(final String encodedFragment) {
        return super.decodeFragment(decodeFragment2(encodedFragment));
    }
    
    public String encodeFragment(final String fragment) {
        return encodeFragmentImpl(fragment);
    }

    protected static String decodeFragment2(final String encodedFragment) {
        return JSSharedUtil.replaceAllSimple(encodedFragment, "%23", "#");
    }

    /**
     * Example: "a b#c" becomes "a%20b#c" after encodeURI, then "a%20b%23c".
     */
    protected static String encodeFragmentImpl(String fragment) {
        fragment = encodeURI(fragment);
        // encodeURI leaves '#' untouched
        return JSSharedUtil.replaceAllSimple(fragment, "#", "%23");
    }
    
    protected static native String encodeURI(final String fragment)/*-{
    	return encodeURI(fragment);
    }-*/;
}
