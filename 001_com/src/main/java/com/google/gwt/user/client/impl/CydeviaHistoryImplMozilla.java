package com.google.gwt.user.client.impl;

import com.google.gwt.http.client.URL;

public class CydeviaHistoryImplMozilla extends HistoryImplMozilla {
    public String encodeFragment(final String fragment) {
        return CydeviaHistoryImpl.encodeFragmentImpl(fragment);
    }

    protected String decodeFragment(final String encodedFragment) {
        // Decoding goes through decodeFragment3 from the hashchange handler; any caller of this
        // override gets an exception.
        throw new UnsupportedOperationException("This method should not be used");
    }

    /**
     * URL-decodes first, then restores '#'; after URL.decode no "%23" should be left, so the
     * second step only matters for doubly encoded input.
     */
    private String decodeFragment3(final String encodedFragment) {
        return CydeviaHistoryImpl.decodeFragment2(URL.decode(encodedFragment));
    }

    /**
     * Returns false for Firefox 3, true early for Netscape 7, otherwise installs a hashchange
     * listener and returns true.
     */
    public native boolean init()/*-{
        if (this.@com.google.gwt.user.client.impl.HistoryImplMozilla::isFirefox3)
            return false;
        if(@com.google.gwt.user.client.impl.HistoryImplMozilla::isNetscape7)
            return true;
        if (!$doc.createEvent) {
            $doc.createEvent = function(type) {
                return new $wnd.Event();
            }
        }
        var me = this;
        function onHashChange() {
            if (!$wnd.controlHistory) {
                me.@com.google.gwt.user.client.impl.HistoryImplMozilla::onHistoryChanged(Ljava/lang/String;)(me.@com.google.gwt.user.client.impl.CydeviaHistoryImplMozilla::decodeFragment3(Ljava/lang/String;)($doc.location.hash.substr(1)));
            }
        }

        if ($wnd.addEventListener) {
            $wnd.addEventListener('hashchange', onHashChange, false);
        }
        else {
            $wnd.onhashchange = onHashChange;
        }
        return true;
    }-*/;
}
