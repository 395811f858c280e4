/*
 * Runs a page script on the server and collects its outcome into RpePageScriptDetails. The script
 * renders through a ScriptRenderer whose Velocity context holds three shared objects: pageContext,
 * a parameter factory and scriptedPageParameters. The script fills the map and the parameters, and
 * the executer reads them after rendering. Scripted parameters that clash with existing page
 * parameters are dropped and logged. A non-empty page context is registered with
 * RichPageContextHandler only for the RP_VIEW and EDITOR targets, and its key is stored in the
 * details.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.ScriptRenderer;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.server.rp.RichPageContextHandler;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.internal.RendererBase;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterFactoryImpl;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpePageScriptExecuter {
    
    @NotNull
    private final RichPageRenderingContextImpl context;
    
    @NotNull
    private final String pageScript;
    
    /**
     * A LinkedHashMap keeps the order in which the script added entries.
     */
    @NotNull
    private final Map<Object, Object> pageContext = new LinkedHashMap<Object, Object>();
    
    @NotNull
    private final RpePageScriptDetails details = new RpePageScriptDetails();
    
    @NotNull
    private final StrictMap<String, RichPageParameter> scriptedPageParameters = new StrictMapImpl<String, RichPageParameter>();

    public RpePageScriptExecuter(@NotNull RichPageRenderingContextImpl context, @NotNull String pageScript) {
        super();
        this.context = context;
        this.pageScript = pageScript;
    }
    
    /**
     * True for every target except RP_VIEW and EDITOR; for those targets no page context is
     * registered.
     */
    public boolean shouldBeExecutedSynchronously() {
        @NotNull
        RichTextRenderTarget target = context.target();
        return target != RichTextRenderTarget.RP_VIEW && target != RichTextRenderTarget.EDITOR;
    }
    
    @NotNull
    public RpePageScriptDetails execute() {
        // Runs executeImpl with the context's builder target set as the implicit target for
        // rendering; the runnable's null result is discarded and the filled details are returned.
        RendererBase.executeWithImplicitBuilderTarget(context.createHtmlFragmentBuilder().target(), new RunnableWithResult() {

            @Override
            @Nullable
            public Object run() {
                executeImpl();
                return null;
            }
            
        });
        return details;
    }
    
    private void executeImpl() {
        ScriptRenderer scriptRenderer = new ScriptRenderer(context, pageScript, "");
        initializeVelocityContext(scriptRenderer.velocityContext());
        String html = scriptRenderer.renderHtml();
        // Rendered HTML and the renderer log are kept only for the EDITOR target; other targets
        // leave both null.
        if (context.target() == RichTextRenderTarget.EDITOR) {
            details.resultHtml = html;
            details.log = scriptRenderer.log();
        }
        processScriptedPageParameters();
        // Nothing is registered when the script stored nothing in pageContext or when the target
        // is handled synchronously.
        if (pageContext.isEmpty() || shouldBeExecutedSynchronously()) {
            return;
        }
        new GwtIncompatibleHelper() {
            
            @Override
            @GwtIncompatible
            public void run() {
                @Nullable ModelObject object = context.object();
                // The context may have no model object, in which case the page context is
                // registered with a null reference.
                ModelObjectReference reference = object != null ? object.getReference() : null;
                details.pageContextKey = RichPageContextHandler.get().addContext(pageContext, reference);
            }
            
        }.run();
        
    }
    
    private void processScriptedPageParameters() {
        StringBuilder log = new StringBuilder();
        {
            // Keys are collected first and removed afterwards, so the map is not changed while its
            // key set is being iterated.
            StrictHashSet<String> keysToRemove = new StrictHashSet<String>();
            for (String key : scriptedPageParameters.keySet()) {
                if (context.pageParameters().containsKey(key)) {
                    keysToRemove.add(key);
                    log.append("ERROR - the page parameter with id: '").append(key).append("' already exists, it can not be replaced by the page script.\n");
                }
            }
            for (String key : keysToRemove) {
                scriptedPageParameters.remove(key);
            }
        }
        details.scriptedPageParameters = scriptedPageParameters.toImmutable();
        if (log.length() > 0) {
            // Errors are appended after any renderer log, separated by a newline; with no renderer
            // log they become the whole log.
            if (details.log == null) {
                details.log = log.toString();
            } else {
                details.log = new StringBuilder(details.log).append("\n").append(log.toString()).toString();
            }
        }
    }
    
    private void initializeVelocityContext(@NotNull VelocityContext velocityContext) {
        // The same map instances the executer later reads are handed to the script, so its writes
        // to them are seen after rendering.
        velocityContext.put("pageContext", pageContext);
        ParameterFactoryImpl factory = new ParameterFactoryImpl(context.sharedContext(), context.scope());
        velocityContext.put("factory", factory);
        velocityContext.put("scriptedPageParameters", scriptedPageParameters);
    }
    
    @NotNull
    public Map<Object, Object> pageContext() {
        return pageContext;
    }

}
