/*
 * Snapshot of one part's element for undo. At construction it records the element's outer html, id
 * and index in its parent, plus the previous sibling's id and index when there is one. Subclasses
 * locate the current element and its parent within a layout. findElement finds a child by id,
 * checking the recorded index first and then moving outward.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("rawtypes")
public abstract class PartUndoState<Ps extends AbstractRichTextPageLayout> {

    private final String previousElementId;
    private final int previousElementIndex;
    @NotNull
    private final String startElementId;
    @NotNull
    protected String endElementId;
    
    /**
     * Index of the element in its parent at snapshot time; previousElementIndex is -1 when there
     * was no previous sibling.
     */
    protected final int currentElementIndex;
    
    /**
     * Outer html of the element, read by PartUndoHandler to rebuild it.
     */
    @NotNull
    final String html;

    protected PartUndoState(
            @Nullable final HtmlElement previousElement,
            @NotNull final HtmlElement currentElement) {
        
        previousElementId = previousElement != null ? previousElement.getId() : null;
        previousElementIndex = 
                previousElement != null ? previousElement.getParent().getIndexOfChild(previousElement) : -1;

        /*
         * The end id starts equal to the start id and can be replaced later via setEndTrasactionElementId.
         * The start id locates the element inside the stored html.
         */
        startElementId = currentElement.getId();
        endElementId = startElementId;
        
        currentElementIndex = currentElement.getParent().getIndexOfChild(currentElement);
        html = currentElement.getOuterHtml();
    }

    /**
     * Null when no previous sibling was recorded or the parent has no children; otherwise the
     * sibling is searched by id around the recorded index.
     */
    @Nullable
    public final HtmlElement findPreviousElement(@NotNull final HtmlElement parent) {
        return 
                previousElementId == null || parent.getChildCount() == 0 ? 
                        null : 
                            findElement(parent, previousElementId, previousElementIndex);
    }

    public final void setEndTrasactionElementId(@NotNull final String endTransactionElemId) {
        this.endElementId = endTransactionElemId;
    }

    @NotNull
    public final String getStartTransactionElementId() {
        return startElementId;
    }

    @Nullable
    public abstract HtmlElement findCurrentElement(@NotNull final Ps parts);
    
    @NotNull
    public abstract HtmlElement getParent(@NotNull final Ps parts);

    /**
     * Clamps lastKnownIndex into the child range, then checks index+i and index-i for growing i.
     * With 5 children and a last known index of 7, the search starts at 4 and checks 4, 3, 2, 1,
     * 0. With no children the loop never runs and null is returned.
     */
    @Nullable
    protected final HtmlElement findElement(
            @NotNull final HtmlElement parent, @NotNull final String id, int lastKnownIndex) {

        final int childCount = parent.getChildCount();
        lastKnownIndex = Math.max(Math.min(lastKnownIndex, childCount - 1), 0);

        for (int i = 0; i < childCount; i++) {
            /* search outward from the last known index in both directions */
            final int upIndex = lastKnownIndex + i;
            if (upIndex < childCount) {
                final HtmlNode child = parent.getChild(upIndex);
                if (id.equals(child.getId())) {
                    return (HtmlElement) child;
                }
            }

            final int downIndex = lastKnownIndex - i;
            if (downIndex >= 0) {
                final HtmlNode child = parent.getChild(downIndex);
                if (id.equals(child.getId())) {
                    return (HtmlElement) child;
                }
            }
        }
        return null;
    }
    
}
