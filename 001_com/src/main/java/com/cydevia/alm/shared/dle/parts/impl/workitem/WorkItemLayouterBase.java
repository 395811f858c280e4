/*
 * Base for layouters bound to one HTML element and the id handler that carries the item's
 * reference, outline level and internal or external flag. The type icon and top panel container
 * are cached in fields and first looked up as child elements with fixed ids. If no such child
 * exists, the render paths create them: the icon from the field renderer's link for this item, the
 * panel empty. Decoration, icon visibility, icon URL and compare cleanup only run the lookup and
 * then use the icon. They therefore need it to be already present in the element or built by an
 * earlier render.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.dle.parts.LayoutContentType;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WorkItemLayouterBase implements WorkItemLayouter {
    
    /**
     * The level number or the internal or external suffix is appended to this prefix to form the
     * container's class names.
     */
    public static final String CLASS_PREFIX = "cydevia-dle-workitem-basic-";

    public static final String INTERNAL_CLASS = CLASS_PREFIX + "internal";
    public static final String EXTERNAL_CLASS = CLASS_PREFIX + "external";

    /**
     * Root element of this work item; every lookup and attribute write in this class targets it.
     */
    @NotNull
    protected final HtmlElement element;
    
    @NotNull
    protected final DocumentWorkItemElementIdHandler idHandler;
    
    /**
     * Null until found in the element or built by getTypeIcon, then reused.
     */
    protected WorkItemIconContainer typeIcon;
    protected WorkItemTopPanelContainer topPanelContainer;

    public WorkItemLayouterBase(@NotNull HtmlElement element, @NotNull DocumentWorkItemElementIdHandler idHandler) {
        this.element = element;
        this.idHandler = idHandler;
    }

    @NotNull
    protected final String getContainerClassName() {
        // Example: level 2, internal gives "cydevia-dle-workitem-basic-2
        // cydevia-dle-workitem-basic-internal".
        return CLASS_PREFIX + idHandler.getLevel() + " " + (idHandler.isExternal() ? EXTERNAL_CLASS : INTERNAL_CLASS);
    }
    
    /**
     * With no field renderer nothing is rendered, and no icon is created.
     */
    protected final void renderTypeIcon(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        FieldRichTextRenderer fieldRenderer = context.dle().getFieldRenderer();
        if (fieldRenderer != null) {
            getTypeIcon(fieldRenderer).render(builder, context);
        }
    }

    protected final void renderTopPanelContainer(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        getTopPanelContainer().render(builder, context);
    }

    /**
     * An icon container already in the element wins; the renderer's link is used only when none is
     * found.
     */
    @NotNull
    protected final WorkItemIconContainer getTypeIcon(@NotNull FieldRichTextRenderer fieldRenderer) {
        initTypeIconFromElementOrLayout();
        if (typeIcon == null) {
            typeIcon = new WorkItemIconContainer(fieldRenderer.getWorkItemTypeIconLink(idHandler.getWorkItemReference()));
        }
        return typeIcon;
    }

    /**
     * Does nothing once an icon exists. typeIcon stays null if the element has no
     * "cydevia_icon_container" child.
     */
    protected void initTypeIconFromElementOrLayout() {
        if(typeIcon != null) {
            return;
        }
        HtmlElement iconContainer = element.findChildElementById("cydevia_icon_container");
        if(iconContainer != null) {
            typeIcon = new WorkItemIconContainer(iconContainer, false);
        }
    };

    @NotNull
    protected final WorkItemTopPanelContainer getTopPanelContainer() {
        initTopPanelContainerFromElementOrLayout();

        if (topPanelContainer == null) {
            topPanelContainer = new WorkItemTopPanelContainer();
        }

        return topPanelContainer;
    }

    /**
     * Same lookup-once pattern as the type icon, for the top panel child element.
     */
    protected void initTopPanelContainerFromElementOrLayout() {
        if (topPanelContainer != null) {
            return;
        }
        HtmlElement iconContainer = element.findChildElementById("cydevia_editor_html_top_panel_container");
        if (iconContainer != null) {
            topPanelContainer = new WorkItemTopPanelContainer(iconContainer);
        }
    }

    /**
     * Relies on typeIcon being non-null after the lookup.
     */
    @Override
    public final void showDecoration(@Nullable Decoration decoration) {
        initTypeIconFromElementOrLayout();
        typeIcon.showDecoration(decoration);
    }
    
    @Override
    public void cleanUpForCompareClientChanges() {
        initTypeIconFromElementOrLayout();
        typeIcon.cleanUpForCompareClientChanges();
    }
    
    @Override
    public final void copyIdFromIdHandlerToElement() {
        element.setId(idHandler.toString());
    }

    /**
     * Any other classes on the element are dropped, because the class attribute is replaced as a
     * whole.
     */
    @Override
    public final void applyChangesToElement() {
        copyIdFromIdHandlerToElement();
        element.setAttribute("class", getContainerClassName());
    }

    /**
     * Example: an absolute bottom of 250 gives 240. The cast needs the element to be an
     * InternalHtmlElement.
     */
    @Override
    public int getEditableAreaAbsoluteBottom() {
        // The bottom space to allow to put a cursor after your work item...
        final int space = 10;
        return ((InternalHtmlElement)element).getAbsoluteBottom() - space;
    }

    @Override
    public @NotNull HtmlElement getElement() {
        return element;
    }
    
    @Override
    public void showTypeIcon(boolean visible) {
        initTypeIconFromElementOrLayout();
        typeIcon.show(visible);
    }

    @Override
    public @NotNull String getTypeIconUrl() {
        initTypeIconFromElementOrLayout();
        return typeIcon.getIconUrl();
    }
    
    /**
     * Does nothing without both a field renderer and a document reference. Otherwise marker HTML
     * goes into the builder and every returned comment id is registered, so the references
     * collector learns which comments this item shows.
     */
    protected final void renderReferencedComments(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
        DocumentReference documentRef = context.getDocumentReference();
        if (renderer == null || documentRef == null) {
            return;
        }
        ImmutableStrictList<String> IDs = renderer.renderReferredCommentMarkers(builder, documentRef, this.idHandler.getWorkItemReference());
        for(String id : IDs) {
            context.dle().getReferencesCollector().addReferencedCommentId(id);
        }
    }
    
    /**
     * A null template leaves the range as it is. Otherwise the HTML is parsed into a temporary
     * span, inserted at the range and then unwrapped, so only the template's content stays in the
     * document.
     */
    protected final void applyValueFromTemplate(@Nullable String template, @NotNull HtmlRange rangeForInsert) {
        if (template != null) {
            HtmlElement span = element.createNewElement().span();
            span.setInnerHtml(template);
            rangeForInsert.execute().insertNode(span);
            HtmlUtils.replaceByContent(span);
        }
    }

    @Override
    public final @Nullable HtmlElement findFieldElement(@NotNull String fieldId) {
        return (HtmlElement) getElement().findDescendant(new HtmlNodeSelectorId("cydevia_editor_field=" + fieldId));
    }
    
    @Override
    public void showTestStepsSeparator(@NotNull UiContext uiContext, boolean visible) {
        /* do nothing by default */
    }

    @Override
    public void showTopPanel(@Nullable String htmlContent) { /* do nothing by default */ }

    @Override
    public boolean isCommentable(@NotNull CommonSelectionWithParts selection) {
        return true;
    }
    
    @Override
    public boolean canRangeBeTrimmedToEditableContent(HtmlRange range) {
        return true;
    }
    
    /**
     * Reads the label from the rendered element, not from a model. The number comes from the
     * data-outline-number attribute, else a non-empty outlineNumber field, else the id handler's
     * id.
     */
    public @NotNull String getTocLabelLazyLoad() {
        String title = "";
        HtmlElement elementTitle = findFieldElement("title");
        if (elementTitle != null) {
            title = elementTitle.getInnerText();
        }

        // A present but empty attribute is treated the same as a missing one.
        String idOrOutline = element.getAttribute().byName("data-outline-number");
        if (idOrOutline == null || idOrOutline.isEmpty()) {
            HtmlElement outlineNumber = findFieldElement("outlineNumber");
            if(outlineNumber != null) {
                String outlineNumberText = outlineNumber.getInnerText();
                if(!outlineNumberText.isEmpty()) {
                    idOrOutline = outlineNumberText;
                } else {
                    idOrOutline = idHandler.getId();
                }
            } else {
                idOrOutline = idHandler.getId();
            }
        }

        // Example: outline field "1.2" and title "Intro" give "1.2 Intro". With no title field the
        // trailing space is trimmed, giving "1.2".
        return (idOrOutline + " " + title).trim();
    }
    
    @Override
    public @NotNull WorkItemReference getWorkItemReference() {
        return idHandler.getWorkItemReference();
    }
    
    @Override
    public @NotNull LayoutContentType getLayoutContentType() {
        return LayoutContentType.DESCRIPTION;
    }

}
