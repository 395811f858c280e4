/*
 * Gives the linking decorator the editor-specific data it asks for. This covers a reference point,
 * and for each work item URI the part's DOM element, title and type option, all found through the
 * decoration model's part lookup. Resize and dispose notices from the decoration model are relayed
 * to the listener held by the base class.
 */
package com.cydevia.alm.shared.dle.decorators;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.widget.input.ClientRichTextArea;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeMediatorProxy;
import com.cydevia.portal.js.editors.richtext.sidebar.AbstractLinkDecorationContext;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleLinkDecorationContext extends AbstractLinkDecorationContext {

    @NotNull
    private final DleDecorationModel decorationModel;

    @NotNull
    private final DleModel model;

    public DleLinkDecorationContext(@NotNull DleDecorationModel decorationModel, @NotNull DleModel model, @NotNull ModuleHomeMediatorProxy mediator, @NotNull UiContext context) {
        super(mediator, context);
        this.decorationModel = decorationModel;
        this.model = model;
    }

    @Override
    public JSUtil.Point getReferencePoint() {
        // Without a client rich text area, the point falls back to the browser window's client
        // width and height.
        SharedRichTextArea area = model.getContentModel().getArea();
        if (area instanceof ClientRichTextArea) {
            return ((ClientRichTextArea) area).getReferencePointForLinking();
        }
        return new JSUtil.Point(Window.getClientWidth(), Window.getClientHeight());
    }

    @Override
    public Element getDecoratedItemElement(String uri) {
        // A DOM element is returned only when a part is found and its element is a client HTML
        // element; otherwise the result is null.
        WorkItemOrHeadingPart part = getPartByUri(uri);
        if (part != null) {
            HtmlElement element = part.getElement();
            if (element instanceof ClientHtmlElement) {
                return ((ClientHtmlElement) element).getElement();
            }
        }
        return null;
    }

    @Override
    public String getTitle(String uri) {
        WorkItemOrHeadingPart part = getPartByUri(uri);
        // An unknown URI yields an empty title rather than null.
        return part != null ? part.getTitle() : "";
    }

    @Override
    public JSEnumOption getType(String uri) {
        WorkItemOrHeadingPart part = getPartByUri(uri);
        // The type option is built from the layout type id and the part's icon URL, with null as
        // the middle argument. An unknown URI yields null.
        return part != null ? new JSTypeOption(part.getLayoutWorkItemType().getId(), null, part.getIconUrl()) : null;
    }

    @Nullable
    private WorkItemOrHeadingPart getPartByUri(@NotNull String uri) {
        // The URI is parsed to its object id, and the part is then looked up through the
        // decoration model inside an editor context.
        WorkItemReference reference = JSWorkItem.getObjectIDFromSubterraURI(uri).toReference();
        return decorationModel.getPart(reference);
    }

    public void sizeChanged() {
        // The listener field is inherited, and notices are dropped while no listener is set.
        if (listener != null) {
            listener.onResize();
        }
    }

    public void disposed() {
        if (listener != null) {
            listener.onDispose();
        }
    }

    @Override
    @NotNull
    protected String getDocumentTitleOrName() {
        return model.getDocumentItem().getLabel();
    }

}
