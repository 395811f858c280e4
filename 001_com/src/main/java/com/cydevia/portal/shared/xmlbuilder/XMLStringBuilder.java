/*
 * Accumulates serialised XML in a string, adding CRLF line breaks and four-space indentation only
 * when formatted output is on. indentLevel and indentStr change together, with one level for every
 * four spaces. When formatting is off, all indent and newline calls do nothing and only raw text
 * is appended.
 */
package com.cydevia.portal.shared.xmlbuilder;

public class XMLStringBuilder
{
    private String result = "";
    private int indentLevel = 0;
    private String indentStr = "";
    private boolean formatedOutput = true;

    public XMLStringBuilder(boolean formatedOutput)
    {
        this.formatedOutput = formatedOutput;
    }

    public void writeNewLine()
    {
        if (formatedOutput)
        {
            result += "\r\n";
        }
    }

    public void writeIndent()
    {
        if (formatedOutput)
        {
            result += indentStr;
        }
    }

    public void writeIndentedLine(String line)
    {
        writeIndent();
        result += line;
        writeNewLine();
    }

    public final void increaseIndent()
    {
        if (formatedOutput)
        {
            indentLevel++;
            indentStr += "    ";
        }
    }

    public final void decreaseIndent()
    {
        if (formatedOutput)
        {
            indentLevel--;
            // Removes one four-space unit. Callers must not go below level zero, because
            // substring(4) on an empty indent string throws.
            indentStr = indentStr.substring(4);
        }
    }

    public void append(String text)
    {
        result += text;
    }

    public int getIndentLevel()
    {
        return indentLevel;
    }

    public void setIndentLevel(int level)
    {
        // Steps one level at a time so that indentStr stays consistent with indentLevel. For
        // example, moving from level 1 to level 3 appends two units, giving eight spaces. A
        // negative target would reach the substring failure at level zero.
        if (formatedOutput)
        {
            while(indentLevel < level)
            {
                increaseIndent();
            }
            while(indentLevel > level)
            {
                decreaseIndent();
            }
        }
    }

    public String toString()
    {
        return result;
    }
}
