/*
 * Wraps a browser MutationObserver that watches the rich text area's document body, and passes
 * each batch of mutation records to every registered DomMutationHandler. The first
 * addDomMutationHandler call creates and connects the observer. Removing the last handler
 * disconnects it and drops it. Calls to ignoreDomEvents must come in true/false pairs: the
 * outermost true call flushes pending records to the handlers and disconnects, and the matching
 * false call reconnects.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.core.client.JsArray;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.input.DomMutationHandler;

import org.jetbrains.annotations.NotNull;

public class ClientRichTextAreaMutationObserver {

    @NotNull
    private final ClientRichTextArea area;

    private JsMutationObserver observer;
    /**
     * Nesting depth of ignoreDomEvents(true) calls. The observer stays disconnected while this is
     * above zero, and it is reset to 0 whenever a new observer is created.
     */
    private int level;

    @NotNull
    private final StrictListImpl<DomMutationHandler> domMutationHandlers = new StrictListImpl<DomMutationHandler>();

    public ClientRichTextAreaMutationObserver(@NotNull final ClientRichTextArea area) {
        this.area = area;
    }

    /**
     * Returns false without registering the handler when the browser has no MutationObserver.
     */
    public boolean addDomMutationHandler(@NotNull final DomMutationHandler handler) {
        if (observer == null) {
            if (!createMutationObserver()) {
                return false;
            }
        }

        return domMutationHandlers.add(handler);
    }

    public void removeDomMutationHandler(@NotNull final DomMutationHandler handler) {
        domMutationHandlers.remove(handler);
        if (domMutationHandlers.isEmpty() && observer != null) {
            observer.disconnect();
            observer = null;
        }
    }

    public void handleDomMutationRecords() {
        // takeRecords drains records that are queued but not yet delivered through the callback.
        // The observer must exist here, so this is only valid while at least one handler is
        // registered.
        final JsArray<MutationRecord> mutations = observer.takeRecords();
        if (mutations != null && mutations.length() > 0) {
            handleDomChange(mutations);
        }
    }

    public void ignoreDomEvents(final boolean ignoreDomEvents) {
        if (observer != null) {
            if (ignoreDomEvents) {
                // Only the outermost ignore flushes and disconnects. For example, two nested true
                // calls take level from 0 to 2, and only the 0 to 1 step disconnects.
                if (level++ == 0) {
                    handleDomMutationRecords();
                    observer.disconnect();
                }
            }
        }

        if (observer != null) {
            if (!ignoreDomEvents) {
                // Each false call must match an earlier true call. Observation resumes only when
                // the count returns to 0, so after two true calls the first false leaves level at
                // 1 and the second reconnects.
                if (--level == 0) {
                    observer.observe(area.getDocument().getBody());
                }
            }
        }
    }

    private boolean createMutationObserver() {
        if (!JsMutationObserver.isMutationObserverSupported()) {
            return false;
        }

        observer = JsMutationObserver.create(new DomMutationHandler() {
            @Override
            public void onChange(@NotNull final JsArray<MutationRecord> mutations) {
                handleDomChange(mutations);
            }
        });
        observer.observe(area.getDocument().getBody());

        level = 0;

        return true;
    }

    private void handleDomChange(@NotNull final JsArray<MutationRecord> mutations) {
        for (final DomMutationHandler handler : domMutationHandlers) {
            handler.onChange(mutations);
        }
    }

}
