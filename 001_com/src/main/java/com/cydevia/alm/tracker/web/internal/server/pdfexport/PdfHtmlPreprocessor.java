/*
 * Rewrites rich-text HTML before it is turned into a PDF, using the Jericho parser. The text is
 * parsed once into a Source, every change is registered on an OutputDocument against the original
 * positions, and the result is produced at the end. For non-wiki content, tof macro elements are
 * first replaced by a table of links to the captions of the same sequence. Then runs of paragraphs
 * and tables marked data-keep-next are wrapped in one unbreakable table, lone br paragraphs become
 * a bare br, and images get a page-break-inside style. The keep-next step fills chainedElements,
 * which the later steps read to leave chained content alone, so the steps must run in this order.
 */
package com.cydevia.alm.tracker.web.internal.server.pdfexport;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.TextExtractor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PdfHtmlPreprocessor {

    /**
     * Wiki content skips the caption step.
     */
    private boolean isWiki;
    /**
     * Supplies the render target that selects the builder for caption link tables.
     */
    private PdfExporter.ExportType pdfExportType;

    /** Elements wrapped together by the keep-next step of the current export. */
    private final Set<Element> chainedElements = new HashSet<Element>();

    /**
     * One caption entry: the enclosing cell-like element whose text becomes the link label, and
     * the anchor name the link points to.
     */
    private static class CaptionData {

        @Nullable
        public String name;

        @NotNull
        public Element element;

        public CaptionData(@NotNull Element parentElement, @Nullable String name) {
            this.element = parentElement;
            this.name = name;
        }

        @Override
        public int hashCode() {
            // Equality and hash use only the element, so two captions inside the same element
            // compare equal whatever their names.
            return 31 + element.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            CaptionData other = (CaptionData) obj;
            if (!element.equals(other.element)) {
                return false;
            }
            return true;
        }

    }

    public PdfHtmlPreprocessor(boolean isWiki, @NotNull PdfExporter.ExportType pdfExportType) {
        this.isWiki = isWiki;
        this.pdfExportType = pdfExportType;
    }

    /**
     * Preprocesses the specified HTML for the PDF export.
     * 
     * @param html
     *            HTML text to preprocess
     * 
     * @return preprocessed HTML text
     */
    @NotNull
    public String execute(@NotNull String html) {
        Source source = new Source(html);
        source.fullSequentialParse();

        OutputDocument outputDocument = new OutputDocument(source);

        if (!isWiki) {
            processCaptionElements(source, outputDocument);
        }

        processParagraphAndTableElements(source, outputDocument);
        processImageElements(source, outputDocument);

        // Registered replacements are applied to the original text here; everything not replaced
        // is copied unchanged.
        String result = outputDocument.toString();
        return result;
    }

    protected void processParagraphAndTableElements(@NotNull Source source, @NotNull OutputDocument outputDocument) {

        processKeepNext(source, outputDocument);
        processBrParagraphs(source, outputDocument);
    }

    /**
     * Example: P1 and P2 carry data-keep-next="true" and are followed by TABLE3 without it, then a
     * DIV. The loop collects P1, P2 and TABLE3 and stops after TABLE3 because it lacks the flag,
     * so the DIV is never added. P1 and P2 are replaced by nothing, and TABLE3 by a wrapper table
     * with one row per element. The element after the last flagged one always joins the chain. A
     * flagged element followed by anything other than a p or a table gives a chain of one, which
     * is left as it is.
     */
    protected void processKeepNext(@NotNull Source source, @NotNull OutputDocument outputDocument) {
        List<Element> elements = new ArrayList<Element>();
        elements.addAll(source.getAllElements(net.htmlparser.jericho.HTMLElementName.P));
        elements.addAll(source.getAllElements(net.htmlparser.jericho.HTMLElementName.TABLE));
        // Document order, so a chain is always started by its first member.
        Collections.sort(elements);

        // Cleared on each run, so chains from an earlier execute cannot hide elements of this one.
        chainedElements.clear();
        for (Element element : elements) {
            // Elements inside an existing chain, such as a flagged paragraph within a chained
            // table, are already copied into the wrapper and are not chained again.
            if (hasKeepNext(element) && !isInKeepNextChain(element)) {
                List<Element> keepTogetherElements = new ArrayList<Element>();
                keepTogetherElements.add(element);

                do {
                    // navigate over all consecutive paragraphs and tables
                    element = source.getNextElement(element.getEnd());

                    String tagName = element != null ? element.getStartTag().getName() : null;
                    if (HTMLElementName.P.equalsIgnoreCase(tagName) || HTMLElementName.TABLE.equalsIgnoreCase(tagName)) {
                        keepTogetherElements.add(element);
                    } else {
                        element = null;
                    }
                } while (element != null && hasKeepNext(element));

                if (keepTogetherElements.size() > 1) {
                    StringBuilder builder = new StringBuilder();

                    builder.append("<table style=\"page-break-inside: avoid;width:100%;\">"); //$NON-NLS-1$
                    for (Element nextElement : keepTogetherElements) {
                        // Empty br paragraphs are written as a bare br row, matching what
                        // processBrParagraphs does outside chains.
                        CharSequence nextRow = (shouldBeReplacedWithBr(nextElement)) ? "<br/>" : nextElement;
                        builder.append("<tr><td>").append(nextRow).append("</td></tr>"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    builder.append("</table>"); //$NON-NLS-1$
                    chainedElements.addAll(keepTogetherElements);
                    // Every member except the last is blanked, and the wrapper takes the last
                    // member's place.
                    Element lastNextElement = keepTogetherElements.remove(keepTogetherElements.size() - 1);
                    for (Element nextElement : keepTogetherElements) {
                        outputDocument.replace(nextElement, "");
                    }

                    outputDocument.replace(lastNextElement, builder);
                }
            }
        }
    }

    private boolean isInKeepNextChain(@NotNull Element element) {
        for (Element chained : chainedElements) {
            // encloses also matches the chained element itself, so both chain members and anything
            // nested in them count.
            if (chained.encloses(element)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasKeepNext(@NotNull Element element) {
        // Only the exact value "true" counts; any other value or a missing attribute does not.
        return "true".equals(element.getAttributeValue("data-keep-next"));
    }

    private void processBrParagraphs(@NotNull Source source, @NotNull OutputDocument outputDocument) {
        List<Element> paragraphElements = source.getAllElements(net.htmlparser.jericho.HTMLElementName.P);

        for (Element paragraph : paragraphElements) {
            // Skips paragraphs already in a chain, whose text was copied into the wrapper table.
            if (shouldBeReplacedWithBr(paragraph) && !isInKeepNextChain(paragraph)) {
                outputDocument.replace(paragraph, "<br/>");
            }
        }
    }

    /**
     * True only for a p with exactly one child element, no extracted text, and that child a br.
     * For example, <p><br></p> passes, while <p>x<br></p> fails on its text.
     */
    private boolean shouldBeReplacedWithBr(@NotNull Element paragraph) {
        String tagName = paragraph.getStartTag().getName();
        if (HTMLElementName.P.equalsIgnoreCase(tagName) && paragraph.getChildElements().size() == 1) {
            TextExtractor textExtractor = paragraph.getTextExtractor();
            String possibleText = textExtractor.toString();
            if (possibleText == null || possibleText.isEmpty()) {
                Element possibleBr = paragraph.getChildElements().get(0);
                StartTag startTag = possibleBr.getStartTag();
                if ("br".equals(startTag.getName())) {
                    return true;
                }
            }

        }
        return false;
    }

    private void processImageElements(@NotNull Source source, @NotNull OutputDocument outputDocument) {
        List<Element> imageElements = source.getAllElements(net.htmlparser.jericho.HTMLElementName.IMG);
        for (Element img : imageElements) {
            // Images in chained content are left out, since the chain's replacement already covers
            // that text.
            if (isInKeepNextChain(img)) {
                continue;
            }
            Attributes attributes = img.getAttributes();
            // LinkedHashMap keeps the original attribute order; if an attribute name repeats, its
            // last value wins.
            Map<String, String> newAttributes = new LinkedHashMap<String, String>();
            for (Attribute attribute : attributes) {
                String name = attribute.getKey();
                String value = attribute.getValue();
                newAttributes.put(name, value);
            }
            String style = newAttributes.get("style");
            if (style == null) {
                // An existing style is kept after the added rule: style="width:10px" becomes
                // "page-break-inside: avoid;width:10px".
                style = "page-break-inside: avoid;";
            } else {
                style = "page-break-inside: avoid;" + style;
            }

            newAttributes.put("style", style);
            outputDocument.replace(attributes, newAttributes);
        }
    }

    private void processCaptionElements(@NotNull Source source, @NotNull OutputDocument outputDocument) {
        // Matches elements whose id starts with the tof macro prefix; when there are none, the
        // caption scan is skipped.
        List<Element> tocElements = source.getAllElements("id", Pattern.compile("^cydevia_wiki macro name=tof.*"));

        if (!tocElements.isEmpty()) {
            StrictMap<String, StrictHashSet<CaptionData>> captions = getCaptionElements(source);
            for (Element tocElement : tocElements) {
                String sequence = tocElement.getAttributeValue("data-sequence");
                StrictHashSet<CaptionData> items = captions.get(sequence);
                // A tof element whose sequence has no captions is left unchanged.
                if (items != null) {
                    HtmlFragmentBuilder builder = pdfExportType.getRenderTarget().selectBuilderTarget(ServerUiContext.getInstance().createHtmlFragmentBuilderFor());
                    HtmlTagBuilder table = builder.tag().table();
                    for (CaptionData captionData : items) {
                        HtmlTagBuilder td = table.append().tag().tr().append().tag().td();
                        HtmlTagBuilder a = td.append().tag().a();
                        // Links to the caption's anchor by hash. The label is the text of the
                        // whole enclosing element, not only the caption span.
                        a.attributes().href(HtmlLinkFactory.fromEncodedAbsoluteUrl("#" + StringUtils.getNotNull(captionData.name))).className("cydevia-dle-tof-link");
                        a.append().text(captionData.element.getTextExtractor().toString());
                    }
                    builder.finished();
                    outputDocument.replace(tocElement, builder.toString());
                }
            }
        }
    }

    @NotNull
    private StrictMap<String, StrictHashSet<CaptionData>> getCaptionElements(@NotNull Source source) {
        StrictMap<String, StrictHashSet<CaptionData>> result = new StrictMapImpl<String, StrictHashSet<CaptionData>>();

        // Captions are spans with the caption class and a data-sequence attribute; the results are
        // grouped by that sequence value.
        List<Element> potentialCaptions = new ArrayList<Element>(source.getAllElementsByClass("cydevia-rte-caption"));

        for (Element captionElement : potentialCaptions) {
            String dataSequence = captionElement.getAttributeValue("data-sequence");

            if (isValidCaption(captionElement, dataSequence)) {
                Element parent = captionElement.getParentElement();
                // Climbs to the nearest div, p, li, pre, th or td ancestor; a caption with no such
                // ancestor is dropped.
                while (parent != null && !isCellElement(parent)) {
                    parent = parent.getParentElement();
                }

                if (parent != null) {
                    StrictHashSet<CaptionData> sequenceElements = result.get(dataSequence);
                    if (sequenceElements == null) {
                        sequenceElements = new StrictHashSet<CaptionData>();
                        result.put(dataSequence, sequenceElements);
                    }

                    // Null when no direct child has a name starting with dlecaption_.
                    String anchorName = getReferralAnchorName(captionElement);

                    sequenceElements.add(new CaptionData(parent, anchorName));
                }
            }
        }
        return result;
    }

    private boolean isValidCaption(Element element, String dataSequence) {
        if (HtmlTag.span.name().equalsIgnoreCase(element.getName()) && dataSequence != null)
            return true;
        else
            return false;
    }

    @Nullable
    private String getReferralAnchorName(@NotNull Element potentialCaptionNumber) {
        List<Element> childElements = potentialCaptionNumber.getChildElements();
        for (Element child : childElements) {
            String name = StringUtils.getNotNull(child.getAttributeValue("name"));
            if (name.startsWith("dlecaption_"))
                return name;
        }
        return null;
    }

    private boolean isCellElement(@NotNull Element parent) {
        // HtmlTag.valueOf throws IllegalArgumentException for a lower-cased name that has no
        // HtmlTag constant.
        HtmlTag tag = HtmlTag.valueOf(StringUtils.toLowerCase(parent.getName()));

        if (tag == HtmlTag.div || tag == HtmlTag.p || tag == HtmlTag.li || tag == HtmlTag.pre || tag == HtmlTag.th || tag == HtmlTag.td)
            return true;
        else
            return false;
    }

}
