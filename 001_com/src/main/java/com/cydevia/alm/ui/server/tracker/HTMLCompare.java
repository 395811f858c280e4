/*
 * Produces an HTML diff of two HTML fragments with the daisy-diff library. compare first runs
 * doCustomWordSpacing, which can put configured characters into their own span elements.
 * getComparator then turns each side into a TextNodeComparator after swapping every br tag for a
 * per-instance random token. HTMLDiffer writes the merged result through a SAX transformer into a
 * string, and the token is turned back into <br/> at the end, so line breaks pass through parsing
 * and diffing as plain text.
 */
package com.cydevia.alm.ui.server.tracker;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.outerj.daisy.diff.helper.NekoHtmlParser;
import org.outerj.daisy.diff.html.HTMLDiffer;
import org.outerj.daisy.diff.html.HtmlSaxDiffOutput;
import org.outerj.daisy.diff.html.TextNodeComparator;
import org.outerj.daisy.diff.html.dom.DomTreeBuilder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HTMLCompare {
    /**
     * Matches br tags in either letter case with optional spaces and an optional closing slash,
     * e.g. <br>, <BR/> and <br  />.
     */
    private static final Pattern BREAK_PATTERN = Pattern.compile("<[bB][rR][ ]*/?>");

    // random placeholder that stands in for line breaks while diffing
    private final String     subst             = Long.toHexString(Double.doubleToLongBits(Math.random()));

    public TextNodeComparator getComparator(String oldHtml) {
        oldHtml = BREAK_PATTERN.matcher(oldHtml).replaceAll(subst);
        InputSource oldSource = new InputSource(new StringReader(oldHtml));
        oldSource.setEncoding("UTF-8");
        NekoHtmlParser cleaner = new NekoHtmlParser();
        DomTreeBuilder handler = new DomTreeBuilder();
        try {
            cleaner.parse(oldSource, handler);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
        return new TextNodeComparator(handler, Locale.getDefault());
    }

    public String compare(String oldHtml, String newHtml) {
        oldHtml = doCustomWordSpacing(oldHtml);
        newHtml = doCustomWordSpacing(newHtml);

        StringWriter finalResult = new StringWriter();
        SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
        TransformerHandler result = null;
        try {
            result = tf.newTransformerHandler();
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        }
        result.setResult(new StreamResult(finalResult));
        // Without this property the transformer would put an XML declaration in front of the diff
        // output.
        result.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        HTMLDiffer differ = new HTMLDiffer(new HtmlSaxDiffOutput(result, "diff"));

        try {
            differ.diff(getComparator(oldHtml), getComparator(newHtml));
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
        String diffOutput = finalResult.toString();
        // The token is made only of hex digits, so using it as a regex here matches it literally.
        diffOutput = diffOutput.replaceAll(subst, "<br/>");
        return diffOutput;

    }

    public String doCustomWordSpacing(String html) {
        String customWordSpacingCharacters = System.getProperty("com.cydevia.customWordSpacingCharacters");
        if (customWordSpacingCharacters == null) {
            return html;
        } else {
            // The wrapper gives leading and trailing text a > before it and a < after it, so the
            // text-run pattern also catches it; the substring below strips the 5 characters of
            // <div> and the 6 of </div>.
            html = "<div>" + html + "</div>";
            Pattern p = Pattern.compile(">([^<]+)<", Pattern.DOTALL);
            Matcher m = p.matcher(html);
            StringBuffer sb = new StringBuffer();
            // The property value is placed inside a character class, e.g. ',;' gives ([,;]) and
            // turns the text a,b into a<span>,</span>b.
            String pattern = "([" + customWordSpacingCharacters + "])";
            while (m.find()) {
                // quoteReplacement keeps any $ or backslash in the rebuilt text from being read as
                // a group reference by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(">" + m.group(1).replaceAll(pattern, "<span>$1</span>") + "<"));
            }
            m.appendTail(sb);
            String s = sb.toString();
            s = s.substring(5, s.length() - 6);
            return s;
        }
    }
}
