/*
 * Lays out a module page for work items whose type has a test-steps custom field. Rendered content
 * is heading, test steps, referenced comments, then trailing fields, while templates use the
 * template heading and skip the comments. The static suitability check is reached through
 * getSuitableForTypes. getRenderedFieldIds merges the base class's field ids with this layouter's
 * title and test-steps ids.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.core.PlatformContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ModulePageLayouterTitleTS extends AbstractModulePageLayouter {

    /**
     * Returns null when the project id is null or the project is missing or unresolvable, so
     * callers must tell null (no usable project) apart from an empty list (no type has a
     * test-steps field).
     */
    static List<ITypeOpt> getSuitableForTypesImpl(String projectId) {
        // check that we have proper testSteps field in specified project
        if (projectId != null) {
            ITrackerService ts = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
            ITrackerProject tp = ts.getTrackerProject(projectId);
            if (tp != null && !tp.isUnresolvable()) {
                List<ITypeOpt> result = new ArrayList<ITypeOpt>();
                // Types keep the order of the project's work item enumeration, and a type is kept
                // only when a test-steps custom field is found for it in the project's context.
                for (ITypeOpt type : tp.getWorkItemTypeEnum().getAllOptions()) {
                    if (TestStepsUtils.getTestStepsCustomField(tp.getContextId(), type) != null) {
                        result.add(type);
                    }
                }
                return result;
            }
        }
        return null;
    }
    
    @Override
    protected void appendContent(StringBuilder builder, IModulePageLayouter.RenderParameters p) {
        appendHeading(builder, p);
        appendTestSteps(builder, p);
        appendReferencedComments(builder, p);
        appendFieldsAtTheEnd(builder, p);
    }

    @Override
    protected void appendTemplateContent(StringBuilder builder, IModulePageLayouter.RenderParameters p) {
        appendTemplateHeading(builder, p);
        appendTestSteps(builder, p);
        appendFieldsAtTheEnd(builder, p);
    }

    @NotNull
    @Override
    public Set<String> getRenderedFieldIds(@NotNull IModulePageLayouter.IRenderingLayout layout) {
        // addAll is called on the set the base class returns, so that set has to accept additions;
        // the content ids go in after the base ids.
        Set<String> result = super.getRenderedFieldIds(layout);
        result.addAll(getContentRenderedFieldIds(layout));
        return result;
    }

    
    @Override
    public List<ITypeOpt> getSuitableForTypes(String projectId) {
        return getSuitableForTypesImpl(projectId);
    }

    @NotNull
    public Set<String> getContentRenderedFieldIds(@NotNull IModulePageLayouter.IRenderingLayout layout) {
        // LinkedHashSet keeps title ahead of the internal test-steps id, and the wrapper makes the
        // returned set read-only, so getRenderedFieldIds copies from it instead of changing it.
        Set<String> result = new LinkedHashSet<String>();
        result.add("title");
        result.add("_internal_testSteps");
        return Collections.unmodifiableSet(result);
    }
}
