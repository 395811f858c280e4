/*
 * Wraps one HtmlText leaf of the rich-text tree. Rendering emits its data, stripping zero-width
 * spaces when saving and wrapping the text in a span for most compare targets. cleanUp normalizes
 * spaces unless a RichTextCodePre ancestor exists, then merges this node into a directly preceding
 * text sibling. Text made of exactly two zero-width spaces marks workaround content, and both the
 * normalization and the merge keep it at two characters.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextNodeImpl;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("CheckReturnValue")
public final class RichTextText extends RichTextNodeImpl implements InternalRichTextNode {

    /**
     * The instance of {@link HtmlText}.
     */
    @NotNull
    final HtmlText text;

    /**
     * Constructor for {@link HtmlText}. This kind of nodes are always leaves in the DOM hierarchy.
     *
     * @param text instance of {@link HtmlText}
     */
    public RichTextText(@NotNull HtmlText text) {
        super(text, null);
        this.text = text;
    }

    @Override
    public void render(@NotNull HtmlContentBuilder contentBuilder, @NotNull RichTextRenderingContext context) {

        String data = text.getData();

        RichTextRenderTarget renderTarget = context.getRenderTarget();

        // Example: a zero-width space followed by "ab" is saved as "ab", while other targets keep
        // the character.
        if (renderTarget == RichTextRenderTarget.SAVE) {
            // remove workaround characters for save
            data = StringUtils.removeCharacter(text.getData(), '\u200b');
        }

        // For compare targets other than COMPARE_CLIENT_CHANGES, the builder is swapped for the
        // children of a new span, so the text ends up inside that span.
        if (renderTarget.isCompare() && renderTarget != RichTextRenderTarget.COMPARE_CLIENT_CHANGES) {
            contentBuilder = contentBuilder.tag().span().append(); // work with children of dummy SPAN
        }

        contentBuilder.text(data);
    }

    @Override
    public void cleanUp() {

        RichTextNode preCode = findAncestor(new ModelNodeSelector<RichTextNode>() {
            @Override
            public boolean matches(@NotNull RichTextNode node) {
                return node instanceof RichTextCodePre;
            }
        });

        if (preCode == null) {
            // clean spaces if there is no "PRE" tag in DOM hierarchy
            cleanSpacesInText();
        }

        // Merging runs last because it detaches this node from its parent.
        mergeWithPrevious();
    }

    private void cleanSpacesInText() {
        // remove workaround characters
        String data = text.getData();
        // Workaround text is left as is. Any other text loses every zero-width space except one
        // kept at each end where one was present, so ZWSP, "a", ZWSP, "b" becomes ZWSP followed by
        // "ab".
        if (!data.trim().equals("\u200B\u200B")) {
            //to keep the text-workaround 2 blocks wide
            boolean starts = data.startsWith("\u200b");
            boolean ends = data.endsWith("\u200b");

            data = StringUtils.removeCharacter(text.getData(), '\u200b');
            if (starts) {
                data = "\u200b" + data;
            }
            if (ends) {
                data += "\u200b";
            }
        }
        // A single leading newline is dropped only when more text follows: "\nab" becomes "ab",
        // while a lone "\n" stays.
        if (data.startsWith("\n") && data.length() > 1) {
            data = data.substring(1);
        }
        // replace repeated spaces with one space
        text.setData(StringUtils.removeMultipleWhiteSpaces(data));
    }

    /**
     * Returns true when trimming empties the text, in which case the node has already been removed
     * from its parent.
     */
    public boolean trimStart() {
        text.setData(StringUtils.trimStart(text.getData()));
        if (getText().isEmpty()) {
            removeFromParent();
            return true;
        }
        return false;
    }

    public boolean trimEnd() {
        text.setData(StringUtils.trimEnd(text.getData()));
        if (getText().isEmpty()) {
            removeFromParent();
            return true;
        }
        return false;
    }

    /**
     * @return text of the underlying {@link HtmlText} node.
     */
    public @NotNull String getText() {
        return text.getData();
    }

    private void mergeWithPrevious() {
        RichTextElement parent = getParent();
        if (parent == null) {
            return;
        }
        int pos = parent.getIndexOfChild(this);
        // A node without a parent, or the first child, has no preceding sibling to merge into.
        if (pos == 0) {
            return;
        }
        RichTextNode prev = parent.getChild(pos - 1);
        if (prev instanceof RichTextText) {
            mergeWith((RichTextText) prev);
        }
    }

    private void mergeWith(@NotNull RichTextText richTextText) {
        int start = 0;
        String text1 = richTextText.getText();
        String text2 = getText();
        // The previous node survives the merge: "a " plus " b" becomes "a b" with one space
        // dropped from this node's start, and this node is then detached.
        if (text1.endsWith(" ") && text2.startsWith(" ")) {
            // leave one space in case of double space
            start = 1;
        }
        String newText = text1 + text2.substring(start, text2.length());
        // Two merged workaround texts, four zero-width spaces in all, collapse back to a single
        // two-character workaround.
        if ("\u200b\u200b\u200b\u200b".equals(newText)) {
            newText = "\u200b\u200b";
        }
        richTextText.text.setData(newText);
        removeFromParent();
    }

    @Override
    public @NotNull Iterator<RichTextToken> getWordIterator(@NotNull UiContext uiContext) {
        return new RichTextTextWordIterator(uiContext, this);
    }

    @Override
    public boolean removeFormatting() {
        return true; // we cannot remove formatting from texts
    }

    public boolean isWorkaroundText() {
        return isHtmlWorkaroundText(text);
    }

    public static boolean isHtmlWorkaroundText(@NotNull HtmlNode htmlNode) {
        // String.trim removes only characters up to U+0020, so the zero-width spaces are compared
        // and not trimmed away.
        return htmlNode.isText() && htmlNode.asText().getData().trim().equals("\u200b\u200b");
    }

    public static @NotNull HtmlText createHtmlWorkaroundText(@NotNull HtmlNode htmlNode) {
        // Builds, through htmlNode's createNewTextNode, the two-zero-width-space text that
        // isHtmlWorkaroundText recognizes.
        return htmlNode.createNewTextNode("\u200b\u200b");
    }
}
