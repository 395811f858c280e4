package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import nu.validator.htmlparser.impl.Tokenizer;
import nu.validator.htmlparser.impl.UTF16Buffer;
import nu.xom.Node;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

/**
 * Parses HTML into XOM nodes with the HTML5 tokenizer, keeping the markup close to what was given
 * (no html, head or body are added).
 */
public class SimpleHtmlParser {

    /**
     * The top-level nodes of the fragment, in document order.
     */
    @NotNull
    public ImmutableStrictList<Node> parseFragment(@NotNull String html) throws SAXException {
        SimpleHtmlTreeBuilder treeBuilder = new SimpleHtmlTreeBuilder();
        Tokenizer tokenizer = new Tokenizer(treeBuilder);
        char[] chars = html.toCharArray();
        UTF16Buffer buffer = new UTF16Buffer(chars, 0, chars.length);
        tokenizer.start();
        try {
            boolean lastWasCR = false;
            while (buffer.hasMore()) {
                // adjust lets the buffer drop an LF that follows a CR ending the previous chunk,
                // so a CRLF becomes one newline.
                buffer.adjust(lastWasCR);
                lastWasCR = false;
                // adjust may use up the last character, so the buffer is checked again.
                if (buffer.hasMore()) {
                    lastWasCR = tokenizer.tokenizeBuffer(buffer);
                }
            }
            // eof flushes pending text and open tags to the tree builder. end runs in finally, so
            // the tokenizer is released even when parsing throws.
            tokenizer.eof();
        } finally {
            tokenizer.end();
        }
        return treeBuilder.getNodes();
    }
}
