/*
 * Supplies the message and actions for RangyErrorHandler's dialog.
 */
package com.cydevia.portal.js.internal;

public interface RangyErrorCallback {

    String getMessage();

    void reload();

    void save();

    String getSaveButtonLabel();

    boolean showSaveButton();
}
