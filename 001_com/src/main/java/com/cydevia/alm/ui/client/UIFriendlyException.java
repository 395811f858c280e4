/*
 * Checked exception holding only a message string, passed to Exception's constructor.
 */
package com.cydevia.alm.ui.client;

public class UIFriendlyException extends Exception {

    private static final long serialVersionUID = 1L;

    public UIFriendlyException(final String errorMessage) {
        super(errorMessage);
    }
}
