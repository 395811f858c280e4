/*
 * Lets the user pick several link roles from a combo box whose items carry checkboxes, holding the
 * choice in rolesToSelect, where null means any role. The choice round-trips through the URL hash
 * as a comma-separated list and callers read it with getRoles; the query text is never changed.
 * setProjectId fetches the project's roles asynchronously, showing a loading item meanwhile, and
 * dataLoaded rebuilds the items and reapplies the prior choice. Checkbox toggles and item clicks
 * both write rolesToSelect, after which the checkboxes and combo text are resynced from it.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QPComponentTreeRole extends HTMLJsContainerWidget implements IQPComponent {

    /**
     * Combo whose text is built from the role selection rather than from a single chosen item;
     * each item with non-null data shows a checkbox.
     */
    private class MyComboBox extends JComboBox<String> {

        /**
         * Checkboxes cached by role id in insertion order, created lazily when an item is first
         * rendered.
         */
        private LinkedHashMap<String, JSCheckBox> itemCheckBoxes = new LinkedHashMap<String, JSCheckBox>();
        /**
         * True while updateCheckboxes sets boxes from code, so those changes are not read back as
         * user input.
         */
        private boolean ignoreChekboxChange;
        private IJSCallback changeCallback = new IJSCallback() {
            @Override
            public void callBack() {
                if (ignoreChekboxChange) {
                    return;
                }
                handleCheckboxChange();
            }
        };

        private MyComboBox(final String name, List<? extends Item<String>> items, int width, boolean editable, boolean editValueMode) {
            super(name, items, width, editable, editValueMode);
        }

        /**
         * Rebuilds the selection from scratch by walking the items in list order, so the order
         * follows the items, not the clicks. For roles A, B, C with C then B checked the result is
         * [B, C]; with none checked it becomes null, meaning any role.
         */
        protected void handleCheckboxChange() {
            rolesToSelect = new ArrayList<String>();
            List<? extends Item<String>> items = getItems();
            for (Item<String> element : items) {
                ComboBoxItem<String> item = (ComboBoxItem<String>) element;
                String role = item.getData();
                if (role != null) {
                    JSCheckBox checkBox = itemCheckBoxes.get(role);
                    if (checkBox != null && checkBox.isChecked()) {
                        rolesToSelect.add(role);
                    }
                }
            }
            if (rolesToSelect.size() == 0) {
                rolesToSelect = null;
            }
            updateComboText();
        }

        /**
         * Joins role labels with ", ", or uses the any-role text when nothing is selected; the
         * same string becomes the tooltip. For [B, C] labeled "Beta" and "Gamma" it shows "Beta,
         * Gamma".
         */
        private void updateComboText() {
            String result = "";
            if (rolesToSelect != null) {
                boolean first = true;
                for (String role : rolesToSelect) {
                    if (first) {
                        first = false;
                    } else {
                        result += ", ";
                    }
                    result += getRoleLabel(role);
                }
            } else {
                result = Localization.getString("form.query.tree.anyRole");
            }
            textbox.setValue(result);
            this.setTooltip(result);
        }

        /**
         * Empty, like the next three overrides: the combo text is set only by updateComboText.
         */
        @Override
        protected void updateAfterSelect(ComboBoxItem<String> selectedItem, int textWidth) {
        }

        @Override
        public void setValue(String value) {
        }

        @Override
        protected void renderItemIcon(IHTMLJsBuilder builder, ComboBoxItem<String> itemI) {
            ComboBoxItem<String> item = itemI;
            if (item.getData() == null) {
                return;
            }
            // Reusing the cached checkbox on later renders keeps its checked state; a new one
            // starts from isSelected and has its click bubbling cancelled.
            JSCheckBox checkBox = itemCheckBoxes.get(item.getData());
            if (checkBox == null) {
                checkBox = new JSCheckBox(null, isSelected(item.getData()), false);
                checkBox.setCancelBubble(true);
                itemCheckBoxes.put(item.getData(), checkBox);
                registerChild(checkBox);
                checkBox.setValueChangedCallback(changeCallback);
            }
            checkBox.render(builder);
        }

        @Override
        protected void handleTextboxChange() {
        }

        @Override
        protected void handleItemClick(ComboBoxItem<String> itemI) {
            ComboBoxItem<String> item = itemI;

            // A row click replaces any multi-selection with just that role; the item with null
            // data clears the selection to any role.
            String role = item.getData();
            if (role == null) {
                rolesToSelect = null;
            } else {
                rolesToSelect = new ArrayList<String>();
                rolesToSelect.add(role);
            }
            updateCheckboxes();
        }

        public void updateCheckboxes() {
            // The flag keeps changeCallback from calling handleCheckboxChange while boxes are
            // being set; the finally block clears it even if setChecked throws.
            try {
                ignoreChekboxChange = true;
                for (String role : itemCheckBoxes.keySet()) {
                    JSCheckBox checkBox = itemCheckBoxes.get(role);
                    if (checkBox == null) {
                        continue;
                    }
                    checkBox.setChecked(isSelected(role));
                }
            } finally {
                ignoreChekboxChange = false;
            }
            updateComboText();
        }
    }

    private final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));

    private MyComboBox combo;
    /**
     * Project of the latest role request; compared with replies so a late answer for an earlier
     * project is dropped.
     */
    private Object loadedForProjectId;
    private ArrayList<String> rolesToSelect;
    /**
     * Set only after a reply for loadedForProjectId has been applied.
     */
    private boolean dataLoaded;
    /**
     * Role id to display label; null until roles have loaded.
     */
    private Map<String, String> roleLabels;

    public QPComponentTreeRole() {
        List<JComboBox.ComboBoxItem<String>> items = createStandartItems();

        combo = new MyComboBox("treeDirectionRole", items, 170, false, false);
        registerChild(combo);
    }

    /**
     * Falls back to the raw id while labels are unloaded or for an id the project does not list,
     * for example one taken from the URL hash.
     */
    public String getRoleLabel(final String role) {
        if (roleLabels != null) {
            String label = roleLabels.get(role);
            if (label != null) {
                return label;
            }
        }
        return role;
    }

    protected boolean isSelected(final String role) {
        if (rolesToSelect != null && rolesToSelect.contains(role)) {
            return true;
        }
        return false;
    }

    @Override
    public String getURLHashParam() {
        // Null stands for any role; [parent, child] gives "parent,child".
        if (rolesToSelect == null) {
            return null;
        }
        return JSSharedUtil.join(rolesToSelect, ",");
    }

    @Override
    public void setURLHashParam(String value) {
        // Each entry is trimmed and blank ones dropped: " a, ,b " yields [a, b], while ",," or ""
        // leaves null. Ids not among the items are kept as given.
        rolesToSelect = null;
        if (value != null && value.length() > 0) {
            rolesToSelect = new ArrayList<String>();
            for (String roleText : value.split(",")) {
                String trimmed = roleText;
                if (trimmed != null) {
                    trimmed = trimmed.trim();
                    if (trimmed.length() > 0) {
                        rolesToSelect.add(trimmed);
                    }
                }
            }
            if (rolesToSelect.size() == 0) {
                rolesToSelect = null;
            }
        }
        // Syncs the checkboxes and the combo text to the parsed selection.
        combo.updateCheckboxes();
    }

    public String getDefaultValue() {
        return "all";
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        combo.render(builder);
    }

    @Override
    public Element getJDOM() {
        return combo.getJDOM();
    }

    @Override
    public void addQueryParts(List<String> parts) {

        // intentionally does not change the query
    }

    public ArrayList<String> getRoles() {
        // Returns a copy so callers cannot change the held selection; null still means any role.
        if (rolesToSelect == null) {
            return null;
        }
        ArrayList<String> result = new ArrayList<String>();
        result.addAll(rolesToSelect);
        return result;
    }

    public void setProjectId(final String projectId) {
        // Skips reloading only when a finished load exists for the same project; a still-pending
        // request for it is issued again.
        if (dataLoaded) {
            if (JSSharedUtil.areEqual(loadedForProjectId, projectId)) {
                return;
            }
        }
        loadedForProjectId = projectId;

        List<JComboBox.ComboBoxItem<String>> items = createStandartItems();
        // Until the reply arrives the list shows the any-role item plus a loading entry, and
        // labels fall back to raw ids.
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.loadingBig"), "all", null, null, null, null));
        combo.setItems(items);

        dataLoaded = false;
        roleLabels = null;
        service.getWorkitemLinkRoles(projectId, new RPCRegisteredCallback<ArrayList<JSEnumOption>>() {

            @Override
            public void callback(ArrayList<JSEnumOption> result) {
                // A reply arriving after the widget was detached is ignored.
                if (!isRegisteredWithParents()) {
                    return;
                }
                // If the project changed from A to B before A's reply came, that reply fails this
                // check and is discarded.
                if (JSSharedUtil.areEqual(loadedForProjectId, projectId)) {
                    dataLoaded(result);
                }
            }
        });
    }

    private void dataLoaded(final ArrayList<JSEnumOption> roles) {
        dataLoaded = true;
        // The selection is serialized before the items are replaced and reapplied afterwards; the
        // reapply reruns updateCheckboxes, so the text now shows labels instead of ids.
        String param = getURLHashParam();

        roleLabels = new LinkedHashMap<String, String>();

        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        items.addAll(createStandartItems());
        for (JSEnumOption element : roles) {
            roleLabels.put(element.id, element.getLabel());
            items.add(new JComboBox.ComboBoxItem<String>(element.getLabel(), element.id, null, null, element.id, null));
        }
        combo.setItems(items);

        setURLHashParam(param);
    }

    /**
     * Returns a new list each call because callers append role or loading items to it.
     */
    private List<JComboBox.ComboBoxItem<String>> createStandartItems() {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.tree.anyRole"), "all", null, null, null, null));
        return items;
    }

}
