/*
 * Page layouter that renders a work item as a section: heading, description, referenced comments,
 * then end fields. Template rendering uses the template heading, wraps the description in an
 * insert marker, adds a non-breaking space and leaves out comments. Title and description are the
 * content fields, added to the base layouter's rendered set.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.IModulePageLayouter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("nls")
public class ModulePageLayouterSection extends AbstractModulePageLayouter {

    @Override
    protected void appendContent(StringBuilder builder, IModulePageLayouter.RenderParameters parameters) {
        appendHeading(builder, parameters);
        appendDescription(builder, parameters);
        appendReferencedComments(builder, parameters);
        appendFieldsAtTheEnd(builder, parameters);
    }

    @Override
    protected void appendTemplateContent(StringBuilder builder, IModulePageLayouter.RenderParameters parameters) {
        appendTemplateHeading(builder, parameters);
        StringBuilder descriptionBuilder = new StringBuilder();
        appendDescription(descriptionBuilder, parameters);
        appendTemplateFieldInsertMarker(builder, "description", descriptionBuilder.toString());
        // A non-breaking space after the marker keeps some content between the description and the
        // end fields.
        builder.append("&nbsp;");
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
        // LinkedHashSet keeps description before title for callers that iterate. The result is
        // unmodifiable.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("description");
        fields.add("title");
        return Collections.unmodifiableSet(fields);
    }

}
