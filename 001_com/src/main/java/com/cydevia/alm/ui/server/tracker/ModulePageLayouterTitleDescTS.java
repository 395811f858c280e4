/*
 * Page layouter for a heading, description and test steps: the section layout with test steps
 * placed after the description in both normal and template rendering. The rendered fields add an
 * internal test-steps id to description and title. Suitable types are delegated to
 * ModulePageLayouterTitleTS, so both layouters offer the same types.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.model.ITypeOpt;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("nls")
public class ModulePageLayouterTitleDescTS extends AbstractModulePageLayouter {

    @Override
    protected void appendContent(StringBuilder builder, IModulePageLayouter.RenderParameters parameters) {
        appendHeading(builder, parameters);
        appendDescription(builder, parameters);
        appendTestSteps(builder, parameters);
        appendReferencedComments(builder, parameters);
        appendFieldsAtTheEnd(builder, parameters);
    }

    @Override
    protected void appendTemplateContent(StringBuilder builder, IModulePageLayouter.RenderParameters parameters) {
        appendTemplateHeading(builder, parameters);
        StringBuilder descriptionBuilder = new StringBuilder();
        appendDescription(descriptionBuilder, parameters);
        appendTemplateFieldInsertMarker(builder, "description", descriptionBuilder.toString());
        // Test steps are appended directly, not wrapped in an insert marker like the description.
        appendTestSteps(builder, parameters);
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
        Set<String> fields = new LinkedHashSet<>();
        fields.add("description");
        fields.add("title");
        fields.add("_internal_testSteps");
        return Collections.unmodifiableSet(fields);
    }

    @Override
    public List<ITypeOpt> getSuitableForTypes(String projectId) {
        return ModulePageLayouterTitleTS.getSuitableForTypesImpl(projectId);
    }
    
}
