/*
 * Prepares a model object's page for printing. The constructor stores a reference and URL
 * parameters; initialize renders the page on the server for the PRINT target and keeps the HTML,
 * the inline block widget HTML and one script id; showIn later pushes these into a frame. Until
 * initialize runs, html is null and the widget map and script list are empty.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.rt.RichTextPrintableModel;
import com.cydevia.alm.shared.widget.composite.SharedFrame;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RpePrintModel implements RichTextPrintableModel {
    /**
     * Used as the only script element id handed to the frame after initialize.
     */
    private static final String PRINT_ID = "cydevia-rpe-print-id";
    private ModelObjectReference reference;
    private StrictMap<String, String> parameters = new StrictMapImpl<>();

    private String html;

    /**
     * Maps element ids to the widget HTML rendered for them, as collected by the renderer's
     * context.
     */
    private StrictMap<String, String> renderedInlineBlockWidgets = new StrictMapImpl<>();
    private ImmutableStrictList<String> scriptElementIds = ImmutableStrictList.EMPTY;

    @SuppressWarnings("unused")
    private RpePrintModel() {
        // For serialization
    }

    public RpePrintModel(@NotNull ModelObjectReference reference, @NotNull StrictMap<String, String> parameters) {
        this.reference = reference;
        this.parameters = parameters;
    }

    @NotNull
    @Override
    public String getUrl() {
        // The print page URL carries the current UI permutation name as its only query parameter.
        return "/cydevia/webcontent/rpe_print.jsp?permutation=" + UiContextFactory.getInstance().permutationStrongName();
    }

    @NotNull
    @Override
    public String getHtml() {
        return html;
    }

    @Override
    public void showIn(@NotNull SharedFrame frame) {
        // Content is set before the loop, so each widget's HTML is written into an element of the
        // freshly set page HTML, matched by the map key.
        frame.setScriptIds(scriptElementIds).setContent(html);
        for (Map.Entry<String, String> entry : renderedInlineBlockWidgets.entrySet()) {
            frame.setElementInnerHtml(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        ModelObject object = reference.get(transaction);
        Scope scope = reference.scope();
        RpeRenderer rpeRenderer = new RpeRenderer(transaction,
            RpeModelAspect.getPageHtml(object),
            RichTextRenderTarget.PRINT, object.getReference(), scope, parameters);
        // Passing null makes the renderer read page parameters from the page's own HTML rather
        // than from separate markup.
        this.html = rpeRenderer.render(null);
        this.renderedInlineBlockWidgets = rpeRenderer.getRenderingContext().getRenderedInlineBlockWidgets();
        this.scriptElementIds = new StrictListImpl<String>(PRINT_ID).toImmutable();
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

}
