/*
 * A type multiselector that adds an "all types" start item and, when enabled, an "other" end item
 * that lets the user type a free id. When "other" is picked, cloneSelectedValue remembers the
 * clone, and dataChanged2 shows and focuses a text box beside the combo. Keystrokes write into the
 * clone's id and fire a data change under a guard so dataChanged2 ignores its own echo. Adding a
 * further item fixes the typed entry by copying its id into its name.
 */
package com.cydevia.portal.js.editors.enumdesigner;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.MultiSelector;
import com.cydevia.reina.web.shared.IJSCloneable;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class WILinkRoleRuleMultiselector extends MultiSelector {

    private JTextBox valueBox;
    /**
     * Sentinel for the "other" entry; it is matched by identity in cloneSelectedValue, so only
     * this instance starts manual entry.
     */
    private JSEnumOption enterValueOption;
    /**
     * True while updateData fires its own change, so dataChanged2 skips the re-layout it would
     * otherwise do.
     */
    private boolean updateByMe;
    /**
     * The clone of the "other" option that is still being typed into; it is null when no manual
     * entry is pending.
     */
    private JSEnumOption lastClone;

    @SuppressWarnings("synthetic-access")
    public WILinkRoleRuleMultiselector() {
        super();
        showLastRowInCombo = true;
    }
    
    @Override
    protected List<JComboBox.ComboBoxItem<IJSListItem>> convertAllowedValues() {
        // With two or more items selected the "all types" choice no longer fits, so it is removed.
        // Otherwise it is created once and reused; its option has a null id, which handleAddClick
        // rejects.
        if ((model.getData() != null) && (model.getData().size() > 1)) {
            specialItemStart = null;
        } else if (specialItemStart == null) {
            JSEnumOption opt = new JSEnumOption(null, Localization.getString("definition.unspecific"), null);
            specialItemStart = new JComboBox.ComboBoxItem<IJSListItem>(Localization.getString("definition.allTypes"), //$NON-NLS-1$
                    "", "", Localization.getString("form.workitem.tooltip.allTypesAvailable"), opt, null); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return super.convertAllowedValues();
    }
    
    @Override
    protected void handleAddClick() {
        JComboBox.ComboBoxItem<IJSListItem> selectedItem = comboBox.getSelectedItem();
        // Null-id options such as the "all types" placeholder cannot be added as items; the user
        // gets an alert naming the field instead.
        if ((selectedItem != null) && (selectedItem.getData() != null) && ((JSEnumOption)selectedItem.getData()).id == null) {
            JSSharedUtil.alert(Localization.getString("form.workitem.message.multiSelectorWarningMessage",
                            model.getFieldLabel()));
            return;
        }
        List<IJSListItem> list = model.getData();
        JSEnumOption lastItem = list.size() > 0 ? (JSEnumOption)list.get(list.size()-1) : null;
        // If the last item is still the pending manual entry, its typed id becomes its display
        // name and tracking stops before the next item is added.
        if ((lastClone != null) && (lastItem == lastClone)) {
            lastClone.name = lastClone.id;
            lastClone = null;
        }
        super.handleAddClick();
        try {
            // The combo is rebuilt with the last-row display off; the finally block keeps it off
            // even if the rebuild throws.
            showLastRowInCombo = false;
            allowedValuesChanged2();
        } finally {
            showLastRowInCombo = false;
        }
    }
    
    @SuppressWarnings({ "cast", "synthetic-access" })
    @Override
    protected void createComboRow() {
        super.createComboRow();
        comboBox.setWidth(180);
        // The value box starts hidden and is shown only while manual entry is pending; both keyup
        // and change trigger updateData so each keystroke reaches the item.
        valueBox = new JTextBox("", "", false, false, 
                "Workitem-LinkRole-Multiselect-ValueBoxInvisible");
        registerChild(valueBox);
        updateValueField();
        IJSEventHandler handler = new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                updateData();
            }
        };
        valueBox.setHandler("keyup", handler, false);
        valueBox.setHandler("change", handler, false);
        registerChild(valueBox);
    }
    
    @Override
    protected void renderCombo(IHTMLJsBuilder builder) {
        // A borderless two-cell row puts the combo, bottom-aligned, beside the value box.
        builder.appendTable(0+"", 0+"", null, null);
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "vertical-align:bottom", null);
        comboBox.render(builder);
        builder.appendHTML("</td><td>");
        valueBox.render(builder);
        builder.appendHTML("</td></tr></table>");
    }
    
    private void updateData() {
        // Typing only has an effect while a manual-entry clone is pending; its id takes the box
        // text, and the guard stops dataChanged2 from reacting to this change.
        if (lastClone != null) {
            lastClone.id = valueBox.getValue();
            updateByMe = true;
            try {
                model.fireDataChanged();
            } finally {
                updateByMe = false;
            }
        }
    }
    
    private void updateValueField() {
        // The box is set only when the model data is itself a JSEnumOption and its id differs from
        // the current text.
        if ((model.getData() != null) && (model.getData() instanceof JSEnumOption)) {
            String value = ((JSEnumOption)model.getData()).id;
            if (!valueBox.getValue().equals(value)) {
                valueBox.setValue(value);
            }
        }
    }

    public void allowManualEnter() {
        enterValueOption = new JSEnumOption();
        enterValueOption.name = Localization.getString("dialog.enumerate.label.other")+Localization.getString("definition.colon");
        // A non-null id lets the "other" entry pass the null-id check in handleAddClick.
        enterValueOption.id = "__other";
        // Used as the combo's end item; until this method runs, enterValueOption is null and
        // dataChanged2 skips all value-box handling.
        specialItemEnd = new JComboBox.ComboBoxItem<IJSListItem>(enterValueOption.name, "", null, null, 
                enterValueOption, null);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void dataChanged2() {
        if (updateByMe) {
            return;
        }
        super.dataChanged2();
        if ((valueBox != null) && (comboBox != null) && (model.getData() != null) 
                && (enterValueOption != null)) {
            List<IJSListItem> list = model.getData();
            JSEnumOption lastItem = list.size() > 0 ? (JSEnumOption)list.get(list.size()-1) : null;
            // The manual-entry clone is the newest item, so the box is shown and the combo
            // narrowed from 180 to 60 in single-edit mode to make room.
            if ((lastClone != null) && (lastItem == lastClone)) {
                valueBox.setCssClass("Workitem-LinkRole-Multiselect-ValueBoxVisible");
                if (!isMultiEdit) { //bigger combo (less size of the valuebox)
                    comboBox.setWidth(60);
                }
                //force focus to valuebox
                if (JSUtil.isMSIE) {
                    // On Internet Explorer focus is set after a 500 ms timeout; other browsers get
                    // focus at once.
                    JSContext.setJSTimeout(new IJSCallback() {
                        public void callBack() {
                            JSUtil.focusInputElement(valueBox.getJDOM());
                        }
                    }, 500);
                } else {
                    JSUtil.focusInputElement(valueBox.getJDOM());
                }
            } else {
                valueBox.setCssClass("Workitem-LinkRole-Multiselect-ValueBoxInvisible");
                if (!isMultiEdit) { //reset the combo width
                    comboBox.setWidth(180);
                }
                if (!updateByMe) {
                    updateValueField();
                }
            }
        }
    }
    
    @Override
    protected IJSListItem cloneSelectedValue(IJSCloneable selectedValue) {
        JSEnumOption result = (JSEnumOption)super.cloneSelectedValue(selectedValue);
        // Only the exact "other" instance marks the clone as pending; any other selection clears
        // the pending clone.
        if (selectedValue == enterValueOption) {
            lastClone = result;
        } else {
            lastClone = null;
        }
        return result;
    }

}
