/*
 * Turns a widget action request into a WidgetActionMessage published on its topic through the
 * shared client message handler, so subscribers carry out the action.
 */
package com.cydevia.alm.ui.client;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.shared.rpe.events.WidgetActionMessage;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;

import org.jetbrains.annotations.Nullable;

public class PublicJSImpl {

    public static void executeWidgetAction(@Nullable Node referenceNode, boolean showPopupProgressIndicator, @Nullable String actionId) {
        // Guards calls from JavaScript that bypass the non-null annotation on PublicJS.
        if (referenceNode == null) {
            return;
        }

        JSClientMessageHandler.getInstance().publish(WidgetActionMessage.topic,
                new WidgetActionMessage(referenceNode, showPopupProgressIndicator, actionId));
    }

}
