/*
 * Maps an HTML element to the page part that wraps it, returning null when the element is not a
 * recognized part. Headings are checked first. Divs are then dispatched by id: a valid work item
 * or heading id, or one of the wiki block, toc, tof and page break prefixes. Finally p, list,
 * table, hr and pre tags are mapped. Editability follows the optional permissions, and a null
 * permissions object means editable. New work item and heading ids come from the id generator and
 * are written back onto the element.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.dle.document.DlePartIdGenerator;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouter;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterDescription;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterPlaceholder;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterTitleAndDescription;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterTitleAndTestSteps;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterTitleDescriptionAndTestSteps;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterUnresolved;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPartFactory;
import com.cydevia.alm.shared.rt.parts.impl.CaptionPart;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.PrePart;
import com.cydevia.alm.shared.rt.parts.impl.TablePart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.HorizontalRulerPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.PageBreakPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.DleTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.tof.DleTofPart;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DlePartFactory implements CommonRichTextPartFactory<DlePart> {
    @NotNull
    private final DlePartIdGenerator idGenerator;

    @NotNull
    private final WorkItemLayoutResolver layoutResolver;

    /**
     * May be null; createFor, createForTable and isWIDescriptionAndTitleEditable then treat
     * everything as editable.
     */
    private DlePermissions permissions;
    private boolean isOutlineNumberEnabled;

    public DlePartFactory(@NotNull DlePartIdGenerator idGenerator, @NotNull WorkItemLayoutResolver layoutResolver, boolean isOutlineNumberEnabled, @Nullable DlePermissions permissions) {
        this.idGenerator = idGenerator;
        this.layoutResolver = layoutResolver;
        this.isOutlineNumberEnabled = isOutlineNumberEnabled;
        this.permissions = permissions;
    }

    @Override
    @Nullable
    public DlePart createFor(@NotNull HtmlElement element) {
        // Runs before any tag check, so anything isDleHeading accepts becomes a HeadingPart
        // regardless of its tag.
        if (HeadingPart.isDleHeading(element)) {
            return createHeadingPart(element);
        }
        if (element.is().div()) {
            return createForDiv(element);
        }
        boolean editable = ((null == permissions) || permissions.isPageEditable());
        if (element.is().p()) {
            // Checked before the generic paragraph, so caption paragraphs get their own part type.
            if (CaptionPart.is(element)) {
                return new CaptionPart(element, this.idGenerator, editable);
            }
            return new ParagraphPart(element, this.idGenerator, editable);
        }
        if (element.is().xl()) {
            return new ListPart(element, this.idGenerator, editable);
        }
        if (element.is().table()) {
            return createForTable(element);
        }
        if (element.is().hr()) {
            // Horizontal rulers, like the other read-only parts created here, take no editable
            // flag.
            return new HorizontalRulerPart(element, idGenerator);
        }
        if (element.is().pre()) {
            return new PrePart(element, this.idGenerator, editable);
        }
        // Any other tag yields no part.
        return null;
    }

    @NotNull
    private DlePart createForTable(@NotNull HtmlElement element) {
        element.getId();
        boolean editable = ((null == permissions) || permissions.isPageEditable());
        return new TablePart(element, idGenerator, editable);
    }

    @Nullable
    private DlePart createForDiv(@NotNull HtmlElement element) {
        String id = element.getId();
        // A div with a blank id is never a part.
        if (StringUtils.isEmptyTrimmed(id)) {
            return null;
        }

        // The id is parsed relative to the document's project id.
        DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(id, this.idGenerator.getDocumentProjectId());
        if (idHandler.isValidWorkItemOrHeading()) {
            // For example, a valid id with name="unresolvedWI" gets an unresolved layouter, a
            // placeholder element gets a placeholder layouter, and any other element gets a
            // layouter chosen from the layout encoded in its id.
            if ("unresolvedWI".equals(element.getAttribute().byName("name"))) {
                return createUnresolvedWorkItemPart(element, idHandler);
            }
            if (WorkItemLayouterPlaceholder.isPlaceholderElement(element)) {
                return createPlaceholderWorkItemPart(element, idHandler);
            }
            return createWorkItemPart(element, idHandler);
        }
        // These prefixes are tried only when the id is not a valid work item or heading id, and
        // they are checked in this order.
        if (id.startsWith("cydevia_editor_html_block")) {
            return new WikiBlockPart(element, idGenerator);
        }
        if (id.startsWith("cydevia_wiki macro name=toc")) {
            return new DleTocPart(element, idGenerator);
        }
        if (id.startsWith("cydevia_wiki macro name=tof")) {
            return new DleTofPart(element, idGenerator);
        }
        if (id.startsWith("cydevia_wiki macro name=page_break")) {
            return new PageBreakPart(element, idGenerator);
        }
        return null;
    }

    @NotNull
    private DlePart createHeadingPart(@NotNull HtmlElement element) {
        String id = element.getId();
        DocumentWorkItemElementIdHandler idHandler;
        // A blank or invalid id is replaced by a generated one marked new, so the heading is
        // treated as a new element; a valid id keeps its existing work item reference.
        if (id.trim().isEmpty()) {
            idHandler = createWorkItemIdHandler(element);
        } else {
            idHandler = new DocumentWorkItemElementIdHandler(id, this.idGenerator.getDocumentProjectId());
            if (!idHandler.isValidWorkItemOrHeading()) {
                idHandler = createWorkItemIdHandler(element); // new heading id
            }
        }

        WorkItemReference workItemReference = idHandler.getWorkItemReference();
        // Heading editability is decided per work item reference, just like work item parts.
        boolean editable = isWIDescriptionAndTitleEditable(workItemReference);
        return new HeadingPart(element, idHandler, this.idGenerator, this.isOutlineNumberEnabled, editable);
    }

    private boolean isWIDescriptionAndTitleEditable(@NotNull WorkItemReference workItemReference) {
        // Editable unless a permissions object exists and denies editing for this reference.
        if (permissions != null && !permissions.isWIDescriptionAndTitleEditableInDle(workItemReference)) {
            return false;
        }
        return true;
    }

    @NotNull
    private WorkItemPart createUnresolvedWorkItemPart(@NotNull HtmlElement element, @NotNull DocumentWorkItemElementIdHandler idHandler) {
        WorkItemLayouter layouter = new WorkItemLayouterUnresolved(element, idHandler);
        // Unresolved and placeholder work items are always created non-editable.
        return new WorkItemPart(idHandler, layouter, idGenerator, false);
    }

    private WorkItemPart createPlaceholderWorkItemPart(HtmlElement element, DocumentWorkItemElementIdHandler idHandler) {
        WorkItemLayouter layouter = new WorkItemLayouterPlaceholder(element, idHandler);
        return new WorkItemPart(idHandler, layouter, idGenerator, false);
    }

    @NotNull
    private WorkItemPart createWorkItemPart(@NotNull HtmlElement element, @NotNull DocumentWorkItemElementIdHandler idHandler) {
        WorkItemLayouter layouter = createWorkItemLayouter(element, idHandler);
        WorkItemReference workItemReference = idHandler.getWorkItemReference();
        boolean editable = isWIDescriptionAndTitleEditable(workItemReference);
        return new WorkItemPart(idHandler, layouter, idGenerator, editable);
    }

    @NotNull
    private WorkItemLayouter createWorkItemLayouter(@NotNull HtmlElement element, @NotNull DocumentWorkItemElementIdHandler idHandler) {
        // The layout number stored in the id handler is turned into a layout by the resolver.
        WorkItemLayout layout = layoutResolver.getLayout(idHandler.getLayout());
        return createWorkItemLayouterImpl(layout, element, idHandler);
    }

    @NotNull
    public static WorkItemLayouter createWorkItemLayouterImpl(@NotNull WorkItemLayout layout, @NotNull HtmlElement element, @NotNull DocumentWorkItemElementIdHandler idHandler) {

        // UNRESOLVED and unknown content types throw; unresolved elements are built by
        // createUnresolvedWorkItemPart instead of this switch.
        switch (layout.getContentType()) {
            case UNRESOLVED:
                throw new UnsupportedOperationException(new StringBuilder().append("Layout content type: ").append(layout.getContentType()).append(" is not supported.").toString());
            case DESCRIPTION:
                return new WorkItemLayouterDescription(element, idHandler, layout);
            case TITLE_AND_DESCRIPTION:
                return new WorkItemLayouterTitleAndDescription(element, idHandler, layout);
            case TITLE_AND_TEST_STEPS:
                return new WorkItemLayouterTitleAndTestSteps(element, idHandler, layout);
            case TITLE_AND_DESCRIPTION_AND_TEST_STEPS:
                return new WorkItemLayouterTitleDescriptionAndTestSteps(element, idHandler, layout);
            default:
                throw new UnsupportedOperationException(new StringBuilder().append("Layout content type: ").append(layout.getContentType()).append(" is not supported.").toString());
        }
    }

    @NotNull
    protected WorkItemLayouter createWorkItemLayouterForNewWorkItem(@NotNull HtmlElement element, int layout) {
        // createWorkItemIdHandler already writes the id, but the layout is set afterwards, so the
        // id is written again to match the handler's final state.
        DocumentWorkItemElementIdHandler idHandler = createWorkItemIdHandler(element);
        idHandler.setLayout(layout);
        element.setId(idHandler.toString());
        return createWorkItemLayouter(element, idHandler);
    }

    @NotNull
    protected DocumentWorkItemElementIdHandler createWorkItemIdHandler(@NotNull HtmlElement element) {
        // Marking the handler new lets the change detector report it among the new work item ids.
        DocumentWorkItemElementIdHandler idHandler = this.idGenerator.genereateNewWorkItemElementId();
        idHandler.setNew(true);
        element.setId(idHandler.toString());
        return idHandler;
    }

    @NotNull
    public String getDocumentProjectId() {
        return idGenerator.getDocumentProjectId();
    }

    /**
     * A div with the module-workitem id prefix qualifies, unless includeHeadings is false and one
     * of its classes starts with the heading prefix. An hx element with that prefix qualifies only
     * when includeHeadings is true. For example, a div with class "heading-8" counts only when
     * includeHeadings is true.
     */
    public static boolean isWorkItemElement(@NotNull HtmlElement element, boolean includeHeadings) {
        if (element.is().div() && element.getId().startsWith("cydevia_wiki macro name=module-workitem;params=")) {
            if (!includeHeadings) {
                for (String htmlClass : element.getClasses()) {
                    if (htmlClass.startsWith(HeadingPart.headingClassPrefix)) {
                        return false;
                    }
                }
            }
            return true;
        } else if (includeHeadings && element.is().hx() && element.getId().startsWith("cydevia_wiki macro name=module-workitem;params=")) {
            return true;
        }
        return false;
    }
}
