/*
 * Edits an object-selector parameter, which is a prototype chosen in a combo plus a path that the
 * user picks through an ObjectPicker or types into a text input. Each committed path change ends
 * in setPathValueToWidgets. That method sends a rendering request through the universal service.
 * When the request returns, the editor shows either the rendered HTML in a clickable label, or the
 * raw path in the input marked with the validation message. The selectedByMe flag mutes the combo
 * handlers while updateCombo refills the combo, and wasChange remembers unprocessed path edits
 * until a commit runs dependency processing.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.object;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.NoncollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.picker.ObjectPicker;
import com.cydevia.alm.shared.widget.item.SharedPrototypeItem;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectSelectorParameterEditor extends NoncollapsibleParameterEditor<ObjectSelectorParameterImpl> {

    /**
     * Debug ids are applied through ensureDebugId in the init methods and are public so other code
     * can look the widgets up.
     */
    public static final String comboDebugId = "cydevia-objectSelectorParameterEditor-combo";
    public static final String labelDebugId = "cydevia-objectSelectorParameterEditor-label";
    public static final String inputDebugId = "cydevia-objectSelectorParameterEditor-input";
    public static final String selectButtonDebugId = "cydevia-objectSelectorParameterEditor-selectButton";
    public static final String editButtonDebugId = "cydevia-objectSelectorParameterEditor-editButton";

    /**
     * Holds one item per allowed prototype and is visible only when more than one is allowed;
     * valueChanged and validate read the prototype from its selection.
     */
    @NotNull
    private final SharedCombo<SharedPrototypeItem> combo;

    /**
     * Raw path editor, hidden while a valid rendering is shown and visible when the path fails
     * validation or after the edit button is clicked.
     */
    @NotNull
    private final SharedInput input;

    /**
     * Shows the rendered HTML of a valid path; clicking it opens the picker, like selectButton.
     */
    @NotNull
    private final SharedButton label;

    @NotNull
    private final SharedButton selectButton;

    @NotNull
    private final SharedButton editButton;

    /**
     * Wraps the label and input panel and is passed to each rendering RPC callback, so the pending
     * request is displayed over them.
     */
    @NotNull
    private final SharedRpcAwarePanel progressWidget;

    /**
     * True while updateCombo changes the combo programmatically, so the selection handler and
     * valueChanged ignore the events this produces.
     */
    private boolean selectedByMe;
    /**
     * Set when the path changed through typing or valueChanged but dependencies have not been
     * processed yet; cleared once processDependenciesIfIsSource runs after Enter or an input value
     * change.
     */
    private boolean wasChange;

    public ObjectSelectorParameterEditor(@NotNull ObjectSelectorParameterImpl parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
        this.combo = context.create().input().combo();
        this.combo.emptySelectionIsProhibited();
        this.input = context.create().input().plain();
        this.label = context.create().button().tableBased();
        this.selectButton = context.create().button().tableBased();
        this.editButton = context.create().button().plain();
        this.progressWidget = context.create().composite().rpcAwarePanel().
                setPanelStyle(SharedRpcAwarePanelStyle.Small).
                setUseContentHeight(true);
        initCombo();
        initLabel();
        initInput();
        initButtons();
        initPanels();
        fillSwitcher();
        updateUi(); // must be last method in constructor
    }

    private void initButtons() {
        selectButton.
            setLabel(context.localization().getString("richpages.parameter.objectSelector.selectButtonTitle")).
            ensureDebugId(selectButtonDebugId).
            setStylePrimaryName("cydevia-rpe-objectParameter-selectButton").
            addClickHandler(createSelectionHandler());
        editButton.
            setIcon("/cydevia/ria/images/rpe/edit-icon.png").
            ensureDebugId(editButtonDebugId).
            setStylePrimaryName("cydevia-rpe-objectParameter-editButton").
            addClickHandler(createEditHandler()).
            setTitle(context.localization().getString("richpages.parameter.objectSelector.editButtonTooltip"));
    }

    @NotNull
    private SharedEventHandler createSelectionHandler() {
        return new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                openPicker();
            }
        };
    }

    @NotNull
    private SharedEventHandler createEditHandler() {
        return new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Swaps the rendered label for the raw input; setInputVisible also disables the
                // edit button while the input is shown.
                label.setVisible(false);
                setInputVisible(true);
                input.setFocus(true);
            }
        };
    }

    private void initPanels() {
        // a widget parameter with a single allowed prototype gets no combo
        if (!isWidgetParameter() || combo.getItems().size() != 1) {
            contentPanel.add(combo);
        }
        // The label and input are placed inside progressWidget, so its progress display covers
        // them during a rendering request.
        contentPanel.add(progressWidget);
        SharedPanel inputPanel = context.create().composite().verticalPanel().
                verticalAlignment().middle().
                setStylePrimaryName("cydevia-rpe-objectSelectorParameterEditor-inputPanel");
        inputPanel.add(label).add(input);
        progressWidget.setContent(inputPanel);
        SharedPanel buttonsPanel = context.create().composite().horizontalPanel().verticalAlignment().middle();
        buttonsPanel.add(selectButton).add(editButton);
        contentPanel.add(buttonsPanel);
    }

    private void openPicker() {
        ObjectPicker picker = new ObjectPicker(context, new ObjectPicker.SelectionListener() {
                @Override
                public void selected(@NotNull String path) {
                    handleSelectedInPicker(path);
                }
            }).
            title(context.localization().getString("richpages.parameter.objectSelector.pickerTitle", new String[] { parameter.label() }));
        // The parameter's picker configuration adjusts the picker before it is shown anchored to
        // outerPanel; the chosen path returns through handleSelectedInPicker.
        parameter.pickerConfiguration.configurePicker(picker);
        picker.show(outerPanel);
    }

    private void setPathValueToWidgets() {
        ObjectRenderingRequest request = parameter.createRenderingRequest();
        // Captures the path this request is for. If the user picks path A and then B, a late
        // response for A no longer matches parameter.path and is dropped.
        final String newPath = parameter.path;
        context.service().universalService().initialize(request, new RPCWidgetCallback<ObjectRenderingRequest>(null, progressWidget, false) {
            @Override
            public void callback(ObjectRenderingRequest result) {
                if (!ObjectUtils.areEqual(parameter.path, newPath)) {
                    // protection against asynchronous requests
                    return;
                }
                String validationMessage = result.getValidationMessage();
                final boolean isValid = validationMessage == null;
                // A null validation message means valid: the input is hidden and the label shows
                // the HTML, hidden if blank after trimming. Otherwise the input stays visible with
                // the path and error style, and the label is hidden.
                setInputVisible(!isValid);
                input.setValue(newPath);
                setupValidation(validationMessage);
                if (isValid) {
                    final String newValue = result.getHtml();
                    label.setHtml(newValue).tooltipByContent();
                    label.setVisible(!StringUtils.isEmptyTrimmed(newValue));
                } else {
                    label.setVisible(false);
                }
            }
        });
    }

    /**
     * Entry point for a path chosen in the picker. The rendering request is sent even when nothing
     * changed, but the callback and dependency processing run only when the picked path differs
     * from the old one. relativizePath may rewrite parameter.path, while the comparison uses the
     * path as picked.
     */
    void handleSelectedInPicker(@NotNull String path) {
        final String oldPath = parameter.path;
        parameter.path = path;
        parameter.relativizePath();
        setPathValueToWidgets();
        if (!StringUtils.areEqual(oldPath, path)) {
            callback.valueChanged();
            processDependenciesIfIsSource();
        }
    }

    /**
     * Builds a fresh combo item for each allowed prototype, in the order the parameter returns
     * them.
     */
    @NotNull
    private ImmutableStrictList<SharedPrototypeItem> getAllowedPrototypes(@NotNull ObjectSelectorParameterImpl parameter) {
        StrictListImpl<SharedPrototypeItem> result = new StrictListImpl<SharedPrototypeItem>();
        for (PrototypeEnum prototype : parameter.getAllowedPrototypes()) {
            result.add(new SharedPrototypeItem(prototype));
        }
        return result.toImmutable();
    }

    private void fillSwitcher() {
        // Widget parameters get a menu item from the inherited-parameter provider. When that item
        // reports a change, the inherited prototype and path are copied into this parameter, the
        // UI is refreshed, and the outer callback is notified. The sub-callback reports saving as
        // unsupported. Page parameters get definition menu items instead.
        if (isWidgetParameter()) {
            SharedMenuItem menuItem = getInheritedParameterProvider().getMenuItem(context, new ParameterEditorCallback.SubAdapter(callback) {
                @Override
                public void valueChanged() {
                    ObjectSelectorParameterImpl inheritedParameter = getInheritedParameterProvider().inheritedParameter();
                    if (inheritedParameter != null) {
                        ObjectSelectorParameterEditor.this.parameter.prototype = inheritedParameter.prototype;
                        ObjectSelectorParameterEditor.this.parameter.path = inheritedParameter.path;
                    }
                    updateUi();
                    super.valueChanged();
                }

                @Override
                public boolean isSaveSupported() {
                    return false;
                }
            });
            // An empty menu item is not added to the switch button.
            if (!menuItem.isEmpty()) {
                switchButton.addMenuItem(menuItem);
            }
        } else {
            addPageParameterDefinitionMenuItems();
        }
    }

    @Override
    protected void updateUi() {
        // Rendering is asynchronous, so label and input contents change after the enabled states
        // set below; an inherited value is shown with every control disabled.
        updateCombo();
        setPathValueToWidgets();
        boolean inherited = isInherited();
        combo.setEnabled(!inherited);
        label.setEnabled(!inherited);
        input.setEnabled(!inherited);
        selectButton.setEnabled(!inherited);
        editButton.setEnabled(!inherited);
    }

    private void updateCombo() {
        PrototypeEnum prototype = parameter.prototype;
        // The finally block resets selectedByMe even if setItems or select throws, so later user
        // selections are not ignored.
        try {
            selectedByMe = true;
            combo.setItems(getAllowedPrototypes(parameter));
            // With a single allowed prototype the combo stays hidden but still holds the selection
            // that valueChanged reads.
            combo.setVisible(combo.getItems().size() > 1);
            combo.select(new SharedPrototypeItem(prototype));
        } finally {
            selectedByMe = false;
        }
    }

    private void initCombo() {
        combo.ensureDebugId(comboDebugId);
        combo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (selectedByMe) {
                    return;
                }
                // Renders only if the prototype or path actually changed, but dependencies are
                // processed on every user selection.
                valueChanged(false);
                processDependenciesIfIsSource();
            }
        });
    }

    private void initLabel() {
        label.
                ensureDebugId(labelDebugId).
                setVisible(false).
                setStylePrimaryName("cydevia-rpe-objectParameter-label").
                addClickHandler(createSelectionHandler()); // same as in select button
    }

    private void initInput() {
        input.
                ensureDebugId(inputDebugId).
                setVisible(false).
                setStylePrimaryName("cydevia-rpe-objectParameter-input");
        // Fires when the input value is committed. wasChange, set by earlier keystrokes or by
        // valueChanged, decides whether dependencies still need processing, and is cleared
        // afterwards.
        input.setValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                valueChanged(false);
                if (wasChange) {
                    processDependenciesIfIsSource();
                    wasChange = false;
                }
            }
        });
        input.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleInputKeyUp(event);
            }
        });
    }

    private void handleInputKeyUp(@Nullable SharedEvent event) {
        // Enter forces a rendering even when nothing changed, so the label and validation are
        // refreshed for the typed path.
        if (event != null && event.isKey().enter()) {
            valueChanged(true);
            if (wasChange) {
                processDependenciesIfIsSource();
                wasChange = false;
            }
        } else {
            // only minimal logic here, no rendering request while typing
            final String oldPath = this.parameter.path;
            final String path = this.input.getValue();
            // A keystroke that changes the text writes it straight into parameter.path, clears the
            // error style and notifies the callback, leaving rendering and dependencies to Enter
            // or the value change event. Because parameter.path already equals the text, the later
            // valueChanged sees an equal path and renders only when forced or when the prototype
            // differs.
            if (!StringUtils.areEqual(oldPath, path)) {
                parameter.path = path;
                clearValidation();
                ObjectSelectorParameterEditor.this.callback.valueChanged();
                wasChange = true;
            }
        }
    }

    /**
     * Writes the combo prototype and input text into the parameter. If both equal the previous
     * values, it renders only when forceRendering is set; otherwise it notifies the callback, sets
     * wasChange and renders. An IllegalArgumentException from setValue ends the method with no
     * notification or rendering. Nothing happens while no combo item is selected.
     */
    private void valueChanged(boolean forceRendering) {
        if (selectedByMe) {
            return;
        }
        SharedPrototypeItem selectedItem = combo.getSelectedItem();
        if (selectedItem != null) {
            try {
                PrototypeEnum oldPrototype = parameter.prototype;
                PrototypeEnum prototype = selectedItem.getPrototype();
                String oldPath = parameter.path;
                String path = input.getValue();
                parameter.setValue(prototype, path);
                if (ObjectUtils.areEqual(oldPrototype, prototype) && StringUtils.areEqual(oldPath, path)) {
                    if (forceRendering) {
                        setPathValueToWidgets();
                    }
                } else {
                    callback.valueChanged();
                    wasChange = true;
                    setPathValueToWidgets();
                }
            } catch (IllegalArgumentException e) {
                return;
            }
        }
    }

    /**
     * Pushes the current combo and input values into the parameter without rendering or notifying;
     * unlike valueChanged, an IllegalArgumentException from setValue reaches the caller.
     */
    public void validate() {
        final SharedPrototypeItem selectedItem = combo.getSelectedItem();
        if (selectedItem != null) {
            final PrototypeEnum prototype = selectedItem.getPrototype();
            final String path = input.getValue();
            parameter.setValue(prototype, path);
        }
    }

    private void setupValidation(@Nullable String validationMessage) {
        input.htmlTooltip().setTooltip(validationMessage);
        // A null message means valid and removes the error style; any other message adds it, and
        // the same message goes to the tooltip.
        if (validationMessage == null) {
            input.removeStyleName("cydevia-validator-error");
        } else {
            input.addStyleName("cydevia-validator-error");
        }
    }

    private void clearValidation() {
        setupValidation(null);
    }

    private void setInputVisible(boolean inputVisibility) {
        // The edit button only reveals the input, so it is disabled while the input is visible and
        // enabled again when it is hidden.
        editButton.setEnabled(!inputVisibility);
        input.setVisible(inputVisibility);
    }

}
