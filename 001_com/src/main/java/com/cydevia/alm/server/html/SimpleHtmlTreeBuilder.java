package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlTagBuilderImpl;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import java.util.ArrayDeque;
import java.util.Deque;

import nu.validator.htmlparser.common.TokenHandler;
import nu.validator.htmlparser.impl.ElementName;
import nu.validator.htmlparser.impl.HtmlAttributes;
import nu.validator.htmlparser.impl.Tokenizer;
import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Text;
import nu.xom.XMLException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Streamlined parser for DocumentText in which we don't care for details of parse and minimal changes to HTML of document are nice to have
 */
@SuppressWarnings("InstanceVariableMayNotBeInitialized")
public class SimpleHtmlTreeBuilder implements TokenHandler {

    /**
     * Attribute problems are logged at debug level and parsing continues.
     */
    private static final Logger logger = Logger.getLogger(SimpleHtmlTreeBuilder.class);

    @NotNull
    private final StrictListImpl<Node> nodes = new StrictListImpl<Node>();

    /**
     * Open elements, innermost on top; new nodes are attached to the top, or to nodes when it is
     * empty.
     */
    @NotNull
    private final Deque<Element> stack = new ArrayDeque<Element>(64);

    /**
     * We have to use one instance of StringBuilder, because when parsing CDATA contained in tags script and style, it's split to more Strings.
     */
    @NotNull
    private final StringBuilder characters = new StringBuilder();

    private Tokenizer tokenizer;

    /**
     * Resets all state, so one builder can be reused for several tokenizations.
     */
    public void startTokenization(Tokenizer self) throws SAXException {
        this.tokenizer = self;
        nodes.clear();
        stack.clear();
        clearCharacters();
    }

    private void clearCharacters() {
        characters.delete(0, characters.length());
    }

    public boolean wantsComments() throws SAXException {
        return false;
    }

    public void doctype(String name, String publicIdentifier, String systemIdentifier, boolean forceQuirks) throws SAXException {
        // Pending text is flushed before every structural token, so text keeps its position
        // relative to tags.
        flushCharacters();
    }

    public void startTag(ElementName eltName, HtmlAttributes attributes, boolean selfClosing) throws SAXException {
        flushCharacters();

        //create element from start tag
        Element element = createElement(normalizeName(eltName.name), attributes);

        //move stack up to body, if encounter top level element
        if (isTopLevelElement(element)) {
            moveToTopLevel(element);
        }

        //add current element as child of this element
        appendChild(element);

        //and push current element on stack
        if (!selfClosing && canHaveChildren(element)) {
            stack.push(element);
        }

        //CDATA for use in script or style is processed differently from other tags
        if ("script".equals(eltName.name)) {
            tokenizer.setStateAndEndTagExpectation(2, "script");
        } else if ("style".equals(eltName.name)) {
            tokenizer.setStateAndEndTagExpectation(3, "style");
        }
    }

    private void moveToTopLevel(@NotNull Element currentTopElement) {
        // Pops until body is on top or the stack is empty; with no body open, the element becomes
        // a root node.
        while (stack.peek() != null && !isBody(stack.peek())) {
            stack.pop();
        }
    }

    private boolean isBody(@Nullable Element element) {
        return element != null && "body".equals(element.getLocalName());
    }

    private boolean isTopLevelElement(@NotNull Element element) {
        String name = element.getLocalName();
        // Any name starting with "h" qualifies, which also covers headings h1 to h6.
        boolean isHeadingOrDiv = ("div".equals(name)) || (name != null && name.startsWith("h"));
        if (!isHeadingOrDiv) {
            return false;
        }
        String idAtrValue = element.getAttributeValue("id");
        return DocumentWorkItemElementIdHandler.isValid(idAtrValue);
    }

    private void appendChild(@NotNull Node child) {
        if (stack.peek() == null) {
            nodes.add(child);
        } else {
            stack.peek().appendChild(child);
        }
    }

    private boolean canHaveChildren(@NotNull Element element) {
        return !HtmlTagBuilderImpl.SELF_CLOSING_TAGS.contains(element.getLocalName());
    }

    @NotNull
    private Element createElement(@NotNull String name, @Nullable HtmlAttributes attributes) {
        try {
            // Invalid element names are already replaced by normalizeName; any remaining failure
            // is rethrown unchecked.
            Element returnValue = new Element(name);

            if (attributes != null) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    String attributeName = attributes.getLocalName(i);
                    String attributeValue = attributes.getValue(i);
                    try {
                        // An attribute the XML model rejects is dropped and logged, so the element
                        // keeps only its valid attributes.
                        returnValue.addAttribute(new Attribute(attributeName, attributeValue));
                    } catch (XMLException e) {
                        logger.debug("Invallid name of attribute: " + attributeName + ", with value: " + attributeValue + ", message: "  + e.getMessage(), e);
                    }
                }
            }

            return returnValue;
        } catch (XMLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Names of elements in XML can contain limited set of chars, while tag names in HTML can accept almost anything. I.e. we
     * won't fail on invallid character, we just replace it with underscore.
     */
    @NotNull
    private String normalizeName(@NotNull String name) {
        StringBuilder returnValue = new StringBuilder();
        // Each disallowed character becomes '_', and length is kept, e.g. "a:b" becomes "a_b".
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isAllowedCharacter(c)) {
                c = '_';
            }
            returnValue.append(c);
        }

        return returnValue.toString();
    }

    private boolean isAllowedCharacter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
    }

    public void endTag(ElementName eltName) throws SAXException {
        flushCharacters();

        String name = normalizeName(eltName.name);

        //find first occurrence of selected element in stack, searching for it may not perform well, but should occur rarely
        Element toClose = null;
        // Searches from the innermost element outward, so the nearest open element with that name
        // is closed.
        for (Element element : stack) {
            if (element.getLocalName().equals(name)) {
                toClose = element;
                break;
            }
        }

        //and if we found it...
        if (toClose != null) {
            //... close in on that element in stack
            while (stack.pop() != toClose) {}
        } else {
            //...otherwise an end tag of a self-closing element is treated as the element itself
            if (HtmlTagBuilderImpl.SELF_CLOSING_TAGS.contains(name)) {
                startTag(eltName, null, true);
            }
        }
    }

    public void comment(char[] buf, int start, int length) throws SAXException {
        flushCharacters();
    }

    public void characters(char[] buf, int start, int length) throws SAXException {
        // Text is only buffered here; it becomes a Text node at the next tag, comment, doctype or
        // eof.
        characters.append(buf, start, length);
    }

    private void flushCharacters() {
        // No empty Text nodes are created.
        if (characters.length() > 0) {
            Text characterNode = new Text(characters.toString());
            appendChild(characterNode);
            clearCharacters();
        }
    }

    public void zeroOriginatingReplacementCharacter() throws SAXException {}

    public void eof() throws SAXException {
        flushCharacters();
    }

    public void endTokenization() throws SAXException {}

    public boolean cdataSectionAllowed() throws SAXException {
        return false;
    }

    @NotNull
    public ImmutableStrictList<Node> getNodes() {
        // Returns an immutable snapshot of the root nodes.
        return nodes.toImmutable();
    }

}
