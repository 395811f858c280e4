/*
 * Accumulates a run of text from several nodes as one string, and records for each node the
 * inclusive span of string offsets its data occupies and its editability. Offsets stay consistent
 * only while nodes are appended in order and the string and list are cleared together.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;

public class TextNodes {

    @NotNull private String text = "";
    @NotNull private StrictList<TextNode> nodes = new StrictListImpl<>();

    public void clear() {
        text = "";
        // A new list replaces the old one, so a list returned earlier by getNodes keeps its
        // entries.
        nodes = new StrictListImpl<>();
    }

    public void addTextNode(@NotNull String data, @NotNull HtmlNode node, boolean editable) {
        final int start = text.length();
        text += data;
        // The end offset is inclusive: adding "ab" and then "cde" gives spans 0 to 1 and 2 to 4.
        final int end = text.length() - 1;
        nodes.add(new TextNode(start, end, node, editable));
    }

    @NotNull
    public String getText() {
        return text;
    }

    @NotNull
    public StrictList<TextNode> getNodes() {
        return nodes;
    }

    public static class TextNode {
        public final int start;
        public final int end;
        @NotNull public final HtmlNode node;
        public final boolean editable;

        public TextNode(int start, int end, @NotNull HtmlNode node, boolean editable) {
            this.start = start;
            this.end = end;
            this.node = node;
            this.editable = editable;
        }
    }

}
