/*
 * Gives Safari history the same '#'-preserving token encoding and decoding as CydeviaHistoryImpl
 * by delegating to its static helpers.
 */
package com.google.gwt.user.client.impl;

public class CydeviaHistoryImplSafari extends HistoryImplSafari {
    @Override
    protected String decodeFragment(final String encodedFragment) {
        // Restores '#' before Safari's own decoding, like CydeviaHistoryImpl.
        return super.decodeFragment(CydeviaHistoryImpl.decodeFragment2(encodedFragment));
    }

    public String encodeFragment(final String fragment) {
        return CydeviaHistoryImpl.encodeFragmentImpl(fragment);
    }
}
