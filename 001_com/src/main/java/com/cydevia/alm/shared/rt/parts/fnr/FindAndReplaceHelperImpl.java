/*
 * Implements find and replace for the one part reached through a proxy, which also supplies the
 * part's full range and its content range. Each find call builds a new HtmlFulltextFinder over
 * both ranges, so results follow the current document. Replacing acts only on editable parts: the
 * new text is wrapped in a div made by the part's own element, the range's contents are deleted,
 * and the part inserts the div's content at the position that remains.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FindAndReplaceHelperImpl implements FindAndReplaceHelper {

    @NotNull private final FindAndReplacePartProxy partProxy;

    public FindAndReplaceHelperImpl(@NotNull FindAndReplacePartProxy partProxy) {
        this.partProxy = partProxy;
    }

    @Override
    @NotNull
    public ImmutableStrictList<RangeHolder> find(@NotNull String text, boolean matchCase, @NotNull CommonEventContextWithParts eventContext) {
        // The part range bounds the walk, while the content range only decides which matches count
        // as editable.
        final HtmlFulltextFinder fulltextFinder = new HtmlFulltextFinder(partProxy.getPartRange(), partProxy.getContentRange());
        return fulltextFinder.find(text, matchCase, partProxy.getPart(), eventContext);
    }

    /**
     * Deletes the contents of the range and inserts the replacing text at the resulting position.
     * For parts that are not editable the range is returned unchanged.
     *
     * @return the range after the insertion
     */
    @Nullable
    @Override
    public HtmlRange replace(@NotNull HtmlRange range, @NotNull String text, @NotNull UiContext uiContext) {
        final CommonRichTextPart richTextPart = partProxy.getPart();
        if (richTextPart instanceof EditablePart) {
            final EditablePart editablePart = (EditablePart)richTextPart;
            // The text node and its div are created through the part's element before the range is
            // touched.
            final HtmlElement div = createContainerWithReplacingText(text, editablePart);
            // Insertion uses the range returned by deleteContents rather than the original one,
            // whose contents are gone at this point.
            final HtmlRange newRangeAfterDelete = range.execute().deleteContents();
            final HtmlRange newRangeAfterInsert = editablePart.insertElementContentAtCursor(uiContext, newRangeAfterDelete, div);
            return newRangeAfterInsert;
        }
        return range;
    }

    private HtmlElement createContainerWithReplacingText(String replacingString, EditablePart editablePart) {
        final HtmlText replacingTextNode = editablePart.getElement().createNewTextNode(replacingString);
        final HtmlElement textNodeContainer = editablePart.getElement().createNewElement().div();
        textNodeContainer.insertChild(0, replacingTextNode);
        return textNodeContainer;
    }

    /**
     * Pairs a string with an integer correction in public, mutable fields.
     */
    public static class ReplacingCorrection {
        public String data;
        public int correction;
    }
}
