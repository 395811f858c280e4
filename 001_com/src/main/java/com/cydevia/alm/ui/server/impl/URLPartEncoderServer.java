package com.cydevia.alm.ui.server.impl;

import com.cydevia.alm.ui.shared.impl.URLPartEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Server side URL part encoding: UTF-8, with spaces as %20.
 */
public class URLPartEncoderServer implements URLPartEncoder {

    private static final String UTF_8 = "UTF-8";

    @Override
    public String encodeURLPart(String str) {
        if (str == null) {
            return null;
        }
        try {
            // URLEncoder writes spaces as '+' and a real '+' as %2B, so only spaces are replaced;
            // "a b+c" gives "a%20b%2Bc".
            return URLEncoder.encode(str, UTF_8).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String decodeURLPart(String str) {
        if (str == null) {
            return null;
        }
        try {
            // A plain '+' stays a plus sign, since encodeURLPart never writes spaces as '+'.
            return URLDecoder.decode(str.replace("+", "%2B"), UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
