/*
 * Builds an editable list of rows, each mapping a test-run field to a defect field with a "copy to
 * existing" checkbox, inside a section created by the owning view.
 * setTestRunToDefectMappingAndAllowed fills the shared item lists and three parallel lists:
 * leftCombos, rightCombos and checkBoxes, one entry per row. addRow, removeRow, reCreateView and
 * getTestRunToDefectMapping index them together. Every edit changes the lists and redraws all rows
 * from them, reusing the widgets so their state survives. Combo and checkbox changes reach the
 * view's changeCallback unless view.ignoreChanges is set, and combo selection uses
 * TestingConfigurationViewMappingSection1.handleComboSelection.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.shared.wiki.testing.TestingConfigurationModel.MappingElement;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JComboBox.Listener;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.WidgetUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

public class TestingConfigurationViewMappingSection2  {
    
    /**
     * Supplies createSection, the shared ignoreChanges flag and the changeCallback that every
     * change notification goes through.
     */
    private TestingConfigurationViewImpl view;
    
    private HTMLSimpleContainer container;
    /**
     * leftCombos, rightCombos and checkBoxes are parallel: index i in each is row i, so every add
     * and remove must touch all three at the same index.
     */
    private List<JComboBox<String>> leftCombos;
    private List<JComboBox<String>> rightCombos;
    private ArrayList<JSCheckBox> checkBoxes;
    
    /**
     * Rebuilt on each setTestRunToDefectMappingAndAllowed call and given to every combo created
     * afterwards, including rows added by addRow.
     */
    private ArrayList<ComboBoxItem<String>> leftItems;
    private ArrayList<ComboBoxItem<String>> rightItems;
    
    /**
     * Only placed in the header row by createHeaderRow; this class never fills it.
     */
    protected HTMLSimpleContainer defectTypeContainer;
    
    private Listener listener;

    /**
     * Starts false, so combos are disabled, checkboxes read-only and no icons or add button appear
     * until enableAllInputs(true).
     */
    private boolean enabled;
    
    public TestingConfigurationViewMappingSection2(TestingConfigurationViewImpl viewImpl) {
        this.view = viewImpl;
        // One listener shared by all combos; it forwards selection changes unless the view is
        // suppressing them.
        listener = new Listener() {
            
            @Override
            public void selectionChanged() {
                if (!view.ignoreChanges) {
                    view.changeCallback.callBack();
                }
            }
            
            @Override
            public void openChanged() {
                // no op
            }
        };
        
        // The section is created once per instance; later redraws replace only the content of
        // container.
        HTMLComposite section = view.createSection(Localization.getString("administration.testing.copyTestRunFieldsToDefect"));
        container = new HTMLSimpleContainer();
        section.addChild(container, null);
        
        defectTypeContainer = new HTMLSimpleContainer();
    }
    
    /**
     * Each allowed-field entry becomes a combo item built from the entry's value and key. A null
     * allowed-field map gives that side no items. mapping may not be null, because its size is
     * read. Each MappingElement becomes one row in list order, seeding the left combo, right combo
     * and checkbox from from, to and forExisting.
     */
    public void setTestRunToDefectMappingAndAllowed(List<MappingElement> mapping, LinkedHashMap<String, String> testrunAllowedFields, LinkedHashMap<String, String> defectsAllowedFields) {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));

        leftItems = new ArrayList<ComboBoxItem<String>>();
        if (testrunAllowedFields != null) {
            for (Entry<String, String> entry : testrunAllowedFields.entrySet()) {
                leftItems.add(new ComboBoxItem<String>(entry.getValue(), entry.getKey(), null, null, entry.getKey(), null));
            }
        }
        rightItems = new ArrayList<ComboBoxItem<String>>();
        if (defectsAllowedFields != null) {
            for (Entry<String, String> entry : defectsAllowedFields.entrySet()) {
                rightItems.add(new ComboBoxItem<String>(entry.getValue(), entry.getKey(), null, null, entry.getKey(), null));
            }
        }

        leftCombos = new ArrayList<JComboBox<String>>();
        rightCombos = new ArrayList<JComboBox<String>>();
        checkBoxes = new ArrayList<JSCheckBox>();
        int size = mapping.size();
        composite.addChild(createHeaderRow(), null);
        // The add button appears only when there are no rows.
        createAddingButton(composite, size);
        int i = 0;
        for (MappingElement entry : mapping) {
            composite.addChild(createMappingRow(i, size, entry), null);
            i++;
        }
        // Replaces any earlier content, dropping rows from a previous call together with the old
        // lists.
        container.setContent(composite);
    }

    /**
     * Header columns: the test-run label at 201px, the defect cell at 165px and the
     * copy-to-existing label with its tooltip.
     */
    private IHTMLWidget createHeaderRow() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout("0", null, null, true));
        composite.addChild(new HTMLTextWidget(JSSharedUtil.getFieldLabel("TestRun", null)), new RowLayout.Data(null, "width:201px;"));
        composite.addChild(defectTypeContainer, new RowLayout.Data(null, "width:165px;"));
        HTMLTextWidget lb = new HTMLTextWidget(Localization.getString("administration.testing.copyToExisting"));
        lb.setTooltip(Localization.getString("administration.testing.copyToExistingTooltip"));
        composite.addChild(lb, null);
        return composite;
    }

    /**
     * Creating left, then right, then the checkbox appends one entry to each list, keeping all
     * three aligned.
     */
    private IHTMLWidget createMappingRow(final int i, final int size, MappingElement mapping) {
        JComboBox<String> left = createLeftCombo(mapping.from);
        JComboBox<String> right = createRightCombo(mapping.to);
        JSCheckBox cb = createCheckBox(mapping.forExisting);
        return createMappingRow(i, size, left, right, cb);
    }
    
    /**
     * Used for the first build and by reCreateView. The minus handler captures i, which stays
     * valid because every removal redraws all rows with fresh indices.
     */
    private IHTMLWidget createMappingRow(final int i, final int size, JComboBox<String> left, JComboBox<String> right, JSCheckBox cb) {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout("0", null, "table-layout:fixed;", true));
        composite.addChild(left, new RowLayout.Data(null, "width:175px;"));
        composite.addChild(new JIcon("/cydevia/ria/images/greenArrowRight.png", true),
                new RowLayout.Data(null, "width:25px;padding-top:4px;"));
        composite.addChild(right, new RowLayout.Data(null, "width:170px;"));
        // The checkbox column sits after the defect combo, under the copy-to-existing header
        // label.
        composite.addChild(cb, new RowLayout.Data(null, "width:55px;padding-left:25px;padding-top:4px;"));
        if (enabled) {
            WidgetUtil.createPlusMinusIcons(i, size, true, null, null, composite,
                    new RowLayout.Data(null, "width:12px;padding-top:4px;"), new WidgetUtil.Factory() {
                        public IHTMLJsWidget createSeparator() {
                            return null;
                        }
                        public IJSEventHandler createPlusHandler() {
                            return new IJSEventHandler() {
                                public void handleEvent(Event event, Node target) {
                                    addRow();
                                }
                            };
                        }
                        public IJSEventHandler createMinusHandler() {
                            return new IJSEventHandler() {
                                public void handleEvent(Event event, Node target) {
                                    removeRow(i);
                                }
                            };
                        }
                    });
        }
        composite.addChild(new HTMLSimpleContainer(), null);
        return composite;
    }
    
    /**
     * Appends to rightCombos, so calls must stay paired with createLeftCombo and createCheckBox;
     * its disabled state follows enabled at creation time.
     */
    private JComboBox<String> createRightCombo(String selected) {
        JComboBox<String> rightCombo = new JComboBox<String>(null, rightItems, 160, false, false);
        rightCombo.addListener(listener);
        TestingConfigurationViewMappingSection1.handleComboSelection(rightCombo, selected);
        rightCombo.setDisabled(!enabled);
        rightCombos.add(rightCombo);
        return rightCombo;
    }
    
    private JComboBox<String> createLeftCombo(String selected) {
        JComboBox<String> leftCombo = new JComboBox<String>(null, leftItems, 160, false, false);
        TestingConfigurationViewMappingSection1.handleComboSelection(leftCombo, selected);
        leftCombo.addListener(listener);
        leftCombo.setDisabled(!enabled);
        leftCombos.add(leftCombo);
        return leftCombo;
    }

    /**
     * The checkbox reports value changes itself, with the same ignoreChanges gate as the combos.
     * It follows enabled through read-only rather than disabled.
     */
    private JSCheckBox createCheckBox(boolean checked) {
        JSCheckBox checkBox = new JSCheckBox(null, checked, false);
        checkBox.setTooltip(Localization.getString("administration.testing.copyToExistingTooltip"));
        checkBox.setValueChangedCallback(new IJSCallback() {
            public void callBack() {
                if (!view.ignoreChanges) {
                    view.changeCallback.callBack();
                }
            }
        });
        checkBox.setReadOnly(!enabled);
        checkBoxes.add(checkBox);
        return checkBox;
    }

    /**
     * Redraws from the current lists, so row widgets keep their state and each row gets its new
     * index and the new row count.
     */
    private void reCreateView() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));
        int size = leftCombos.size();
        composite.addChild(createHeaderRow(), null);
        createAddingButton(composite, size);
        for (int i = 0; i < size; i++) {
            composite.addChild(createMappingRow(i, size, leftCombos.get(i), rightCombos.get(i), checkBoxes.get(i)), null);
        }
        container.setContent(composite);
    }

    private void createAddingButton(HTMLComposite composite, int size) {
        if (size == 0 && enabled) {
            composite.addChild(new JButton(Localization.getString("administration.testing.addNewMapping"), null, null, new IJSEventHandler() {

                public void handleEvent(final Event event, final Node target) {
                    addRow();
                }
            }, false, null), null);
        }
    }

    /**
     * Removes the same index from all three lists, then notifies without checking ignoreChanges.
     */
    protected void removeRow(int i) {
        leftCombos.remove(i);
        rightCombos.remove(i);
        checkBoxes.remove(i);
        reCreateView();
        view.changeCallback.callBack();
    }

    /**
     * Refuses to add a row while the last row has an empty combo; the checkbox state does not
     * matter. With zero rows there is no check.
     */
    protected void addRow() {
        if (leftCombos.size() > 0) {
            String leftSelectedItem = leftCombos.get(leftCombos.size() - 1).getSelectedItemData();
            String rightSelectedItem = rightCombos.get(rightCombos.size() - 1).getSelectedItemData();
            if (JSSharedUtil.isEmptyString(leftSelectedItem) || JSSharedUtil.isEmptyString(rightSelectedItem)) {
                JSSharedUtil.alert(Localization.getString("dialog.customizeQueries.fillRequiredFields"));
                return;
            }
        }
        // Notifications are suppressed while the new widgets are set up, and finally clears the
        // flag even on failure. One callBack after the redraw reports the added row, which has no
        // fields chosen and an unchecked box.
        try {
            view.ignoreChanges = true;
            createLeftCombo(null);
            createRightCombo(null);
            createCheckBox(false);
        } finally {
            view.ignoreChanges = false;
        }
        
        reCreateView();
        view.changeCallback.callBack();
    }

    /**
     * Builds one MappingElement per row and keeps only those with both fields chosen. Because the
     * result is a list, repeated fields are kept in row order. Rows ("a","x",checked) and ("a",
     * not selected, unchecked) give a single element: from "a", to "x", forExisting true.
     */
    public List<MappingElement> getTestRunToDefectMapping() {
        List<MappingElement> result = new ArrayList<MappingElement>();
        for (int i = 0, l = leftCombos.size(); i < l; i++) {
            MappingElement element = new MappingElement();
            element.from = leftCombos.get(i).getSelectedItemData();
            element.to = rightCombos.get(i).getSelectedItemData();
            element.forExisting = checkBoxes.get(i).isChecked();
            if (!JSSharedUtil.isEmptyString(element.from) && !JSSharedUtil.isEmptyString(element.to)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Stores the flag for widgets created later and updates the combos and checkboxes already
     * made. It then redraws to show or hide the icons and the add button. Before any mapping is
     * set, leftCombos is null and only the flag is stored.
     */
    public void enableAllInputs(boolean enable) {
        enabled = enable;
        if (leftCombos != null) {
            for (int i = 0, l = leftCombos.size(); i < l; i++) {
                leftCombos.get(i).setDisabled(!enable);
                rightCombos.get(i).setDisabled(!enable);
                checkBoxes.get(i).setReadOnly(!enable);
            }
            reCreateView();
        }
    }

}
