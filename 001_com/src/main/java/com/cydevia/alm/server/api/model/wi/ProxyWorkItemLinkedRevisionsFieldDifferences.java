/*
 * Computes and renders the difference between the linked revisions of two work items. The
 * constructor reads each container's raw value for the field and asks a DefaultDiffGenerator for
 * one diff; a null result means there is no difference. Rendering converts that diff to a
 * JSFieldDiff on first use and caches it. HistoryRenderer then draws the before side for
 * renderLeft and the after side for renderRight.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.fields.FieldDifferencesBase;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.spi.diff.DefaultDiffGenerator;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;

import org.jetbrains.annotations.NotNull;

public class ProxyWorkItemLinkedRevisionsFieldDifferences extends FieldDifferencesBase<ProxyWorkItemLinkedRevisionsField> {
    /**
     * Looked up once from the platform when the class loads, and shared by every instance.
     */
    @NotNull
    private static final IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

    
    @NotNull
    private final SharedContext context;
    /**
     * Null when the generator reports no difference; isEmpty and both render methods test for
     * this.
     */
    private final IFieldDiff differences;
    
    /**
     * Filled lazily by getTransformedDifferences, then reused by both the left and right
     * renderers.
     */
    private JSFieldDiff transformedDifferences;
    
    public ProxyWorkItemLinkedRevisionsFieldDifferences(@NotNull ProxyWorkItemLinkedRevisionsField leftField,
            @NotNull ProxyWorkItemLinkedRevisionsField rightField, @NotNull SharedContext context) {
        super(leftField, rightField);
        
        this.context = context;
        
        // Each side's value comes from its own container. The generator gets the left field's id,
        // and the left container's prototype is used for both values.
        Object leftValue = leftField.getContainer().getValue(leftField.id());
        Object rigthValue = rightField.getContainer().getValue(rightField.id());
        
        differences = new DefaultDiffGenerator(dataService).generateDiff(leftField.id(), leftField.getContainer().getPrototype(), leftValue, rigthValue);
    }
    
    @Override
    public boolean isEmpty() {
        if (differences == null) {
            return true;
        }
        
        return false;
    }
    
    @NotNull
    private JSFieldDiff getTransformedDifferences() {
        // Converts at most once, and only while differences is non-null. The renderers call this
        // only after checking differences, so whichever side renders first does the conversion.
        // Each side supplies its own transformer, adapted from its own container.
        if (transformedDifferences == null && differences != null) {
            IJSObjectTransformer transformerBefore = (IJSObjectTransformer) leftField.getContainer().adapt(IJSObjectTransformer.class);       
            IJSObjectTransformer transformerAfter = (IJSObjectTransformer) rightField.getContainer().adapt(IJSObjectTransformer.class); 
            
            transformedDifferences = PObjectDataProvider.transformDiffToJS(differences, transformerBefore, transformerAfter);
        }
        
        return transformedDifferences;
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> renderLeft() {
        // With no diff, an empty renderer is returned.
        if (differences == null) {
            return new EmptyRenderer(context);
        }
        
        return new EmptyRenderer(context) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                HTMLBuilder htmlBuilder = new HTMLBuilder();
                // true selects the left (before) side; the finished markup is passed to the
                // builder as raw HTML.
                HistoryRenderer.renderFieldDiff(htmlBuilder, getTransformedDifferences(), true, leftField.getContainer());
                
                builder.html(htmlBuilder.toString());
            }
        };
    }
    
    @Override
    @NotNull
    public Renderer<? extends Renderer> renderRight() {
        if (differences == null) {
            return new EmptyRenderer(context);
        }
        
        return new EmptyRenderer(context) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                HTMLBuilder htmlBuilder = new HTMLBuilder();
                // false selects the right (after) side, drawn against the right container.
                HistoryRenderer.renderFieldDiff(htmlBuilder, getTransformedDifferences(), false, rightField.getContainer());
                
                builder.html(htmlBuilder.toString());
            }
        };
    }

}
