/*
 * Edits a multi-value string parameter. The current selection is shown as a comma-separated label
 * next to an icon, and clicking the icon opens a dialog with a dual list box of available and
 * selected values. A Hidden field holds the raw values joined by commas and links the parts
 * together. It is seeded from getValue when the widget is built, parsed back into the dual list
 * each time the dialog opens, and rewritten, together with the label, by the dialog's OK callback.
 */
package com.cydevia.alm.ui.client.parameter;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.widgets.CydeviaDialog;
import com.cydevia.alm.ui.client.widgets.CydeviaDualListBox;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParameterStringMultiEditor  extends AbstractParameterEditor<List<String>> {
    
    /**
     * Wrapped list of the selected strings; when null, getValue returns null and the editor starts
     * with nothing selected.
     */
    private JSUIObject.ArrayListStringWrapper value;
    
    /**
     * Wrapped list of the permitted strings; when it or its list is null, getAllowedValues returns
     * an empty map.
     */
    private JSUIObject.ArrayListStringWrapper allowedValues;
    
    /**
     * Leaves both fields null, so the editor shows an empty label and an empty dual list.
     */
    public ParameterStringMultiEditor() {
    }
    
    public ParameterStringMultiEditor(JSUIObject.ArrayListStringWrapper value, JSUIObject.ArrayListStringWrapper allowedValues) {
        super();
        this.value = value;
        this.allowedValues = allowedValues;
    }

    @Override
    protected List<String> getValue() {
        if(value != null) {
            return value.value;
        }
        return null;
    }

    @Override
    protected Map<String, String> getAllowedValues() {
        // A LinkedHashMap keeps the allowed values in list order, which becomes the order of the
        // left column, and it collapses duplicates into one entry.
        Map<String, String> result = new LinkedHashMap<String, String>();
        if(allowedValues==null || allowedValues.value==null) {
            return result;
        }
        for(Iterator iterator=allowedValues.value.iterator(); iterator.hasNext();) {
            String value = (String)iterator.next();
            // Each value is its own label, so the dialog and the label text show the raw strings.
            result.put(value, value);
        }
        return result;
    }

    @Override
    public Widget getEditor() {
        // A new widget tree, hidden field and dialog are built on every call.
        return createStringMultiListEditor();
    }

    private Widget createStringMultiListEditor() {
        final CydeviaDualListBox dualBox = new CydeviaDualListBox(10, "100%", 280);
        dualBox.setColumnLabels(
            Localization.getString("macro.parameter-editor.availableValues"), 
            Localization.getString("macro.parameter-editor.selectedValues")
        );

        // Fills the dual box and returns the values joined by commas, which seeds the hidden
        // field; ["a","b"] gives "a,b".
        String editorValue = updateDualField(getValue(), getAllowedValues(), dualBox);
        final Label box=new Label();
        box.setStylePrimaryName("cydevia-MultiSelectBox");
        final String labelText = getLabels(getValue(), getAllowedValues());
        box.setText(labelText);
        box.setTitle(labelText);
        
        
        // Named by the inherited id; this field keeps the selection that was last accepted with
        // OK.
        final Hidden hiddenBox = new Hidden(id,editorValue);
        final CydeviaDialog window = createMultiWindow(dualBox, box, hiddenBox);
        final HTML iconButton = new HTML("<img style=\"vertical-align:middle;border:1px solid #C9C9C9;border-left:0px;\" src=\"/cydevia/ria/images/select_editor.gif\">");
        iconButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                final String tempEditorValue=hiddenBox.getValue();
                final List<String> tempValues = new ArrayList<String>();
                // The empty check matters because "".split(",") yields one empty string, which
                // would appear as a selected blank entry.
                if(tempEditorValue!=null && !tempEditorValue.isEmpty()) {
                    final String[] split=tempEditorValue.split(",");
                    for(final String string : split) {
                        tempValues.add(string);
                    }
                }
                // Refilling from the hidden field means the dialog reopens with the last accepted
                // selection, and moves made without OK are dropped.
                updateDualField(tempValues, getAllowedValues(), dualBox);
                window.showRelativeTo(iconButton);
            }
        });
        
        final HorizontalPanel panel = new HorizontalPanel();
        panel.setSpacing(0);
        
        final HorizontalPanel panelBox = new HorizontalPanel();
        panelBox.setSpacing(0);
        panelBox.getElement().getStyle().setProperty("tableLayout", "fixed");
        panelBox.add(box);
        panelBox.setWidth("100%");
        
        panel.add(panelBox);
        panel.add(iconButton);
        panel.add(hiddenBox);
        
        panel.add(createFakeElement());
        panel.setWidth(getWidth());

        // Giving the label cell all the spare width keeps the icon at its natural width on the
        // right.
        panel.setCellWidth(panelBox, "100%");
        
        panel.setCellVerticalAlignment(box, HasVerticalAlignment.ALIGN_MIDDLE);
        panel.setCellVerticalAlignment(iconButton, HasVerticalAlignment.ALIGN_MIDDLE);
        panel.setCellVerticalAlignment(hiddenBox, HasVerticalAlignment.ALIGN_MIDDLE);
        
        // Inline-block with middle alignment lets the editor sit in line with the surrounding
        // content.
        panel.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
        panel.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
        return panel;
    }
    /**
     * Joins the label of each selected value with ", "; ["a","b"] with the identity map gives "a,
     * b", and a null list gives "".
     */
    private String getLabels(List<String> selectedValues, Map<String, String> allowedValues) {
        String result="";
        if(selectedValues==null) {
            return result;
        }
        for(final Iterator iter=selectedValues.iterator();iter.hasNext();) {
            String value = (String)iter.next();
            String label = allowedValues.get(value);
            result+=label;
            if(iter.hasNext()){
                result+=", ";
            }
        }
        return result;
    }
    
    private CydeviaDialog createMultiWindow(final CydeviaDualListBox dualBox, final Label box, final Hidden hiddenBox) {
        final CydeviaDialog window = new CydeviaDialog(false, true) {
            
            @Override
            protected boolean showCancelButton() {
                return true;
            }
            
            @Override
            protected String getTitleText() {
                return Localization.getString("macro.parameter-editor.selectValues");
            }
            
            @Override
            protected String getTitleImage() {
                return "/cydevia/ria/images/wizards/feedback.gif";
            }
            
            @Override
            protected IJSCallback getSaveCallBack() {
                return null;
            }
            
            @Override
            protected IJSCallback getOkCallBack() {
                return new IJSCallback() {
                    @Override
                    public void callBack() {
                        // Walks the selected items in the map's iteration order and builds two
                        // strings. Values joined by "," go to the hidden field, and labels joined
                        // by ", " go to the label text and tooltip. For example, {x→X, y→Y} gives
                        // "x,y" and "X, Y".
                        String boxValue="";
                        String labels="";
                        final Map<String, String> selectedItems=dualBox.getSelectedItems();
                        for(final Iterator iter=selectedItems.keySet().iterator();iter.hasNext();) {
                            String value = (String)iter.next();
                            String label = selectedItems.get(value);
                            boxValue+=value;
                            labels+=label;
                            if(iter.hasNext()){
                                boxValue+=",";
                                labels+=", ";
                            }
                        }
                        hiddenBox.setValue(boxValue);
                        box.setText(labels);
                        box.setTitle(labels);
                        // The dialog is hidden only after the hidden field and label are updated.
                        hide();
                    }
                };
            }
            
            @Override
            protected Widget getContent() {
                return dualBox;
            }
        };
        
        window.setWidth("412px");
        window.setHeight("380px");
        return window;
    }
    
    /**
     * Clearing first matters because this runs when the widget is built and again on every
     * opening, so entries must not pile up. Allowed values missing from listValues go left in
     * allowed order, and listValues go right in their own order. With allowed {a,b,c} and list
     * [c,a], the left column gets b, the right gets c then a, and "c,a" is returned. The second
     * loop needs a non-null allowedValues whenever listValues is non-empty; both callers pass
     * getAllowedValues, which never returns null.
     */
    private String updateDualField(List<String> listValues, Map<String, String> allowedValues, final CydeviaDualListBox listBox) {
        listBox.clearValues();
        String editorValue="";
        if(allowedValues!=null) {
            for(final String allowedValue : allowedValues.keySet()) {
                String allowedLabel = allowedValues.get(allowedValue);
                if(listValues==null || !listValues.contains(allowedValue)) {
                    listBox.addLeft(allowedValue, allowedLabel);
                }
            }
        }
        if(listValues!=null) {
            for(final Iterator iter=listValues.iterator(); iter.hasNext();) {
                final String stringValue = (String)iter.next();
                final String label = allowedValues.get(stringValue);
                listBox.addRight(stringValue, label);
                editorValue+=stringValue;
                if(iter.hasNext()){
                    editorValue+=",";
                }
            }
        }
        return editorValue;
    }

}
