/*
 * Adds a free-entry choice to a priority selector: when that one option is picked, a text box
 * beside the combo appears and whatever is typed is stored in that option's priorityValue.
 * createModel must run first, because it builds the enterValueOption sentinel and the end-of-list
 * item that the other methods rely on. createCombo then adds the text box and wires its typing to
 * updateData. dataChanged2 shows or hides the box and resizes the combo, depending on whether the
 * model data is that sentinel.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSPriorityOption;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSPriorityEditor extends JSSelector<JSPriorityOption> {
    
    /**
     * Creates the CSS bundle on the first call and injects its stylesheet once; later calls from
     * any instance reuse the static CSSB.
     */
    public static final JSPriorityEditor.CSS css2() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    @Override
    protected void createCombo() {
        super.createCombo();
        
        // The box starts hidden; dataChanged2 makes it visible only when the sentinel option is
        // selected.
        valueBox = new JTextBox("", "", false, false, css2().ValueBoxInvisible());
        registerChild(valueBox);
        
        // Seeds the box from the current data's priorityValue before any typing happens.
        updateValueField();
        
        IJSEventHandler handler = new IJSEventHandler() {
            public void handleEvent(Event event, Node source) {
                updateData();
            }
        };
        // Handling both keyup and change pushes each keystroke to the model, not only the final
        // value on blur.
        valueBox.setHandler("keyup", handler, false);
        valueBox.setHandler("change", handler, false);
        registerChild(valueBox);
    }
    
    @Override
    protected void renderCombo(IHTMLJsBuilder builder) {
        // In multi-edit the table stretches to full width; otherwise the combo's width is set
        // explicitly in dataChanged2 and updateComboSelection.
        builder.appendTable("0", "0", null, isMultiEdit ? "width:100%" : null);
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, isMultiEdit ? "width:100%;vertical-align:bottom" : "vertical-align:bottom", null);
        comboBox.render(builder);
        builder.appendHTML("</td><td>");
        valueBox.render(builder);
        builder.appendHTML("</td></tr></table>");
    }
    
    /**
     * Writes the text into the shared sentinel object rather than replacing the model data, then
     * fires a change. The inherited updateByMe flag is raised only while that fires, and the
     * finally block clears it even if a listener throws.
     */
    private void updateData() {
        enterValueOption.priorityValue = valueBox.getValue();
        updateByMe = true;
        try {
            model.fireDataChanged();
        } finally {
            updateByMe = false;
        }
    }
    
    /**
     * Does nothing when the model has no data; otherwise the box is only rewritten when its text
     * differs from priorityValue.
     */
    private void updateValueField() {
        if (model.getData() != null) {
            String value = model.getData().priorityValue;
            if (!valueBox.getValue().equals(value)) {
                valueBox.setValue(value);
            }
        }
    }
    
    @Override
    protected void deactivate() {
        super.deactivate();
        if (valueBox != null) {
            valueBox.setCssClass(css2().ValueBoxInvisible());
        }
    }
    
    /**
     * Hides the box and restores the 150 width before the superclass applies the new selection.
     */
    @Override
    protected void updateComboSelection() {
        if (valueBox != null) {
            valueBox.setCssClass(css2().ValueBoxInvisible());
        }
        if (!isMultiEdit) {
            comboBox.setWidth(150);
        }
        super.updateComboSelection();
    }

    /**
     * A fresh sentinel is built on each call, so the identity checks in dataChanged2 and
     * canBeDeactivated refer to the latest one. Its label is the localized prompt plus a colon,
     * and it is appended as the combo's last item.
     */
    @SuppressWarnings("hiding")
    @Override
    public JSEditorModel<JSPriorityOption> createModel(JSPriorityOption data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        JSEditorModel<JSPriorityOption> editorModel = super.createModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        enterValueOption = new JSPriorityOption();
        enterValueOption.name = Localization.getString("dialog.import.setField.enterFloatValue") + Localization.getString("definition.colon"); //$NON-NLS-1$
        specialItemEnd = new JComboBox.ComboBoxItem<JSPriorityOption>(enterValueOption.name,"", null, null, enterValueOption, null); //$NON-NLS-1$
        return editorModel;
    }
    
    /**
     * Checks identity, not equality. When the sentinel is selected outside multi-edit, the combo
     * shrinks from 150 to 110 to leave room for the now-visible box, which gets focus. On MSIE the
     * focus is deferred by 500 ms through a timeout.
     */
    @Override
    protected void dataChanged2() {
        super.dataChanged2();
        if ((valueBox != null) && (comboBox != null)) {
            if (model.getData() == enterValueOption) {
                valueBox.setCssClass(css2().ValueBoxVisible());
                if (!isMultiEdit) {
                    comboBox.setWidth(110);
                }
                if (JSUtil.isMSIE) {
                    JSContext.setJSTimeout(new IJSCallback() {
                        public void callBack() {
                            valueBox.focus();
                        }
                    }, 500);
                } else {
                    valueBox.focus();
                }
            } else {
                valueBox.setCssClass(css2().ValueBoxInvisible());
                if (!isMultiEdit) {
                    comboBox.setWidth(150);
                }
                updateValueField();
            }
        }
    }

    /**
     * Deactivation is refused while the sentinel is selected, so the visible box stays in place
     * during entry.
     */
    @Override
    public boolean canBeDeactivated() {
        if (super.canBeDeactivated() && model.getData() != enterValueOption) {
            return true;
        }
        return false;
    }
    
    public interface CSS extends CssResource {
        String ValueBoxVisible();
        String ValueBoxInvisible();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSPriorityEditor.css")
        CSS css();
    }
    
    /**
     * Static, so all editors share the one lazily created bundle.
     */
    private static CssBundle CSSB;
    private JTextBox valueBox;
    private JSPriorityOption enterValueOption;

}
