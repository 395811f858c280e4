/*
 * Provides a list editor with a single column, where each row is a JSEnumOption shown as a combo
 * box of fixed choices. Choosing an entry writes its value into the option's id and reports the
 * change to the editor. Subclasses decide what an empty row contains.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;

import java.util.List;

public abstract class SingleComboListEditor extends JSListEditor<JSEnumOption> {
    
    /**
     * The same choice list is passed to the combo box of every row.
     */
    protected List<JComboBox.ComboBoxItem<String>> fieldTypes;

    public SingleComboListEditor(List<JComboBox.ComboBoxItem<String>> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }
    
    @Override
    protected boolean areRequiredFieldsFilled(JSEnumOption data, boolean isLastItem) {
        return true;
    }
    
    @Override
    protected abstract JSEnumOption createEmptyDataInstance();
    
    
    @Override
    protected void createColumnModels() {
        // The header renderer draws nothing, so the column has no visible title.
        columnsModel.columns().add(new JSTableColumnModel<JSEnumOption>(columnsModel, true, false, false, 200, false, "left") {
            
            @Override
            public String getId() {
                return "id";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSEnumOption data, IHTMLJsContainerWidget container) {
                // A new combo box is built each time the row is rendered, and it is preselected
                // from the option's current id.
                final JComboBox<String> combo = new JComboBox<String>(null, fieldTypes, 100, false, false);
                combo.setWidth(150);
                combo.selectByValue(data.id);
                combo.addListener(new JComboBox.Listener() {
                    
                    @Override
                    public void selectionChanged() {
                        String value = combo.getValue();
                        // Writes the selected value straight into the row's option object, so the
                        // editor's model data holds the new id without copying.
                        data.id = value;
                        fireElementChanged(data);
                    }
                    
                    @Override
                    public void openChanged() {
                    }
                });
                // The combo box is registered as a child before it renders, and its size is
                // updated after rendering.
                registerChild(combo);
                combo.render(builder);
                combo.sizeChanged();
            }
        });
    }
    
    
}
