/*
 * Renders a work item's description as a placeholder in place of its full content.
 * renderDescription loads the work item, parses it into a new PlaceholderDescription that shares
 * this renderer's height estimator, and renders the result into the builder.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;

import org.jetbrains.annotations.NotNull;

public class PlaceholderFieldRichTextRenderer extends DbFieldRichTextRenderer {

    @NotNull
    private WorkItemHeightEstimator heightEstimator;

    public PlaceholderFieldRichTextRenderer(@NotNull ReadOnlyTransaction transaction,
            @NotNull FieldRichTextRenderer delegate, @NotNull WorkItemHeightEstimator heightEstimator) {
        super(transaction, delegate);
        this.heightEstimator = heightEstimator;
    }
    
    /**
     * Names title, type and description as the database fields for this renderer; description is
     * the field parseFrom reads.
     */
    @Override
    @NotNull
    protected WorkItemFieldsEnum[] getDbWorkItemFields() {
        return new WorkItemFieldsEnum[] { WorkItemFieldsEnum.title, WorkItemFieldsEnum.type, WorkItemFieldsEnum.description };
    }
    
    /**
     * withNA is not used here. Returns false without writing anything to the builder when
     * parseFrom fails, such as when the description cannot be read, and true once the placeholder
     * is rendered.
     */
    @Override    
    public boolean renderDescription(@NotNull HtmlContentBuilder builder, @NotNull WorkItemReference workItem, boolean withNA) {
        WorkItem dbWorkItem = getWorkItem(workItem);
        PlaceholderDescription placeholderDescription = new PlaceholderDescription(heightEstimator);
        if (!placeholderDescription.parseFrom(dbWorkItem, workItem, this.documentWithRevision)) {
            return false;
        }
        placeholderDescription.render(builder, context);
        return true;
    }
}
