/*
 * Page layouter that renders a work item as a plain paragraph block with no heading. The order is
 * start fields, description, referenced comments, then end fields. Template rendering wraps the
 * description in an insert marker and leaves out comments.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.IModulePageLayouter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("nls")
public class ModulePageLayouterParagraph extends AbstractModulePageLayouter {

    @Override
    protected void appendContainerStyle(StringBuilder builder, IModulePageLayouter.RenderParameters parameters) {
        super.appendContainerStyle(builder, parameters);
        builder.append("clear:both;");
    }
    
    @Override
    protected void appendContent(StringBuilder builder, IModulePageLayouter.RenderParameters parameters) {
        appendFieldsAtTheStart(builder, parameters);
        appendDescription(builder, parameters);
        appendReferencedComments(builder, parameters);
        appendFieldsAtTheEnd(builder, parameters);
    }

    @Override
    protected void appendTemplateContent(StringBuilder builder, IModulePageLayouter.RenderParameters parameters) {
        appendFieldsAtTheStart(builder, parameters);
        StringBuilder descriptionBuilder = new StringBuilder();
        appendDescription(descriptionBuilder, parameters);
        appendTemplateFieldInsertMarker(builder, "description", descriptionBuilder.toString());
        appendFieldsAtTheEnd(builder, parameters);
    }

    @Override
    @NotNull
    public Set<String> getRenderedFieldIds(@NotNull IModulePageLayouter.IRenderingLayout layout) {
        Set<String> fields = super.getRenderedFieldIds(layout);
        fields.addAll(getContentRenderedFieldIds(layout));
        return fields;
    }

    @NotNull
    public Set<String> getContentRenderedFieldIds(@NotNull IModulePageLayouter.IRenderingLayout layout) {
        Set<String> fields = new HashSet<>();
        fields.add("description");
        return Collections.unmodifiableSet(fields);
    }

}
