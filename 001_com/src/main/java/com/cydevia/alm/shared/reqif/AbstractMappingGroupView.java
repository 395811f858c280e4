/*
 * Builds the widgets for one mapping group: a fixed-type label, an arrow image, a combo of
 * variable-side types, an error label for a missing type, and a panel of attribute mapping
 * widgets. The constructor reads the model's InitData, so the model must be initialized first. It
 * ends by filling all three parts, and the model calls initializeVariableSide and
 * initializeAttributes again when its data changes. Picking a type in the combo writes its id back
 * to the model and then passes that type's attributes to the subclass.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractMappingGroupView
{
    private final AbstractMappingGroupModel mappingGroup;

    @NotNull
    protected final SharedLabel fixedTypeLabel;

    @NotNull
    protected final SharedCombo<TypeItem> variableTypeCombo;

    @NotNull
    private final SharedCompositePanel attributeMappingPanel;

    @NotNull
    protected final SharedCompositePanel well;

    @NotNull
    final SharedCompositePanel content;

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedLabel missingTypeError;

    /**
     * Guards the combo handler so it is registered once, although initializeVariableSide runs
     * repeatedly.
     */
    private boolean initialized = false;

    public AbstractMappingGroupView (@NotNull AbstractMappingGroupModel mappingGroup, @NotNull final UiContext context)
    {
        this.mappingGroup = mappingGroup;
        this.context = context;

        SharedSimpleWidgetFactory simpleWidgetFactory = context.create().simple();
        SharedCompositeFactory compositeFactory = context.create().composite();

        fixedTypeLabel = simpleWidgetFactory.label(null).addStyleName("cydevia-reqif-fixedType"); //$NON-NLS-1$

        SharedLocalization localization = context.localization();

        variableTypeCombo = ((SharedCombo<TypeItem>) context.create().input().<TypeItem> combo().setWidth(250)).setPrompt(getSelectTypePrompt(localization));
        variableTypeCombo.addStyleName("cydevia-reqif-variableType");
        variableTypeCombo.ensureDebugId(AbstractMappingGroupModel.VARIABLE_TYPE_COMBO);

        // Starts visible when the whole group is invalid; afterwards the listener below makes it
        // follow the type handler alone.
        missingTypeError = simpleWidgetFactory.label(getNoTypeError(localization)).setStylePrimaryName("cydevia-reqif-error")
                .setVisible(false).setVisible(!this.mappingGroup.getValidationHandler().isValid())
                .ensureDebugId(AbstractMappingGroupModel.MISSING_TYPE_DEBUG_ID + this.mappingGroup.fixedSideTypeId);

        this.mappingGroup.getTypeValidationHandler().registerValidationListener(new ICallback<Boolean>()
        {
            @Override
            public void callback (Boolean arg)
            {
                missingTypeError.setVisible(!arg);
            }
        });

        attributeMappingPanel = compositeFactory.flowPanel().addStyleName("cydevia-reqif-attributeMappings");
        well = compositeFactory.flowPanel().addStyleName("cydevia-reqif-well").add(attributeMappingPanel);
        // getLeftWidget and getRightWidget are called here during construction, after the fixed
        // label and combo are assigned, so a subclass may return those but its own fields are not
        // yet initialized.
        content = compositeFactory.flowPanel().add(
                compositeFactory
                        .verticalPanel()
                        .addStyleName("cydevia-reqif-mappingGroupHeader")
                        .add(compositeFactory.horizontalPanel().add(getLeftWidget())
                                .add(simpleWidgetFactory.image(getArrowUrl())).add(getRightWidget())).add(missingTypeError))
                .add(well);

        // These calls come last because they fill widgets created above.
        initializeFixedSide(ObjectUtils.notNull(this.mappingGroup.getInitData().getFixedType()));
        initializeVariableSide();
        initializeAttributes();

    }

    @NotNull
    protected abstract String getNoTypeError (@NotNull SharedLocalization localization);

    @NotNull
    protected abstract String getSelectTypePrompt (@NotNull SharedLocalization localization);

    @NotNull
    protected abstract SharedWidget getLeftWidget ();

    @NotNull
    protected abstract SharedWidget getRightWidget ();

    @NotNull
    protected abstract String getArrowUrl ();

    public void initializeFixedSide (@NotNull TypeMetadata reqIfMetadata)
    {
        fixedTypeLabel.setLabel(reqIfMetadata.getType().getLabel());
    }

    public void initializeAttributes ()
    {
        // Clearing first keeps repeated calls from adding the same mapping widgets twice.
        attributeMappingPanel.removeAll();
        for (AttributeMappingModel attributeMapping : mappingGroup.attributeMappings) {
            attributeMappingPanel.add(attributeMapping.getUiProxy(context));
        }
    }

    public void initializeVariableSide ()
    {
        final ReadOnlyStrictList<TypeItem> cydeviaTypes = new ImmutableStrictList<>(mappingGroup.getInitData().getVariableSideMetadata().keySet());

        if (!initialized) {
            // event registration happens only the first time
            variableTypeCombo.addSelectionChangedHandler(new SharedEventHandler()
            {
                @Override
                public void handle (@Nullable SharedEvent event)
                {
                    TypeItem type = variableTypeCombo.getSelectedItem();
                    if (type != null) {
                        // A selected type must be a key of the loaded metadata; a type without an
                        // entry throws a RuntimeException.
                        ReadOnlyStrictList<AttributeMetadata> variableSideMetadata = mappingGroup.getInitData().getVariableSideMetadata().get(type);
                        if (variableSideMetadata == null) {
                            throw new RuntimeException("No metadata for type " + type.getId()); //$NON-NLS-1$
                        }
                        // The id is set first so type validity is updated before the subclass
                        // handles the new attributes.
                        mappingGroup.setVariableSideTypeId(type.getId());
                        mappingGroup.handleVariableTypeSelection(variableSideMetadata);
                    }
                }
            });
            initialized = true;
        }
        // Captured before setItems so the loop below re-selects the id the model held when this
        // method began.
        String selectableTypeTemp = mappingGroup.selectableSideTypeId;
        variableTypeCombo.setItems(new ImmutableStrictList<>(cydeviaTypes));
        if (selectableTypeTemp != null) {
            // If no loaded type has that id, this loop selects nothing.
            for (TypeItem typeItem : cydeviaTypes) {
                if (typeItem.getId().equals(selectableTypeTemp)) {
                    variableTypeCombo.select(typeItem);
                    break;
                }
            }
        }
    }

}
