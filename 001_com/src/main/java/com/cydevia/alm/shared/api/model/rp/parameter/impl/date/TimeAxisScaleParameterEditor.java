/*
 * Builds the editing widget for a time-axis scale parameter: a combo that picks the scale and,
 * beside it, a slot that shows an empty panel for day, a weekday combo for week, or a day-of-month
 * text box for month. The editor reads and writes the parameter's scaleType and baseDate fields
 * directly. updateUi pushes those fields into the widgets and picks the slot content. The combo
 * handlers and the month validator work the other way: they write the field, call updateUi, then
 * notify the callback and process dependencies. The ignoreChange flag keeps the handlers from
 * writing back while the constructor fills the widgets.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ScaleType;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.NoncollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.decorators.ValueValidator;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeAxisScaleParameterEditor extends NoncollapsibleParameterEditor<TimeAxisScaleParameterImpl> {
    public static final String scaleDebugId = "scaleId";
    public static final String baseWeekComboDebugId = "baseWeekComboId";
    public static final String baseMonthInputDebugId = "baseMonthInputId";

    @NotNull private final SharedCombo<SharedItemImplWithId> scaleCombo;

    @NotNull private SharedCombo<SharedItemImplWithId> weekCombo;
    @NotNull private SharedInput monthInput;

    /**
     * Slot whose content updateUi swaps between emptyPanel, weekBaseDatePanel and
     * monthBaseDatePanel; it is created in createScaleSectionContent and stays null until the
     * constructor reaches initScaleSection.
     */
    private SharedSimplePanel baseDateComposite;

    private SharedSimplePanel emptyPanel;
    private SharedPanel weekBaseDatePanel;
    private SharedPanel monthBaseDatePanel;

    /**
     * True only while the constructor's first updateUi runs; both selection handlers return at
     * once while it is set.
     */
    private boolean ignoreChange;

    private InputValidatorImplementation inputValidator;

    public TimeAxisScaleParameterEditor(@NotNull TimeAxisScaleParameterImpl parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);

        scaleCombo = context.create().input().combo().emptySelectionIsProhibited().ensureDebugId(scaleDebugId);
        scaleCombo.addStyleName("cydevia-rpe-parameters-TimePoints-scaleCombo");

        weekCombo = context.create().input().combo().emptySelectionIsProhibited().ensureDebugId(baseWeekComboDebugId);
        weekCombo.addStyleName("cydevia-rpe-parameters-TimePoints-weekCombo");

        monthInput = context.create().input().plain().ensureDebugId(baseMonthInputDebugId);
        inputValidator = new InputValidatorImplementation(monthInput);
        monthInput.setStylePrimaryName("cydevia-rpe-parameters-inlineInput");

        // The panels must exist before initScaleSection, because the init methods it reaches add
        // labels and inputs into them.
        createPanels();

        initScaleSection();

        // Resetting the flag in finally means an exception from updateUi cannot leave the handlers
        // muted.
        try {
            ignoreChange = true;
            updateUi();
        } finally {
            ignoreChange = false;
        }
    }

    private void initScaleSection() {
        SharedPanel scaleSection = context.create().composite().verticalPanel();
        scaleSection.add(createScaleSectionContent());
        contentPanel.add(scaleSection);
    }

    @Override
    protected void updateUi() {
        // The item is built the same way initScaleCombo built the combo's items, with the enum
        // name as its id.
        scaleCombo.select(createItem(context, parameter.scaleType));
        SharedWidget<?> composite = null;

        switch (parameter.scaleType) {
            case day:
                composite = emptyPanel;
                break;

            case week:
                composite = weekBaseDatePanel;
                // The weekday comes from the stored baseDate through DayOfWeek, and its ordinal
                // works as the combo index because initWeekBaseDatePanel adds the items in
                // DayOfWeek.values() order.
                weekCombo.selectByIndex(DayOfWeek.getDayOfWeek(parameter.baseDate).ordinal());
                break;

            case month:
                composite = monthBaseDatePanel;
                monthInput.setValue(String.valueOf(parameter.baseDate));
                break;

            // A scale not matched above leaves composite null, and that null is what the slot
            // receives.
            default:
                break;
        }

        baseDateComposite.setContent(composite);
    }

    private void createPanels() {
        emptyPanel = context.create().composite().simplePanel();
        emptyPanel.setStylePrimaryName("cydevia-rpe-parameters-TimePoints-emptyPanel");

        weekBaseDatePanel = context.create().composite().horizontalPanel();
        weekBaseDatePanel.setStylePrimaryName("cydevia-rpe-parameters-TimePoints-weekBaseDatePanel");

        monthBaseDatePanel = context.create().composite().horizontalPanel();
        monthBaseDatePanel.setStylePrimaryName("cydevia-rpe-parameters-TimePoints-monthBaseDatePanel");
    }

    private void initEmptyPanel() {
        // empty panel
    }

    private void initWeekBaseDatePanel() {
        SharedLabel weekLabel = context.create().simple().label(context.localization().getString("richpages.parameter.timeAxis.baseDate")).setStylePrimaryName("cydevia-rpe-parameters-inlineLabel");
        weekBaseDatePanel.add(weekLabel);
        weekBaseDatePanel.add(weekCombo);

        // One item per DayOfWeek constant, in declaration order, which is the ordering updateUi's
        // selectByIndex depends on.
        StrictListImpl<SharedItemImplWithId> items = new StrictListImpl<>();
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            items.add(dayOfWeek.createItem(context));
        }
        weekCombo.emptySelectionIsProhibited().setItems(items.toImmutable());
        weekCombo.select(items.get(0));

        weekCombo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (ignoreChange) {
                    return;
                }
                SharedItemImplWithId selectedItem = weekCombo.getSelectedItem();
                // The item id maps back through DayOfWeek.valueOf, and that weekday's getBaseDate
                // becomes the stored value, replacing any earlier baseDate.
                parameter.baseDate = DayOfWeek.valueOf(ObjectUtils.notNull(selectedItem).getId()).getBaseDate();
                updateUi();
                callback.valueChanged();
                processDependenciesIfIsSource();
            }
        });
    }

    private void initMonthBaseDatePanel() {
        SharedLabel monthLabel = context.create().simple().label(context.localization().getString("richpages.parameter.timeAxis.baseDate")).setStylePrimaryName("cydevia-rpe-parameters-inlineLabel");
        SharedLabel monthLabelEnd = context.create().simple().label(context.localization().getString("richpages.parameter.timeAxis.endOfLine")).setStylePrimaryName("cydevia-rpe-parameters-inlineLabel");
        monthBaseDatePanel.add(monthLabel);
        monthBaseDatePanel.add(monthInput);
        monthBaseDatePanel.add(monthLabelEnd);

        // Shows the baseDate the parameter holds at construction time, whatever its scale;
        // updateUi refreshes it whenever the scale is month.
        monthInput.setValue(String.valueOf(parameter.baseDate));
    }

    @NotNull
    private SharedPanel createScaleSectionContent() {
        SharedPanel horizontalPanel = context.create().composite().horizontalPanel();

        initScaleCombo();
        horizontalPanel.add(scaleCombo);

        baseDateComposite = context.create().composite().simplePanel();
        horizontalPanel.add(baseDateComposite);

        initEmptyPanel();
        initWeekBaseDatePanel();
        initMonthBaseDatePanel();

        return horizontalPanel;
    }

    private void initScaleCombo() {
        // Every ScaleType constant becomes an item whose id is its enum name, so the handler can
        // turn a selection back into a scale with valueOf.
        StrictListImpl<SharedItemImplWithId> items = new StrictListImpl<>();
        for (ScaleType scaleType : ScaleType.values()) {
            items.add(createItem(context, scaleType));
        }
        scaleCombo.setItems(items.toImmutable());
        scaleCombo.select(items.get(0));
        scaleCombo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (ignoreChange) {
                    return;
                }
                SharedItemImplWithId selectedItem = scaleCombo.getSelectedItem();
                // After the scale changes, baseDate is reset to that scale's getDefault, so a
                // value chosen under the previous scale is not carried over.
                parameter.scaleType = ScaleType.valueOf(ObjectUtils.notNull(selectedItem).getId());
                parameter.baseDate = parameter.scaleType.getDefault();
                updateUi();
                callback.valueChanged();
                processDependenciesIfIsSource();
            }
        });
    }

    public void validate() {
        // Only the month scale has free text to check; the other scales choose from fixed combo
        // items.
        if (parameter.scaleType == ScaleType.month) {
            inputValidator.validateAndApply(true);
        }
    }

    /**
     * Pairs the enum name as id with the localized label; the selection handlers depend on the id
     * being exactly the name.
     */
    @NotNull
    protected static SharedItemImplWithId createItem(@NotNull UiContext context, @NotNull ScaleType type) {
        return new SharedItemImplWithId<>(type.name(), type.getLabel(context.localization()));
    }

    /**
     * Checks and applies the month text box: validate returns an error message or null, and apply
     * writes the parsed day into the parameter.
     */
    private final class InputValidatorImplementation extends ValueValidator<String> {
        /**
         * Set when apply has stored a new value that has not yet been followed by a finished
         * apply.
         */
        private boolean wasChange;

        public InputValidatorImplementation(@NotNull WidgetWithValue<String, ?> widget) {
            super(widget, true);
        }

        @Override
        @Nullable
        protected String validate(@Nullable String input) {
            // A null input returns no error message; a text such as "abc" gets the integer
            // message.
            if (input == null) {
                return null;
            }
            int newBaseDate;

            try {
                newBaseDate = Integer.valueOf((input).trim());
            } catch (NumberFormatException e) {
                return context.localization().getString("richpages.parameter.timeAxis.invalidValueInt");
            }

            // Accepts 1 through 31 after trimming: " 15 " gives 15 and passes, while "0" or "32"
            // gets the range message.
            if (newBaseDate < 1 || newBaseDate > 31) {
                return context.localization().getString("richpages.parameter.timeAxis.invalidValueRange");
            }

            return null;
        }

        @Override
        protected void apply(@Nullable String input, boolean finished) {
            // Parses the text again with Integer.valueOf, so it expects input that validate
            // accepted.
            int oldValue = parameter.baseDate;
            parameter.baseDate = Integer.valueOf(input.trim());
            // The UI refresh and callback.valueChanged run only when the number actually differs,
            // so re-applying the same text does nothing.
            if (oldValue != parameter.baseDate) {
                updateUi();
                callback.valueChanged();
                wasChange = true;
            }
            // Dependencies run once per finished edit: applying "1" then "12" unfinished calls
            // valueChanged twice, and the later finished apply then processes dependencies a
            // single time and clears the flag.
            if (wasChange && finished) {
                processDependenciesIfIsSource();
                wasChange = false;
            }
        }
    }

}
