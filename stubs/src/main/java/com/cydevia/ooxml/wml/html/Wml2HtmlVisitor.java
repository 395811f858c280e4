// Stand-in for the host OOXML library's converter of Word (docx) content to HTML: headings, paragraphs, lists,
// runs with bold/italic/underline, breaks, hyperlinks, tables and pictures; it follows complex fields to tell
// a table of contents (TOC) and a table of figures (TOC \c "Sequence") apart.
package com.cydevia.ooxml.wml.html;

import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.wml.AbstractWmlVisitor;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.ooxml.wml.OutlineVisitor;
import com.cydevia.ooxml.wml.ParagraphStyle;
import com.cydevia.ooxml.wml.TableStyle;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Wml2HtmlVisitor extends AbstractWmlVisitor {

    private static final Pattern TOF_SEQUENCE = Pattern.compile("\\\\c\\s+\"?([^\"\\s\\\\]+)\"?");
    private static final Pattern BLIP_EMBED = Pattern.compile("r:embed=\"([^\"]+)\"");

    /** The HTML produced for one paragraph: the source node, its element and the element of each run. */
    public interface IParagraphMap {

        WmlNode<?> getWmlNode();

        Element getParagraphElement();

        List<R> getRuns();

        Element getRunElement(R run);
    }

    /** A complex field (begin ... separate ... end) and its instruction text. */
    public static class ComplexField {

        private final StringBuilder instruction = new StringBuilder();
        private boolean inResult;

        public String getInstruction() {
            return instruction.toString().trim();
        }

        boolean isToc() {
            return getInstruction().startsWith("TOC") && getSequence() == null;
        }

        boolean isTof() {
            return getInstruction().startsWith("TOC") && getSequence() != null;
        }

        String getSequence() {
            Matcher m = TOF_SEQUENCE.matcher(getInstruction());
            return m.find() ? m.group(1) : null;
        }
    }

    private static final class ParagraphMap implements IParagraphMap {
        private final WmlNode<P> node;
        private final Element element;
        private final Map<R, Element> runs = new LinkedHashMap<R, Element>();

        ParagraphMap(WmlNode<P> node, Element element) {
            this.node = node;
            this.element = element;
        }

        public WmlNode<?> getWmlNode() {
            return node;
        }

        public Element getParagraphElement() {
            return element;
        }

        public List<R> getRuns() {
            return new ArrayList<R>(runs.keySet());
        }

        public Element getRunElement(R run) {
            return runs.get(run);
        }
    }

    private static final class TableInfo {
        final boolean mergedCells;
        final boolean headerRow;

        TableInfo(boolean mergedCells, boolean headerRow) {
            this.mergedCells = mergedCells;
            this.headerRow = headerRow;
        }
    }

    private final WmlDocument wmlDocument;
    private final Document document;
    private final Element root;
    private final Deque<Element> open = new ArrayDeque<Element>();
    private final Deque<TableInfo> tables = new ArrayDeque<TableInfo>();
    private final Deque<ComplexField> fields = new ArrayDeque<ComplexField>();
    private final Map<String, byte[]> imageData = new LinkedHashMap<String, byte[]>();
    private final Map<String, String> imageNames = new LinkedHashMap<String, String>();
    private Element currentTopLevel;
    private ParagraphMap currentParagraph;
    private Element currentRun;
    private Integer currentLevel;
    private ListItemNumber lastHeadingNumber;
    private boolean paragraphStartedInTof;
    private ComplexField lastTofField;
    private boolean tofInParagraph;

    private final RichText.IImageProvider imageProvider = new RichText.IImageProvider() {
        public String getImageId(String src) {
            return imageData.containsKey(src) ? src : null;
        }

        public String getImageName(String src) {
            return imageNames.get(src);
        }

        public byte[] getImageData(String src) {
            return imageData.get(src);
        }
    };

    /** Writes into the body of the document, creating html/body when it has none. */
    public Wml2HtmlVisitor(WmlDocument wmlDocument, Document document) {
        this(wmlDocument, bodyOf(document), document);
    }

    public Wml2HtmlVisitor(WmlDocument wmlDocument, Element target) {
        this(wmlDocument, target, target.getOwnerDocument());
    }

    public Wml2HtmlVisitor(WmlDocument wmlDocument, Element target, Document document) {
        this.wmlDocument = wmlDocument;
        this.document = document;
        this.root = target;
        open.push(target);
    }

    private static Element bodyOf(Document document) {
        if (document.getElementsByTagName("body").getLength() > 0) {
            return (Element) document.getElementsByTagName("body").item(0);
        }
        Element html = document.getDocumentElement();
        if (html == null) {
            html = document.createElement("html");
            document.appendChild(html);
        }
        Element body = document.createElement("body");
        html.appendChild(body);
        return body;
    }

    public Document getDocument() {
        return document;
    }

    /** The element that content goes into now. */
    public Element getCurrent() {
        return currentRun != null ? currentRun : open.peek();
    }

    /** The element of the top level block (child of the target) being written or last written. */
    public Element getCurrentTopLevelHtmlElement() {
        return currentTopLevel;
    }

    public IParagraphMap getCurrentParagraphMap() {
        return currentParagraph;
    }

    public RichText.IImageProvider getImageProvider() {
        return imageProvider;
    }

    /** Zero-based outline level of the current paragraph; null when it is not a heading. */
    public Integer getCurrentParagraphLevel() {
        return currentLevel;
    }

    public boolean isCurrentParagraphHeading() {
        return currentLevel != null;
    }

    public ListItemNumber getLastHeadingNumber() {
        return lastHeadingNumber;
    }

    public boolean hasCurrentTableMergedCells() {
        return !tables.isEmpty() && tables.peek().mergedCells;
    }

    public boolean hasCurrentTableHeaderRow() {
        return !tables.isEmpty() && tables.peek().headerRow;
    }

    private ComplexField openField(boolean tof) {
        for (ComplexField field : fields) {
            if (field.inResult && (tof ? field.isTof() : field.isToc())) {
                return field;
            }
        }
        return null;
    }

    public boolean isInTOC() {
        return openField(false) != null;
    }

    public boolean isInTof() {
        return openField(true) != null;
    }

    /** The open table of figures field, else the last one met. */
    public ComplexField getCurrentTofField() {
        ComplexField field = openField(true);
        return field != null ? field : lastTofField;
    }

    /** Sequence (e.g. "Figure") of the open table of figures; null outside one. */
    public String getTOFSequence() {
        ComplexField field = openField(true);
        return field != null ? field.getSequence() : null;
    }

    /** Whole instruction of the open table of figures field, else of the last one met. */
    public String getMergedTofSequence() {
        ComplexField field = getCurrentTofField();
        return field != null ? field.getInstruction() : null;
    }

    /** True when a table of figures began and ended within the current paragraph. */
    public boolean wasTofInOneParagraph() {
        return tofInParagraph && !paragraphStartedInTof && !isInTof();
    }

    private Element append(String tag) {
        Element parent = open.peek();
        Element el = document.createElement(tag);
        parent.appendChild(el);
        if (parent == root) {
            currentTopLevel = el;
        }
        return el;
    }

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        P p = paragraph.getNode();
        currentLevel = null;
        Integer level = headingLevel(p);
        ParagraphStyle style = wmlDocument.getStyleInspector().getParagraphStyle(p);
        ParagraphStyle.ParagraphNumbering numbering = level == null ? style.getNumbering() : null;
        Element el;
        if (level != null) {
            currentLevel = level;
            lastHeadingNumber = lastHeadingNumber == null ? ListItemNumber.fromStartingLevel(level) : lastHeadingNumber.createNext(level);
            el = append(level <= 5 ? "h" + (level + 1) : "p");
        } else if (numbering != null) {
            Element parent = open.peek();
            Node last = parent.getLastChild();
            Element list;
            if (last instanceof Element && "ul".equals(((Element) last).getTagName())
                    && String.valueOf(numbering.getNumId()).equals(((Element) last).getAttribute("data-num-id"))) {
                list = (Element) last;
            } else {
                list = append("ul");
                list.setAttribute("data-num-id", String.valueOf(numbering.getNumId()));
            }
            el = document.createElement("li");
            if (numbering.getLevel() > 0) {
                el.setAttribute("style", "margin-left:" + (numbering.getLevel() * 36) + "pt");
            }
            list.appendChild(el);
        } else {
            el = append("p");
        }
        String styleId = wmlDocument.getStyleInspector().getStyleId(p);
        if (styleId != null) {
            el.setAttribute("class", styleId);
        }
        open.push(el);
        currentParagraph = new ParagraphMap(paragraph, el);
        paragraphStartedInTof = isInTof();
        tofInParagraph = paragraphStartedInTof;
        return true;
    }

    private Integer headingLevel(P p) {
        OutlineVisitor outline = new OutlineVisitor(wmlDocument);
        outline.startParagraph(new WmlNode<P>(p, null));
        return outline.getCurrentParagraphLevel();
    }

    @Override
    public void endParagraph(WmlNode<P> paragraph) {
        currentRun = null;
        open.pop();
    }

    @Override
    public boolean startRun(WmlNode<R> run) {
        Element parent = open.peek();
        Element el = document.createElement("span");
        parent.appendChild(el);
        Element inner = el;
        RPr rPr = run.getNode().getRPr();
        if (rPr != null) {
            if (isOn(rPr.getB())) {
                inner = child(inner, "b");
            }
            if (isOn(rPr.getI())) {
                inner = child(inner, "i");
            }
            if (rPr.getU() != null && rPr.getU().getVal() != null && !"none".equals(rPr.getU().getVal().value())) {
                inner = child(inner, "u");
            }
            if (isOn(rPr.getStrike())) {
                inner = child(inner, "s");
            }
        }
        if (currentParagraph != null) {
            currentParagraph.runs.put(run.getNode(), el);
        }
        currentRun = inner;
        return true;
    }

    private Element child(Element parent, String tag) {
        Element el = document.createElement(tag);
        parent.appendChild(el);
        return el;
    }

    private static boolean isOn(BooleanDefaultTrue flag) {
        return flag != null && flag.isVal();
    }

    @Override
    public void endRun(WmlNode<R> run) {
        currentRun = null;
    }

    @Override
    public void visitText(WmlNode<Text> text) {
        if (text.getNode().getValue() != null) {
            getCurrent().appendChild(document.createTextNode(text.getNode().getValue()));
        }
    }

    @Override
    public void visitBreak(WmlNode<?> breakNode) {
        if (breakNode.getNode() instanceof R.Tab) {
            getCurrent().appendChild(document.createTextNode("\t"));
        } else if (breakNode.getNode() instanceof Br && ((Br) breakNode.getNode()).getType() != null
                && "page".equals(((Br) breakNode.getNode()).getType().value())) {
            Element br = document.createElement("br");
            br.setAttribute("style", "page-break-before:always");
            getCurrent().appendChild(br);
        } else {
            getCurrent().appendChild(document.createElement("br"));
        }
    }

    @Override
    public void visitDrawing(WmlNode<?> drawing) {
        String xml = org.docx4j.XmlUtils.marshaltoString(drawing.getNode(), true, false);
        Matcher m = BLIP_EMBED.matcher(xml);
        if (!m.find()) {
            return;
        }
        Relationship rel = wmlDocument.getMainDocumentPart().getRelationshipsPart().getRelationshipByID(m.group(1));
        Part part = rel != null ? wmlDocument.getMainDocumentPart().getRelationshipsPart().getPart(rel) : null;
        if (!(part instanceof BinaryPart)) {
            return;
        }
        String partName = part.getPartName().getName();
        String name = partName.substring(partName.lastIndexOf('/') + 1);
        String src = "image_" + (imageData.size() + 1) + "_" + name;
        imageData.put(src, ((BinaryPart) part).getBytes());
        imageNames.put(src, name);
        Element img = document.createElement("img");
        img.setAttribute("src", src);
        getCurrent().appendChild(img);
    }

    @Override
    public void visitFldChar(WmlNode<FldChar> fldChar) {
        STFldCharType type = fldChar.getNode().getFldCharType();
        if (type == STFldCharType.BEGIN) {
            fields.push(new ComplexField());
        } else if (type == STFldCharType.SEPARATE && !fields.isEmpty()) {
            fields.peek().inResult = true;
            if (fields.peek().isTof()) {
                lastTofField = fields.peek();
                tofInParagraph = true;
            }
        } else if (type == STFldCharType.END && !fields.isEmpty()) {
            fields.pop();
        }
    }

    @Override
    public void visitInstrText(WmlNode<Text> instrText) {
        if (!fields.isEmpty() && instrText.getNode().getValue() != null) {
            fields.peek().instruction.append(instrText.getNode().getValue());
        }
    }

    @Override
    public boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink) {
        Element a = document.createElement("a");
        String id = hyperlink.getNode().getId();
        Relationship rel = id != null ? wmlDocument.getMainDocumentPart().getRelationshipsPart().getRelationshipByID(id) : null;
        if (rel != null) {
            a.setAttribute("href", rel.getTarget());
        } else if (hyperlink.getNode().getAnchor() != null) {
            a.setAttribute("href", "#" + hyperlink.getNode().getAnchor());
        }
        getCurrent().appendChild(a);
        open.push(a);
        return true;
    }

    @Override
    public void endHyperlink(WmlNode<P.Hyperlink> hyperlink) {
        open.pop();
    }

    @Override
    public boolean startTable(WmlNode<Tbl> table) {
        TableStyle style = new TableStyle(table.getNode(), wmlDocument);
        tables.push(new TableInfo(style.hasAnyMergedCells(), style.hasHeaderRow()));
        Element el = append("table");
        open.push(el);
        return true;
    }

    @Override
    public void endTable(WmlNode<Tbl> table) {
        open.pop();
        tables.pop();
    }

    @Override
    public boolean startTableRow(WmlNode<Tr> row) {
        open.push(append("tr"));
        return true;
    }

    @Override
    public void endTableRow(WmlNode<Tr> row) {
        open.pop();
    }

    @Override
    public boolean startTableCell(WmlNode<Tc> cell) {
        TcPr pr = cell.getNode().getTcPr();
        Element td = append("td");
        if (pr != null && pr.getGridSpan() != null && pr.getGridSpan().getVal() != null && pr.getGridSpan().getVal().intValue() > 1) {
            td.setAttribute("colspan", pr.getGridSpan().getVal().toString());
        }
        open.push(td);
        return true;
    }

    @Override
    public void endTableCell(WmlNode<Tc> cell) {
        open.pop();
    }
}
