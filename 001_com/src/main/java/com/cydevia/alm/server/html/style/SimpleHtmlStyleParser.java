/*
 * Parses the body of an inline CSS style attribute with the Flute SAC parser, doing all the work
 * inside the constructor. It records each declaration as a StyleProperty in the order the parser
 * reports it. Only property events are kept, and every other handler callback does nothing. Parser
 * warnings and errors go to the debug log rather than being thrown, so malformed input yields
 * whatever declarations were reported. A null or blank style produces an empty list without
 * creating a parser.
 */
package com.cydevia.alm.server.html.style;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.SelectorList;
import org.w3c.flute.parser.Parser;

public class SimpleHtmlStyleParser {

    private static final Logger logger = Logger.getLogger(SimpleHtmlStyleParser.class);

    /**
     * Kept only so that the error log messages can show the input that caused them.
     */
    private final String style;
    /**
     * Filled by the document handler during construction; duplicates are kept, so a property
     * declared twice appears twice.
     */
    private final StrictList<StyleProperty> properties = new StrictListImpl<StyleProperty>();

    public SimpleHtmlStyleParser(@Nullable String style) throws CSSException {
        this.style = style;

        if (StringUtils.isEmptyTrimmed(style)) {
            return;
        }

        Parser parser = new Parser();

        parser.setDocumentHandler(new MyDocumentHandler());
        parser.setErrorHandler(new MyErrorHandler());

        try {
            // parseStyleDeclaration reads a list of name and value pairs without a selector or
            // braces, which is the form a style attribute holds.
            parser.parseStyleDeclaration(new InputSource(new StringReader(style)));
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so the constructor does not have to
            // declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the same list the handler filled, typed read-only, not a copy.
     */
    @NotNull
    public ReadOnlyStrictList<StyleProperty> getProperties() {
        return properties;
    }

    private class MyDocumentHandler implements DocumentHandler {

        @Override
        public void property(String name, LexicalUnit value, boolean important) throws CSSException {
            // The name, the lexical unit chain and the important flag are handed to StyleProperty
            // as the parser gives them.
            properties.add(new StyleProperty(name, value, important));
        }

        @Override
        public void comment(String text) throws CSSException {
        }

        @Override
        public void endDocument(InputSource source) throws CSSException {
        }

        @Override
        public void endFontFace() throws CSSException {
        }

        @Override
        public void endMedia(SACMediaList media) throws CSSException {
        }

        @Override
        public void endPage(String name, String pseudoPage) throws CSSException {
        }

        @Override
        public void endSelector(SelectorList selectors) throws CSSException {
        }

        @Override
        public void ignorableAtRule(String atRule) throws CSSException {
        }

        @Override
        public void importStyle(String uri, SACMediaList media, String styleSheetUri) throws CSSException {
        }

        @Override
        public void namespaceDeclaration(String prefix, String uri) throws CSSException {
        }

        @Override
        public void startDocument(InputSource source) throws CSSException {
        }

        @Override
        public void startFontFace() throws CSSException {
        }

        @Override
        public void startMedia(SACMediaList media) throws CSSException {
        }

        @Override
        public void startPage(String name, String pseudoPage) throws CSSException {
        }

        @Override
        public void startSelector(SelectorList selectors) throws CSSException {
        }

    }

    /**
     * Every severity, fatal included, is only logged at debug level, so this handler passes no
     * parse problem on to the caller.
     */
    private final class MyErrorHandler implements ErrorHandler {

        @Override
        public void warning(CSSParseException t) throws CSSException {
            logger.debug("Warning reported by style parser (for input: '" + style + "'): " + t.getMessage(), t);
        }

        @Override
        public void error(CSSParseException t) throws CSSException {
            logger.debug("Error reported by style parser (for input: '" + style + "'): " + t.getMessage(), t);
        }

        @Override
        public void fatalError(CSSParseException t) throws CSSException {
            logger.debug("Fatal Error reported by style parser (for input: '" + style + "'): " + t.getMessage(), t);
        }

    }

}
