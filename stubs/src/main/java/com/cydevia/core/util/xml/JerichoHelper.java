// Stand-in for the host's helpers for reading and writing XML with the Jericho parser.
package com.cydevia.core.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.Source;

public final class JerichoHelper {

    private static final String CDATA_START = "<![CDATA[";
    private static final String CDATA_END = "]]>";

    private JerichoHelper() {
    }

    /** The first element of the UTF-8 text; null where it has none. */
    public static Element parseUTF8Stream(InputStream stream) throws IOException {
        Source source = new Source(new InputStreamReader(stream, StandardCharsets.UTF_8));
        List<Element> children = source.getChildElements();
        return children.isEmpty() ? null : children.get(0);
    }

    /** The element's markup as it stands in the source. */
    public static String toString(Element element) {
        return element.toString();
    }

    /** The first child element with the name; null where there is none. */
    public static Element getChildElement(Element parent, String name) {
        for (Element child : parent.getChildElements()) {
            if (name.equalsIgnoreCase(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /** The child elements with the name, in document order. */
    public static List<Element> getChildElements(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Element child : parent.getChildElements()) {
            if (name.equalsIgnoreCase(child.getName())) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * The markup between the element's start and end tags, as it stands. Read as XML: an element that HTML holds empty
     * (e.g. source) reaches to its end tag.
     */
    public static String getXMLContent(Element element) {
        EndTag end = element.getEndTag() != null || element.getStartTag().isSyntacticalEmptyElementTag() ? element.getEndTag()
                : element.getSource().getNextEndTag(element.getStartTag().getEnd(), element.getName());
        return end == null ? "" : element.getSource().subSequence(element.getStartTag().getEnd(), end.getBegin()).toString();
    }

    /** The text inside a CDATA section; other text as it is. */
    public static String unfoldCDATA(String text) {
        if (text.startsWith(CDATA_START) && text.endsWith(CDATA_END)) {
            return text.substring(CDATA_START.length(), text.length() - CDATA_END.length());
        }
        return text;
    }

    public static void appendElementStart(StringBuilder builder, String name) {
        builder.append('<').append(name).append('>');
    }

    public static void appendElementEnd(StringBuilder builder, String name) {
        builder.append("</").append(name).append('>');
    }

    /** The text as a CDATA section (a "]]>" inside it ends one section and starts another). */
    public static void appendCDATA(StringBuilder builder, String text) {
        builder.append(CDATA_START).append(text == null ? "" : text.replace(CDATA_END, "]]" + CDATA_END + CDATA_START + ">")).append(CDATA_END);
    }

    /** An element holding the text, with markup characters escaped. */
    public static void appendChildElementWithText(StringBuilder builder, String name, String text) {
        appendElementStart(builder, name);
        builder.append(CharacterReference.encode(text == null ? "" : text));
        appendElementEnd(builder, name);
    }
}
