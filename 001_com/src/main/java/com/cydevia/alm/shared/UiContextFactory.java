/*
 * Returns the UiContext for the side the code is running on: ClientUiContext in GWT client code,
 * ServerUiContext otherwise. Server access goes through Helper, whose method is @GwtIncompatible,
 * so the GWT compiler leaves it and its server reference out of the client build.
 */
package com.cydevia.alm.shared;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;

import org.jetbrains.annotations.NotNull;

public class UiContextFactory {

    private static class Helper extends GwtIncompatibleHelper<Void, UiContext> {

        @NotNull
        @GwtIncompatible
        @Override
        public UiContext runWithReturnNN() {
            // Only reached on the server, because the client branch in getInstance returns before
            // Helper is created.
            return ServerUiContext.getInstance();
        }

    }

    @NotNull
    public static final UiContext getInstance() {
        // GWT.isClient() is true only in code running as compiled client script, so shared code
        // takes this branch in the browser.
        if (GWT.isClient()) {
            return ClientUiContext.getInstance();
        }
        return new Helper().runWithReturnNN();
    }
}
