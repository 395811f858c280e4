/*
 * Extends HasEncodedUrl with anchor(), which returns another HasEncodedUrl.
 */
package com.cydevia.alm.ui.shared;

public interface SimpleUrl extends HasEncodedUrl {
    HasEncodedUrl anchor();
}
