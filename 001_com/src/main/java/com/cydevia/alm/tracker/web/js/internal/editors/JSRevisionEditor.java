/*
 * Edits a single revision value using a combo of fixed choices, a text box for a revision name and
 * a revision picker, rendered side by side in one table row. createModel rebuilds the combo items
 * and then creates all widgets, so it must run before render or hide. Choosing head or current
 * writes that item's data to the model and hides the box. Choosing the specific-revision item
 * shows the box, and typed text or a picked revision becomes the model data. The combo width
 * switches between 85 and 115 as the box appears or disappears.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSRevisionPicker;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSingleEditor;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSRevisionEditor extends JSSingleEditor<JSRevision> {
    
    public interface CSS extends CssResource {
        String ComboClass();
        String ValueBoxVisible();
        String ValueBoxInvisible();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSRevisionEditor.css")
        CSS css();
    }
    
    private static CssBundle CSSB;
    /**
     * Item value keys that selectionChanged2 uses to tell the fixed choices from the
     * specific-revision item.
     */
    private static final String TYPE_HEAD = "head";
    private static final String TYPE_CURRENT = "curr";
    private static final String TYPE_SPEC = "spec";
    private JTextBox valueBox;
    private JComboBox<JSRevision> comboBox;
    /**
     * Combo items, cleared and refilled on each createModel; the specific-revision item is always
     * last.
     */
    private List specialItemsEnd;
    /**
     * Holds the revision most recently typed, picked or loaded; canBeDeactivated compares the
     * model data to it by identity.
     */
    private JSRevision enterValue;
    private JSRevisionPicker picker;
    private boolean updateByMe;
    private String wiUri;
    private boolean forLinkedWi;
    public Map<String, String> repositories;
    private boolean all;

    
    /**
     * Builds and injects the stylesheet once; the bundle is shared statically across instances.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    /**
     * forLinkedWi decides the item layout and whether setWIUri reaches the picker; the second flag
     * is passed unchanged to the picker.
     */
    public JSRevisionEditor(boolean forLinkedWi, boolean repositoriesAreReadyForAll) {
        super();
        this.forLinkedWi = forLinkedWi;
        this.all = repositoriesAreReadyForAll;
        this.specialItemsEnd = new ArrayList();
    }
    
    private void createCombo() {
        // Starts narrower (85) when a specific revision already exists, matching the width
        // show(true) uses beside the visible box.
        comboBox = new JComboBox<JSRevision>("", specialItemsEnd, enterValue != null ? 85 : 115, false, false);
        comboBox.setCssClass(css().ComboClass());
        comboBox.addListener(new JComboBox.Listener() {
            public void selectionChanged() {
                selectionChanged2();
            }
            
            public void openChanged() {
            }
        });
        registerChild(comboBox);
        
        valueBox = new JTextBox("", "", true, false, css().ValueBoxInvisible());
        registerChild(valueBox);
        picker = new JSRevisionPicker(forLinkedWi, this.all, true);
        // wiUri may still be null here; setWIUri forwards a later value once the picker exists.
        if (forLinkedWi) {
            picker.setWIUriForSearch(wiUri);
        }
        registerChild(picker);
        picker.addListener(new JSRevisionPicker.Listener(){

            // The picked revision object itself becomes enterValue. The selected index is that of
            // the specific-revision item: 2 after head and current when linked, 1 after the
            // combined item otherwise.
            public void revisionClicked(JSRevision revision) {
                valueBox.setValue(revision.getName());
                enterValue = revision;
                if (forLinkedWi) {
                    comboBox.select(2);
                }
                else {
                    comboBox.select(1);
                }
                
            }

            public void dialogClosed() {
            }
            
        });
        
        IJSEventHandler handler = new IJSEventHandler() {
            public void handleEvent(Event event, Node source) {
                updateData();
            }
        };
        // Reselects the specific-revision item and restores its name when the loaded data had one.
        if (enterValue != null) {
            if (forLinkedWi) {
                comboBox.select(2);
            }
            else {
                comboBox.select(1);
            }
            valueBox.setValue(enterValue.getName());
        } 
        valueBox.setHandler("keyup", handler, true);
        valueBox.setHandler("change", handler, false);
    }
    
    /**
     * Each edit creates a new JSRevision holding only the name and stores it in both enterValue
     * and the model. For example, typing "12" makes the model data that same object, so
     * canBeDeactivated returns false.
     */
    private void updateData() {
        JSRevision newValue = new JSRevision();
        newValue.setName(valueBox.getValue());
        enterValue = newValue;
        updateByMe = true;
        try {
            model.setData(newValue);
        } finally {
            updateByMe = false;
        }
    }
    
    @Override
    protected void deactivate() {
        super.deactivate();
        if (this.valueBox != null) {
            valueBox.setCssClass(css().ValueBoxInvisible());
        }
    }

    @SuppressWarnings("hiding")
    @Override
    public JSEditorModel<JSRevision> createModel(JSRevision data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove,
            boolean required) {
        // Builds the model directly instead of through the superclass, so addModelListener has to
        // be called here.
        model = new JSEditorModel<JSRevision>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        addModelListener();
        specialItemsEnd.clear();
        // Only data with a non-null name counts as a specific revision; anything else leaves
        // enterValue null.
        if (data != null && data.getName() != null) {
            enterValue = data;
        } else {
            enterValue = null;
        }
        // Linked items are head with null data, current with a revision named "current", then
        // specific, at indexes 0, 1 and 2.
        if (forLinkedWi) {
            specialItemsEnd.add(new JComboBox.ComboBoxItem<JSRevision>(Localization.getString("definition.head"), TYPE_HEAD, null, null, null, null)); //$NON-NLS-1$
            JSRevision rev = new JSRevision();
            rev.setName("current"); //$NON-NLS-1$
            specialItemsEnd.add(new JComboBox.ComboBoxItem<JSRevision>(Localization.getString("definition.current"), TYPE_CURRENT, null, null, rev, null)); //$NON-NLS-1$
        } else {
            // single combined "head / current" item
            String label = Localization.getString("definition.head") + " " + Localization.getString("definition.slash") + " " + Localization.getString("definition.current");
            // Unlinked mode has one head/current item carrying an empty JSRevision, which puts
            // specific at index 1.
            specialItemsEnd.add(new JComboBox.ComboBoxItem<JSRevision>(label, TYPE_HEAD, null, null, new JSRevision(), null)); //$NON-NLS-1$
        }
        // This item's data is enterValue as it stands now; later edits replace enterValue but not
        // this item's data.
        specialItemsEnd.add(new JComboBox.ComboBoxItem<JSRevision>(Localization.getString("form.revisionPicker.revisionSpecific") + Localization.getString("definition.colon"),TYPE_SPEC,null,null,enterValue, null));
        
        // Must come after the item list and enterValue are set, because the combo's width and
        // initial selection depend on them.
        createCombo();
        
        return model;
    }
    
    private void selectionChanged2() {
        JComboBox.ComboBoxItem<JSRevision> selectedItem = comboBox.getSelectedItem();
        String value = selectedItem.getValue();
        // Any value other than head or current, in practice the specific item, shows the box; the
        // fixed choices write their item's data under updateByMe.
        if (!(TYPE_HEAD.equals(value) | TYPE_CURRENT.equals(value))) {
            show(true);
        } else {
            show(false);
            updateByMe = true;
            try {
                model.setData(selectedItem.getData());
            } finally {
                updateByMe = false;
            }
        }
        
    }
    
    /**
     * On showing, text already in the box is sent to the model again, so returning to the specific
     * item restores it; an empty box leaves the model unchanged.
     */
    private void show(boolean withValue) {
        if (withValue) {
            comboBox.setWidth(85);
            valueBox.setCssClass(css().ValueBoxVisible());
            String value = valueBox.getValue();
            if (value != null && value.length() > 0) {
                updateData();
            }
        } else {
            comboBox.setWidth(115);
            valueBox.setCssClass(css().ValueBoxInvisible());
        }
    }
    

    @Override
    protected void dataChanged2() {
        super.dataChanged2();
    }

    /**
     * Refuses deactivation while the model holds the typed or picked revision.
     */
    @Override
    public boolean canBeDeactivated() {
        if (super.canBeDeactivated() && model.getData() != enterValue) {
            return true;
        }
        return false;
    }

    /**
     * Allowed-value changes are ignored; the combo items come only from createModel.
     */
    @Override
    protected void allowedValuesChanged2() {
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder);
        renderEditor(builder);
        renderContainerEnd(builder);
    }
    
    /**
     * Renders one row of three cells: combo, text box, picker.
     */
    private void renderEditor(IHTMLJsBuilder builder) {
        builder.appendTable("0", "0", null, null); //$NON-NLS-1$
        builder.appendElementStart("tr", null, null, null); //$NON-NLS-1$
        builder.appendElementStart("td", null, null, null); //$NON-NLS-1$
        comboBox.render(builder);
        builder.appendElementEnd("td"); //$NON-NLS-1$
        builder.appendElementStart("td", null, null, null); //$NON-NLS-1$
        valueBox.render(builder);
        builder.appendElementEnd("td"); //$NON-NLS-1$
        builder.appendElementStart("td", null, null, null); //$NON-NLS-1$
        picker.render(builder);
        builder.appendElementEnd("td"); //$NON-NLS-1$
        builder.appendElementEnd("tr"); //$NON-NLS-1$
        builder.appendElementEnd("table"); //$NON-NLS-1$
    }

    /**
     * No check is made on the typed name.
     */
    @Override
    public String validate() {
        return null;
    }
    
    /**
     * Ignored unless forLinkedWi. The URI is kept for a picker created later and is also pushed to
     * an existing picker.
     */
    public void setWIUri(String wiUri) {
        if (forLinkedWi) {
            this.wiUri = wiUri;
            if (picker != null) {
                picker.setWIUriForSearch(wiUri);
            }
        }
    }
    
    /**
     * Requires a prior createModel, since comboBox and picker are only created there.
     */
    public void hide() {
        comboBox.hide();
        picker.close();
    }
}
