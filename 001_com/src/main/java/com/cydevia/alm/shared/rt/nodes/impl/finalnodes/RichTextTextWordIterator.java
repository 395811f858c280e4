/*
 * Walks the data of one RichTextText as tokens given by start and end indexes, skipping the
 * whitespace between them. Each call reads the node's current data, so indexes refer to whatever
 * it holds at that moment. Tokens compare by their word and can insert a node right after
 * themselves by splitting the text node. The placeCommentsDirectly setting switches tokens from
 * whole words to single characters.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

class RichTextTextWordIterator implements Iterator<RichTextToken> {

    private final RichTextText richTextText;
    private int beginIndex;
    private boolean placeCommentsDirectly;

    public RichTextTextWordIterator(@NotNull UiContext uiContext, @NotNull RichTextText richTextText) {
        this.richTextText = richTextText;
        this.placeCommentsDirectly = RichTextCommentMarker.isPlaceCommentsDirectly(uiContext.config());
        // Skipping leading whitespace at construction makes hasNext() false for empty or
        // whitespace-only text.
        skipWhiteSpaces();
    }

    private void skipWhiteSpaces() {
        String textValue = richTextText.text.getData();
        while (beginIndex < textValue.length() && StringUtils.isWhiteSpaceAt(textValue, beginIndex)) {
            beginIndex++;
        }
    }

    @Override
    public boolean hasNext() {
        return beginIndex < richTextText.text.getData().length() && getEndIndex() > beginIndex;
    }

    private int getEndIndex() {
        int endIndex = beginIndex + 1;
        String textValue = richTextText.text.getData();
        // With placeCommentsDirectly the loop never runs, so each token is one character;
        // otherwise a token extends to the next whitespace. "ab cd" gives "ab" and "cd", or "a",
        // "b", "c" and "d".
        while (endIndex < textValue.length() && (!placeCommentsDirectly && !StringUtils.isWhiteSpaceAt(textValue, endIndex))) {
            endIndex++;
        }
        return endIndex;
    }

    @Override
    public RichTextToken next() {
        int endIndex = getEndIndex();
        if (endIndex > beginIndex) {
            RichTextToken result = new WordRichTextToken(beginIndex, endIndex);
            // Moving past the token and the whitespace after it leaves beginIndex at the next
            // token's start or at the end of the text.
            beginIndex = endIndex;
            skipWhiteSpaces();
            return result;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private class WordRichTextToken implements RichTextToken {
        private int beginIndex;
        private int endIndex;

        public WordRichTextToken(int beginIndex, int endIndex) {
            this.beginIndex = beginIndex;
            this.endIndex = endIndex;
        }

        @Override
        public boolean isEqual(@NotNull RichTextToken another) {
            // Only word tokens compare, and by text alone, so "ab" at index 0 equals "ab" at index
            // 10.
            if (!(another instanceof RichTextTextWordIterator.WordRichTextToken)) {
                return false;
            }
            String thisText = this.getWord();
            String anotherText = ((RichTextTextWordIterator.WordRichTextToken) another).getWord();
            return thisText.equals(anotherText);
        }

        private String getWord() {
            return textValue().substring(this.beginIndex, this.endIndex);
        }

        @Override
        public void insert(@NotNull RichTextNode node) {
            String oldTextValue = textValue();
            // Example: in "ab cd" with token "ab", this node keeps "ab", the given node follows
            // it, and " cd" becomes a new text after the node. Inserting the remainder first at
            // the same index is what puts the node between them.
            richTextText.text.setData(oldTextValue.substring(0, endIndex));
            String remainingText = oldTextValue.substring(endIndex, oldTextValue.length());
            RichTextElement parent = richTextText.getParent();
            int index = parent.getIndexOfChild(richTextText) + 1;
            if (!remainingText.isEmpty()) {
                parent.insertChild(index, new RichTextText(richTextText.text.createNewTextNode(remainingText)));
            }
            parent.insertChild(index, node);
        }

        private String textValue() {
            return richTextText.text.getData();
        }

        @Override
        public String toString() {
            return getWord();
        }
    }

}
