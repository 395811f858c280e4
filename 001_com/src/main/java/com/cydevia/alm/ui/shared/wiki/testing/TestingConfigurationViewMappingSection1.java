/*
 * Builds an editable list of rows, each pairing a test-case field combo with a defect field combo,
 * inside a section created by the owning view. setTestCaseToDefectMappingAndAllowed fills the
 * shared item lists and the parallel leftCombos and rightCombos lists, which hold one combo of
 * each kind per row. addRow, removeRow, reCreateView and getTestCaseToDefectMapping all index
 * those lists together. Every row edit changes the lists and then redraws the whole content from
 * them, reusing the existing combo widgets so their selections survive. Changes reach the view's
 * changeCallback, and the combo listener holds them back while view.ignoreChanges is set.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JComboBox.Listener;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.WidgetUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

public class TestingConfigurationViewMappingSection1 {

    /**
     * Supplies createSection, the shared ignoreChanges flag and the changeCallback that every
     * change notification goes through.
     */
    private TestingConfigurationViewImpl view;
    
    private HTMLSimpleContainer container;
    /**
     * Parallel to rightCombos: index i in both lists is row i, so every add and remove must touch
     * both lists at the same index.
     */
    private List<JComboBox<String>> leftCombos;
    private List<JComboBox<String>> rightCombos;
    /**
     * Built once per setTestCaseToDefectMappingAndAllowed call and handed to every left combo
     * created afterwards, including rows added later by addRow.
     */
    private ArrayList<ComboBoxItem<String>> leftItems;
    private ArrayList<ComboBoxItem<String>> rightItems;
    
    /**
     * These two header cells are only placed by createHeaderRow; this class never fills them.
     */
    protected HTMLSimpleContainer testCaseTypeContainer;
    protected HTMLSimpleContainer defectTypeContainer;
    private Listener listener;
    /**
     * Starts false, so combos are disabled and no plus/minus icons or add button appear until
     * enableAllInputs(true).
     */
    private boolean enabled;

    public TestingConfigurationViewMappingSection1(TestingConfigurationViewImpl viewImpl) {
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
        HTMLComposite section = view.createSection(Localization.getString("administration.testing.copyTestCaseFieldsToDefect"));
        container = new HTMLSimpleContainer();
        section.addChild(container, null);
        defectTypeContainer = new HTMLSimpleContainer();
        testCaseTypeContainer = new HTMLSimpleContainer();
    }
    
    /**
     * Each allowed-field entry becomes a combo item built from the entry's value and key.
     * testCaseAllowedFields or defectsAllowedFields may be null, which gives that side no items.
     * mapping may not be null, because its size is read. It maps a test-case field to a defect
     * field, and each entry becomes one row in iteration order.
     */
    public void setTestCaseToDefectMappingAndAllowed(LinkedHashMap<String, String> mapping, LinkedHashMap<String, String> testCaseAllowedFields, LinkedHashMap<String, String> defectsAllowedFields) {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));
        
        leftItems = new ArrayList<ComboBoxItem<String>>();
        if (testCaseAllowedFields != null) {
            for (Entry<String, String> entry : testCaseAllowedFields.entrySet()) {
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
        // The row count is passed to every row, and the add button appears only when it is zero.
        int size = mapping.size();
        composite.addChild(createHeaderRow(), null);
        createAddingButton(composite, size);
        int i = 0;
        for (Entry<String, String> entry : mapping.entrySet()) {
            composite.addChild(createMappingRow(i, size, entry), null);
            i++;
        }
        // Replaces any previous content, so rows from an earlier call are dropped along with the
        // old combo lists.
        container.setContent(composite);
    }
    
    private IHTMLWidget createHeaderRow() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout("0", null, null, true));
        // 201px is close to the 175px combo plus the 25px arrow of each mapping row, so the
        // headings sit above their columns.
        composite.addChild(testCaseTypeContainer, new RowLayout.Data(null, "width:201px;"));
        composite.addChild(defectTypeContainer, null);
        return composite;
    }

    /**
     * Creating the left combo before the right one appends both to their lists at the same index.
     */
    private IHTMLWidget createMappingRow(final int i, final int size, Entry<String, String> mapping) {
        JComboBox<String> left = createLeftCombo(mapping.getKey());
        JComboBox<String> right = createRightCombo(mapping.getValue());
        return createMappingRow(i, size, left, right);
    }
    
    /**
     * Used both for the first build and by reCreateView. The minus handler captures i, which stays
     * correct because every removal redraws all rows with fresh indices.
     */
    private IHTMLWidget createMappingRow(final int i, final int size, JComboBox<String> left, JComboBox<String> right) {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout("0", null, "table-layout:fixed;", true));
        composite.addChild(left, new RowLayout.Data(null, "width:175px;"));
        composite.addChild(new JIcon("/cydevia/ria/images/greenArrowRight.png", true),
                new RowLayout.Data(null, "width:25px;padding-top:4px;"));
        composite.addChild(right, new RowLayout.Data(null, "width:170px;"));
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
     * Appends to rightCombos, so calls must stay paired with createLeftCombo to keep the lists
     * aligned; its disabled state follows enabled at creation time.
     */
    private JComboBox<String> createRightCombo(String selected) {
        JComboBox<String> rightCombo = new JComboBox<String>(null, rightItems, 160, false, false);
        rightCombo.addListener(listener);
        handleComboSelection(rightCombo, selected);
        rightCombo.setDisabled(!enabled);
        rightCombos.add(rightCombo);
        return rightCombo;
    }
    
    private JComboBox<String> createLeftCombo(String selected) {
        JComboBox<String> leftCombo = new JComboBox<String>(null, leftItems, 160, false, false);
        handleComboSelection(leftCombo, selected);
        leftCombo.addListener(listener);
        leftCombo.setDisabled(!enabled);
        leftCombos.add(leftCombo);
        return leftCombo;
    }

    /**
     * If select fails because the value is not among the items, the method copies the items and
     * puts one extra entry first, then selects again. A null or empty value gets a "not selected"
     * placeholder with null data. Any other value gets an entry for the value itself. For example,
     * "oldField" missing from the allowed fields gives a combo listing "oldField" first, with it
     * selected.
     */
    protected static void handleComboSelection(JComboBox<String> combo, String selected) {
        // if the item was deleted from allowed list add it for displaying current value
        if (!combo.select(selected)) {
            // Adding to a new list leaves unchanged the item list the combo was given, which other
            // combos also use.
            ArrayList<ComboBoxItem<String>> items2 = new ArrayList<ComboBoxItem<String>>((List) combo.getItems());
            if (JSSharedUtil.isEmptyString(selected)) {
                items2.add(0, new ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
            } else {
                items2.add(0, new ComboBoxItem<String>(selected, selected, null, null, selected, null));
            }
            combo.setItems(items2);
            combo.select(selected);
        }
    }
    
    /**
     * Redraws from the current combo lists, so selections survive and each row gets its new index
     * and the new row count.
     */
    private void reCreateView() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));
        int size = leftCombos.size();
        composite.addChild(createHeaderRow(), null);
        createAddingButton(composite, size);
        for (int i = 0; i < size; i++) {
            composite.addChild(createMappingRow(i, size, leftCombos.get(i), rightCombos.get(i)), null);
        }
        container.setContent(composite);
    }

    private void createAddingButton(HTMLComposite composite, int size) {
        // The add button is the only way to start when no rows exist, because plus icons live on
        // rows.
        if (size == 0 && enabled) {
            composite.addChild(new JButton(Localization.getString("administration.testing.addNewMapping"), null, null, new IJSEventHandler() {

                public void handleEvent(final Event event, final Node target) {
                    addRow();
                }
            }, false, null), null);
        }
    }

    /**
     * Removes the same index from both lists, then notifies without checking ignoreChanges.
     */
    protected void removeRow(int i) {
        leftCombos.remove(i);
        rightCombos.remove(i);
        reCreateView();
        view.changeCallback.callBack();
    }

    /**
     * Refuses to add a row while the last row has an empty side. For rows ("a","x") and ("b", not
     * selected), it shows an alert and returns. With zero rows there is no check.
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
        // Suppresses listener notifications while the new combos are set up; finally resets the
        // flag even if creation throws. The single callBack after the redraw then reports the
        // change.
        try {
            view.ignoreChanges = true;
            createLeftCombo(null);
            createRightCombo(null);
        } finally {
            view.ignoreChanges = false;
        }
        
        reCreateView();
        view.changeCallback.callBack();
    }

    /**
     * Pairs the combos by index and skips rows where either side is empty. A repeated test-case
     * field overwrites the earlier value but keeps its first position, so rows ("a","x") and
     * ("a","y") give {"a":"y"}.
     */
    public LinkedHashMap<String, String> getTestCaseToDefectMapping() {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0, l = leftCombos.size(); i < l; i++) {
            String mapFrom = leftCombos.get(i).getSelectedItemData();
            String mapTo = rightCombos.get(i).getSelectedItemData();
            if (!JSSharedUtil.isEmptyString(mapFrom) && !JSSharedUtil.isEmptyString(mapTo)) {
                result.put(mapFrom, mapTo);
            }
        }
        return result;
    }
    
    /**
     * Stores the flag for combos created later and updates the existing ones. It then redraws to
     * show or hide the icons and the add button. Before any mapping is set, leftCombos is null and
     * only the flag is stored.
     */
    public void enableAllInputs(boolean enable) {
        enabled = enable;
        if (leftCombos != null) {
            for (int i = 0, l = leftCombos.size(); i < l; i++) {
                leftCombos.get(i).setDisabled(!enable);
                rightCombos.get(i).setDisabled(!enable);
            }
            reCreateView();
        }
    }

}
