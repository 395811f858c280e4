/*
 * Acts as a factory for the per-action JavaScript call builders: each method creates a fresh
 * builder that shares the rendering context and HTML target held here. The caller configures the
 * returned builder and gets the JS code from its string form. No builder is cached, so every call
 * yields independent state.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsCreateArtifactBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsCreatePlanBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsCreateProjectBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsCreateTestRunBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsDuplicateBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsExportToPdfBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsImportDocumentBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsPrintBuilder;

import org.jetbrains.annotations.NotNull;

 public class JsActionsBuilderImpl implements JsActionsBuilder {

    /**
     * Passed unchanged to every builder created here; it supplies the transaction and localization
     * that the builders use to check permissions, resolve objects and word alerts.
     */
    @NotNull
    private final RichPageRenderingContext context;
    
    /**
     * Also shared by all created builders; the base class hands it to the method invocation
     * builder that renders the call.
     */
    @NotNull
    private final InternalHtmlBuilderTarget target;

    public JsActionsBuilderImpl(@NotNull RichPageRenderingContext context,
				@NotNull InternalHtmlBuilderTarget target) {
    this.context = context;
    this.target = target;
    }
    
    @Override
    @NotNull
    public JsActionsCreateProjectBuilder createProject() {
    return new JsActionsCreateProjectBuilderImpl(context, target);
    }
    
    @Override
    @NotNull
    public JsActionsCreateArtifactBuilder createNewArtifact() {
    return new JsActionsCreateArtifactBuilderImpl(context, target);
    }
    
    @Override
    @NotNull
    public JsActionsImportDocumentBuilder importWordDocument() {
    return new JsActionsImportDocumentBuilderImpl(context, target);
    }
    
    @Override
    @NotNull
    public JsActionsCreateTestRunBuilder createTestRun() {
    return new JsActionsCreateTestRunBuilderImpl(context, target);
    }
    
    @Override
    @NotNull
    public JsActionsCreatePlanBuilder createPlan() {
    return new JsActionsCreatePlanBuilderImpl(context, target);
    }
    
    /**
     * A new instance on each call, so a setting such as escapeForAttribute made on one builder
     * never carries over into another.
     */
    @Override
    @NotNull
    public JsActionsDuplicateBuilder duplicate() {
        return new JsActionsDuplicateBuilderImpl(context, target);
    }

    @Override
    @NotNull
    public JsActionsPrintBuilder print() {
        return new JsActionsPrintBuilderImpl(context, target);
    }

    @Override
    @NotNull
    public JsActionsExportToPdfBuilder exportToPdf() {
        return new JsActionsExportToPdfBuilderImpl(context, target);
    }
}
