/*
 * Wraps a browser mutation event so shared code can read its new value, previous value and related
 * node through the SharedMutationEvent interface. The native event is reinterpreted as a
 * NativeMutationEvent, whose JSNI accessors read the matching JavaScript properties directly.
 */
package com.cydevia.alm.client;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.event.dom.client.DomEvent;
import com.cydevia.alm.shared.widget.SharedMutationEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientMutationEvent extends ClientEvent implements SharedMutationEvent {
    NativeMutationEvent mutationEvent;

    public ClientMutationEvent(@NotNull DomEvent<?> domEvent) {
        this(domEvent.getNativeEvent());
    }

    public ClientMutationEvent(@NotNull NativeEvent nativeEvent) {
        super(nativeEvent);
        // The cast keeps the same native object, so the accessors below read newValue, prevValue
        // and relatedNode from the event passed in.
        mutationEvent = (NativeMutationEvent) nativeEvent;
    }

    @Override
    @Nullable
    public String getNewValue() {
        return mutationEvent.getNewValueNative();
    }

    @Override
    @Nullable
    public String getOldValue() {
        return mutationEvent.getPrevValueNative();
    }

    @Override
    @Nullable
    public Node getRelatedNode() {
        return mutationEvent.getRelatedNode();
    }

    private static class NativeMutationEvent extends NativeEvent {
        /**
         * JavaScriptObject subclasses need a protected no-argument constructor; instances come
         * only from casting existing native events.
         */
        protected NativeMutationEvent() {
        }

        @Nullable
        private final native String getNewValueNative() /*-{
            return this.newValue;
        }-*/;

        @Nullable
        private final native String getPrevValueNative() /*-{
            return this.prevValue;
        }-*/;

        @Nullable
        private final native Node getRelatedNode() /*-{
            return this.relatedNode;
        }-*/;
    }
}
