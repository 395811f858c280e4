package com.cydevia.portal.shared.xmlbuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Element of an XML document being built: name, attributes in the order added, text values and
 * child elements.
 */
public class TagNode
{
    private final String name;
    /**
     * LinkedHashMap keeps the order in which attributes were first added; replacing a value keeps
     * its position.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<TagNode> children = new ArrayList<TagNode>();
    /**
     * Text appended so far; empty means the element has no text.
     */
    private final StringBuilder value = new StringBuilder();

    public TagNode(String name)
    {
        this.name = name;
    }

    public void add(TagNode child)
    {
        children.add(child);
    }

    /**
     * Adding an attribute again replaces its value.
     */
    public void addAttribute(String attributeName, String attributeValue)
    {
        attributes.put(attributeName, attributeValue);
    }

    /**
     * Appends text to the element's content.
     */
    public void addValue(String text)
    {
        // Null text is ignored.
        if (text != null)
        {
            value.append(text);
        }
    }

    /**
     * Writes the element: an empty one as a single tag, one with only text on one line, one with
     * children with each child on its own indented lines.
     */
    public void buildString(XMLStringBuilder builder)
    {
        // Only attribute values are escaped; the element name and attribute names are written as
        // given.
        StringBuilder start = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet())
        {
            // A null attribute value is written as an empty value.
            start.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue(), true)).append('"');
        }
        // Neither children nor text: a self-closed tag such as <a x="1"/>.
        if (children.isEmpty() && value.length() == 0)
        {
            builder.writeIndentedLine(start.append("/>").toString());
            return;
        }
        start.append('>');
        // Text only: one line such as <a>x &amp; y</a>.
        if (children.isEmpty())
        {
            builder.writeIndentedLine(start.append(escape(value.toString(), false)).append("</").append(name).append('>').toString());
            return;
        }
        builder.writeIndentedLine(start.toString());
        builder.increaseIndent();
        // Text always comes before all children, whatever order addValue and add were called in.
        if (value.length() > 0)
        {
            builder.writeIndentedLine(escape(value.toString(), false));
        }
        for (TagNode child : children)
        {
            child.buildString(builder);
        }
        // Outdented before the closing tag, so it lines up with the opening one.
        builder.decreaseIndent();
        builder.writeIndentedLine("</" + name + ">");
    }

    private static String escape(String text, boolean attribute)
    {
        if (text == null)
        {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    // Attribute values are delimited by double quotes, so quotes are escaped only
                    // there; apostrophes are never escaped.
                    result.append(attribute ? "&quot;" : "\"");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }
}
