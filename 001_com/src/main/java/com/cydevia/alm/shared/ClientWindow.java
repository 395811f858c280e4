/*
 * Implements SharedWindow for the browser client by delegating to GWT's Window for size, prompt,
 * close events and new windows. Close handlers are remembered by the shared handler so that
 * removeCloseHandler can undo the GWT registration.
 */
package com.cydevia.alm.shared;

import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientWindow implements SharedWindow {

    @NotNull
    private final Map<SharedEventHandler, HandlerRegistration> closeHandlerRegistrations = new HashMap<SharedEventHandler, HandlerRegistration>();

    @Override
    public int getClientWidth() {
        return Window.getClientWidth();
    }

    @Override
    public int getClientHeight() {
        return Window.getClientHeight();
    }

    @Override
    @NotNull
    public String prompt(@NotNull String text) {
        // The prompt opens with an empty initial text.
        return Window.prompt(text, "");
    }

    @Override
    public void addCloseHandler(@NotNull final SharedEventHandler handler) {
        final CloseHandler closeHandler = new CloseHandler() {
            @Override
            public void onClose(CloseEvent event) {
                // The GWT close event is not passed on; the shared handler always receives null.
                handler.handle(null);
            }
        };

        HandlerRegistration registration = Window.addCloseHandler(closeHandler);
        // The registration is keyed by the shared handler so removeCloseHandler can remove it
        // later; an unknown handler is ignored there.
        closeHandlerRegistrations.put(handler, registration);
    }

    @Override
    public void removeCloseHandler(@NotNull SharedEventHandler handler) {
        HandlerRegistration registration = closeHandlerRegistrations.remove(handler);
        if (registration != null) {
            registration.removeHandler();
        }
    }

    @Override
    public void openInNewWindow(@NotNull String url) {
        // With no features requested, IE gets the explicit list below and other browsers get null,
        // which leaves their defaults in place.
        Window.open(url, "_blank", getFeatures(null));
    }

    @Nullable
    private static String getFeatures(@Nullable String features) {
        /*
         * IE gets an explicit set of window features
         */
        if (features == null && JSUtil.isMSIE) {
            return "toolbar=yes,location=yes,status=yes,menubar=yes,scrollbars=yes,resizable=yes";
        }
        return features;
    }

}
