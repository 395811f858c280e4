/*
 * Builds the rich page editor's event context on top of an HTML event context. The superclass
 * receives an RpeColumnLayout built over the document body. The constructor then finds or creates
 * the page parameters element and the page script element among the body's child nodes, appending
 * any missing one to the body. Page parameter values are resolved by passing the statically
 * declared parameters, evaluated against URL parameters, to the content model's page script
 * details. RpeInContextExecutor creates one such context per execution.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.HtmlRichPageParameters;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rpe.layouts.RpeColumnLayout;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.RpePartFactory;
import com.cydevia.alm.shared.rt.AbstractCommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeEventContextImpl extends AbstractCommonEventContextWithParts<RpeEventContext, RpePart, RpeColumnLayout> implements RpeEventContext {

    @NotNull
    private final RpeModel model;
    @NotNull
    private final RpeWidgetsLazyLoader widgetLazyLoader;
    @NotNull
    private final HtmlRichPageParameters pageParameters;
    @NotNull
    private final RpePageScript pageScript;

    public RpeEventContextImpl(@NotNull RpeModel model, @NotNull HtmlEventContext htmlEventContext, @NotNull RpeWidgetsLazyLoader widgetLazyLoader, boolean withoutSelection, boolean withoutSelectionFix) {
        // The layout must be built inside the super call, before any field is assigned. That is
        // why createLayout is static and takes the edit flag and id generator straight from the
        // model.
        super(htmlEventContext, RpeEventContextImpl.createLayout(htmlEventContext.getBody(), model.isEdit(), model.getContentModel().idGenerator), withoutSelectionFix);
        this.model = model;
        this.widgetLazyLoader = widgetLazyLoader;
        // Creating the parameters and the script can change the document body by appending
        // elements, even when the context is only used for reading.
        this.pageParameters = createPageParameters(htmlEventContext.getBody(), this.getUiContext(), this.model.getDisplayedScope());
        this.pageScript = RpeEventContextImpl.createPageScript(htmlEventContext.getBody());
        // When withoutSelection is true the selection is not computed here and is left to its
        // first use.
        if (!withoutSelection) {
            //force first selection
            this.getSelection();
        }
    }

    @NotNull
    static RpeColumnLayout createLayout(@NotNull HtmlElement rootElement, boolean editMode, @NotNull PartIdGenerator idGenerator) {
        // The edit flag is passed for both boolean parameters of RpeColumnLayout.
        return new RpeColumnLayout(rootElement, new RpePartFactory(idGenerator), editMode, editMode);
    }

    static HtmlRichPageParameters createPageParameters(@NotNull HtmlElement root, @NotNull UiContext context, @NotNull Scope scope) {
        // The lookup is given the root's child node list. If nothing matches, a new element is
        // made with root.createNewElement and appended as the root's last child.
        HtmlElement element = HtmlRichPageParameters.findElement(root.getChildNodes());
        if (element == null) {
            element = HtmlRichPageParameters.createElement(root.createNewElement());
            root.appendChild(element);
        }
        return new HtmlRichPageParameters(element, context, scope);
    }

    @NotNull
    private static RpePageScript createPageScript(@NotNull HtmlElement root) {
        HtmlElement element = RpePageScript.findElement(root.getChildNodes());
        if (element == null) {
            element = RpePageScript.createElement(root.createNewElement());
            root.appendChild(element);
        }
        return new RpePageScript(element);
    }

    @Override
    @NotNull
    public RpeColumnLayout getLayout() {
        // parts is the superclass field holding the layout passed to the super constructor.
        return this.parts;
    }

    @Override
    @NotNull
    public HtmlRichPageParameters getPageParameters() {
        return this.pageParameters;
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameterInternal> getAllPageParameters(@Nullable ReadOnlyStrictMap<String, String> urlParameters) {
        // The static parameters are first evaluated against the URL parameters, which may be null.
        // The content model's page script details then combine them into the full map.
        ReadOnlyStrictMap<String, RichPageParameter> staticPageParameters = this.getPageParameters().get(urlParameters);
        return this.getCommonModel().getContentModel().getPageScriptDetails().allPageParameters(staticPageParameters);
    }

    @Override
    @NotNull
    public RpePageScript getPageScript() {
        return this.pageScript;
    }

    @Override
    @NotNull
    public RpeWidgetsLazyLoader getWidgetLazyLoader() {
        return this.widgetLazyLoader;
    }

    @Override
    @NotNull
    public RpeModel getCommonModel() {
        return this.model;
    }
}
