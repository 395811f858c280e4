/*
 * Restores rich-text parts of one page layout from PartUndoState snapshots. Each restore rebuilds
 * the element by writing the snapshot's html into an empty element from createEmptyElement and
 * taking the child with the snapshot's start id. restoreRemovedPart inserts the rebuilt element
 * after its recorded previous sibling. restoreChangedPart drops the current element from the
 * layout and swaps the rebuilt one into its place.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.html.HtmlElement;

import org.jetbrains.annotations.NotNull;

public abstract class PartUndoHandler<
                P extends CommonRichTextPart, 
                Ps extends AbstractRichTextPageLayout<P>,
                S extends PartUndoState<Ps>> {
 
    @NotNull
    protected final Ps parts;
    
    protected PartUndoHandler(@NotNull Ps parts) {
        this.parts = parts;
    }
    
    /**
     * Throws IllegalStateException when the parsed html holds no element with the start id.
     */
    @NotNull
    private HtmlElement createElement(@NotNull final S partState) {
        HtmlElement element = createEmptyElement();
        
        element.setInnerHtml(partState.html);
        
        element = element.findChildElementById(partState.getStartTransactionElementId());
        if (element == null) {
            throw new IllegalStateException(
                    "Invalid state of a created element: " + partState.getStartTransactionElementId());
        }
        return element;
    }
    
    @NotNull
    protected abstract HtmlElement createEmptyElement();
    
    /**
     * Requires the element to be absent. The rebuilt element goes right after the previous sibling
     * the snapshot finds, e.g. a sibling at index 2 gives index 3, or at index 0 when none is
     * found.
     */
    public final void restoreRemovedPart(@NotNull final S partState)
    {
        final HtmlElement element = partState.findCurrentElement(parts);
        if (element != null)
        {
            throw new IllegalStateException("Element does already exist: " + partState.endElementId);
        }
        final HtmlElement parent = partState.getParent(parts);
        int index = 0;
        HtmlElement previousElement = partState.findPreviousElement(parent);
        if (previousElement != null)
        {
            index = parent.getIndexOfChild(previousElement) + 1;
        }
        
        parent.insertChild(index, createElement(partState));
    }

    public final void restoreChangedPart(@NotNull final S partState)
    {
        final HtmlElement oldElement = partState.findCurrentElement(parts);
        if (oldElement == null) {
            throw new IllegalStateException("Element was not found: " + partState.endElementId);
        }
        
        // The layout's record of the old element is removed first; the rebuilt element then takes
        // the old element's place in the parent.
        parts.remove(oldElement);
        
        final HtmlElement parent = partState.getParent(parts);
        parent.replaceChild(createElement(partState), oldElement);
    }

    @NotNull
    public abstract S createPartUndoState(@NotNull final P part);
    
    /**
     * Throws instead of returning null when the layout has no part for the element the snapshot
     * currently finds.
     */
    @NotNull
    public final P getPart(@NotNull final S partState)
    {
        final P result = parts.getPartFor(partState.findCurrentElement(parts));
        if (result == null)
        {
            throw new IllegalStateException("There is no part for undo state. Element id: " + partState.endElementId);
        }
        return result;
    }

}
