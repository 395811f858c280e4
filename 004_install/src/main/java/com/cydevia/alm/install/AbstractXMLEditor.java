/*
 * Gives XML editors a shared lifecycle: open only records an existing file, getDoc parses it on
 * first access and caches the DOM, subclasses edit that DOM and call setDirty, and save writes it
 * back when dirty. create writes a new file holding just an empty element named by rootTag,
 * without opening it. replaceComments walks the tree to rewrite or remove matching comments.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;
import com.cydevia.alm.install.utils.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractXMLEditor implements IEditor {

    private boolean dirty = false;
    private File file;
    private Document doc;

    protected String rootTag;
    
    protected AbstractXMLEditor(String rootTag) {
        this.rootTag = rootTag;
    }
    
    @Override
    public void open(File file) throws Exception {
        if (! file.isFile()) {
            throw new IllegalArgumentException("file does not exist: "
                    + file.getAbsolutePath());
        }
        this.file = file;
        // Clearing the cached document means reopening, even the same file, parses it again on the
        // next getDoc.
        this.doc = null;
        this.dirty = false;
    }

    protected Document getDoc() throws Exception {
        if (this.file == null) {
            throw new IllegalStateException("file not opened");
        }
        if (this.doc == null) {
            doc = DOMHelper.parseDocument(file);
        }
        return doc;
    }

    protected void setDirty() {
        if (this.file == null) {
            throw new IllegalStateException("file not opened");
        }
        this.dirty = true;
    }

    @Override
    public boolean save() throws Exception {
        if (this.file == null) {
            throw new IllegalStateException("file not opened");
        }
        if (dirty) {
            DOMHelper.writeDocument(doc, file);
            return true;
        }
        return false;
    }

    @Override
    public void create(File file) throws Exception {
        if (file.exists()) {
            throw new IllegalArgumentException("file already exists");
        }
        // Because file is not recorded here, save after create throws until open is called on the
        // new file.
        Document doc = DOMHelper.createDocument();
        Element rootEl = doc.createElement(rootTag);
        doc.appendChild(rootEl);
        DOMHelper.writeDocument(doc, file);
    }
    
    protected static void setNonEmptyAttribute(Element e, String name,
            String value) {
        // The attribute is left unset, not set to an empty value, whenever Utils.empty reports the
        // value as empty.
        if (!Utils.empty(value)) {
            e.setAttribute(name, value);
        }
    }
    
    public void replaceComments(String s, String text) throws Exception {
        Document doc = getDoc();
        replaceComments(doc, s, text);
    }

    /**
     * Matching is by substring: a comment containing s gets its whole data replaced by text, or is
     * removed when text is null, and each match marks the editor dirty. Recursion goes only into
     * element children, which lets the search reach comments at any depth below the start node.
     */
    private void replaceComments(Node parent, String s, String text) {
        List<Node> nodes = DOMHelper.getNodes(parent.getChildNodes());
        Iterator<Node> iter = nodes.iterator();
        while (iter.hasNext()) {
            Node node = iter.next();
            if (node.getNodeType() == Node.COMMENT_NODE) {
                Comment comment = (Comment) node;
                String data = comment.getData();
                if (data != null) {
                    if (data.contains(s)) {
                        if (text != null) {
                            comment.setData(text);
                        } else {
                            comment.getParentNode().removeChild(comment);
                        }
                        setDirty();
                    }
                }
            }
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                replaceComments(node, s, text);
            }
        }
    }
}
