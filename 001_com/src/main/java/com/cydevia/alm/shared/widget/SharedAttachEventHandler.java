/*
 * Callbacks registered through SharedWidget.addAttachListener for attach and detach notifications.
 */
package com.cydevia.alm.shared.widget;

public interface SharedAttachEventHandler {
    void onAttach();
    void onDetach();
}
