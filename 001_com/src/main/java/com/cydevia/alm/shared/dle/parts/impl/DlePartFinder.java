/*
 * Finds document parts among the direct children of the DleParts body by decoding the id of each
 * div or heading element with DocumentWorkItemElementIdHandler against the document's project id.
 * Every method rescans the body children from the first, so results come back in document order,
 * and nothing is cached between calls. The reference-based searches compare current references on
 * both sides. allPartIds collects the ids of the parts and of other elements in the body, leaving
 * out the clipboard container and non-element nodes, so callers can test whether an id is already
 * used.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.parts.PartFinder;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DlePartFinder implements PartFinder {

    /**
     * Shared layout whose factory and body are read anew on every search, so results reflect the
     * body as it is at call time.
     */
    @NotNull
    private final DleParts parts;

    public DlePartFinder(@NotNull DleParts parts) {
        this.parts = parts;
    }

    @Nullable
    public WorkItemOrHeadingPart workItemPart(@NotNull WorkItemReference reference) {
        // Wraps the single reference in a list and reuses the bulk search; returns the first match
        // in document order, or null when nothing matches.
        StrictListImpl<WorkItemOrHeadingPart> parts = workItemParts(new StrictListImpl<>(reference));
        return !parts.isEmpty() ? parts.get(0) : null;
    }

    @NotNull
    public StrictListImpl<WorkItemOrHeadingPart> workItemParts(@NotNull Iterable<WorkItemReference> references) {
        StrictListImpl<WorkItemOrHeadingPart> result = new StrictListImpl<>();
        // Normalizing to current references in a set makes duplicates count once, which the early
        // exit below relies on; asking for A, B and A again gives a set of size two.
        StrictHashSet<WorkItemReference> wantedReferences = getCurrentReferences(references);
        String documentProjectId = parts.factory.getDocumentProjectId();
        StrictList<HtmlNode> childNodes = parts.body.getChildNodes();
        for (int i = 0; i < childNodes.size(); i++) {
            HtmlNode childNode = childNodes.get(i);
            if (childNode.is().div() || childNode.is().hx()) {
                DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(childNode.getId(), documentProjectId);
                if (idHandler.isValidWorkItemOrHeading()) {
                    // The found reference is normalized with getCurrent too, so it compares on the
                    // same basis as the wanted set.
                    WorkItemReference foundReference = idHandler.getWorkItemReference().getCurrent();
                    if (wantedReferences.contains(foundReference)) {
                        // A matching element whose part cannot be resolved is skipped and does not
                        // count toward the early exit.
                        WorkItemOrHeadingPart part = (WorkItemOrHeadingPart) parts.getPartFor(childNode);
                        if (part != null) {
                            result.add(part);
                            // With wanted set {A, B}, the loop returns right after the second
                            // matching part is added and ignores the remaining children.
                            if (result.size() == wantedReferences.size()) {
                                return result;
                            }
                        }
                    }
                }
            }
        }
        // Reached when fewer parts than wanted were found; missing references are simply absent
        // from the list, with no error.
        return result;
    }

    @Nullable
    public WorkItemOrHeadingPart workItemPartByPartId(@NotNull String partId) {
        String documentProjectId = parts.factory.getDocumentProjectId();
        StrictList<HtmlNode> childNodes = parts.body.getChildNodes();
        for (int i = 0; i < childNodes.size(); i++) {
            HtmlNode childNode = childNodes.get(i);
            if (childNode.is().div() || childNode.is().hx()) {
                DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(childNode.getId(), documentProjectId);
                if (idHandler.isValidWorkItemOrHeading() && partId.equals(idHandler.getPartId())) {
                    return (WorkItemOrHeadingPart) parts.getPartFor(childNode);
                }
            }
        }
        return null;
    }

    @NotNull
    public StrictListImpl<DocumentWorkItemElementIdHandler> allWorkItemIdhandlers(boolean includeHeadings) {
        StrictListImpl<DocumentWorkItemElementIdHandler> idHandlers = new StrictListImpl<>();
        String documentProjectId = parts.factory.getDocumentProjectId();
        StrictList<HtmlNode> childNodes = parts.body.getChildNodes();
        for (int i = 0; i < childNodes.size(); i++) {
            HtmlNode childNode = childNodes.get(i);
            if (childNode.is().div() || childNode.is().hx()) {
                if (includeHeadings || !HeadingPart.isDleHeading(childNode)) {
                    DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(childNode.getId(), documentProjectId);
                    if (idHandler.isValidWorkItemOrHeading()) {
                        idHandlers.add(idHandler);
                    }
                }
            }
        }
        return idHandlers;
    }

    /**
     * Returns all ids used for parts. Using this it is possible to check if some id is already used by some part.
     * <p/>
     * <p> It collects only ids that are already set. It does not create any new ids.
     */
    @NotNull
    @Override
    public StrictHashSet<String> allPartIds() {
        StrictHashSet<String> ids = new StrictHashSet<>();
        String documentProjectId = parts.factory.getDocumentProjectId();
        StrictList<HtmlNode> childNodes = parts.body.getChildNodes();
        for (int i = 0; i < childNodes.size(); i++) {
            HtmlNode childNode = childNodes.get(i);
            // Text and other non-element nodes are skipped, and the clipboard container is left
            // out because it is not a part.
            if (childNode.isElement() && childNode != parts.getClipboardContainer()) {
                if (childNode.is().div() || childNode.is().hx()) {
                    DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(childNode.getId(), documentProjectId);
                    // A valid work item or heading contributes its decoded part id instead of the
                    // raw element id; any other element contributes its raw id.
                    if (idHandler.isValidWorkItemOrHeading()) {
                        ids.add(idHandler.getPartId());
                    } else {
                        addIdIfNotEmpty(ids, childNode);
                    }
                } else {
                    addIdIfNotEmpty(ids, childNode);
                }
            }
        }
        return ids;
    }

    /**
     * Null, empty or whitespace-only ids are not added.
     */
    private void addIdIfNotEmpty(@NotNull StrictHashSet<String> ids, @NotNull HtmlNode childNode) {
        String id = childNode.getId();
        if (!StringUtils.isEmptyTrimmed(id)) {
            ids.add(id);
        }
    }

    @NotNull
    private StrictHashSet<WorkItemReference> getCurrentReferences(@NotNull Iterable<WorkItemReference> references) {
        StrictHashSet<WorkItemReference> result = new StrictHashSet<>();
        for (WorkItemReference reference : references) {
            result.add(reference.getCurrent());
        }
        return result;
    }
}
