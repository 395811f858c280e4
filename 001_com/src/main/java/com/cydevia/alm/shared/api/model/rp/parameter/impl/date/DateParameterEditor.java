/*
 * Editor for a date parameter that holds either an absolute date or a shift in days from today. It
 * swaps a date input, or a combo of predefined shifts plus a custom item, into a placeholder
 * panel. UI events pass through setNewAbsoluteDateFromUi and setNewRelativeShiftFromUi. These
 * write the parameter, refresh the widgets via updateUi, fire callback.valueChanged, and run
 * processDependenciesIfIsSource. The switch-button menu converts between the two modes so the same
 * day is kept. For widget parameters the menu also offers inheritance, and for page parameters it
 * offers definition items instead. The constructor's order matters: customItem must exist before
 * createRelativeDateComposite adds it to the combo, and both composites must exist before updateUi
 * shows one.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.NoncollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedDateOnlyInput;
import com.cydevia.reina.web.js.util.JSDate;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateParameterEditor extends NoncollapsibleParameterEditor<DateParameterImpl> {
    public static final String absoluteInputDebugId = "cydevia-DateParameterImpl-absoluteInput";

    public static final String relativeComboDebugId = "cydevia-DateParameterImpl-relativeCombo";

    @NotNull
    private final SharedSimplePanel placeHolder;

    @NotNull
    private final SharedSimplePanel placeHolderForCustomShift;

    @NotNull
    private final SharedDateOnlyInput absoluteDateInput;

    @NotNull
    private final SharedCombo<RelativeShiftSharedItem> relativeDateCombo;

    private SharedWidget placeHolderContent;

    @NotNull
    private final SharedWidget absoluteDateComposite;

    @NotNull
    private final SharedWidget relativeDateComposite;

    /**
     * Keyed by shift value in RelativeShift declaration order, which is the order shown in the
     * combo. updateRelativeDate falls back to customItem for any key missing here.
     */
    @NotNull
    private final Map<Integer, RelativeShiftSharedItem> relativeShifts = new LinkedHashMap<Integer, RelativeShiftSharedItem>();

    @NotNull
    private final CustomRelativeShiftSharedItem customItem;

    /**
     * Remembers a relative change applied while the user had not yet finished. A later finished
     * call then processes dependencies even if the number did not change again.
     */
    private boolean wasChange;

    DateParameterEditor(@NotNull DateParameterImpl parameter,
            @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
        placeHolder = context.create().composite().simplePanel()
                .setStylePrimaryName("cydevia-rpe-dateParameter-panel");
        contentPanel.add(placeHolder);

        placeHolderForCustomShift = context.create().composite().simplePanel()
                .setStylePrimaryName("cydevia-rpe-dateParameter-panel");
        absoluteDateInput = context.create().input().dateOnly()
                .setStylePrimaryName("cydevia-rpe-dateParameter-absoluteDate")
                .ensureDebugId(absoluteInputDebugId);
        absoluteDateComposite = createAbsoluteDateComposite();
        relativeDateCombo = context.create().input().combo();
        ((SharedCombo<RelativeShiftSharedItem>) relativeDateCombo.emptySelectionIsProhibited()
                .addStyleName("cydevia-rpe-dateParameter-relativeSelector"))
                .ensureDebugId(relativeComboDebugId);
        customItem = new CustomRelativeShiftSharedItem(context, this);
        relativeDateComposite = createRelativeDateComposite();
        // The UI must reflect the parameter's mode before fillSwitcher wires the menu that reads
        // it.
        updateUi();
        fillSwitcher();
    }

    private void fillSwitcher() {
        final SharedMenuItem absoluteDateMenuItem = createAbsoluteDateMenuItem();
        final SharedMenuItem relativeDateMenuItem = createRelativeDateMenuItem();

        switchButton.addMenuItem(absoluteDateMenuItem);
        switchButton.addMenuItem(relativeDateMenuItem);

        // Runs each time the menu opens, because the mode or inheritance state may have changed
        // since the previous opening.
        switchButton.setBeforeShowHandler(new Runnable() {
            @Override
            public void run() {
                absoluteDateMenuItem.setCheckedIcon(!isInherited() && isAbsoluteDate());
                relativeDateMenuItem.setCheckedIcon(!isInherited() && isRelativeDate());
            }
        });

        if (isWidgetParameter()) {
            switchButton.addSeparator();
            switchButton.addMenuItem(getInheritedParameterProvider()
                    .getMenuItem(context, new ParameterEditorCallback.SubAdapter(callback) {
                        @Override
                        public void valueChanged() {
                            // When an inherited parameter exists, its value is taken over before
                            // the UI is refreshed. Otherwise the current value is kept.
                            DateParameterImpl inherited = getInheritedParameterProvider().inheritedParameter();
                            if (inherited != null) {
                                parameter.value = inherited.value.myClone();
                            }
                            updateUi();
                            super.valueChanged();
                        }
                    }));
        } else {
            addPageParameterDefinitionMenuItems();
        }
    }

    @NotNull
    private SharedMenuItem createRelativeDateMenuItem() {
        return context.create().button()
                .menuItem(context.localization().getString("richpages.parameter.date.relativeDate"))
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        switchToRelative();
                    }
                });
    }

    @NotNull
    private SharedMenuItem createAbsoluteDateMenuItem() {
        return context.create().button()
                .menuItem(context.localization().getString("richpages.parameter.date.absoluteDate"))
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        switchToAbsolute();
                    }
                });
    }

    private void switchToAbsolute() {
        if (isRelativeDate()) {
            // Converts the stored shift to the date it currently denotes, so switching modes keeps
            // the same day.
            parameter.setAbsolute(getCurrenlySelectedDate());
            updateUiAndFireCallback();
            processDependenciesIfIsSource();
        } else if (isInherited()) {
            getInheritedParameterProvider().breakInheritance();
            updateUiAndFireCallback();
            processDependenciesIfIsSource();
        }
    }

    @NotNull
    private Date getCurrenlySelectedDate() {
        // Starts from the current moment, adds the relative shift in days, and keeps only the date
        // part.
        JSDate newValue = new JSDate();
        newValue.addDays(parameter.value.relativeShift);
        Date dateOnly = newValue.getDateOnly();
        return dateOnly;
    }

    private void switchToRelative() {
        if (isAbsoluteDate()) {
            Date now = new Date();
            clearTime(now);
            // This mutates the stored absolute date in place. Both dates end at midnight, but
            // milliseconds are not cleared. Example: the absolute date is two days ahead across a
            // daylight-saving change, giving a 47-hour difference. 47/24 = 1.96, which rounds to a
            // shift of 2.
            clearTime(ObjectUtils.notNull(parameter.value.absoluteValue));
            // rounded, as milliseconds and daylight saving shifts keep the difference from being whole days
            long newValue = Math.round((ObjectUtils.notNull(parameter.value.absoluteValue).getTime() - now.getTime()) / (1000.0 * 60 * 60 * 24));

            // Caps the shift at Integer.MAX_VALUE so the narrowing cast cannot overflow for
            // far-future dates.
            int newShiftValue = Integer.MAX_VALUE;
            if (newValue < newShiftValue) {
                newShiftValue = (int) newValue;
            }
            parameter.setRelative(newShiftValue);
            updateUiAndFireCallback();
            processDependenciesIfIsSource();
        } else if (isInherited()) {
            getInheritedParameterProvider().breakInheritance();
            updateUiAndFireCallback();
            processDependenciesIfIsSource();
        }
    }

    private void clearTime(@NotNull Date date) {
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
    }

    /**
     * Compares by identity and returns whether the content changed. This avoids re-attaching the
     * composite that is already shown.
     */
    private boolean setPlaceHolderContent(@NotNull SharedWidget newContent) {
        if (placeHolderContent == newContent) {
            return false;
        }
        placeHolderContent = newContent;
        placeHolder.setContent(placeHolderContent);
        return true;
    }

    @NotNull
    private SharedWidget<?> createAbsoluteDateComposite() {
        SharedPanel composite = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-rpe-dateParameter-absolutePanel");
        composite.add(absoluteDateInput);
        absoluteDateInput.setValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                setNewAbsoluteDateFromUi();
            }
        });
        return composite;
    }

    @NotNull
    private SharedWidget<?> createRelativeDateComposite() {
        SharedPanel composite = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-rpe-dateParameter-relativePanel");
        composite.add(relativeDateCombo);
        // One combo item per predefined RelativeShift, then the custom item last, with today
        // selected initially.
        for (RelativeShift relativeShift : RelativeShift.values()) {
            relativeShifts.put(relativeShift.getShiftValue(), relativeShift.createItem(context));
        }
        StrictListImpl<RelativeShiftSharedItem> items = new StrictListImpl<>(relativeShifts.values());
        items.add(customItem);
        relativeDateCombo.setItems(items.toImmutable());
        relativeDateCombo.select(relativeShifts.get(RelativeShift.today.getShiftValue()));

        relativeDateCombo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                SharedWidget newContent = null;
                // Choosing the custom item shows its inline editor and seeds it with the current
                // shift, without applying anything yet. Any other item applies its shift at once
                // as finished and hides the custom editor by setting null content.
                if (relativeDateCombo.getSelectedItem() == customItem) {
                    newContent = customItem.getEditor();
                    customItem.setValue(parameter.value.relativeShift);
                } else {
                    setNewRelativeShiftFromUi();
                }
                placeHolderForCustomShift.setContent(newContent);
            }
        });

        composite.add(placeHolderForCustomShift);
        return composite;
    }

    private void setNewAbsoluteDateFromUi() {
        Date newValue = absoluteDateInput.getValue();
        // A null date from an empty or invalid input is ignored. An unchanged date is also
        // ignored, which avoids firing the callback for a no-op.
        if ((newValue != null) && (!newValue.equals(parameter.value.absoluteValue))) {
            parameter.setAbsolute(newValue);
            updateUiAndFireCallback();
            processDependenciesIfIsSource();
        }
    }

    private void setNewRelativeShiftFromUi() {
        // notNull relies on the combo prohibiting empty selection.
        setNewRelativeShiftFromUi(ObjectUtils.notNull(relativeDateCombo.getSelectedItem()).getShiftValue(), true);
    }

    /**
     * @param finished if this flag is true, then process dependencies on this parameter
     */
    void setNewRelativeShiftFromUi(int newValue, boolean finished) {
        Integer relativeShift = parameter.value.relativeShift;
        // A null shift means the parameter was not relative before, so it always counts as a
        // change.
        if (relativeShift == null || !relativeShift.equals(newValue)) {
            parameter.setRelative(newValue);
            updateUiAndFireCallback();
            wasChange = true;
        }
        // Example: typing in the custom input without Enter calls this with finished false. The
        // value changes and wasChange becomes true, but dependencies wait. Pressing Enter repeats
        // the same number with finished true, so dependencies run and the flag resets.
        if (wasChange && finished) {
            processDependenciesIfIsSource();
            wasChange = false;
        }
    }

    /**
     * Pulls the current widget state into the parameter. For relative mode it delegates to the
     * selected item, which for the custom item re-parses the text input.
     */
    public void validate() {
        if (isInherited()) {
            return; // value comes from the inherited parameter
        }
        if (isAbsoluteDate()) {
            parameter.value.absoluteValue = absoluteDateInput.getValue();
        } else {
            ObjectUtils.notNull(relativeDateCombo.getSelectedItem()).validateAndUpdate();
        }
    }

    @Override
    protected void updateUi() {
        if (isRelativeDate()) {
            setPlaceHolderContent(relativeDateComposite);
            updateRelativeDate(parameter.value.relativeShift);
        } else if (isAbsoluteDate()) {
            setPlaceHolderContent(absoluteDateComposite);
            updateAbsoluteDate(ObjectUtils.notNull(parameter.value.absoluteValue));
        }
    }

    private void updateUiAndFireCallback() {
        updateUi();
        callback.valueChanged();
    }

    private void updateAbsoluteDate(@NotNull Date value) {
        absoluteDateInput.setValue(value);
        // Inherited values are shown read-only. Only breaking inheritance through the menu
        // re-enables editing.
        absoluteDateInput.setEnabled(!isInherited());
    }

    private void updateRelativeDate(int newValue) {
        // A shift with no predefined item, for example 5, is shown through the custom item as
        // "+5".
        RelativeShiftSharedItem item = relativeShifts.get(newValue);
        if (item == null) {
            item = customItem;
            customItem.setValue(newValue);
        }
        relativeDateCombo.select(item);
        relativeDateCombo.setEnabled(!isInherited());
        customItem.setEnabled(!isInherited());
    }

    private boolean isAbsoluteDate() {
        return parameter.value.isAbsoluteDate();
    }

    private boolean isRelativeDate() {
        return parameter.value.isRelativeDate();
    }

}
