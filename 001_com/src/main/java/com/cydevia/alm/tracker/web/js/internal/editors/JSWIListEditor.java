/*
 * Shows a list of work items as a three-column table of global id with icon, outline number with
 * title, and project, each under a localized header. Cells render straight from each work item,
 * with no cached widgets and no edit controls in the columns.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

public class JSWIListEditor extends JSListEditor<JSWorkItem> {
    @Override
    protected JSWorkItem createEmptyDataInstance() {
        // Returns null instead of building a blank work item.
        return null;
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSWorkItem data, boolean isLastItem) {
        // Every row passes the required-field check.
        return true;
    }

    @Override
    protected void createColumnModels() {
        // Call order sets the column order: id, title, project.
        createColumnModelForId();
        createColumnModelForTitle();
        createColumnModelForProject();
    }

    private void createColumnModelForId() {
        columnsModel.columns().add(new JSTableColumnModel<JSWorkItem>(columnsModel, true, false, false, 180, false, "left") {
            @Override
            public String getId() {
                return "id";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.id"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSWorkItem data, IHTMLJsContainerWidget container) {
                // Renders the item's icon together with its global id.
                data.renderIconAndGlobalId(builder, false, false, false);
            }
        });
    }
    
    private void createColumnModelForTitle() {
        columnsModel.columns().add(new JSTableColumnModel<JSWorkItem>(columnsModel, true, false, false, 180, false, "left") {
            @Override
            public String getId() {
                return "title";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.title"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSWorkItem data, IHTMLJsContainerWidget container) {
                // The title cell shows the outline number together with the title, rendered
                // through the shared JSRendererFactory instance.
                JSRendererFactory.getInstance().render(builder, data.getOutlineNumberAndTitle(), false, true);
            }
        });
    }
    
    private void createColumnModelForProject() {
        columnsModel.columns().add(new JSTableColumnModel<JSWorkItem>(columnsModel, true, false, false, 180, false, "left") {
            @Override
            public String getId() {
                return "project";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.project"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSWorkItem data, IHTMLJsContainerWidget container) {
                // The project goes through the same renderer factory call with the same flags as
                // the title.
                JSRendererFactory.getInstance().render(builder, data.getProject(), false, true);
            }
        });
    }
    

}
