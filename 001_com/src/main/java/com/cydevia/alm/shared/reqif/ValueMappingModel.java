/*
 * Holds one row of a value mapping as a ReqIF-side value and a Cydevia-side value, and lets the
 * forImport flag decide which side is the source and which is the target. Its UI is built lazily
 * by getUiProxy into an inner View. The View puts a source widget (a fixed label or a text input)
 * and a target widget (a combo of selectable values, with an optional create-value entry, or a
 * free text input) into a left and a right panel. Each side has its own ValidationHandler, created
 * on first use and seeded from the current value, and both are children of a
 * HierarchicValidationHandler exposed through CanValidate. The direction must be set before the
 * source or target accessors or the view are used.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.reqif.validation.ValidationHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.SharedInputFactory;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One row of a value mapping between a ReqIF value and a Cydevia value. The direction flag
 * decides which side is the source and which the target: on import the ReqIF value is the source
 * and the left column, and on export the Cydevia value is the source and the right column.
 */
public class ValueMappingModel implements HasUiProxy, CanValidate {

    private static final long serialVersionUID = 1L;

    /**
     * Debug id given to the target combo so it can be located in the widget tree.
     */
    public static final String TARGET_VALUE_COMBO_DEBUG_ID = "ValueMappingModel_targetValueCombo"; //$NON-NLS-1$
    
    public static final String CUSTOM_OPTION_VALUE_INPUT_DEBUG_ID = "ValueMappingModel_CustomOptionValueInput"; //$NON-NLS-1$
    /**
     * Sentinel option id: when the target value equals it, isCreateCustomValue is true and
     * customValue holds the text of the value to create.
     */
    public static final String CREATE_CUSTOM_OPTION_VALUE_ID = "--Create Value--"; //$NON-NLS-1$

    @Nullable
    private String reqIfValue;
    /**
     * When non-null, the source is fixed and shown as this label instead of a text input, and the
     * delete button is hidden.
     */
    @Nullable
    private String sourceLabel;

    /**
     * Text of a new value to create; only meaningful while the target is the create sentinel, and
     * defaulted to sourceLabel when the combo is built.
     */
    @Nullable
    private String customValue;

    @Nullable
    private String cydeviaValue;

    /**
     * Built once by getUiProxy; until then it is null, so every initializer that touches the UI
     * checks it first.
     */
    @Nullable
    private transient View view;

    @Nullable
    private transient ICallback<Void> deleteCallback;

    @Nullable
    private transient ICallback<Void> addCallback;

    /**
     * Null until a constructor or setDirection sets it; checkDirection turns a missing direction
     * into an IllegalStateException. Being transient, it is not kept when the row is serialized
     * and must be set again afterwards.
     */
    @Nullable
    private transient Boolean forImport;

    /**
     * Only changes the prompt shown in the target combo.
     */
    private transient boolean isDifferentTypes;
    
    /**
     * Parent handler combining the left and right handlers; created lazily by
     * getValidationHandler.
     */
    @Nullable
    private transient HierarchicValidationHandler validationHandler;
    @Nullable
    private transient ValidationHandler leftValidationHandler;
    @Nullable
    private transient ValidationHandler rightValidationHandler;

    /**
     * Null means the target is entered as free text; non-null makes the View build a combo from
     * these options.
     */
    @Nullable
    private ImmutableStrictList<OptionValue> selectableValues;
    
    /**
     * When set, the combo is first matched against this label, then against
     * defaultAutomapToThisValueId.
     */
    @Nullable
    private transient String automapToThisValueName;
    
    @Nullable
    private transient String defaultAutomapToThisValueId;    

    /**
     * Leaves the direction null, so setDirection must run before any direction-dependent call.
     */
    public ValueMappingModel() {
    }

    public ValueMappingModel(@NotNull final String sourceValue, final boolean forImport) {
        // The direction is stored first because setSourceValue calls checkDirection; a non-empty
        // source then marks its side's handler valid.
        this.forImport = forImport;
        setSourceValue(sourceValue);
    }

    /**
     * Stores both values directly without touching the validation handlers; the handlers are
     * seeded from these values when first created.
     */
    public ValueMappingModel(@NotNull final String reqIfValue, @NotNull final String cydeviaValue, final boolean forImport) {
        this.forImport = forImport;
        this.reqIfValue = reqIfValue;
        this.cydeviaValue = cydeviaValue;
    }

    @Nullable
    public String getSourceValue() {
        checkDirection();
        // With forImport true, the source is reqIfValue. For example, the source "High" on import
        // lands in reqIfValue and the target in cydeviaValue.
        return forImport.booleanValue() ? reqIfValue : cydeviaValue;
    }

    @Nullable
    public String getTargetValue() {
        checkDirection();
        // Mirror of getSourceValue: on export the target is reqIfValue, on import it is
        // cydeviaValue.
        return forImport.booleanValue() ? cydeviaValue : reqIfValue;
    }

    private void setSourceValue(@Nullable final String value) {
        setValue(value, true);
    }

    public void setTargetValue(@Nullable final String value) {
        setValue(value, false);
    }

    /**
     * The left handler always guards reqIfValue and the right handler guards cydeviaValue. The
     * left one is picked exactly when the value being written is reqIfValue. A null value marks
     * that side invalid. An empty string leaves the validity unchanged but is still stored.
     */
    private void setValue(@Nullable final String value, final boolean source) {
        checkDirection();
        if (value == null) {
            (forImport.booleanValue() == source ? getLeftValidationHandler() : getRightValidationHandler()).setValid(false);
        } else if (!value.isEmpty()) {
            (forImport.booleanValue() == source ? getLeftValidationHandler() : getRightValidationHandler()).setValid(true);
        }
        // forImport == source is true for an import source and for an export target, both of which
        // are the ReqIF side. For example, export (false) with a target write (source false) gives
        // true and stores into reqIfValue.
        if (forImport.booleanValue() == source) {
            this.reqIfValue = value;
        } else {
            this.cydeviaValue = value;
        }
    }

    /**
     * Throws through checkDirection when the direction is unset.
     */
    public boolean isCreateCustomValue() {
        return CREATE_CUSTOM_OPTION_VALUE_ID.equals(getTargetValue());
    }

    @Nullable
    public String getCustomValue() {
        return this.customValue;
    }

    /**
     * Only stores the text; a custom input already on screen is not updated.
     */
    public void initializeCustomValue(@Nullable final String customValue) {
        this.customValue = customValue;
    }

    @Nullable
    public String getReqIfValue() {
        return reqIfValue;
    }

    @Nullable
    public String getCydeviaValue() {
        return cydeviaValue;
    }

    /**
     * Unlike setTargetValue, the direct setters leave the validation handlers as they are.
     */
    public void setReqIfValue(@Nullable final String reqIfValue) {
        this.reqIfValue = reqIfValue;
    }

    public void setCydeviaValue(@Nullable final String cydeviaValue) {
        this.cydeviaValue = cydeviaValue;
    }

    /**
     * Rebuilds the source widget if the view exists; a null label has the same effect as
     * initializeTextSource.
     */
    public void initializeFixedSource(@Nullable final String label) {
        this.sourceLabel = label;
        if (this.view != null) {
            this.view.initialize();
        }
    }

    public void initializeTextSource() {
        this.sourceLabel = null;
        if (this.view != null) {
            getView().initialize();
        }
    }

    /**
     * The view reads the direction when it lays out its panels and picks the arrow image, so call
     * this before getUiProxy.
     */
    public void setDirection(final boolean forImport) {
        this.forImport = Boolean.valueOf(forImport);
    }

    public void reqisterDeleteCallback(@NotNull final ICallback<Void> deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Shows the add button when a callback is given, and then hides the delete button; the delete
     * button stays visible only for a text source with no add button.
     */
    public void showAddButton(@Nullable final ICallback<Void> addCallback) {
        this.addCallback = addCallback;
        if (this.view != null) {
            boolean showAdd = addCallback != null;
            ObjectUtils.notNull(this.view).addButton.setVisible(showAdd);
            ObjectUtils.notNull(this.view).deleteButton.setVisible(this.sourceLabel == null && !showAdd);
        }
    }

    /**
     * Stores the options and, if the view exists, replaces the target widget with a combo, or with
     * a text input when null.
     */
    public void initializeSelectableValues(@Nullable final ImmutableStrictList<OptionValue> selectableValues) {
        this.selectableValues = selectableValues;
        if (this.view != null) {
            this.view.setSelectableValues(selectableValues);
        }
    }

    @Nullable
    public ImmutableStrictList<OptionValue> getSelectableValues() {
        return this.selectableValues;
    }

    /**
     * The view is created once; later calls return the same content even if a different context is
     * passed.
     */
    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        if (this.view == null) {
            this.view = new View(context);
        }
        return ObjectUtils.notNull(this.view).content;
    }

    public void setDifferentTypes(boolean isDifferentTypes) {
        this.isDifferentTypes = isDifferentTypes;
    }

    public boolean isDifferentTypes() {
        return isDifferentTypes;
    }
    
    @NotNull
    public View getView() {
        if (this.view == null) {
            throw new IllegalStateException("Initialize view first."); //$NON-NLS-1$
        }
        return ObjectUtils.notNull(this.view);
    }

    /**
     * Guard used by every accessor that depends on the direction.
     */
    private void checkDirection() {
        if (this.forImport == null) {
            throw new IllegalStateException("Direction has not been set."); //$NON-NLS-1$
        }
    }

    public String getSourceLabel() {
        return sourceLabel;
    }
    
    /**
     * One side of the row: the panel that holds that side's widget and the error label under it,
     * styled left or right by forLeft.
     */
    private class ValueView {

        @NotNull
        private final SharedSimplePanel valuePanel;

        @NotNull
        private final SharedLabel missingLabel;

        public ValueView(@NotNull final UiContext context, final boolean forLeft, @NotNull final ValidationHandler validationHandler) {
            this.valuePanel = context
                    .create()
                    .composite()
                    .simplePanel()
                    .addStyleName(forLeft ? "cydevia-reqif-valueMapping-left" : "cydevia-reqif-valueMapping-right"); //$NON-NLS-1$ //$NON-NLS-2$
            final String missingValueText = context.localization().getString("dialog.reqif.missingValue"); //$NON-NLS-1$
            // The label starts with the missing-value text if the handler is already invalid at
            // construction time.
            this.missingLabel = context.create().simple().label(validationHandler.isValid() ? null : missingValueText)
                    .addStyleName("cydevia-reqif-error") //$NON-NLS-1$
                    .addStyleName(forLeft ? "left" : "right"); //$NON-NLS-1$ //$NON-NLS-2$
            // Keeps the label in step with later validity changes: true clears it, false shows the
            // localized missing-value text.
            validationHandler.registerValidationListener(new ICallback<Boolean>() {
                @Override
                public void callback(Boolean param) {
                    ValueView.this.missingLabel.setLabel(param.booleanValue() ? "" : missingValueText); //$NON-NLS-1$
                }
            });
        }

    }
    
    /**
     * Resolves the target without a view. With options [{id "1", label "High"}] and the name
     * "High", the target becomes "1" and the method returns. With the name "Urgent", the name is
     * stored as customValue and the target becomes the default id. A null default id marks the
     * target side invalid. Both fields are also kept for the View, which uses them when it builds
     * the combo.
     */
    public void setAutomappingValue (@Nullable final String automapToThisValueName, @Nullable final String defaultAutomapToThisValueId) {
        this.automapToThisValueName = automapToThisValueName;
        this.defaultAutomapToThisValueId = defaultAutomapToThisValueId;
        if(this.selectableValues != null) {
            for (final OptionValue optionValue : this.selectableValues) {
                if(optionValue.getLabel().equals(automapToThisValueName)) {
                    setTargetValue(optionValue.getId());
                    return;
                }
            }
            initializeCustomValue(automapToThisValueName);
        } else {
            initializeCustomValue(automapToThisValueName);
        }
        setTargetValue(defaultAutomapToThisValueId);
    }

    /**
     * Builds the widgets of one row and keeps them in sync with the outer model and its validation
     * handlers.
     */
    public class View {

        @NotNull
        private final UiContext context;
        @NotNull
        private final SharedInputFactory input;
        @NotNull
        private final SharedCompositeFactory composite;
        @NotNull
        private final SharedInput customOptionValueInput;
        
        @NotNull
        private final SharedCompositePanel content;

        @NotNull
        private final SharedButton addButton;

        @NotNull
        private final SharedButton deleteButton;

        private ValueView leftView;
        
        private ValueView rightView;

        /**
         * Order matters here: the ValueViews must exist before createMainContent reads their
         * panels. The target and source widgets are filled in last, into panels that are already
         * in the layout.
         */
        public View(@NotNull final UiContext context) {
            this.context = context;
            this.input = context.create().input();
            this.composite = context.create().composite();
            this.customOptionValueInput = context.create().input().plain()
                    .ensureDebugId(CUSTOM_OPTION_VALUE_INPUT_DEBUG_ID)
                    .addStyleName("cydevia-reqif-cydeviaAttributeCustomFieldInput").setVisible(false); //$NON-NLS-1$
            this.deleteButton = createDeleteButton();
            this.addButton = createAddButton();
            // Creating the ValueViews forces both side handlers into existence, seeded from the
            // current values.
            this.leftView = new ValueView(context, true, getLeftValidationHandler());
            this.rightView = new ValueView(context, false, getRightValidationHandler());
            this.content = createMainContent();
            // Passes the outer model's selectableValues, so the target starts as a combo or as
            // free text.
            setSelectableValues(selectableValues);
            initialize();
        }

        @NotNull
        private SharedButton createAddButton() {
            // Visibility reflects addCallback at build time, and the click handler checks it again
            // because showAddButton can clear it later.
            return context.create().button().inline().setIcon("/cydevia/ria/images/control/plusGrey.png") //$NON-NLS-1$
                    .setVisible(addCallback != null)
                    .setTitle(context.localization().getString("dialog.reqif.mainConfiguration.addValueMappingTitle")) //$NON-NLS-1$
                    .setStylePrimaryName("cydevia-dle-toolbar-Button") //$NON-NLS-1$
                    .addClickHandler(new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable final SharedEvent event) {
                            if (addCallback != null) {
                                addCallback.callback(null);
                            }
                        }
                    });
        }

        @NotNull
        private SharedButton createDeleteButton() {
            // Visibility is set later by initialize and showAddButton.
            return context.create().button().inline().setIcon("/cydevia/ria/images/control/minusGrey.png") //$NON-NLS-1$
                    .setTitle(context.localization().getString("dialog.reqif.mainConfiguration.removeValueMappingTitle")) //$NON-NLS-1$
                    .setStylePrimaryName("cydevia-dle-toolbar-Button") //$NON-NLS-1$
                    .addClickHandler(new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable final SharedEvent event) {
                            if ( ValueMappingModel.this.deleteCallback != null) {
                                ValueMappingModel.this.deleteCallback.callback(null);
                            }
                        }
                    });
        }

        /**
         * The first row holds left value, arrow, right value and the buttons; the second row holds
         * the two missing-value labels under their columns. The arrow image follows the direction,
         * so forImport must be set here.
         */
        @NotNull
        private SharedCompositePanel createMainContent() {
            final String url = ValueMappingModel.this.forImport.booleanValue() ? "/cydevia/ria/images/leftright.png" : "/cydevia/ria/images/rightleft.png"; //$NON-NLS-1$ //$NON-NLS-2$
            return this.composite.flowPanel()
                    .add(composite.horizontalPanel()
                            .add(leftView.valuePanel)
                            .add(context.create().simple().image(url).addStyleName("cydevia-reqif-valueMappingDirection")) //$NON-NLS-1$
                            .add(rightView.valuePanel)
                            .add(deleteButton)
                            .add(addButton))
                            .add(composite.horizontalPanel()
                            .add(leftView.missingLabel)
                            .add(rightView.missingLabel));
        }

        /**
         * Replaces the source widget each time it runs: a label for a fixed source, otherwise a
         * new text input whose edits write the source value, with an empty text stored as null and
         * marked invalid.
         */
        public void initialize() {
            final boolean isFixedValue = ValueMappingModel.this.sourceLabel != null;
            deleteButton.setVisible(!isFixedValue);
            if (isFixedValue) {
                setSourceWidget(context.create().simple().label(ValueMappingModel.this.sourceLabel));
            } else {
                final SharedInput sourceValueInput = this.input.plain();
                sourceValueInput.setChangeHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        final String value = sourceValueInput.getValue();
                        ValueMappingModel.this.setSourceValue(value.isEmpty() ? null : value);
                        getSourceValidationHandler().setValid(!value.isEmpty());
                    }
                });
                sourceValueInput.setValue(getSourceValue());
                setSourceWidget(sourceValueInput);
            }
        }

        private void setSourceWidget(@NotNull final SharedWidget widget) {
            // On import the source sits in the left panel, on export in the right one.
            final SharedSimplePanel sourcePanel = ValueMappingModel.this.forImport.booleanValue() ? leftView.valuePanel : rightView.valuePanel;
            sourcePanel.setContent(widget);
        }

        @NotNull
        private ValidationHandler getSourceValidationHandler() {
            // For example, with forImport true the source is the ReqIF side, so the left handler
            // is returned.
            return ValueMappingModel.this.forImport.booleanValue() ? getLeftValidationHandler() : getRightValidationHandler();
        }

        @NotNull
        private ValidationHandler getTargetValidationHandler() {
            return ValueMappingModel.this.forImport.booleanValue() ? getRightValidationHandler() : getLeftValidationHandler();
        }

        /**
         * Rebuilds the target widget each time, so changing the options replaces the previous
         * combo or input.
         */
        public void setSelectableValues(@Nullable final ImmutableStrictList<OptionValue> selectableValues) {
            if (selectableValues == null) {
                initializeFreeText();
            } else {
                initializeCombo(selectableValues);
            }
        }

        /**
         * Selection order: with an automap name, match by label, then by the default id, else
         * clear. Without one, match the current target id, else clear. With labels [Low, High],
         * the name "Urgent" and the default id "2", the option with id "2" is chosen if present;
         * otherwise nothing is selected and the target side becomes invalid.
         */
        private void initializeCombo(@NotNull final ImmutableStrictList<OptionValue> selectableValues) {
            SharedCombo<OptionValue> targetValueCombo = createTargetValueCombo(selectableValues);
            this.initializeCustomOptionValueInput();

            SharedPanel targetPanel = this.composite.verticalPanel().add(targetValueCombo).add(customOptionValueInput);

            if (automapToThisValueName != null) {
                if (selectComboByValueName(targetValueCombo, automapToThisValueName)) {
                } else if (selectComboByValueId(targetValueCombo, defaultAutomapToThisValueId)) {
                } else {
                    targetValueCombo.select(null);
                }
            } else if (selectComboByValueId(targetValueCombo, ValueMappingModel.this.getTargetValue())) {
            } else {
                targetValueCombo.select(null);
            }

            // Validity is set from the final selection, so a cleared combo always leaves the
            // target side invalid.
            getTargetValidationHandler().setValid(targetValueCombo.getSelectedItem() != null);
            setTargetWidget(targetPanel);
        }

        /**
         * The custom input is shown only while the create sentinel is the target. Its edits update
         * customValue and mark the target valid only for non-empty text, and its text defaults to
         * the fixed source label.
         */
        private void initializeCustomOptionValueInput() {
            this.changeVisibilityForCustomInput();
            
            customOptionValueInput.setValueChangeHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    if (isCreateCustomValue()) {
                        ValueMappingModel.this.customValue = customOptionValueInput.getValue();
                        getTargetValidationHandler().setValid(!customOptionValueInput.getValue().isEmpty());
                    }
                }
            });
            
            if (ValueMappingModel.this.customValue == null) {
                ValueMappingModel.this.customValue = ValueMappingModel.this.sourceLabel;
            }
            customOptionValueInput.setValue(ValueMappingModel.this.customValue);
        }

        /**
         * Selects the first option whose id equals valueId; a null id matches nothing and returns
         * false.
         */
        private boolean selectComboByValueId(@NotNull SharedCombo<OptionValue> combo, @Nullable String valueId) {
            for (final OptionValue optionValue : combo.getItems()) {
                if (optionValue.getId().equals(valueId)) {
                    combo.select(optionValue);
                    return true;
                }
            }

            return false;
        }

        /**
         * Same as selectComboByValueId but compares option labels.
         */
        private boolean selectComboByValueName(@NotNull SharedCombo<OptionValue> combo, @Nullable String valueName) {
            for (final OptionValue optionValue : combo.getItems()) {
                if (optionValue.getLabel().equals(valueName)) {
                    combo.select(optionValue);
                    return true;
                }
            }
            return false;
        }

        private void initializeTargetPrompt(@NotNull SharedCombo<OptionValue> targetValueCombo) {
            // The different-types prompt takes precedence; otherwise the prompt names the target
            // side, Cydevia on import and ReqIF on export.
            if (isDifferentTypes) {
                targetValueCombo.setPrompt(context.localization().getString("dialog.reqif.mainConfiguration.differentCydeviaValue")); //$NON-NLS-1$
            } else {
                targetValueCombo.setPrompt(forImport.booleanValue() ? context.localization().getString("dialog.reqif.mainConfiguration.selectCydeviaValue") //$NON-NLS-1$
                        : context.localization().getString("dialog.reqif.mainConfiguration.selectReqIfValue")); //$NON-NLS-1$
            }
        }

        @NotNull
        private SharedCombo<OptionValue> createTargetValueCombo(@NotNull final ImmutableStrictList<OptionValue> selectableValues) {
            final SharedCombo<OptionValue> targetValueCombo = 
                    (SharedCombo<OptionValue>) this.input.combo().ensureDebugId(TARGET_VALUE_COMBO_DEBUG_ID);
            initializeTargetPrompt(targetValueCombo);
            // On a selection change the handler stores the selected id, with null when cleared,
            // and marks the target valid for any selection. Choosing the create sentinel therefore
            // counts as valid until the custom text is edited to empty. It then shows or hides the
            // custom input.
            targetValueCombo.addSelectionChangedHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable final SharedEvent event) {
                    final OptionValue selectedItem = targetValueCombo.getSelectedItem();
                    ValueMappingModel.this.setTargetValue(selectedItem == null ? null : selectedItem.getId());
                    getTargetValidationHandler().setValid(isTargeComboValid(selectedItem));
                    changeVisibilityForCustomInput();
                }
            });
            // Items are set after the handler is attached, with the create option possibly
            // appended.
            targetValueCombo.setItems(addCustomValue(selectableValues));
            return targetValueCombo;
        }

        /**
         * The handler runs once right after the initial value is loaded, so the model and the
         * target validity match the text shown.
         */
        private void initializeFreeText() {
            final SharedInput targetValueInput = this.input.plain();
            targetValueInput.setChangeHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable final SharedEvent event) {
                    changeValueHandle(targetValueInput);
                }
            });
            targetValueInput.setValue(ValueMappingModel.this.getTargetValue());
            changeValueHandle(targetValueInput);            
            setTargetWidget(targetValueInput);
        }

        @NotNull
        private ImmutableStrictList<OptionValue> addCustomValue(@NotNull final ImmutableStrictList<OptionValue> allowedValues) {
            // On export the options are returned unchanged; the create option is only offered on
            // import, or while the direction is unset.
            if ((ValueMappingModel.this.forImport != null) && !ValueMappingModel.this.forImport.booleanValue()) {
                return allowedValues;
            }

            StrictList<OptionValue> allowedValuesWithCustomValue = new StrictListImpl<>();
            allowedValuesWithCustomValue.addAll(allowedValues);

            // The create option is appended only when early adoption is enabled. For example, on
            // import [Low, High] becomes [Low, High, create option], with the sentinel id and a
            // localized label.
            if (context.config().canUseEarlyAdoption()) {
                final OptionValue customValue = 
                        new OptionValue(CREATE_CUSTOM_OPTION_VALUE_ID,
                                context.localization().getString("dialog.reqif.autoConfigureDialog.createCustomValueOption")); //$NON-NLS-1$
                allowedValuesWithCustomValue.add(customValue);
            }

            return new ImmutableStrictList<>(allowedValuesWithCustomValue);
        }

        private boolean isTargeComboValid(@Nullable OptionValue selectedItem) {
            if (selectedItem != null) {
                return true;
            }
            return false;
        }

        private void changeVisibilityForCustomInput() {
            customOptionValueInput.setVisible(isCreateCustomValue());
        }

        /**
         * Empty text is stored as null, which setValue marks invalid, so clearing the field
         * invalidates the target side.
         */
        private void changeValueHandle(@NotNull final SharedInput targetValueInput) {
            final String value = targetValueInput.getValue();
            ValueMappingModel.this.setTargetValue(value.isEmpty() ? null : value);
            getTargetValidationHandler().setValid(!value.isEmpty());
        }

        private void setTargetWidget(@NotNull final SharedWidget widget) {
            // On import the target sits in the right panel, on export in the left one.
            final SharedSimplePanel targetPanel = ValueMappingModel.this.forImport.booleanValue() ? rightView.valuePanel : leftView.valuePanel;
            targetPanel.setContent(widget);
        }

    }

    @NotNull
    private HierarchicValidationHandler getValidationHandler() {
        // Built once, with the left handler added before the right handler as children, so the
        // row's isValid and listeners go through this parent.
        if (validationHandler == null) {
            validationHandler = new HierarchicValidationHandler();
            ObjectUtils.notNull(validationHandler).addChild(getLeftValidationHandler());
            ObjectUtils.notNull(validationHandler).addChild(getRightValidationHandler());
        }
        return ObjectUtils.notNull(validationHandler);
    }

    @NotNull
    private ValidationHandler getLeftValidationHandler() {
        if (leftValidationHandler == null) {
            leftValidationHandler = new ValidationHandler();
            // Seeded only at creation from reqIfValue; later changes arrive through setValue or
            // the UI handlers.
            leftValidationHandler.setValid(reqIfValue != null && !reqIfValue.isEmpty());
        }
        return ObjectUtils.notNull(leftValidationHandler);
    }

    @NotNull
    private ValidationHandler getRightValidationHandler() {
        if (rightValidationHandler == null) {
            rightValidationHandler = new ValidationHandler();
            // Seeded only at creation from cydeviaValue, the same way as the left handler.
            rightValidationHandler.setValid(cydeviaValue != null && !cydeviaValue.isEmpty());
        }
        return ObjectUtils.notNull(rightValidationHandler);
    }

    /**
     * Forces creation of the parent and both side handlers if they do not exist yet.
     */
    @Override
    public void registerValidationListener(@NotNull final ICallback<Boolean> validationCallback) {
        getValidationHandler().registerValidationListener(validationCallback);
    }

    @Override
    public boolean isValid() {
        return getValidationHandler().isValid();
    }

    @Override
    public void enableValidation() {
        getValidationHandler().enableValidation();
    }
}
