/*
 * Finds the comment marker that comes before a given marker, first inside the marker's own part
 * and then in earlier parts. The own part is scanned up to the marker. Earlier parts are then
 * visited one at a time, from nearest to farthest, and only editable parts are scanned. The walk
 * stops at the first part that yields a marker. The selectors write into the shared result field,
 * which find returns.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PreviousCommentMarkerFinder {
    private final @NotNull HtmlElement marker;
    private final @NotNull CommonEventContextWithParts eventContext;
    /**
     * Holds the latest comment marker seen by a selector; null means nothing has been found yet.
     */
    private HtmlElement result;
    
    public PreviousCommentMarkerFinder(@NotNull HtmlElement marker, @NotNull CommonEventContextWithParts eventContext) {
        this.marker = marker;
        this.eventContext = eventContext;
    }
    
    public @Nullable HtmlElement find() {
        // A marker that belongs to no known part yields null at once.
        CommonRichTextPart part = eventContext.getParts().getPartFor(marker);
        if (part == null) {
            return null;
        }
        searchInSamePart(part);
        if (result != null) {
            return result;
        }
        part = part.getPreviousPart();
        // stop iterating once found in some previous part
        for (; part != null && result == null; part = part.getPreviousPart()) {
            searchInPreviousPart(part);
        }
        return result;
        
    }
    
    /**
     * The selector returns true only at the new marker itself. Every other comment marker seen
     * before that point overwrites result, so the value left is the nearest earlier marker in the
     * same part.
     */
    private void searchInSamePart(final @NotNull CommonRichTextPart part) {
        part.getElement().findDescendant(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                if (node != marker && RichTextCommentMarker.is(node)) {
                    result = (HtmlElement) node;
                }
                if (node == marker) {
                    return true;
                }
                return false;
            }
        });
    }
    
    /**
     * Non-editable parts are skipped. The selector never returns true, so the whole part is
     * scanned and result ends as the last marker in it, which is the one closest to the new
     * marker.
     */
    private void searchInPreviousPart(@NotNull CommonRichTextPart part) {
        if (!(part instanceof EditablePart)) {
            return;
        }
        part.getElement().findDescendant(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                if (RichTextCommentMarker.is(node)) {
                    result = (HtmlElement) node;
                }
                return false;
            }
        });
    }

}
