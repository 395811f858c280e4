/*
 * Base view for one sidebar comment card: an HTML panel placed inside a given simple panel, a
 * speech-bubble arrow styled by the comment's signature verdict or resolved state, and an optional
 * auto-growing text area for editing. Subclasses provide the text-area style, the change and click
 * handlers, and the showing of actions. The htmlPanel is never assigned here, so a subclass must
 * set it before calling createTextArea or addBubbleBit. setSelected also needs addBubbleBit to
 * have run first, because it restyles the outer arrow. A view counts as new exactly when it has a
 * text area.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedHtmlPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedTextArea;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCommentView {
    public static final String TEXT_AREA_STYLE = "cydevia-dle-SidebarComment-TextArea";
    public static final String SELECTED_STYLE = "cydevia-dle-SidebarComment-Selected";
    private static final String SELECTED_BUBBLE_BIT_STYLE = "cydevia-dle-SidebarComment-BubbleBit-arrow-outer-selected";

    protected final UiContext context;
    /**
     * Assigned by subclasses. It receives the bubble arrow and the text area, and becomes the
     * panel's content.
     */
    protected SharedHtmlPanel htmlPanel;
    protected final SharedSimplePanel panel;

    /**
     * Null for views that have no editing area. isNew, setFocus and getTextAreaValue all depend on
     * it.
     */
    protected SharedTextArea textArea;
    
    protected boolean selected;
    private SharedSimplePanel outerBubbleBit;
    /**
     * Stores the unselected outer-arrow style chosen by addBubbleBit, so setSelected(false) can
     * restore it.
     */
    private String outerBubbleBitStyle;

    protected AbstractCommentView(final UiContext context, final SharedSimplePanel panel) {
        this.context = context;
        this.panel = panel;
    }
    
    protected void createTextArea(UiContext context) {
        // The area starts 18 high and grows with its content; focus is requested for later rather
        // than taken now.
        textArea = context.create().input().textArea().setAutoResizeByContent(true)
                .setHeight(18)
                .setFocusLater()
                .setStylePrimaryName(getTextAreaStyle())
                .setClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        handleClick(event);
                    }
                });
        // Called only after textArea is assigned, so the subclass hook can attach listeners to it.
        addAreaChangeHandler();
        htmlPanel.add(textArea);
        panel.setContent(htmlPanel);
    }
    
    public void setSelected(final boolean selected) {
        this.selected = selected;
        // The subclass shows or hides its actions before the selection styling changes.
        showActions(selected);
        if (selected) {
            htmlPanel.addStyleName(SELECTED_STYLE);
            // Selection replaces the outer arrow's primary style with one shared selected style,
            // whatever the verdict suffix was. The inner arrow is left as it is.
            outerBubbleBit.setStylePrimaryName(SELECTED_BUBBLE_BIT_STYLE);
        } else {
            htmlPanel.removeStyleName(SELECTED_STYLE);
            outerBubbleBit.setStylePrimaryName(outerBubbleBitStyle);
        }
    }
    
    public void setFocus(boolean focus) {
        // Does nothing for views without a text area.
        if (textArea != null) {
            textArea.setFocus(focus);
        }
    }
    
    protected abstract void showActions(boolean show);
    
    protected abstract void addAreaChangeHandler();
    
    protected abstract void handleClick(final SharedEvent event);
    
    protected abstract String getTextAreaStyle();

    protected void addBubbleBit(@Nullable final SharedSignatureData signatureData, final boolean isResolved, @NotNull final UiContext context) {
        // For example, a resolved comment gets an outer style ending in "-outer-resolved" and an
        // inner style ending in "-inner-resolved".
        final String styleSuffix = getStyleSuffix(signatureData, isResolved);
        outerBubbleBitStyle = "cydevia-dle-SidebarComment-BubbleBit-arrow-outer-" + styleSuffix;
        outerBubbleBit = context.create().composite().simplePanel().setStylePrimaryName(outerBubbleBitStyle);
        // The inner arrow is not kept in a field, because selection never restyles it.
        SharedSimplePanel innerBubbleBit = context.create().composite().simplePanel().setStylePrimaryName("cydevia-dle-SidebarComment-BubbleBit-arrow-inner-" + styleSuffix);

        htmlPanel.add(outerBubbleBit);
        htmlPanel.add(innerBubbleBit);
    }

    @NotNull
    protected static String getStyleSuffix(@Nullable final SharedSignatureData signatureData, final boolean isResolved) {
        // A resolved comment always uses the "resolved" suffix, whatever its verdict.
        if (isResolved) {
            return "resolved";
        }
        if (signatureData == null) {
            return "bare";
        }
        final SharedItemImplWithId verdict = signatureData.getVerdict();
        if (verdict == null) {
            return "bare";
        }
        // This maps the verdict id to a suffix: "signed" stays "signed", "invited" becomes
        // "pending", and "declined" stays "declined". Any other id falls through to "bare".
        switch (verdict.getId()) {
            case "signed":
                return "signed";
            case "invited":
                return "pending";
            case "declined":
                return "declined";
        }
        return "bare";
    }
    
    @NotNull
    public SharedWidget<?> getPanel() {
        return panel;
    }
    
    /**
     * A view is new exactly when it has a text area.
     */
    public boolean isNew() {
        if (textArea != null) {
            return true;
        } else {
            return false;
        }
    }
    
    @NotNull
    protected String getTextAreaValue() {
        // Precondition: the text area exists, which means isNew is true.
        return textArea.getValue();
    }
}
