/*
 * Provides the base for query "bubbles": a clickable field label with an optional remove button
 * that opens a popup editor for one field's search condition. Widgets are built once, on the first
 * getUiProxy call, and kept in transient fields, so getUiProxy must run before updateLabel,
 * setEnabled, sizing or edit, which all use panel, label and context. Subclasses supply the edit
 * content (directly, or through requestEditWindowContent behind an RPC-aware placeholder), the
 * value text, the negation flag and the LuceneQueryPart that getQueryPart turns into a string.
 * Closing the popup applies values and asks the owning bubble panel to remember the bubble, while
 * width methods measure the label, with a cached estimate under Chrome.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubblePanelBase;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractBubble implements Bubble, IsSerializable {

    public static final String REMOVE_ICON_URL = "/cydevia/ria/images/bubble_panel/crossBlack.png";

    public static final String REMOVE_BUTTON_STYLE = "cydevia-BubblePanel-Remove";
    public static final String PANEL_STYLE = "cydevia-BubblePanel-Bubble";
    public static final String BUBBLE_LABEL_STYLE = "cydevia-BubblePanel-BubbleLabel";
    public static final String EDIT_PANEL_STYLE = "cydevia-BubblePanel-EditPanel";
    /**
     * Dependent style names are built by suffixing the edit panel style, so CLOSE becomes
     * "cydevia-BubblePanel-EditPanel-Close".
     */
    public static final String NOT = EDIT_PANEL_STYLE + "-Not";
    public static final String BOTTOM = EDIT_PANEL_STYLE + "-Bottom";
    public static final String CLOSE = EDIT_PANEL_STYLE + "-Close";

    public static final String REMOVE_DEBUG = "AbstractBubble-remove";
    /**
     * Used both as a dependent style name and as the debug-id suffix for bubbles shown inside a
     * popup.
     */
    private static final String IN_POPUP = "inPopup";

    /**
     * fieldId is the panel's debug id, the fallback label text and the key that isForSameField
     * compares.
     */
    protected String fieldId;
    protected String fieldLabel;

    /**
     * Widget fields are transient, so a deserialized bubble has none of them until getUiProxy
     * builds them again.
     */
    private transient SharedPanel panel;
    private transient SharedButton label;
    protected transient UiContext context;
    private transient BubblePanelBase bubblePanel;
    protected transient SharedPopupPanel popupPanel;
    private transient SharedButton closeButton;
    private transient SharedButton removeButton;

    /**
     * Cached Chrome width in px; any value below 10 counts as not yet measured, and updateLabel
     * resets it to 0.
     */
    private int bubbleNaturalWidth = 0;

    protected AbstractBubble() {
        // serialization
    }

    protected AbstractBubble(@NotNull final String fieldId, @NotNull final String fieldLabel) {
        this.fieldId = fieldId;
        this.fieldLabel = fieldLabel;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context, final boolean inPopup) {
        // The one-argument overload builds the widgets only on its first call, so a different
        // context passed later is ignored. Example: fieldId "status" in a popup gives panel id
        // "status-inPopup" and remove id "AbstractBubble-remove-status-inPopup".
        getUiProxy(context);
        String panelId = fieldId;
        String removeId = REMOVE_DEBUG + '-' + fieldId;

        panel.setStyleDependentName(IN_POPUP, inPopup);

        if (inPopup) {
            panelId += "-" + IN_POPUP;
            removeId += "-" + IN_POPUP;
        }

        panel.ensureDebugId(panelId);
        if (isRemovable()) {
            removeButton.ensureDebugId(removeId);
        }
        return panel;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // The null check makes construction happen once, and later calls return the same panel.
        if (panel == null) {
            this.context = context;
            panel = context.create().composite().horizontalPanel().setStylePrimaryName(PANEL_STYLE).ensureDebugId(fieldId);

            panel.setSizeInPx(0);

            panel.add(createLabel());

            if (isRemovable()) {
                removeButton = createRemoveButton();
                panel.add(removeButton);
                // The remove button's cell is fixed at 16px.
                panel.setSize(removeButton, "16px");
            }

            // These calls need label and removeButton already created; setEnabled(true) also sets
            // the initial enabled and disabled style names.
            updateLabel();
            setEnabled(true);
        }
        return panel;
    }

    private SharedWidget<?> createLabel() {
        // Clicking the label runs the edit handler, which opens the editor or closes an open one.
        label = context.create().button().plain().addClickHandler(getEditHandler()).setStylePrimaryName(BUBBLE_LABEL_STYLE);
        return label;
    }

    private SharedButton createRemoveButton() {
        final SharedButton btn = context.create().button().plain().addClickHandler(getDeleteHandler()).setIcon(REMOVE_ICON_URL)
                .setStylePrimaryName(REMOVE_BUTTON_STYLE).ensureDebugId(REMOVE_DEBUG + '-' + fieldId);
        btn.setTitle(context.localization().getString("bubblePanel.Bubbles.remove.tooltip"));
        return btn;
    }

    /**
     * The handler hides an open popup before removal and needs setBubblePanel to have been called,
     * since bubblePanel is used without a null check.
     */
    private SharedEventHandler getDeleteHandler() {
        return new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                if ((popupPanel != null) && popupPanel.isShown()) {
                    popupPanel.hide();
                }
                bubblePanel.remove(AbstractBubble.this);
            }

        };
    }

    @Override
    public void setBubblePanel(@NotNull final BubblePanelBase bubblePanel) {
        this.bubblePanel = bubblePanel;
    }

    /**
     * This handler toggles: a click while the popup is shown hides it, which runs the close
     * handler; otherwise it opens the editor.
     */
    private SharedEventHandler getEditHandler() {
        return new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                if ((popupPanel != null) && popupPanel.isShown()) {
                    popupPanel.hide();
                } else {
                    edit();
                }
            }

        };
    }

    @Override
    public void edit() {
        // Null content selects the second branch, where an RPC-aware panel fills the popup and
        // requestEditWindowContent is called before the popup is shown.
        final SharedWidget content = getEditWindowContent();

        createPopupPanel();

        if (content != null) {
            popupPanel.setContent(content);
            popupPanel.showRelativeTo(panel);
        } else {
            final SharedRpcAwarePanel rpcPanel = context.create().composite().rpcAwarePanel();
            popupPanel.setContent(rpcPanel);
            requestEditWindowContent();
            popupPanel.showRelativeTo(panel);
        }
    }

    /**
     * The popup is created once and reused for every later edit.
     */
    private void createPopupPanel() {
        if (popupPanel == null) {
            popupPanel = context.create().composite().popupPanel().setStylePrimaryName(EDIT_PANEL_STYLE).setCloseHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable final SharedEvent event) {
                    // The finally block ensures the bubble is remembered even when
                    // applyValuesOnClose throws, but only with a bubble panel and a non-null query
                    // part.
                    try {
                        applyValuesOnClose();
                    } finally {
                        if ((bubblePanel != null) && (getQueryPart() != null)) {
                            bubblePanel.rememberBubble(AbstractBubble.this);
                        }
                    }
                }

            });
            popupPanel.addAutoHidePartner(panel);
        }
    }

    /**
     * Hook run on every popup close; the default does nothing.
     */
    protected void applyValuesOnClose() {
    }

    @Nullable
    protected BubbleQueryContext getContext() {
        // Returns null until setBubblePanel has been called.
        return bubblePanel == null ? null : bubblePanel.getQueryContext();
    }

    /**
     * Returning null makes edit show a placeholder and call requestEditWindowContent.
     */
    @Nullable
    protected abstract SharedWidget getEditWindowContent();

    protected abstract void requestEditWindowContent();

    protected abstract boolean isNegative();

    @NotNull
    protected abstract String getLabelValuePart(@NotNull final UiContext aContext);

    /**
     * Returns the localized Any or None text, and null for Specific so the caller can fall back to
     * its own value text.
     */
    @Nullable
    protected String getAnyOrNoneLabel(@NotNull final AbstractBubbleModel model, @NotNull final UiContext aContext) {
        switch (model.getQueryType()) {
            case Any:
                return getLabelAny(aContext);
            case None:
                return getLabelNone(aContext);
            default:
                return null;
        }
    }

    @NotNull
    protected String getLabelNone(@NotNull final UiContext aContext) {
        return aContext.localization().getString("bubblePanel.enumeratedBubble.None");
    }

    @NotNull
    protected String getLabelAny(@NotNull final UiContext aContext) {
        return aContext.localization().getString("bubblePanel.enumeratedBubble.Any");
    }

    /**
     * Uses fieldLabel unless it is empty after trimming, in which case fieldId is shown instead.
     */
    protected String getLabelFieldPart(@NotNull final UiContext aContext) {
        if (!StringUtils.isEmptyTrimmed(fieldLabel)) {
            return fieldLabel;
        }
        return fieldId;
    }

    @Override
    @NotNull
    public String getLabel(@NotNull final UiContext aContext, final boolean isHtml) {
        final String labelFieldPart = getLabelFieldPart(aContext);

        final String labelValuePart = getValueLabelPart(aContext, isHtml, getLabelValuePart(aContext));

        if (isNegative()) {
            return aContext.localization().getString("bubblePanel.Bubbles.label.negative", getNotLabelPart(aContext, isHtml), labelFieldPart, labelValuePart);
        }

        return getPositiveLabel(aContext, labelFieldPart, labelValuePart);
    }

    protected String getPositiveLabel(final UiContext aContext, final String labelFieldPart, final String labelValuePart) {
        return aContext.localization().getString("bubblePanel.Bubbles.label.positive", labelFieldPart, labelValuePart);
    }

    protected boolean isRemovable() {
        return true;
    }

    /**
     * The HTML label is shown and the plain text becomes the tooltip. The cached Chrome width is
     * reset afterwards so the next measurement uses the new text.
     */
    public void updateLabel() {
        label.setHtml(getLabel(context, true));
        label.setTitle(getLabel(context, false));

        if (bubblePanel != null) {
            bubblePanel.updateBubbleWidth();
        }
        setBubbleNaturalWidth(0);
    }

    @Override
    public int getNaturalSize() {
        // The panel is made visible only for the measurement, and the finally block restores its
        // earlier visibility.
        final boolean isVisible = panel.isVisible();
        panel.setVisible(true);
        try {
            final Integer labelWidth = label.getWidth();
            // An explicit positive label width is cleared so the unconstrained width is measured;
            // it is restored except on Chrome, where setSizeInPx never sets it.
            if ((labelWidth != null) && (labelWidth > 0)) {
                label.setWidth(null);
                final int result = getBubbleNaturalWidth();
                if (!context.browserType().isChrome()) {
                    label.setWidth(labelWidth);
                }
                return result;
            } else {
                return getBubbleNaturalWidth();
            }
        } finally {
            panel.setVisible(isVisible);
        }
    }

    @Override
    public void setSizeInPx(final int size) {
        // Example: size 100 shows the panel at 100px with an 80px label outside Chrome, while any
        // size up to 20 hides the panel.
        final int closeButtonWidthWithPaddings = 20; // close button width plus paddings and borders
        if (size > closeButtonWidthWithPaddings) { // to hide panel when width is too small
            panel.setVisible(true);
            panel.setSizeInPx(size);
            if (!context.browserType().isChrome()) {
                label.setWidth(size - closeButtonWidthWithPaddings);
            }
        } else {
            panel.setVisible(false);
        }
    }

    @Override
    public void setSizeInPct(final int size) {
        // Percentage sizing always shows the panel; outside Chrome the label's cell is stretched
        // to 100%, and any pixel label width is cleared in every case.
        panel.setVisible(true);
        panel.setSizeInPct(size);
        if (!context.browserType().isChrome()) {
            panel.setSize(label, "100%");
        }
        label.setWidth(null);
    }

    @Override
    public void showInVericalMode() {
    }

    protected void triggerSearch() {
        // Does nothing when no bubble panel has been set.
        if (bubblePanel != null) {
            bubblePanel.fireSearchTrigger();
        }
    }

    @NotNull
    protected SharedPanel createBottomPanel() {
        // The close button's cell takes 100% of the width and the copy-to-clipboard link follows
        // it.
        final SharedPanel panel = context.create().composite().horizontalPanel().setStylePrimaryName(BOTTOM);
        final SharedButton closeButton = createCloseButton();
        panel.add(closeButton);
        panel.setSize(closeButton, "100%");
        panel.add(createCopyToClipboardButton());
        return panel;
    }

    @NotNull
    protected SharedButton createCloseButton() {
        final String label = context.localization().getString("bubblePanel.Close.label");
        // Each call overwrites the closeButton field. Its click hides the popup, which runs the
        // close handler, so popupPanel must already exist.
        closeButton = context.create().button().plain().setIcon(REMOVE_ICON_URL).setLabel(label).setStylePrimaryName(CLOSE).ensureDebugId("close");

        closeButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                popupPanel.hide();
            }

        });

        return closeButton;
    }

    @NotNull
    protected SharedButton createCopyToClipboardButton() {
        final String label = context.localization().getString("bubblePanel.CopyToClipboard.label");
        final SharedButton button = context.create().button().plain().setLabel(label).setStyle().hyperlinkGray().ensureDebugId("copy-to-clipboard");
        button.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // getNotNull guards against a null query part, and the popup is hidden after
                // copying.
                context.browserProxy().copyPlainTextToClipboard(StringUtils.getNotNull(getQueryPart()));
                popupPanel.hide();
            }

        });
        return button;
    }

    /**
     * Returns an empty string for positive bubbles. For negative ones it returns the localized
     * word plus a trailing space, wrapped in a span with its own class when isHtml is set.
     */
    protected String getNotLabelPart(@NotNull final UiContext aContext, final boolean isHtml) {
        if (isNegative()) {
            final String notValue = aContext.localization().getString("bubblePanel.Bubbles.negative") + ' ';
            if (isHtml) {
                final HtmlBuilder builder = aContext.createHtmlBuilderFor().gwt();
                HtmlTagBuilder spanBuilder = builder.append().span();
                spanBuilder.attributes().className("cydevia-BubblePanel-Bubble-Label-not");
                spanBuilder.append().text(notValue);
                spanBuilder.finished();
                return builder.toString();
            }
            return notValue;
        }
        return "";
    }

    /**
     * In HTML mode the value is added as span text under the value style class; otherwise it is
     * returned unchanged.
     */
    protected String getValueLabelPart(@NotNull final UiContext aContext, final boolean isHtml, final String value) {
        if (isHtml) {
            final HtmlBuilder builder = aContext.createHtmlBuilderFor().gwt();
            HtmlTagBuilder spanBuilder = builder.append().span();
            spanBuilder.attributes().className("cydevia-BubblePanel-Bubble-Label-value");
            spanBuilder.append().text(value);
            spanBuilder.finished();
            return builder.toString();
        }
        return value;
    }

    @NotNull
    protected SharedToggleButton createHyperlink() {
        return createHyperlink(context);
    }

    /**
     * Static so callers without a bubble instance can build the same hyperlink-styled toggle,
     * which behaves as a radio button.
     */
    public static SharedToggleButton createHyperlink(final UiContext context) {
        return context.create().button().toggle().setStyle().hyperlink().workAsRadioButton(true);
    }

    @Override
    public boolean isForSameField(@NotNull final Bubble bubble) {
        // Bubbles of other Bubble implementations never count as the same field.
        if (bubble instanceof AbstractBubble) {
            final AbstractBubble other = (AbstractBubble) bubble;
            return fieldId.equals(other.fieldId);
        }
        return false;
    }

    @Override
    @Nullable
    public String getQueryPart() {
        // Returns null when the subclass has no query part, which also stops the close handler
        // from remembering the bubble.
        final LuceneQueryPart luceneQueryPart = getLuceneQueryPart();
        return luceneQueryPart != null ? luceneQueryPart.toLuceneString() : null;
    }

    @Nullable
    protected abstract LuceneQueryPart getLuceneQueryPart();

    /**
     * Returns true after filling the part for Any or None, and false for Specific so the subclass
     * builds the value query itself. Any is a positive has-value query, and None is a negative
     * one.
     */
    protected final boolean handleAnyNone(@NotNull final LuceneQueryPart part, final AbstractBubbleModel abstractModel) {
        switch (abstractModel.getQueryType()) {
            case Any:
                fillAnyQuery(part);
                return true;
            case None:
                fillNoneQuery(part);
                return true;
            default:
                return false;
        }
    }

    protected void fillNoneQuery(@NotNull final LuceneQueryPart part) {
        part.setNegative(true).setIsHasValue(true);
    }

    protected void fillAnyQuery(@NotNull final LuceneQueryPart part) {
        part.setNegative(false).setIsHasValue(true);
    }

    @Override
    @NotNull
    public Bubble setEnabled(final boolean value) {
        label.setEnabled(value);
        if (removeButton != null) {
            removeButton.setEnabled(value);
        }

        // Both dependent names are set on every call, so exactly one of "enabled" and "disabled"
        // applies.
        panel.setStyleDependentName("enabled", value);
        panel.setStyleDependentName("disabled", !value);

        return this;
    }

    @Override
    public boolean isEnabled() {
        // Reports true until the UI has been built.
        return label == null ? true : label.isEnabled();
    }

    @Override
    public void stopEdit() {
        if ((popupPanel != null) && popupPanel.isShown()) {
            popupPanel.hide();
        }
    }

    @Override
    @NotNull
    public Bubble myCompleteClone() {
        return myClone();
    }

    /**
     * Calculates width of bubble, needed to estimate panel width (cached in Chrome).
     *
     * @return bubble width in px.
     */
    public int getBubbleNaturalWidth() {
        // Under Chrome the width is measured only while the cache is below 10, and a measurement
        // below 10 is replaced by an estimate of 6px per character plus 4, plus 20 when removable.
        // Example: a 12-character label gives 72 + 4 + 20 = 96. Other browsers measure on every
        // call.
        if (context.browserType().isChrome()) {
            if (bubbleNaturalWidth < 10) {
                bubbleNaturalWidth = panel.getNaturalSize();
                final int labelWidth = getLabel(context, false).length() * 6; // text is not monospace, but assuming that some chars are wider
                                                                              // than another
                int computedWidth = labelWidth + 4; // some magic numbers
                computedWidth += isRemovable() ? 20 : 0;
                if (bubbleNaturalWidth < 10) {
                    // measured width is unusable, fall back to the estimate
                    bubbleNaturalWidth = computedWidth;
                }
            }
            return bubbleNaturalWidth;
        }
        return panel.getNaturalSize();
    }

    protected void setBubbleNaturalWidth(final int bubbleNaturalWidth) {
        this.bubbleNaturalWidth = bubbleNaturalWidth;
    }

}
