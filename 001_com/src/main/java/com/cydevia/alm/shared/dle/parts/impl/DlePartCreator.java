/*
 * Creates new page parts (referenced work items, new work items and headings) and inserts them
 * into the document. Each method produces markup, wraps it with the inherited createElement under
 * a chosen id, and inserts it. It then asks DleParts for the part bound to the inserted element.
 * The casts and ObjectUtils.notNull rely on the registry returning a part of the expected type for
 * that element.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DleWorkItemForInsert;
import com.cydevia.alm.shared.dle.actions.StyleComboItem;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.MarkedHeadingRenderingContext;
import com.cydevia.alm.shared.dle.parts.impl.workitem.MarkedWorkItemRenderingContext;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouter;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.PartCreator;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DlePartCreator extends PartCreator {

    @NotNull
    private final DleParts parts;

    protected DlePartCreator(@NotNull DleParts parts, @NotNull HtmlElement body, @Nullable HtmlElement referenceElement) {
        super(parts, body, referenceElement);
        this.parts = parts;
    }

    @NotNull
    public WorkItemPart referencedWorkItem(@NotNull DleWorkItemForInsert referencedWorkItem) {
        // The element id and HTML come from the insert descriptor unchanged.
        HtmlElement newElement = createElement(referencedWorkItem.getElementId(), referencedWorkItem.getHtml());
        insert(newElement);
        WorkItemPart result = ObjectUtils.notNull((WorkItemPart) parts.getPartFor(newElement));
        return result;
    }

    @NotNull
    public WorkItemPart workItem(int layout, @NotNull UiContext context, @Nullable DocumentReference documentReference) {
        // The empty div only carries the id: createWorkItemLayouterForNewWorkItem writes a freshly
        // generated, layout-bearing id onto it.
        HtmlElement emptyElement = parentElement.createNewElement().div();
        WorkItemLayouter layouter = parts.createWorkItemLayouterForNewWorkItem(emptyElement, layout);
        HtmlBuilder builder = context.createHtmlBuilderFor().dleEditor();
        layouter.render(builder, MarkedWorkItemRenderingContext.create(context, layouter.getWorkItemReference(), documentReference, layout), -1);
        // The inserted element reuses the id given to the empty div, so getPartFor finds a part
        // with the layouter's id.
        HtmlElement newElement = createElement(emptyElement.getId(), builder.toString());
        insert(newElement);
        return ObjectUtils.notNull((WorkItemPart) parts.getPartFor(newElement));
    }

    @NotNull
    public HeadingPart heading(@Nullable DocumentWorkItemElementIdHandler idHandler, @NotNull CommonModel model, @NotNull StyleComboItem selectedItem) {

        if (selectedItem.getLevel() < 0) {
            throw new IllegalArgumentException("Negative value of heading level is not valid.");
        }

        HtmlElement emptyElement;
        // A title is always h1, whatever its level.
        if (selectedItem.isTitle()) {
            emptyElement = parentElement.createNewElement().h1();
        } else {
            // For example, level 3 becomes an h3 element, and level 8 becomes a div with class
            // "heading-8".
            if (selectedItem.getLevel() <= 6) {
                emptyElement = parentElement.createNewElement().byName("h" + selectedItem.getLevel());
            } else {
                // html headings exist only for levels 1-6
                emptyElement = parentElement.createNewElement().div();
                emptyElement.setAttribute("class", "heading-" + selectedItem.getLevel());
            }
        }
        // Without a handler, createWorkItemIdHandler generates a new id, marks it new and writes
        // it onto the element.
        if (idHandler != null) {
            emptyElement.setId(idHandler.toString());
        } else {
            parts.createWorkItemIdHandler(emptyElement);
        }

        // This temporary part only renders the markup; after insertion the part is looked up again
        // for the inserted element.
        HeadingPart part = ObjectUtils.notNull((HeadingPart) parts.getPartFor(emptyElement));

        HtmlBuilder builder = model.getUiContext().createHtmlBuilderFor().dleEditor();
        part.render(builder, MarkedHeadingRenderingContext.create(model.getUiContext()), -1);

        HtmlElement newElement = createElement(emptyElement.getId(), builder.toString());

        insert(newElement);

        part = ObjectUtils.notNull((HeadingPart) parts.getPartFor(newElement));

        return part;
    }

}
