/*
 * Wraps an HtmlEventContext and forwards DOM lookups, scroll state and deferred execution to it.
 * It also tracks whether the editor's selection must be written back to the browser when an
 * event's transaction ends. Subclasses supply isValidSelection and propagateSelection and set the
 * selectionChanged and selectionFixed flags, which propagateSelectionIfChanged reads and then
 * clears. finish runs that propagation and then the caller's callback in one of three ways: at
 * once, through executeLater when later runnables were queued, or when the Holder from
 * holdTransactionTillLater runs. finish only hands the callback to a Holder if
 * holdTransactionTillLater was called earlier.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class AbstractCommonEventContextBase<C> implements CommonEventContextBase<C> {

    /**
     * Id given to the element built by createClipboardContainer.
     */
    public static final String CLIPBOARD_CONTAINER_ID = "cydevia-dle-clipboard-container";

    /**
     * Only read in propagateSelectionIfChanged: when true, a merely fixed selection is propagated
     * only while the area has focus.
     */
    protected boolean rememberedIESelectionUsed;
    protected boolean selectionFixed;
    protected boolean selectionChanged;
    /**
     * Set by executeLater so that finish also defers its own propagation and callback through
     * executeLater.
     */
    protected boolean someLaterRunnables;
    /**
     * Non-null once holdTransactionTillLater has been called; finish then leaves propagation and
     * the callback to this holder.
     */
    protected Holder holder;

    @NotNull
    public final HtmlEventContext htmlEventContext;
    
    public AbstractCommonEventContextBase(@NotNull final HtmlEventContext htmlEventContext) {
        super();
        this.htmlEventContext = htmlEventContext;
    }
    
    @Override
    @NotNull
    public UiContext getUiContext() {
        return htmlEventContext.getUiContext();
    }
    
    @Override
    @Nullable
    public HtmlElement getElementById(@NotNull String id) {
        return htmlEventContext.getElementById(id);
    }
    
    @Override
    @NotNull
    public StrictList<HtmlElement> getElementsByTagName(@NotNull String tagName) {
        return htmlEventContext.getElementsByTagName(tagName);
    }
    
    @Override
    public boolean isElementExists(@NotNull String id) {
        return htmlEventContext.isElementExists(id);
    }

    /**
     * Clearing both flags makes the next propagateSelectionIfChanged a no-op unless a flag is set
     * again.
     */
    @Override
    public void doNotPropagateChangedSelection() {
        selectionFixed = false;
        selectionChanged = false;
    }

    /**
     * A changed selection is always propagated. A fixed one is propagated only if it is not an IE
     * control selection, it is valid, and either no remembered IE selection was used or the area
     * has focus. Both flags are reset in every case, so a second call does nothing.
     */
    protected void propagateSelectionIfChanged() {
        
        if (!GWT.isProdMode()) {
            GWT.log("propagateSelectionIfChanged selectionChanged: " + selectionChanged + " selectionFixed: " + selectionFixed + " rememberedIESelectionUsed: " + rememberedIESelectionUsed);
        }
        if (selectionChanged) {
            propagateSelection();
        } else if (selectionFixed && !isIEControlSelection() && isValidSelection() && (!rememberedIESelectionUsed || htmlEventContext.areaHasFocus())) {
            propagateSelection();
        }
        selectionFixed = false;
        selectionChanged = false;
    }

    protected abstract boolean isValidSelection();

    protected abstract void propagateSelection();

    @Override
    public boolean isIEControlSelection() {
        return htmlEventContext.isIEControlSelection();
    }

    @Override
    public void executeLater(@NotNull final Runnable runnable) {
        someLaterRunnables = true;
        htmlEventContext.executeLater(runnable);
    }

    @NotNull
    public static HtmlElement createClipboardContainer(@NotNull HtmlElement body) {
        // Builds a contentEditable div with the fixed id and class, appends it as the last child
        // of body and returns it.
        final HtmlElement clipboardContainer = body.createNewElement().div();
        clipboardContainer.setId(CLIPBOARD_CONTAINER_ID);
        clipboardContainer.setAttribute("class", "cydevia-dle-clipboard-container");
        clipboardContainer.setAttribute("contentEditable", "true");
        body.appendChild(clipboardContainer);
        return clipboardContainer;
    }

    /**
     * With no holder and no later runnables, propagation and the callback run immediately. With
     * later runnables, they run in a deferred runnable. With a holder, the callback is stored and
     * Holder.run does the work.
     */
    @Override
    public void finish(@NotNull final Runnable callback) {
        if (holder != null) {
            holder.callback = callback;
        }
        if (someLaterRunnables) {
            htmlEventContext.executeLater(new Runnable() {
                @Override
                public void run() {
                    // The holder is checked again when the deferred runnable runs, not when finish
                    // was called.
                    if (holder == null) {
                        try {
                            propagateSelectionIfChanged();
                        } finally {
                            // In finally so the callback still runs if propagation throws.
                            callback.run();
                        }
                    }
                }
            });
        } else if (holder == null) {
            try {
                propagateSelectionIfChanged();
            } finally {
                callback.run();
            }
        }
    }
    
    @Override
    @NotNull
    public Runnable holdTransactionTillLater() {
        // Only one holder is allowed per context.
        if (holder != null) {
            throw new IllegalStateException("Holder already used for this transaction.");
        }
        // Also holds the underlying HTML transaction; the Holder releases it only after its own
        // work.
        holder = new Holder(htmlEventContext.holdTransactionTillLater());
        return holder;
    }
    
    /**
     * Runnable handed to callers that postpone the transaction. run propagates the selection, then
     * calls the stored callback, then releases the underlying holder. The last two steps run even
     * if propagation throws.
     */
    protected class Holder implements Runnable {

        @NotNull
        private final Runnable htmlHolder;
        public Runnable callback;

        public Holder(@NotNull final Runnable htmlHolder) {
            super();
            this.htmlHolder = htmlHolder;
        }

        @Override
        public void run() {
            try {
                propagateSelectionIfChanged();
            } finally {
                callback.run();
                htmlHolder.run();
            }
        }
    }

    @Override
    @NotNull
    public HtmlNode getHtmlNode(@NotNull Node node) {
        return htmlEventContext.getHtmlNode(node);
    }
    
    @Override
    @NotNull
    public HtmlElement getElement(@NotNull Element element) {
        return htmlEventContext.getElement(element);
    }

    @Override
    @NotNull
    public HtmlScrollState getScrollState() {
        return htmlEventContext.getScrollState();
    }
    
    @Override
    public void setScrollState(@NotNull final HtmlScrollState scrollState) {
        htmlEventContext.setScrollState(scrollState);
    }

    @Override
    @NotNull
    public final HtmlElement getBody() {
        return htmlEventContext.getBody();
    }

    @Override
    @NotNull
    public StrictList<HtmlElement> getElementsByClassNames(@NotNull ImmutableStrictList<String> classNames) {
        return htmlEventContext.getElementsByClassNames(classNames);
    }

}
