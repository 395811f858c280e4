// Stand-in for the host OOXML library's HTML-to-Word builder: parses (X)HTML with the validator.nu parser and writes
// docx4j paragraphs (h1..h6 as HeadingN), tables, images and comments; work item blocks (elements whose id names a
// module work item), their fields (elements with data-field) and headings go through the WIFieldVisitor;
// each work item heading gets a w:divId recorded as a top-level element of the round-trip data.
package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.html.api.ICommentNode;
import com.cydevia.ooxml.html.api.IHeadingNode;
import com.cydevia.ooxml.html.api.IImageNode;
import com.cydevia.ooxml.html.api.IWorkItemFieldNode;
import com.cydevia.ooxml.html.api.IWorkItemNode;
import com.cydevia.ooxml.internal.FieldReadOnlySettings;
import com.cydevia.ooxml.internal.WorkItemReadOnlySettings;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.WmlDocument;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import nu.validator.htmlparser.dom.HtmlDocumentBuilder;

import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WmlDocumentBuilder {

    private static final ObjectFactory FACTORY = new ObjectFactory();
    /** A comment's span id is "<product>-comment:<id>"; the product part differs between the code's pages. */
    private static final String COMMENT_ID_MARK = "-comment:";

    private String projectId;
    private WmlDocument template;
    private WIFieldVisitor visitor;
    private FieldReadOnlySettings readOnlySettings;
    private boolean outlineNumbering;
    private Set<Integer> layoutsWithTitle = Collections.emptySet();
    private final Map<WorkItemId, List<String>> readOnlyFieldsOfItems = new HashMap<WorkItemId, List<String>>();
    private final WorkItemReadOnlySettings workItemSettings = new WorkItemReadOnlySettings();

    private final Map<java.math.BigInteger, String> topLevel = new java.util.LinkedHashMap<java.math.BigInteger, String>();

    public static WmlDocumentBuilder newInstance() {
        return new WmlDocumentBuilder();
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setTemplate(WmlDocument template) {
        this.template = template;
    }

    public void setVisitor(WIFieldVisitor visitor) {
        this.visitor = visitor;
    }

    public void setReadOnlySettings(FieldReadOnlySettings readOnlySettings) {
        this.readOnlySettings = readOnlySettings;
    }

    public void setOutlineNumbering(boolean outlineNumbering) {
        this.outlineNumbering = outlineNumbering;
    }

    public void setLayoutsWithTitle(Set<Integer> layoutsWithTitle) {
        this.layoutsWithTitle = layoutsWithTitle != null ? layoutsWithTitle : Collections.<Integer>emptySet();
    }

    /** A work item whose every editable field is read-only for the user is listed as a read-only work item. */
    public void setWorkItemData(WorkItemId workItemId, String type, String status, List<String> readOnlyFields) {
        readOnlyFieldsOfItems.put(workItemId, readOnlyFields);
        if (readOnlySettings != null && !readOnlyFields.isEmpty() && readOnlyFields.containsAll(readOnlySettings.getEditableFields())) {
            workItemSettings.addReadOnlyWorkItem(workItemId);
        }
        if (readOnlySettings != null) {
            for (String field : readOnlyFields) {
                readOnlySettings.addReadOnlyField(field, type, status);
            }
        }
    }

    public WorkItemReadOnlySettings getWorkItemSettings() {
        return workItemSettings;
    }

    /** A field may be edited in the document: the document is not locked and the field is editable for the work item. */
    boolean isEditable(WorkItemId workItemId, String field) {
        if (readOnlySettings == null) {
            return true;
        }
        if (readOnlySettings.isDocumentLocked() || !readOnlySettings.canBeEditable(field)) {
            return false;
        }
        List<String> readOnly = workItemId != null ? readOnlyFieldsOfItems.get(workItemId) : null;
        return readOnly == null || !readOnly.contains(field);
    }

    /** The HTML as the body of a new document (on the template's package when there is one). */
    public WmlPackage parse(String html) {
        WordprocessingMLPackage pkg;
        try {
            pkg = template != null ? template.getPackage() : WordprocessingMLPackage.createPackage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        WmlPackage result = new WmlPackage(pkg, convert(html, pkg), true);
        for (Map.Entry<java.math.BigInteger, String> e : topLevel.entrySet()) {
            com.cydevia.ooxml.wml.WmlDocument.fromWmlPackage(pkg).getRoundTripDataManager().setTopLevelElement(e.getKey(),
                    new com.cydevia.ooxml.wml.RoundTripDataManager.TopLevelElement("h", e.getValue()));
        }
        return result;
    }

    /** The HTML as block content for the context's package (e.g. a comment's text); a null HTML gives no content. */
    public WmlPackage parse(String html, WmlPackage context) {
        return new WmlPackage(context.getWordMLPackage(), convert(html, context.getWordMLPackage()), false);
    }

    /** The runs of an HTML fragment (paragraph breaks become line breaks). */
    List<Object> inlineContent(String html) {
        List<Object> runs = new ArrayList<Object>();
        if (html == null) {
            return runs;
        }
        Converter converter = new Converter(null);
        for (Object block : converter.convert(html)) {
            if (block instanceof P) {
                if (!runs.isEmpty()) {
                    runs.add(breakRun());
                }
                runs.addAll(((P) block).getContent());
            }
        }
        return runs;
    }

    private List<Object> convert(String html, WordprocessingMLPackage pkg) {
        return html != null ? new Converter(pkg).convert(html) : new ArrayList<Object>();
    }

    static R run(String text, boolean bold, boolean italic) {
        R r = FACTORY.createR();
        if (bold || italic) {
            RPr rPr = FACTORY.createRPr();
            if (bold) {
                rPr.setB(new BooleanDefaultTrue());
            }
            if (italic) {
                rPr.setI(new BooleanDefaultTrue());
            }
            r.setRPr(rPr);
        }
        Text t = FACTORY.createText();
        t.setValue(text);
        t.setSpace("preserve");
        r.getContent().add(FACTORY.createRT(t));
        return r;
    }

    private static R breakRun() {
        R r = FACTORY.createR();
        Br br = FACTORY.createBr();
        r.getContent().add(br);
        return r;
    }

    /** Runs of a plain text; its line breaks become Word line breaks. */
    static List<Object> textRuns(String text) {
        List<Object> runs = new ArrayList<Object>();
        String[] lines = (text != null ? text : "").split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                runs.add(breakRun());
            }
            runs.add(run(lines[i], false, false));
        }
        return runs;
    }

    /** One conversion of an HTML text into block content. */
    private final class Converter {

        private final WordprocessingMLPackage pkg;
        private ModuleWorkItemReference currentRef;
        private P current;
        private int nextDocPrId = 1;

        Converter(WordprocessingMLPackage pkg) {
            this.pkg = pkg;
        }

        List<Object> convert(String html) {
            Document doc;
            try {
                doc = new HtmlDocumentBuilder().parse(new InputSource(new StringReader(html)));
            } catch (Exception e) {
                throw new RuntimeException("Could not parse the HTML content", e);
            }
            List<Object> out = new ArrayList<Object>();
            Node body = doc.getElementsByTagName("body").item(0);
            if (body != null) {
                blocks(body, out);
            }
            return out;
        }

        private void blocks(Node parent, List<Object> out) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.TEXT_NODE) {
                    if (!n.getNodeValue().trim().isEmpty()) {
                        inline(n, paragraph(out), false, false, null);
                    }
                } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                    block((Element) n, out);
                }
            }
        }

        private P paragraph(List<Object> out) {
            if (current == null) {
                current = FACTORY.createP();
                out.add(current);
            }
            return current;
        }

        private void block(Element el, List<Object> out) {
            String name = el.getLocalName().toLowerCase();
            ModuleWorkItemReference ref = ModuleWorkItemReference.fromString(el.getAttribute("id"), projectId);
            if (name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1))) {
                current = null;
                P p = styled(paragraph(out), "Heading" + name.charAt(1));
                if (ref != null) {
                    java.math.BigInteger divId = java.math.BigInteger.valueOf(topLevel.size() + 1);
                    p.getPPr().setDivId(FACTORY.createPPrBaseDivId());
                    p.getPPr().getDivId().setVal(divId);
                    topLevel.put(divId, el.getAttribute("id"));
                    heading(el, p, ref);
                } else {
                    inlineChildren(el, p, false, false, null);
                }
                current = null;
            } else if (ref != null) {
                current = null;
                ModuleWorkItemReference outer = currentRef;
                currentRef = ref;
                if (visitor != null) {
                    final WorkItemId id = ref.getWorkItemId();
                    target(paragraph(out), id);
                    visitor.processWorkItemDiv(new IWorkItemNode() {
                        public WorkItemId getWorkItemId() {
                            return id;
                        }
                    });
                    current = null;
                }
                blocks(el, out);
                current = null;
                currentRef = outer;
            } else if ("p".equals(name) || "li".equals(name) || "pre".equals(name) || "blockquote".equals(name)) {
                current = null;
                inlineChildren(el, paragraph(out), false, false, null);
                current = null;
            } else if ("table".equals(name)) {
                current = null;
                out.add(table(el));
            } else if ("div".equals(name) || "ul".equals(name) || "ol".equals(name) || "section".equals(name)
                    || "tbody".equals(name) || "thead".equals(name)) {
                current = null;
                blocks(el, out);
                current = null;
            } else {
                inline(el, paragraph(out), false, false, null);
            }
        }

        private P styled(P p, String style) {
            PPr pPr = FACTORY.createPPr();
            PPrBase.PStyle pStyle = FACTORY.createPPrBasePStyle();
            pStyle.setVal(style);
            pPr.setPStyle(pStyle);
            p.setPPr(pPr);
            return p;
        }

        private void heading(Element el, P p, ModuleWorkItemReference ref) {
            final WorkItemId id = ref.getWorkItemId();
            final String[] content = { null };
            if (visitor != null) {
                target(p, id);
                visitor.processWorkItemDiv(new IWorkItemNode() {
                    public WorkItemId getWorkItemId() {
                        return id;
                    }
                });
                visitor.processWorkItemHeading(new IHeadingNode() {
                    public WorkItemId getWorkItemId() {
                        return id;
                    }

                    public void setContent(String text) {
                        content[0] = text;
                    }
                });
            }
            if (content[0] != null) {
                p.getContent().add(run(content[0], false, false));
            } else {
                inlineChildren(el, p, false, false, null);
            }
        }

        private void target(P p, WorkItemId id) {
            visitor.builder = WmlDocumentBuilder.this;
            visitor.target = p;
            visitor.workItemId = id;
        }

        private Tbl table(Element el) {
            Tbl tbl = FACTORY.createTbl();
            List<Element> rows = new ArrayList<Element>();
            collect(el, "tr", rows);
            for (Element row : rows) {
                Tr tr = FACTORY.createTr();
                for (Node c = row.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE && ("td".equalsIgnoreCase(c.getLocalName()) || "th".equalsIgnoreCase(c.getLocalName()))) {
                        Tc tc = FACTORY.createTc();
                        P outer = current;
                        current = null;
                        blocks(c, tc.getContent());
                        current = outer;
                        if (tc.getContent().isEmpty()) {
                            tc.getContent().add(FACTORY.createP());
                        }
                        tr.getContent().add(tc);
                    }
                }
                tbl.getContent().add(tr);
            }
            return tbl;
        }

        private void collect(Node parent, String name, List<Element> result) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    if (name.equalsIgnoreCase(n.getLocalName())) {
                        result.add((Element) n);
                    } else if (!"table".equalsIgnoreCase(n.getLocalName())) {
                        collect(n, name, result);
                    }
                }
            }
        }

        private void inlineChildren(Node parent, P p, boolean bold, boolean italic, String fieldId) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                inline(n, p, bold, italic, fieldId);
            }
        }

        private void inline(Node n, P p, boolean bold, boolean italic, String fieldId) {
            if (n.getNodeType() == Node.TEXT_NODE) {
                String text = n.getNodeValue().replaceAll("\\s+", " ");
                if (!text.isEmpty()) {
                    p.getContent().add(run(text, bold, italic));
                }
                return;
            }
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                return;
            }
            Element el = (Element) n;
            String name = el.getLocalName().toLowerCase();
            final String field = el.getAttribute("data-field");
            if (!field.isEmpty() && visitor != null) {
                final ModuleWorkItemReference ref = currentRef;
                target(p, ref != null ? ref.getWorkItemId() : null);
                visitor.processWorkItemField(new IWorkItemFieldNode() {
                    public ModuleWorkItemReference getWorkItemReference() {
                        return ref;
                    }

                    public String getField() {
                        return field;
                    }
                });
                return;
            }
            String elementId = el.getAttribute("id");
            if ("span".equals(name) && elementId.contains(COMMENT_ID_MARK)) {
                comment(elementId.substring(elementId.indexOf(COMMENT_ID_MARK) + COMMENT_ID_MARK.length()), p);
            } else if ("br".equals(name)) {
                p.getContent().add(breakRun());
            } else if ("img".equals(name)) {
                image(el, p, field.isEmpty() ? fieldId : field);
            } else {
                inlineChildren(el, p, bold || "b".equals(name) || "strong".equals(name), italic || "i".equals(name) || "em".equals(name),
                        field.isEmpty() ? fieldId : field);
            }
        }

        private void image(Element el, P p, final String fieldId) {
            final String src = el.getAttribute("src");
            final boolean preview = (" " + el.getAttribute("class") + " ").contains(" preview ");
            final Object[] result = { null, null, Boolean.FALSE };
            if (visitor == null || pkg == null) {
                return;
            }
            visitor.processImage(new IImageNode() {
                public String getSrc() {
                    return src.isEmpty() ? null : src;
                }

                public String getFieldId() {
                    return fieldId;
                }

                public boolean isFilePreview() {
                    return preview;
                }

                public void setSkipImage() {
                    result[2] = Boolean.TRUE;
                }

                public void setName(String name) {
                    result[0] = name;
                }

                public void setData(byte[] data) {
                    result[1] = data;
                }
            });
            if (Boolean.TRUE.equals(result[2]) || result[1] == null) {
                return;
            }
            try {
                BinaryPartAbstractImage part = BinaryPartAbstractImage.createImagePart(pkg, (byte[]) result[1]);
                String name = result[0] != null ? (String) result[0] : "image";
                Inline inline = part.createImageInline(name, name, nextDocPrId++, nextDocPrId++, false);
                Drawing drawing = FACTORY.createDrawing();
                drawing.getAnchorOrInline().add(inline);
                R r = FACTORY.createR();
                r.getContent().add(FACTORY.createRDrawing(drawing));
                p.getContent().add(r);
            } catch (Exception e) {
                throw new RuntimeException("Could not write image to document", e);
            }
        }

        private void comment(String commentId, P p) {
            if (visitor == null || pkg == null) {
                return;
            }
            CommentNode node = new CommentNode(new WmlPackage(pkg, new ArrayList<Object>(), false));
            node.setCommentId(commentId);
            visitor.processComment(node);
            write(node, p);
        }

        private void write(CommentNode node, P p) {
            if (node.ignored) {
                return;
            }
            try {
                CommentsPart part = pkg.getMainDocumentPart().getCommentsPart();
                if (part == null) {
                    part = new CommentsPart();
                    part.setJaxbElement(FACTORY.createComments());
                    pkg.getMainDocumentPart().addTargetPart(part);
                }
                Comments.Comment comment = FACTORY.createCommentsComment();
                BigInteger id = BigInteger.valueOf(part.getContents().getComment().size());
                comment.setId(id);
                comment.setAuthor(node.authorName);
                comment.setInitials(node.initials);
                comment.setDate(node.date);
                if (node.content != null && !node.content.isEmpty()) {
                    comment.getContent().addAll(node.content);
                } else {
                    comment.getContent().add(FACTORY.createP());
                }
                part.getContents().getComment().add(comment);
                R.CommentReference reference = FACTORY.createRCommentReference();
                reference.setId(id);
                R r = FACTORY.createR();
                r.getContent().add(FACTORY.createRCommentReference(reference));
                p.getContent().add(r);
            } catch (Exception e) {
                throw new RuntimeException("Could not write comment to document", e);
            }
            for (CommentNode child : node.children) {
                write(child, p);
            }
        }
    }

    private static final class CommentNode implements ICommentNode {

        private final WmlPackage context;
        private final List<CommentNode> children = new ArrayList<CommentNode>();
        private String commentId;
        private boolean ignored;
        private String authorName;
        private String initials;
        private XMLGregorianCalendar date;
        private List<Object> content;

        CommentNode(WmlPackage context) {
            this.context = context;
        }

        public String getCommentId() {
            return commentId;
        }

        public void setCommentId(String commentId) {
            this.commentId = commentId;
        }

        public WmlPackage getContext() {
            return context;
        }

        public void setIgnored() {
            ignored = true;
        }

        public void setAuthorName(String authorName) {
            this.authorName = authorName;
        }

        public void setInitials(String initials) {
            this.initials = initials;
        }

        public void setDate(XMLGregorianCalendar date) {
            this.date = date;
        }

        public void setContent(List<Object> content) {
            this.content = content;
        }

        public ICommentNode createChildComment() {
            CommentNode child = new CommentNode(context);
            children.add(child);
            return child;
        }
    }
}
