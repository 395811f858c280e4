/*
 * List editor for workflow operations, either conditions or functions, with one column per row.
 * That column is a combo box holding a blank entry plus the option names, and choosing one writes
 * the name into the row and fires a change. Each row also gets an edit icon that opens the single
 * parameter editor window owned by this editor. The conditions flag changes only the header label.
 * canModify disables the combo boxes and is exposed through canModify().
 */
package com.cydevia.portal.js.editors.workflowdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.workflowdesigner.WFOperationInfo;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class WFOperationEditor extends JSListEditor<WFOperationInfo> {

    public interface CSS extends CssResource {
        String IconEdit();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("WFOperationEditor.css")
        CSS css();
    }
    
    private static CssBundle cssBundle;
    /**
     * Creates the bundle on first use and injects its stylesheet once; later calls reuse it.
     */
    public static final CSS css2() {
        if(cssBundle==null) {
            cssBundle = GWT.create(CssBundle.class);
            cssBundle.css().ensureInjected();
        }
        return cssBundle.css();
    }
    
    private boolean conditions;
    private WFParamEditorWindow paramEditor;
    private List<String> options;
    private final boolean canModify;
    
    /**
     * One parameter editor window is created per editor and shared by all rows.
     */
    protected WFOperationEditor(boolean conditions, List<String> options, boolean canModify) {
        this.conditions = conditions;
        this.options = options;
        this.canModify = canModify;
        paramEditor = new WFParamEditorWindow(this);
        registerChild(paramEditor);
    }
    
    public boolean canModify() {
        return canModify;
    }
    
    @Override
    public void setEditOnDemand(boolean newValue) {
        super.setEditOnDemand(newValue);
        // The table height is set after the super call, so this value is applied last.
        table.setHeight(100);
    }
    
    @Override
    protected boolean areRequiredFieldsFilled(WFOperationInfo data, boolean isLastItem) {
        return data.name!=null;
    }

    @Override
    protected void createColumnModels() {
        columnsModel.columns().add(new JSTableColumnModel<WFOperationInfo>(columnsModel, true, false, true, 140, false, "left") {
            
            @Override
            public String getId() {
                return "columnx";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(conditions?Localization.getString("administration.workflow.label.condition"):Localization.getString("administration.workflow.label.function"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final WFOperationInfo data, IHTMLJsContainerWidget container) {
                List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
                // A blank first item is always present, before any options, and is the only item
                // when options is null.
                items.add(new JComboBox.ComboBoxItem<String>("", null, null, null, null, null));
                if(options != null) {
                    for (String element : options) {
                        items.add(new JComboBox.ComboBoxItem<String>(element, element, null, null, element, null));
                    }
                }
                
                final JComboBox<String> box = new JComboBox<String>("", items, -1, false, false);
                box.setDisabled(!canModify);
                box.addListener(new JComboBox.Listener() {

                    @Override
                    public void selectionChanged() {
                        // Writes the chosen value straight into the row object and notifies list
                        // listeners, which for the designer page update the transition matrix.
                        data.name = box.getValue();
                        fireElementChanged(data);
                    }

                    @Override
                    public void openChanged() {
                    }
                });
                
                // Preselects the row's current name in the combo box.
                box.selectByValue(data.name);
                registerChild(box);
                box.render(builder);
            }
        });
    }

    @Override
    protected WFOperationInfo createEmptyDataInstance() {
        // New rows start with an empty parameter list and are flagged as added.
        WFOperationInfo operationInfo = new WFOperationInfo();
        operationInfo.params = new ArrayList<>();
        operationInfo.setAdded(true);
        return operationInfo;
    }
    
    @Override
    protected void renderActions(IHTMLJsBuilder builder, final WFOperationInfo data) {
        super.renderActions(builder, data);
        JIconAction editIcon = new JIconAction("/cydevia/ria/images/control/edit.gif", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                paramEditor.editOperation(data);                
            }
        }, css2().IconEdit(), Localization.getString("definition.edit"), true);
        registerChild(editIcon);
        editIcon.render(builder);
    }
}
