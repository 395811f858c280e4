/*
 * Filters test runs by execution date through a combo whose hash value is a day count. The preset
 * entries are all dates (-1), today (1), last 7 days and last 30 days. Any other integer from the
 * URL becomes a single CUSTOM "last X days" entry, placed in ascending order among the presets.
 * addQueryParts turns every selection except all dates into an "executed in N days" query clause.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.reina.web.js.widgets.ComponentComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class QPComponentExecutionDate extends ComponentComboBox<QPComponentExecutionDate.ExecutionDate> implements IQPComponent {

    /**
     * Each constant's getValue is both its hash value and its day count; -1 stands for no date
     * restriction.
     */
    public static enum ExecutionDate {
        ALL {
            @Override
            public String getLabel() {
                return Localization.getString("form.query.allDates");
            }

            @Override
            public int getValue() {
                return -1;
            }
        },
        TODAY {
            @Override
            public String getLabel() {
                return Localization.getString("form.testrun.filterByExecutionDate.today");
            }

            @Override
            public int getValue() {
                return 1;
            }
        },
        LAST7 {
            @Override
            public String getLabel() {
                return Localization.getString("form.testrun.filterByExecutionDate.last7days");
            }

            @Override
            public int getValue() {
                return 7;
            }
        },
        LAST30 {
            @Override
            public String getLabel() {
                return Localization.getString("form.testrun.filterByExecutionDate.last30days");
            }

            @Override
            public int getValue() {
                return 30;
            }
        },
        CUSTOM {
            @Override
            public String getLabel() {
                return null;
            }

            @Override
            public int getValue() {
                return 0;
            }
        };
        /* Note: CUSTOM is temporary item. When user selects the item based on user input then the selected item is replaced by corresponding new CUSTOM. */

        public abstract String getLabel();

        public abstract int getValue();
    }

    public QPComponentExecutionDate() {
        super("", new ArrayList<JComboBox.ComboBoxItem<QPComponentExecutionDate.ExecutionDate>>(), 100, false, false);
        buildComboItems();
    }

    private void buildComboItems() {
        List<JComboBox.ComboBoxItem<ExecutionDate>> items = new ArrayList<JComboBox.ComboBoxItem<ExecutionDate>>();

        for (ExecutionDate date : ExecutionDate.values()) {
            // CUSTOM is left out because its label is null; it only appears through
            // addValueToCorrectPosition.
            if (date != ExecutionDate.CUSTOM) {
                items.add(new JComboBox.ComboBoxItem<ExecutionDate>(date.getLabel(), date.getValue() + "", null, null, date, null));
            }
        }

        setItems(items);
    }

    @Override
    public String getURLHashParam() {
        JComboBox.ComboBoxItem<ExecutionDate> selectedItem = getSelectedItem();
        // With nothing selected, reports all dates ("-1").
        return selectedItem != null ? selectedItem.getValue() : ExecutionDate.ALL.getValue() + "";
    }

    @Override
    public void setURLHashParam(String value) {
        if (value != null && !value.isEmpty()) {
            // selectByValue returns false when no entry has this value; the value is then inserted
            // as a custom entry and selected on the next line.
            if (!selectByValue(value)) {
                addValueToCorrectPosition(value);
            }
            selectByValue(value);
        } else {
            selectByValue(ExecutionDate.ALL.getValue() + "");
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void addValueToCorrectPosition(String value) {
        Integer iValue = JSSharedUtil.tryParseInt(value);

        // A non-integer value selects all dates and changes nothing, so the selectByValue after
        // this call finds no match again.
        if (iValue == null) {
            selectByValue(ExecutionDate.ALL.getValue() + "");
            return;
        }

        // The raw List cast gives a typed view of the combo's items.
        List<JComboBox.ComboBoxItem<ExecutionDate>> items = (List<JComboBox.ComboBoxItem<ExecutionDate>>) (List) getItems();

        // At most one custom entry exists at a time; any earlier one is dropped before the new one
        // is inserted.
        removeCustomValue(items);

        // Inserts before the first entry with a larger day count, or appends after the last one.
        // With presets -1, 1, 7, 30: "14" lands between 7 and 30, "0" between -1 and 1, "-5"
        // before -1, and "45" at the end.
        for (int i = 0; i < items.size(); i++) {
            ExecutionDate data = items.get(i).getData();

            if (iValue < data.getValue()) {
                items.add(i,
                        new JComboBox.ComboBoxItem<ExecutionDate>(Localization.getString("form.testrun.filterByExecutionDate.lastXdays", value), value, null, null, ExecutionDate.CUSTOM, null));
                break;
            } else if (i == items.size() - 1) {
                items.add(new JComboBox.ComboBoxItem<ExecutionDate>(Localization.getString("form.testrun.filterByExecutionDate.lastXdays", value), value, null, null, ExecutionDate.CUSTOM, null));
                break;
            }
        }

        setItems(items);
    }

    private void removeCustomValue(List<JComboBox.ComboBoxItem<ExecutionDate>> items) {
        for (int i = 0; i < items.size(); i++) {
            ExecutionDate data = items.get(i).getData();

            if (data == ExecutionDate.CUSTOM) {
                items.remove(i);
                break;
            }
        }
    }

    @Override
    public void addQueryParts(List<String> parts) {
        String date = getDate();

        // Compares strings, so only the exact text "-1" means no clause. For example, a custom
        // "14" adds queryExecutedIn(14).
        if (!date.equals(ExecutionDate.ALL.getValue() + "")) {
            parts.add(JSTestRun.queryExecutedIn(Integer.valueOf(date)));
        }
    }

    private String getDate() {
        JComboBox.ComboBoxItem<ExecutionDate> selectedItem = getSelectedItem();

        // A custom entry carries its own day count in the item value, because the CUSTOM
        // constant's value is always 0.
        return selectedItem.getData() == ExecutionDate.CUSTOM ? selectedItem.getValue() : selectedItem.getData().getValue() + "";
    }
}
