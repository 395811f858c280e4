// Stand-in for the host OOXML library's Word (docx) document: docx4j loads the package; visitors walk its content.
package com.cydevia.ooxml.wml;

import com.cydevia.ooxml.InvalidDocumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.docx4j.XmlUtils;
import org.docx4j.docProps.custom.Properties;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Br;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

public class WmlDocument {

    static {
        // JAXB's class injection is refused on Java 9+; docx4j then needs the reflective mode.
        if (System.getProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize") == null) {
            System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        }
    }

    private final WordprocessingMLPackage pkg;
    private StyleInspector styleInspector;
    private RoundTripDataManager roundTripDataManager;
    private boolean acceptTrackedChanges;

    private WmlDocument(WordprocessingMLPackage pkg) {
        this.pkg = pkg;
    }

    /** Reads a docx file; a stream that is not one fails with an InvalidDocumentException. */
    public static WmlDocument fromInputStream(InputStream in) {
        try {
            return new WmlDocument(WordprocessingMLPackage.load(in));
        } catch (Exception e) {
            throw new InvalidDocumentException("Not a readable Word (docx) document: " + e.getMessage(), e);
        }
    }

    public static WmlDocument fromWmlPackage(WordprocessingMLPackage pkg) {
        return new WmlDocument(pkg);
    }

    public WordprocessingMLPackage getPackage() {
        return pkg;
    }

    public MainDocumentPart getMainDocumentPart() {
        return pkg.getMainDocumentPart();
    }

    /** The document saved as docx bytes. */
    public InputStream getContent() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pkg.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot save the Word document: " + e.getMessage(), e);
        }
    }

    public StyleInspector getStyleInspector() {
        if (styleInspector == null) {
            styleInspector = new StyleInspector(this);
        }
        return styleInspector;
    }

    public RoundTripDataManager getRoundTripDataManager() {
        if (roundTripDataManager == null) {
            roundTripDataManager = new RoundTripDataManager(this);
        }
        return roundTripDataManager;
    }

    /**
     * From now on walks take tracked changes as accepted: inserted runs are visited, deleted ones
     * are not; visitors are told that a tracked change was met.
     */
    public void prepareForTrackedChangesVisitors() {
        acceptTrackedChanges = true;
    }

    /** The comment with that id, null when the document has none such. */
    public Comments.Comment getComment(BigInteger id) {
        CommentsPart part = getMainDocumentPart().getCommentsPart();
        if (part == null || id == null) {
            return null;
        }
        try {
            for (Comments.Comment comment : part.getContents().getComment()) {
                if (id.equals(comment.getId())) {
                    return comment;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the comments: " + e.getMessage(), e);
        }
        return null;
    }

    /** Sets (adds or replaces) a custom document property of type text. */
    public void setCustomDocumentProperty(String name, String value) {
        try {
            DocPropsCustomPart part = pkg.getDocPropsCustomPart();
            if (part == null) {
                part = new DocPropsCustomPart();
                pkg.addTargetPart(part);
                part.setJaxbElement(new org.docx4j.docProps.custom.ObjectFactory().createProperties());
            }
            Properties props = part.getContents();
            Properties.Property existing = null;
            int maxPid = 1;
            for (Properties.Property p : props.getProperty()) {
                maxPid = Math.max(maxPid, p.getPid());
                if (name.equals(p.getName())) {
                    existing = p;
                }
            }
            if (existing == null) {
                existing = new org.docx4j.docProps.custom.ObjectFactory().createPropertiesProperty();
                existing.setName(name);
                existing.setFmtid(DocPropsCustomPart.fmtidValLpwstr);
                existing.setPid(maxPid + 1);
                props.getProperty().add(existing);
            }
            existing.setLpwstr(value);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set document property " + name + ": " + e.getMessage(), e);
        }
    }

    /** Text of a custom document property, null when not set. */
    public String getCustomDocumentProperty(String name) {
        try {
            DocPropsCustomPart part = pkg.getDocPropsCustomPart();
            if (part == null) {
                return null;
            }
            for (Properties.Property p : part.getContents().getProperty()) {
                if (name.equals(p.getName())) {
                    return p.getLpwstr();
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read document property " + name + ": " + e.getMessage(), e);
        }
    }

    /** Keeps the values as custom document properties, which header and footer fields can show. */
    public void addHeaderFooterInfo(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                setCustomDocumentProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Walks the body of the main document. */
    public void acceptMainDocumentVisitor(AbstractWmlVisitor visitor) {
        Document document = getMainDocumentPart().getJaxbElement();
        WmlNode<Document> docNode = new WmlNode<Document>(document, null);
        if (visitor.startDocument(docNode)) {
            walkContent(document.getBody().getContent(), docNode, visitor);
        }
        visitor.endDocument(docNode);
    }

    /** Walks one node (a docx4j object, a JAXBElement of one, or a WmlNode) and what it holds. */
    public void acceptVisitor(Object node, AbstractWmlVisitor visitor) {
        if (node instanceof WmlNode) {
            WmlNode<?> wmlNode = (WmlNode<?>) node;
            walk(wmlNode.getNode(), wmlNode.getParent(), visitor);
        } else {
            walk(node, null, visitor);
        }
    }

    private void walkContent(List<?> content, WmlNode<?> parent, AbstractWmlVisitor visitor) {
        if (content == null) {
            return;
        }
        for (Object child : content.toArray()) {
            walk(child, parent, visitor);
        }
    }

    private void walk(Object raw, WmlNode<?> parent, AbstractWmlVisitor visitor) {
        Object o = XmlUtils.unwrap(raw);
        if (o instanceof P) {
            WmlNode<P> n = new WmlNode<P>((P) o, parent);
            if (visitor.startParagraph(n)) {
                walkContent(((P) o).getContent(), n, visitor);
            }
            visitor.endParagraph(n);
        } else if (o instanceof R) {
            WmlNode<R> n = new WmlNode<R>((R) o, parent);
            if (visitor.startRun(n)) {
                walkRun((R) o, n, visitor);
            }
            visitor.endRun(n);
        } else if (o instanceof Tbl) {
            WmlNode<Tbl> n = new WmlNode<Tbl>((Tbl) o, parent);
            if (visitor.startTable(n)) {
                walkContent(((Tbl) o).getContent(), n, visitor);
            }
            visitor.endTable(n);
        } else if (o instanceof Tr) {
            WmlNode<Tr> n = new WmlNode<Tr>((Tr) o, parent);
            if (visitor.startTableRow(n)) {
                walkContent(((Tr) o).getContent(), n, visitor);
            }
            visitor.endTableRow(n);
        } else if (o instanceof Tc) {
            WmlNode<Tc> n = new WmlNode<Tc>((Tc) o, parent);
            if (visitor.startTableCell(n)) {
                walkContent(((Tc) o).getContent(), n, visitor);
            }
            visitor.endTableCell(n);
        } else if (o instanceof SdtBlock) {
            WmlNode<SdtBlock> n = new WmlNode<SdtBlock>((SdtBlock) o, parent);
            if (visitor.startSdtBlock(n) && ((SdtBlock) o).getSdtContent() != null) {
                walkContent(((SdtBlock) o).getSdtContent().getContent(), n, visitor);
            }
            visitor.endSdtBlock(n);
        } else if (o instanceof SdtRun) {
            WmlNode<SdtRun> n = new WmlNode<SdtRun>((SdtRun) o, parent);
            if (visitor.startSdtRun(n) && ((SdtRun) o).getSdtContent() != null) {
                walkContent(((SdtRun) o).getSdtContent().getContent(), n, visitor);
            }
            visitor.endSdtRun(n);
        } else if (o instanceof P.Hyperlink) {
            WmlNode<P.Hyperlink> n = new WmlNode<P.Hyperlink>((P.Hyperlink) o, parent);
            if (visitor.startHyperlink(n)) {
                walkContent(((P.Hyperlink) o).getContent(), n, visitor);
            }
            visitor.endHyperlink(n);
        } else if (o instanceof RunIns) {
            visitor.setTrackedChangeFound();
            if (acceptTrackedChanges) {
                walkContent(((RunIns) o).getCustomXmlOrSmartTagOrSdt(), parent, visitor);
            }
        } else if (o instanceof RunDel) {
            visitor.setTrackedChangeFound();
            if (!acceptTrackedChanges) {
                walkContent(((RunDel) o).getCustomXmlOrSmartTagOrSdt(), parent, visitor);
            }
        } else if (o instanceof ContentAccessor) {
            walkContent(((ContentAccessor) o).getContent(), parent, visitor);
        }
    }

    private void walkRun(R run, WmlNode<R> runNode, AbstractWmlVisitor visitor) {
        for (Object raw : run.getContent().toArray()) {
            Object o = XmlUtils.unwrap(raw);
            String name = raw instanceof JAXBElement ? ((JAXBElement<?>) raw).getName().getLocalPart() : null;
            if (o instanceof Text) {
                if ("instrText".equals(name)) {
                    visitor.visitInstrText(new WmlNode<Text>((Text) o, runNode));
                } else if ("delText".equals(name)) {
                    if (!acceptTrackedChanges) {
                        visitor.visitText(new WmlNode<Text>((Text) o, runNode));
                    }
                } else {
                    visitor.visitText(new WmlNode<Text>((Text) o, runNode));
                }
            } else if (o instanceof Br || o instanceof R.Tab || o instanceof R.Cr) {
                visitor.visitBreak(new WmlNode<Object>(o, runNode));
            } else if (o instanceof Drawing) {
                visitor.visitDrawing(new WmlNode<Object>(o, runNode));
            } else if (o instanceof FldChar) {
                visitor.visitFldChar(new WmlNode<FldChar>((FldChar) o, runNode));
            } else if (o instanceof R.CommentReference) {
                visitor.visitCommentReference(new WmlNode<R.CommentReference>((R.CommentReference) o, runNode));
            }
        }
    }
}
