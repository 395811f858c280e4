/*
 * Shared base for smart links. It keeps the custom label, builds the dialog widgets for picking a
 * render option and typing a label, and moves the label to and from the data-custom-label
 * attribute. render has two paths: for the SAVE target it copies the stored attribute from the
 * input element unchanged. Otherwise it first reloads state from the element with
 * initializeIfNeeded and then writes it with renderInternal. Subclasses supply parseUrl and
 * getValidationMessage, and may supply getOptionWidgets, whose widgets the base wraps in a headed
 * panel. When an insert button is set, its enabled state follows option and label changes, and
 * registered handlers are told of each option change.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCydeviaLink;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SmartHyperlinkBase implements SmartHyperlink {
    public static final String LABEL_INPUT_DEBUG_ID = "labelInputDebugId";
    public static final String ATTR_CUSTOM_LABEL = "data-custom-label";

    /**
     * Transient, so it is not carried through serialization.
     */
    protected transient ReadOnlyTransaction transaction;

    @NotNull
    private StrictList<RenderOptionChangedEventHandler> renderOptionChangedHandlers = new StrictListImpl<RenderOptionChangedEventHandler>();

    /**
     * Raw label as typed or as read from the element; it may be null or blank, and getCustomLabel
     * turns both into an empty string.
     */
    private String label;

    @Nullable
    protected String hash;
    /**
     * Null until a subclass assigns it; every button update here is skipped while it is null.
     */
    protected transient SharedButton insertButton;

    protected SmartHyperlinkBase() {
    }

    protected SmartHyperlinkBase(@NotNull ReadOnlyTransaction transaction) {
        this.transaction = transaction;
    }

    protected abstract boolean parseUrl(@NotNull StrictList<String> path, @NotNull StrictMap<String, String> urlParameters);

    protected void initialize() {
        // do nothing
    }

    @Override
    @Nullable
    public HtmlRange insert(@NotNull HtmlRange range, @NotNull UiContext uiContext) {
        // Hands the edit to the link node's insert command, with this link as its content.
        return new RichTextCydeviaLink.InsertCommand(this, range, uiContext).execute();
    }

    /**
     * By default there are no options, so the option section shows only its heading.
     */
    @NotNull
    protected List<SharedWidget<?>> getOptionWidgets(@NotNull UiContext context, @NotNull SharedRadioButtonGroup buttonGroup, boolean isPopup) {
        return Collections.emptyList();
    }

    /**
     * Builds the option section: a heading plus the subclass's option widgets in their own panel.
     * Each call makes a fresh radio button group, so sections do not share a selection.
     */
    @NotNull
    protected final SharedWidget<?> createOptionSection(@NotNull final UiContext context) {
        SharedPanel optionSectionPanel =
                context.create().composite().verticalPanel().setStylePrimaryName("cydevia-LinkDialog-optionSection");
        SharedRadioButtonGroup buttonGroup = context.create().input().radioButtonGroup();
        createRenderOptions(context, optionSectionPanel, buttonGroup, false);
        return optionSectionPanel;
    }

    /**
     * Same as createOptionSection but passes isPopup true, so subclasses can lay options out for a
     * popup.
     */
    @NotNull
    protected final SharedWidget<?> createPopupOptionSection(@NotNull final UiContext context) {
        SharedPanel optionSectionPanel =
                context.create().composite().verticalPanel().setStylePrimaryName("cydevia-LinkDialog-optionSection");
        SharedRadioButtonGroup buttonGroup = context.create().input().radioButtonGroup();
        createRenderOptions(context, optionSectionPanel, buttonGroup, true);
        return optionSectionPanel;
    }

    private void createRenderOptions(@NotNull final UiContext context, @NotNull SharedPanel optionSectionPanel, @NotNull SharedRadioButtonGroup buttonGroup,
            boolean isPopup) {
        // Insert link as: label
        String heading = context.localization().getString("dialog.linkdialog.insertLinkAs") + context.localization().getString("definition.colon");
        optionSectionPanel.add(context.create().simple().label(heading).setStylePrimaryName("cydevia-LinkDialog-optionSection-label"));

        // Insert link as: options
        SharedPanel optionsPanel =
                context.create().composite().verticalPanel().setStylePrimaryName("cydevia-LinkDialog-optionSection-options");
        for (SharedWidget<?> radioButton : getOptionWidgets(context, buttonGroup, isPopup)) {
            optionsPanel.add(radioButton);
        }
        optionSectionPanel.add(optionsPanel);
        optionSectionPanel.setStyleNameFor(optionsPanel, "cydevia-LinkDialog-optionSection-optionsCell");
    }

    @Override
    @NotNull
    public SmartHyperlink addRenderOptionChangedHandler(@NotNull RenderOptionChangedEventHandler handler) {
        // Duplicates are not filtered, so a handler added twice is called twice.
        this.renderOptionChangedHandlers.add(handler);
        return this;
    }

    protected void fireChangeHandlers(@NotNull UiContext context, boolean isCustomRenderOption) {
        // The button is adjusted before the handlers run, so handlers see its new state.
        enableOrDisableInsertButton(context, isCustomRenderOption);
        for (RenderOptionChangedEventHandler handler : this.renderOptionChangedHandlers) {
            handler.handle(isCustomRenderOption);
        }
    }

    protected void enableOrDisableInsertButton(@NotNull UiContext context, boolean isCustomRenderOption) {
        if (this.insertButton == null) {
            return;
        }
        // A non-custom option always enables the button. A custom option with a blank label
        // disables it and sets the tooltip. A custom option with a real label leaves the button as
        // it was.
        if (!isCustomRenderOption) {
            this.insertButton.setEnabled(true);
        } else if (isCustomRenderOption && StringUtils.isEmptyTrimmed(this.label)) {
            this.insertButton.setEnabled(false);
            this.insertButton.setTitle(context.localization().getString("dialog.linkdialog.labelIsEmpty.tooltip"));
        }
    }

    @Override
    public void render(@NotNull RichTextRenderingContext renderingContext, @Nullable HtmlElement input, @NotNull HtmlTagBuilder target) {
        // Saving only copies the stored attribute and an id; it reads no state into this object.
        if (renderingContext.getRenderTarget() == RichTextRenderTarget.SAVE) {
            renderForSave(input, target);
        } else {
            initializeIfNeeded(input);
            renderInternal(target);
        }
    }

    protected final boolean hasCustomLabel() {
        // True only when isEmptyTrimmed rejects the stored label.
        return !StringUtils.isEmptyTrimmed(getCustomLabel());
    }

    @NotNull
    protected String getCustomLabel() {
        return StringUtils.isEmptyTrimmed(label) ? "" : label;
    }

    protected void renderForSave(@Nullable HtmlElement input, @NotNull HtmlTagBuilder target) {
        // Writes a fixed id. The label attribute is copied only when an element exists, and it may
        // be null if the element lacks it.
        target.attributes().id("fake");
        if (input != null) {
            target.attributes().byName(ATTR_CUSTOM_LABEL, input.getAttribute().byName(ATTR_CUSTOM_LABEL));
        }
    }

    protected void initializeIfNeeded(@Nullable HtmlElement input) {
        if (input != null) {
            // Overwrites the label on each render with an element, so the stored markup wins over
            // the last dialog edit.
            label = input.getAttribute().byName(SmartHyperlinkBase.ATTR_CUSTOM_LABEL);
        }
    }

    protected void renderInternal(@NotNull HtmlTagBuilder target) {
        if (hasCustomLabel()) {
            target.attributes().byName(ATTR_CUSTOM_LABEL, getCustomLabel());
        }
    }

    @NotNull
    protected final SharedWidget<?> createLabelPanel(@NotNull final UiContext context) {
        SharedPanel labelInputPanel =
                context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkDialog-labelInputSection");
        String label = context.localization().getString("definition.label") + context.localization().getString("definition.colon");
        labelInputPanel.add(context.create().simple().label(label).setStylePrimaryName("cydevia-LinkDialog-labelInputSection-label"));
        SharedInput labelInput = createLabelInput(context);
        labelInput.setFocusLater();
        // Selecting the whole current label is deferred by a 10 ms timeout instead of done at
        // once, alongside the deferred focus, so typing replaces it.
        context.browserProxy().scheduleTimeout(10, new Runnable() {
            @Override
            public void run() {
                labelInput.setSelectionRange(0, labelInput.getValue().length());
            }
        });
        labelInputPanel.add(labelInput).setSize(labelInput, "100%");
        return labelInputPanel;
    }

    @Nullable
    protected abstract String getValidationMessage(@NotNull UiContext context);

    @NotNull
    protected final SharedInput createLabelInput(@NotNull final UiContext context) {
        // Starts with the current custom label, which is empty when there is none.
        SharedInput labelInput = context.create().input().plain().ensureDebugId(SmartHyperlinkBase.LABEL_INPUT_DEBUG_ID)
                .setValue(SmartHyperlinkBase.this.getCustomLabel()).setStylePrimaryName("cydevia-LinkDialog-labelInputSection-input");
        labelInput.setChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleValueChanged(context, labelInput);
            }
        });
        return labelInput;
    }

    private void handleValueChanged(@NotNull UiContext context, @NotNull SharedInput labelInput) {
        // Stores the label first so getValidationMessage judges the new value. A null message
        // enables the button and sets a null title.
        this.label = labelInput.getValue();
        if (this.insertButton != null) {
            String message = getValidationMessage(context);
            this.insertButton.setEnabled(message == null);
            this.insertButton.setTitle(message);
        }
    }
}
