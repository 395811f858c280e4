/*
 * Read-only HTML preview: a GWT HTML widget inside a ScrollPanel, whose content is set as raw
 * HTML. ClientRichTextPreviewHandlers attaches DOM listeners to contentWidget and runs them
 * through executeInContextIfNotInside. executeInContext creates a ClientHtmlPreviewEventContext
 * for an outermost call, reuses it for nested calls, and calls finish on it when the creating call
 * ends. eventProcessingFinished clears the stored context so the next event starts a new one.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.client.widget.utils.ScriptExecuter;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.input.SharedRichTextHandlers;
import com.cydevia.alm.shared.widget.input.SharedRichTextPreview;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientRichTextPreview extends AbstractClientWidget<SharedRichTextPreview> implements SharedRichTextPreview,
        ClientWidget<SharedRichTextPreview> {

    final ScrollPanel scrollPanel;
    /**
     * Package-visible so ClientRichTextPreviewHandlers can attach click listeners to it directly.
     */
    final HTML contentWidget;

    @NotNull
    private final ClientRichTextPreviewHandlers handlers;

    /**
     * A non-null value marks an active event context. executeInContext sets it and
     * eventProcessingFinished clears it.
     */
    private ClientHtmlPreviewEventContext eventContext;

    public ClientRichTextPreview() {
        scrollPanel = new ScrollPanel();
        contentWidget = new HTML();
        scrollPanel.setWidget(contentWidget);
        handlers = new ClientRichTextPreviewHandlers(this);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return scrollPanel;
    }

    @Override
    @NotNull
    public SharedRichTextPreview setContent(@Nullable final String content) {
        contentWidget.setHTML(content);
        return this;
    }

    /**
     * A nested call runs in the existing context and does not finish it. Only the call that
     * creates the context calls finish. focusAtStart is not read here.
     */
    @Override
    public <R> R executeInContext(final boolean focusAtStart, final boolean rememberIESelection,
            @NotNull final RunnableInContextWithResult<HtmlEventContext, R> runnable) {
        if (eventContext != null) {
            return runnable.run(eventContext);
        }
        try {
            eventContext = new ClientHtmlPreviewEventContext(this, rememberIESelection);
            return runnable.run(eventContext);
        } finally {
            // Runs even when the runnable throws, so a context created above is finished on every
            // exit path.
            eventContext.finish();
        }
    }

    public void executeInContextIfNotInside(final boolean focusAtStart, final boolean rememberIESelection,
            @NotNull final RunnableInContext<HtmlEventContext> runnable) {
        // An event that arrives while another one is being handled is dropped here, not run inside
        // the outer context.
        if (eventContext != null) {
            return;
        }
        executeInContext(focusAtStart, rememberIESelection, new RunnableInContextWithResult<HtmlEventContext, Void>() {
            @Override
            public Void run(@NotNull final HtmlEventContext context) {
                runnable.run(context);
                return null;
            }
        });
    }

    public void eventProcessingFinished(final boolean rememberIESelection) {
        if (eventContext == null) {
            // Clearing when no context is active is an error, so each context can be cleared only
            // once.
            throw new IllegalStateException();
        }
        eventContext = null;
    }

    @Override
    public void executeScripts(@NotNull final ImmutableStrictList<String> elementIds) {
        GWT.log("executeScripts start");
        // Runs the scripts for the given element ids against the document that owns the preview
        // content.
        new ScriptExecuter(contentWidget.getElement().getOwnerDocument()).execute(elementIds);
        GWT.log("executeScripts end");
    }

    @Override
    @NotNull
    public SharedRichTextHandlers getHandlers() {
        return handlers;
    }

    @Override
    @NotNull
    public SharedRichTextPreview setMinWidth(@Nullable final Integer widthInPX) {
        // Uses the static helpers of ClientRichTextArea. Minimum width goes on the content
        // element, while overflow goes on the scroll panel that does the scrolling.
        ClientRichTextArea.setMinWidth(contentWidget.getElement(), widthInPX);
        return this;
    }

    @Override
    @NotNull
    public SharedRichTextPreview setOverflowY(@Nullable final String value) {
        ClientRichTextArea.setOverflowY(scrollPanel.getElement(), value);
        return this;
    }

}
