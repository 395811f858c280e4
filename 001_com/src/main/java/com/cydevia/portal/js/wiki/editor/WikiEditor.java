/*
 * Lets a page edit wiki markup as rich text, and turns the editor's HTML back into wiki markup.
 * Wiki text is parsed into a WikiPage tree and rendered to HTML for the JSRichTextEditor. getWiki
 * walks the editor's DOM through convert and convertNode, rebuilds a WikiPage, and then runs a
 * fixed series of cleanup passes over the tree. The static side holds one shared instance, bound
 * to a container element and a textarea, and exposes functions on the window. create must succeed
 * before any static method that touches the DOM. The static changeByMe flag keeps the textarea
 * from being written back while it is being loaded into the editor.
 */
package com.cydevia.portal.js.wiki.editor;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.dom.client.TextAreaElement;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.wiki.IWikiBuilder;
import com.cydevia.portal.shared.wiki.WikiBox;
import com.cydevia.portal.shared.wiki.WikiBuilder;
import com.cydevia.portal.shared.wiki.WikiComment;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiFomating;
import com.cydevia.portal.shared.wiki.WikiHR;
import com.cydevia.portal.shared.wiki.WikiLink;
import com.cydevia.portal.shared.wiki.WikiList;
import com.cydevia.portal.shared.wiki.WikiListItem;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.portal.shared.wiki.WikiPage;
import com.cydevia.portal.shared.wiki.WikiParagraph;
import com.cydevia.portal.shared.wiki.WikiParser;
import com.cydevia.portal.shared.wiki.WikiTableCell;
import com.cydevia.portal.shared.wiki.WikiTableRow;
import com.cydevia.portal.shared.wiki.WikiText;
import com.cydevia.portal.shared.wiki.WikiVariable;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WikiEditor extends HTMLJsContainerWidget implements IHTMLJsContainerWidget, IDOM2WikiConvertor {
    /**
     * The single editor behind the window functions; it is set once by create and read by every
     * static helper.
     */
    private static WikiEditor instance;
    /**
     * Id of the element whose inner HTML reRender replaces with the editor's markup.
     */
    private static String containerId;
    /**
     * Id of the textarea that holds the plain wiki source; it is read by getFromTextarea2 and
     * written by setToTextarea.
     */
    private static String areaId;
    /**
     * Set while create loads the textarea into the editor, so the model listener does not copy
     * that load straight back into the textarea.
     */
    private static boolean changeByMe = false;
    private JSRichTextEditor editor;
    /**
     * RPC proxy used only by create to fetch InitData before the editor is shown.
     */
    private static final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT
            .create(PortalDataService.class));

    /**
     * Copied onto every WikiPage this editor parses or builds, so rendering and wiki output see
     * the same project, scope and page.
     */
    public String projectId;
    public String scope;
    public String pageName;
    private boolean convertOnlyMacros;
    /**
     * Set to true by the rich text editor's callback; nothing here reads it.
     */
    protected boolean editorInitialized;

    /**
     * Wraps a rich text editor whose model starts with the given HTML, and registers it as a child
     * so it is rendered together with this widget.
     */
    public WikiEditor(String html, boolean convertOnlyMacros) {
        this.convertOnlyMacros = convertOnlyMacros;

        this.editor = new JSRichTextEditor(true, false, false, new IJSCallback() {
            @Override
            public void callBack() {
                editorInitialized = true;
            }

        });
        // Automatic resizing is off; the height is set from outside by updateHeight.
        this.editor.autoResize = false;
        this.editor.createModel(new JSText(html, true, false), null, null, false, true, true, false);

        registerChild(this.editor);
    }

    /**
     * Parses the source with the given context and renders the resulting page to HTML for the
     * editor model.
     */
    public static String buildWikiHTML(String wikiSource, String projectId, String scope, String pageName) {
        WikiPage page = parseWiki(wikiSource, projectId, scope, pageName);
        IHTMLJsBuilder builder = new HTMLBuilder(true, false);
        page.render(builder);
        String html = builder.toString();
        return html;
    }

    public WikiPage parseWiki(String wikiSource) {
        return parseWiki(wikiSource, this.projectId, this.scope, this.pageName);
    }

    /**
     * Before parsing, the placeholder written with braces is rewritten to the plain form, so both
     * spellings reach the parser the same way. A null source skips the rewrite and goes to the
     * parser unchanged.
     */
    private static WikiPage parseWiki(String wikiSource, String projectId, String scope, String pageName) {
        if (wikiSource != null) {
            wikiSource = JSSharedUtil.replaceAllSimple(wikiSource, "${doc.name}", "$doc.name");
        }
        WikiPage page = new WikiParser(wikiSource).parse();
        page.projectId = projectId;
        page.scope = scope;
        page.pageName = pageName;
        return page;
    }

    /**
     * Loads wiki text into the editor by converting it to HTML and replacing the model data. This
     * fires the model listener, which is why create sets changeByMe around this call.
     */
    public void setPlainWiki(String plainWiki) {
        this.editor.getModel().setData(new JSText(buildWikiHTML(plainWiki, this.projectId, this.scope, this.pageName), true, false));
    }

    /**
     * Builds a fresh page from the editor body and then runs the cleanup passes in a fixed order.
     * Empty formatting is removed before whitespace is moved out of formatting, and the heading
     * and list escape runs last, so it sees the first text of each paragraph as it will be
     * written.
     */
    public WikiPage getWiki() {
        BodyElement body = this.editor.getDocument().getBody();
        WikiPage page = new WikiPage();
        page.projectId = this.projectId;
        page.scope = this.scope;
        page.pageName = this.pageName;

        this.convert(body, page);

        this.fixNewLines(page);
        this.removeEmptyNodes(page);
        this.fixFormattings(page);
        this.removeEmptyParagraphsFromEndOfColumns(page);
        this.alignWhiteSpaceBeforeInLists(page);
        this.escapeUnintentionalHeadingsAndLists(page);

        return page;
    }

    /**
     * Trailing newlines and spaces are stripped, and exactly one newline is then added. For
     * example, "abc \n\n" becomes "abc\n", and an empty build gives "\n".
     */
    public String getPlainWiki() {
        WikiPage page = this.getWiki();
        IWikiBuilder builder = new WikiBuilder();
        page.buildWiki(builder);
        String result = builder.toString();
        while (result.endsWith("\n") || result.endsWith(" ")) {
            result = result.substring(0, result.length() - 1);
        }
        result += "\n";
        return result;
    }

    /**
     * Visits every node and checks each paragraph. Returning true lets the visitor descend, so
     * paragraphs nested inside macros or cells are checked as well.
     */
    private void escapeUnintentionalHeadingsAndLists(WikiPage page) {
        page.accept(new WikiNode.IVisitor() {
            @Override
            public boolean visit(WikiNode node) {
                if (node instanceof WikiParagraph) {
                    escapeUnintentionalHeadingsAndLists2((WikiParagraph) node);
                }
                return true;
            }
        });
    }

    /**
     * Writes the paragraph's leading text as wiki and parses it on its own. If that gives exactly
     * one paragraph, the text is left alone. Any other result means the text would be read back as
     * different markup, so it is replaced at position 0 by a copy with a leading backslash and the
     * same format.
     */
    private void escapeUnintentionalHeadingsAndLists2(WikiParagraph paragraph) {
        List<WikiNode> children = paragraph.getChildren();
        if (children != null && children.size() > 0) {
            WikiNode firstChild = children.get(0);
            if (firstChild instanceof WikiText) {
                WikiText text = (WikiText) firstChild;
                IWikiBuilder builder = new WikiBuilder();
                text.buildWiki(builder);
                String wikiString = builder.toString();
                WikiPage page = new WikiParser(wikiString).parse();
                List<WikiNode> pageChildren = page.getChildren();
                if (pageChildren != null && pageChildren.size() == 1 && pageChildren.get(0) instanceof WikiParagraph) {
                    return;
                }
                WikiText newText = new WikiText("\\" + text.getText(), text.getFormat());
                paragraph.removeChild(text);
                paragraph.addChild(0, newText);
            }
        }
    }

    /**
     * Returning false for a list stops the visitor from descending, because
     * alignWhiteSpaceBeforeInList handles nested lists itself.
     */
    private void alignWhiteSpaceBeforeInLists(WikiPage page) {
        page.accept(new WikiNode.IVisitor() {
            @Override
            public boolean visit(WikiNode node) {
                if (node instanceof WikiList) {
                    alignWhiteSpaceBeforeInList((WikiList) node);
                    return false;
                }
                else {
                    return true;
                }
            }
        });
    }

    /**
     * Gives all items at one list level the same whiteSpaceBefore: the first non-null value found.
     * Items before that value, whose own value was null, are collected and patched afterwards. For
     * example, null, null, "  ", " " gives "  " on all four items. Nested lists are aligned
     * separately through recursion.
     */
    private void alignWhiteSpaceBeforeInList(WikiList list) {
        List<WikiNode> children = list.getChildren();
        String whiteSpaceBefore = null;
        List<WikiListItem> toPostProcess = new ArrayList<WikiListItem>();
        for (int i = 0; i < children.size(); i++) {
            WikiNode child = children.get(i);
            if (child instanceof WikiList) {
                alignWhiteSpaceBeforeInList((WikiList) child);
            }
            else
                if (child instanceof WikiListItem) {
                    WikiListItem listItem = (WikiListItem) child;
                    if (whiteSpaceBefore == null) {
                        whiteSpaceBefore = listItem.whiteSpaceBefore;
                        toPostProcess.add(listItem);
                    }
                    else {
                        listItem.whiteSpaceBefore = whiteSpaceBefore;
                    }
                }
        }
        // the first list item keeps its white space, which is then applied to the collected items

        if (whiteSpaceBefore != null) {
            for (int i = 0; i < toPostProcess.size(); i++) {
                WikiListItem listItem = toPostProcess.get(i);
                listItem.whiteSpaceBefore = whiteSpaceBefore;
            }
        }
    }

    /**
     * The flag sits in a one-element array so the anonymous visitor can set it. The pass repeats
     * until a full walk removes nothing.
     */
    private void removeEmptyParagraphsFromEndOfColumns(WikiPage page) {
        final boolean[] wasChange = new boolean[1];
        do {
            wasChange[0] = false;
            page.accept(new WikiNode.IVisitor() {
                @Override
                public boolean visit(WikiNode node) {
                    if (node instanceof WikiMacro) {
                        WikiMacro macro = (WikiMacro) node;
                        if ("column".equals(macro.getName())) {
                            List<WikiNode> children = macro.getChildren();
                            // Walks backwards so that removing a child does not shift the indices
                            // still to be visited. Every empty paragraph or text in the column is
                            // removed, not only trailing ones, and the visitor does not descend
                            // into the column.
                            for (int i = children.size() - 1; i >= 0; i--) {
                                WikiNode child = children.get(i);
                                if (isEmptyParagraphOrText(child)) {
                                    children.remove(i);
                                    wasChange[0] = true;
                                }
                            }
                            return false;
                        }
                    }
                    return true;
                }

            });
        } while (wasChange[0]);
    }

    /**
     * Only paragraphs and text nodes can count as empty. A node counts as empty when its wiki
     * output, trimmed, has no characters, so whitespace-only text and blank paragraphs both
     * qualify.
     */
    protected boolean isEmptyParagraphOrText(WikiNode node) {
        if (!(node instanceof WikiParagraph) && !(node instanceof WikiText)) {
            return false;
        }
        WikiBuilder builder = new WikiBuilder();
        node.buildWiki(builder);
        String trim = builder.toString().trim();
        if (trim.length() == 0) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Removes a hard line break (the two-backslash text that convertBR emits) when it is the last
     * child of its parent. A break at the very end of a block adds nothing to the wiki output.
     */
    private void fixNewLines(WikiPage page) {
        page.accept(new WikiNode.IVisitor() {

            @Override
            public boolean visit(WikiNode node) {
                if (node instanceof WikiText) {
                    WikiText text = ((WikiText) node);
                    String str = text.getText();
                    if (str != null) {
                        str = str.trim();
                        // The Java literal here is two backslash characters. It matches the
                        // trimmed form of both " \\\\" and " \\\\\n" as emitted by convertBR.
                        if ("\\\\".equals(str)) {
                            WikiNode parent = node.getParent();
                            List<WikiNode> parentChildren = parent.getChildren();
                            int index = parentChildren.indexOf(node);
                            if (index == parentChildren.size() - 1) {
                                parent.removeChild(node);
                            }
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Repeats until stable, because removing an inner formatting node can leave its outer
     * formatting node empty. For example, bold wrapping italic wrapping " " loses the italic on
     * the first pass and the bold on the second.
     */
    private void removeEmptyNodes(WikiPage page) {
        final boolean[] wasChange = new boolean[1];

        do {
            wasChange[0] = false;
            page.accept(new WikiNode.IVisitor() {
                @Override
                public boolean visit(WikiNode node) {
                    if (node instanceof WikiFomating) {
                        return removeEmptyNode((WikiFomating) node, wasChange);
                    }
                    else {
                        return true;
                    }
                }
            });
        } while (wasChange[0]);
    }

    /**
     * Moves leading and trailing whitespace out of each formatting node into sibling text, and
     * repeats while any pass inserted nodes.
     */
    private void fixFormattings(WikiPage page) {
        final boolean[] wasChange = new boolean[1];

        do {
            wasChange[0] = false;
            page.accept(new WikiNode.IVisitor() {
                @Override
                public boolean visit(WikiNode node) {
                    List<WikiNode> children = node.getChildren();
                    if (children != null) {
                        for (int i = 0; i < children.size(); i++) {
                            WikiNode child = children.get(i);
                            if (child instanceof WikiFomating) {
                                int added = fixStartEndWhiteSpace((WikiFomating) child);
                                // skip the newly added elements, they need not be reevaluated
                                i += added;
                                if (added > 0) {
                                    wasChange[0] = true;
                                }
                            }
                        }
                        return true;
                    }
                    else {
                        return true;
                    }

                }
            });
        } while (wasChange[0]);
    }

    /**
     * A formatting node with one child has whitespace moved out at both ends. With more children,
     * only the first child's leading side and the last child's trailing side are handled. A
     * detached node, or one with no children, is left unchanged. The return value is the number of
     * siblings inserted into the parent.
     */
    protected int fixStartEndWhiteSpace(WikiFomating node) {
        if (node.getParent() == null) {
            return 0;
        }
        List<WikiNode> children = node.getChildren();
        if (children.size() == 1) {
            return fixStartEndWhiteSpace2(node, children.get(0), 0, true, true);
        }
        else
            if (children.size() > 1) {
                // parentIndex is looked up again inside each call, so the second call sees the
                // position after the first call's insertions.
                int result = fixStartEndWhiteSpace2(node, children.get(0), 0, true, false);
                int lastIndex = children.size() - 1;
                result += fixStartEndWhiteSpace2(node, children.get(lastIndex), lastIndex, false, true);
                return result;
            }
            else {
                return 0;
            }

    }

    /**
     * The code treats a three-part split as leading whitespace, core text and trailing whitespace.
     * Sides marked before or after become new sibling texts in the parent, with the text's format.
     * The other sides stay attached to the core. Example with one child " word ": the before-space
     * goes just ahead of the node, the after-space just behind it, the node keeps "word", and 2 is
     * returned.
     */
    private int fixStartEndWhiteSpace2(WikiFomating node, WikiNode child, int index, boolean before, boolean after) {
        if (!(child instanceof WikiText)) {
            return 0;
        }
        int result = 0;
        WikiText text = (WikiText) child;
        String str = text.getText();
        if (str != null) {
            String[] separated = WikiNode.separateWhiteSpace(str);
            if (separated != null) {
                WikiNode parent = node.getParent();
                int parentIndex = parent.getChildren().indexOf(node);
                if (separated.length == 1) {
                    // all the content is pure white space
                    node.removeChild(text);
                    if (before) {
                        parent.addChild(parentIndex, text);
                    }
                    else {
                        parent.addChild(parentIndex + 1, text);
                    }
                    result++;
                }
                else
                    if (separated.length == 3) {
                        String newText = separated[1];
                        if (separated[2] != null) {
                            if (after) {
                                // The trailing part is inserted first at parentIndex + 1. A later
                                // leading insertion at parentIndex then shifts both the node and
                                // this text by one, which keeps them in order.
                                parent.addChild(parentIndex + 1, new WikiText(separated[2], text.getFormat()));
                                result++;
                            }
                            else {
                                newText += separated[2];
                            }
                        }
                        if (separated[0] != null) {
                            if (before) {
                                parent.addChild(parentIndex, new WikiText(separated[0], text.getFormat()));
                                result++;
                            }
                            else {
                                newText = separated[0] + newText;
                            }
                        }
                        // The child is replaced only when something moved out. Otherwise the
                        // original text, with its whitespace, stays in place.
                        if (result > 0) {
                            node.removeChild(text);
                            node.addChild(index, new WikiText(newText, text.getFormat()));
                        }
                    }
            }
        }
        return result;
    }

    /**
     * Detaches a formatting node that has no children, or only one text child that is null or
     * blank. It returns false so the visitor does not walk into the detached node.
     */
    private boolean removeEmptyNode(WikiFomating node, boolean[] wasChange) {
        List<WikiNode> children = node.getChildren();
        if (children.size() == 0) {
            node.getParent().removeChild(node);
            wasChange[0] = true;
            return false;
        }
        else if (children.size() == 1) {
            if (children.get(0) instanceof WikiText) {
                WikiText text = (WikiText) children.get(0);
                if (text.getText() == null || text.getText().trim().length() == 0) {
                    node.getParent().removeChild(node);
                    wasChange[0] = true;
                    return false;
                }
                else {
                    return true;
                }
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    @Override
    public void convert(Element parentDomNode, WikiNode parentWikiNode) {
        WikiNode myParentWikiNode = parentWikiNode;
        NodeList<Node> childNodes = parentDomNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Element childNode = (Element) childNodes.getItem(i);
            String id = childNode.getId();
            String tagName = childNode.getTagName() != null ? childNode.getTagName().toLowerCase() : null;

            if (!"style".equals(tagName) && !StringUtils.areEqualTrimmed(id, "cydevia_wiki tmpClearDiv")) {
                String wikiNodeName = WikiEditHelper.getCydeviaWikiNodeNameFromId(childNode.getId());

                // A macro image opens a macro. For a double macro, later siblings are added into
                // the macro until its end marker, which switches the target back to the original
                // parent. A macro whose params cannot be parsed from the id is dropped.
                if (WikiMacro.isMacroImageNode(tagName, wikiNodeName)) {
                    Map<String, String> params = WikiEditHelper.parseParamsFromId(id);
                    if (params != null) {
                        WikiMacro macro = new WikiMacro(params);
                        myParentWikiNode.addChild(macro);
                        if (macro.isDoubleMacro()) {
                            myParentWikiNode = macro;
                        }
                    }
                }
                else if (WikiMacro.isMacroEndHTMLNode(tagName, wikiNodeName)) {
                    if (myParentWikiNode != parentWikiNode) {
                        myParentWikiNode = parentWikiNode;
                    }
                }
                else {
                    convertNode(myParentWikiNode, childNode, id, wikiNodeName);
                }
            }
        }
    }

    private void convertNode(WikiNode parentWikiNode, Element childNode, String id, String wikiNodeName) {

        // The order of checks matters. Node types come first, then br and hr, then the id-based
        // wiki kinds, then nodes the editor itself recognises, and raw HTML last.
        if (childNode.getNodeType() == Node.TEXT_NODE) {
            String str = childNode.getNodeValue();
            if (str != null) {
                // Text is HTML-escaped, then encoded by the parent for its own context, then has
                // its newlines adapted to what the parent accepts.
                String text = parentWikiNode.encode2(HTMLBuilder.escape2(str));
                text = handleNewLines(parentWikiNode, text);
                parentWikiNode.addChild(new WikiText(text));
            }
        }
        else
            if (childNode.getNodeType() == 8) { // comment node
                String[] htmlSource = getHtmlSource(childNode);
                parentWikiNode.addChild(new WikiText(htmlSource[0], "html"));
            }
            else
                if ("br".equalsIgnoreCase(childNode.getTagName())) {
                    convertBR(parentWikiNode, childNode);
                }
                else if ("hr".equalsIgnoreCase(childNode.getTagName())) {
                    parentWikiNode.addChild(new WikiHR());
                }
                else {
                    String nodeName = childNode.getNodeName() != null ? childNode.getNodeName().toLowerCase() : null;
                    Map<String, String> params = WikiEditHelper.parseParamsFromId(id);
                    if ("table".equalsIgnoreCase(childNode.getTagName()) && "macro".equals(wikiNodeName)) {
                        convertTable(parentWikiNode, childNode, params);
                    }
                    else if (WikiBox.isBoxHTMLNode(nodeName, wikiNodeName)) {
                        convertBox(childNode, parentWikiNode, params);
                    }
                    else if (WikiLink.isLinkHTMLNode(nodeName, wikiNodeName)) {
                        convertA(childNode, parentWikiNode, params);
                    }
                    else
                        if ("macro".equals(wikiNodeName)) {
                            convertMacroNode(parentWikiNode, childNode, nodeName, params);
                        }
                        else if ("variable".equals(wikiNodeName)) {
                            convertVariableNode(parentWikiNode, childNode, nodeName, params);
                        }
                        else if ("comment".equals(wikiNodeName)) {
                            convertCommentNode(parentWikiNode, childNode, nodeName, params);
                        }
                        else {
                            // The editor may map the element to a chain of wiki nodes. An empty
                            // list falls through to the paragraph, box prefix and raw HTML cases.
                            List<WikiNode> wikiNodes = editor.createWikiNodeFrom(childNode, nodeName, wikiNodeName, params);
                            if (wikiNodes.size() > 0) {
                                convertNode2(parentWikiNode, childNode, wikiNodes);
                            }
                            else
                                if (WikiParagraph.isParagraphHTMLNode(nodeName)) {
                                    convertParagraph(childNode, parentWikiNode, params);
                                }
                                else
                                    if (WikiBox.isBoxPrefix(nodeName, childNode.getClassName() + "") && parentWikiNode instanceof WikiBox) {
                                        convertBoxPrefix(childNode, parentWikiNode);
                                    }
                                    else {
                                        convertNotWikiNode(parentWikiNode, childNode);
                                    }
                        }
                }
    }

    /**
     * An anchor whose only child is a font element with a color attribute becomes a link labelled
     * with the font's inner HTML. An anchor with any non-text child is kept as raw HTML.
     * Otherwise, including when the anchor has no child list, it becomes a link with the anchor's
     * inner HTML as its label.
     */
    private void convertA(Element childNode, WikiNode parentWikiNode, Map<String, String> params) {
        NodeList<Node> childNodes = childNode.getChildNodes();
        AnchorElement a = (AnchorElement) childNode;

        if (childNodes != null) {
            if (childNodes.getLength() == 1) {
                Element childChild = (Element) childNodes.getItem(0);
                if ("font".equalsIgnoreCase(childChild.getTagName()) && childChild.getAttribute("color") != null) {
                    parentWikiNode.addChild(new WikiLink(params, a.getHref(), childChild.getInnerHTML()));
                    return;
                }
            }

            for (int i = 0; i < childNodes.getLength(); i++) {
                Node childChild = childNodes.getItem(i);
                if (childChild.getNodeType() != Node.TEXT_NODE) {
                    convertNotWikiNode(parentWikiNode, childNode);
                    return;
                }
            }
        }
        parentWikiNode.addChild(new WikiLink(params, a.getHref(), a.getInnerHTML()));
    }

    /**
     * The paragraph is attached to the parent before its DOM children are converted into it, so
     * nested conversion sees its parent chain.
     */
    private void convertParagraph(Element childNode, WikiNode parentWikiNode, Map<String, String> params) {
        WikiParagraph paragraph = new WikiParagraph(params);
        Element nextSibling = (Element) childNode.getNextSibling();
        if (nextSibling != null && "p".equalsIgnoreCase(nextSibling.getTagName())) {
            // more different paragraphs have to be separated by double enter
            paragraph.setSingleEnterEnd(false);
        }
        parentWikiNode.addChild(paragraph);
        convert(childNode, paragraph);
    }

    private void convertBox(Element childNode, WikiNode parentWikiNode, Map<String, String> params) {
        WikiBox box = new WikiBox(params);
        parentWikiNode.addChild(box);
        convert(childNode, box);
    }

    /**
     * Box prefix text that trims to the box's default prefix is dropped, so only custom prefix
     * text is written back.
     */
    private void convertBoxPrefix(Element childNode, WikiNode parentWikiNode) {
        WikiBox box = (WikiBox) parentWikiNode;
        String text = JSUtil.getInnerText(childNode);
        if (text != null && !box.isDefaultPrefixText(text.trim())) {
            convert(childNode, parentWikiNode);
        }
    }

    /**
     * Only an img marked as a variable becomes a WikiVariable; any other element with that marker
     * is kept as raw HTML.
     */
    private void convertVariableNode(WikiNode parentWikiNode, Element childNode, String nodeName, Map<String, String> params) {
        if ("img".equals(nodeName)) {
            WikiVariable variable = new WikiVariable(params);
            parentWikiNode.addChild(variable);
        }
        else {
            convertNotWikiNode(parentWikiNode, childNode);
        }
    }

    /**
     * Only a span marked as a comment becomes a WikiComment; other elements with that marker are
     * kept as raw HTML.
     */
    private void convertCommentNode(WikiNode parentWikiNode, Element childNode, String nodeName, Map<String, String> params) {
        if ("span".equals(nodeName)) {
            WikiComment comment = new WikiComment(params);
            parentWikiNode.addChild(comment);
        }
        else {
            convertNotWikiNode(parentWikiNode, childNode);
        }
    }

    /**
     * Where the parent cannot hold real newlines, they are replaced with wiki hard newlines, so
     * the text does not break the parent's markup.
     */
    private String handleNewLines(WikiNode parentWikiNode, String text) {
        if (!parentWikiNode.canContainNewLines()) {
            text = WikiText.replaceNewLinesWithHardnewLines(text);
        }
        return text;
    }

    /**
     * A div, span or blockquote, or an anchor not named quote, becomes a macro. An anchor named
     * quote matches neither branch and is dropped along with its contents. Any other element is
     * kept as raw HTML.
     */
    private void convertMacroNode(WikiNode parentWikiNode, Element childNode, String nodeName, Map<String, String> params) {
        String macroName = params != null ? params.get("name") : null;
        if ("div".equals(nodeName) || "span".equals(nodeName) || "blockquote".equals(nodeName)
                || ("a".equals(nodeName) && !"quote".equals(macroName))) {
            WikiMacro macro = new WikiMacro(params);
            parentWikiNode.addChild(macro);
            // The pre macro keeps its inner HTML unchanged as html text, and its DOM children are
            // not converted.
            if ("pre".equals(macroName)) {
                String innerHTML = childNode.getInnerHTML();
                if (innerHTML != null && innerHTML.length() > 0) {
                    macro.addChild(new WikiText(innerHTML, "html"));
                }
            }
            else
                if ("code".equals(macroName)) {
                    String innerText = null;
                    // In Firefox, br elements inside a pre child are changed to newline characters
                    // in the live DOM before the inner text is read, so the code keeps its line
                    // breaks.
                    if (JSUtil.isFF && childNode.getChildNodes() != null) {
                        for (int i = 0; i < childNode.getChildNodes().getLength(); i++) {
                            Element pre = (Element) childNode.getChildNodes().getItem(i);
                            if (pre != null && pre.getNodeName() != null && pre.getNodeName().equalsIgnoreCase("pre")) {
                                pre.setInnerHTML(JSSharedUtil.replaceAllSimple(pre.getInnerHTML(), "<br>", "\n"));
                            }
                        }
                    }
                    if (innerText == null) {
                        innerText = JSUtil.getInnerText(childNode);
                    }
                    if (innerText != null && innerText.length() > 0) {
                        macro.addChild(new WikiText(innerText, "plain"));
                    }
                }
                else {
                    convert(childNode, macro);
                }
        }
        else if (!"a".equals(nodeName) || !"quote".equals(macroName)) {
            convertNotWikiNode(parentWikiNode, childNode);
        }
    }

    /**
     * The table macro becomes a row and cell tree. The section macro turns each cell of its first
     * row into a column, in a section found among the ancestors or created on the parent, and
     * later rows are kept as raw HTML. Any other table is kept as raw HTML.
     */
    private void convertTable(WikiNode parentWikiNode, Element domNode, Map<String, String> params) {
        String macroName = params != null ? params.get("name") : null;
        if ("table".equals(macroName)) {
            parentWikiNode.addChild(convertTable2(parentWikiNode, domNode, params, this));
        }
        else
            if ("section".equals(macroName)) {
                TableElement table = (TableElement) domNode;

                if (table.getRows() != null && table.getRows().getLength() != 0) {
                    TableRowElement tr = table.getRows().getItem(0);
                    if (tr.getCells() != null) {
                        WikiNode section = findOrCreateSection(parentWikiNode);
                        for (int i = 0; i < tr.getCells().getLength(); i++) {
                            TableCellElement cell = tr.getCells().getItem(i);
                            convertSectionCell(parentWikiNode, section, cell);
                        }
                    }

                    for (int i = 1; i < table.getRows().getLength(); i++) {
                        convertNotWikiNode(parentWikiNode, (Element) table.getRows().getItem(i));
                    }
                }
            }
            else {
                convertNotWikiNode(parentWikiNode, domNode);
            }

    }

    /**
     * Static, with the cell content converter passed in, so the table structure can be built from
     * a DOM table by any IDOM2WikiConvertor.
     */
    public static WikiMacro convertTable2(WikiNode parentWikiNode, Element domNode, Map<String, String> params,
            IDOM2WikiConvertor cellContentConvertor) {
        WikiMacro table = new WikiMacro(params);
        NodeList<Node> childNodes = domNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Element childNode = (Element) childNodes.getItem(i);
            convertTableChildNode(table, childNode, cellContentConvertor);
        }
        return table;
    }

    /**
     * Climbs from the parent to the nearest section macro ancestor, so columns from repeated
     * section tables join one section. If none is found (the loop ends on null), a new section is
     * added to the parent.
     */
    private WikiNode findOrCreateSection(WikiNode parentWikiNode) {
        WikiNode section = parentWikiNode;
        while (section != null && !isSectionMacro(section)) {
            section = section.getParent();
        }

        if (!isSectionMacro(section)) {
            section = new WikiMacro("section");
            parentWikiNode.addChild(section);
        }

        return section;
    }

    /**
     * A cell marked as a column macro becomes a column under the section, holding the cell's
     * converted content. Any other cell is kept as raw HTML in the parent, not in the section.
     */
    private void convertSectionCell(WikiNode parentWikiNode, WikiNode section, TableCellElement cell) {
        if (cell == null) {
            return;
        }
        String name = WikiEditHelper.getCydeviaWikiNodeNameFromId(cell.getId());
        Map<String, String> params = WikiEditHelper.parseParamsFromId(cell.getId());
        String macroName = params != null ? params.get("name") : null;
        if ("macro".equals(name) && "column".equals(macroName)) {
            Map<String, String> columnParams = WikiEditHelper.parseParamsFromId(cell.getId());
            WikiMacro column = new WikiMacro(columnParams);
            section.addChild(column);
            convert(cell, column);
        }
        else {
            convertNotWikiNode(parentWikiNode, cell);
        }
    }

    private boolean isSectionMacro(WikiNode section) {
        if ((section instanceof WikiMacro) && "section".equals(((WikiMacro) section).getName())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Rows become table rows. A tbody is passed through, so its rows attach straight to the table.
     * Text nodes such as whitespace are skipped silently, and any other element is logged and
     * dropped.
     */
    private static void convertTableChildNode(WikiMacro table, Element domNode, IDOM2WikiConvertor cellContentConvertor) {
        String tagName = domNode.getTagName();
        NodeList<Node> childNodes = domNode.getChildNodes();
        if ("tr".equalsIgnoreCase(tagName)) {
            WikiTableRow tableRow = new WikiTableRow();
            table.addChild(tableRow);
            for (int i = 0; i < childNodes.getLength(); i++) {
                Element childNode = (Element) childNodes.getItem(i);
                convertTableRowChildNode(tableRow, childNode, cellContentConvertor);
            }
        }
        else if ("tbody".equalsIgnoreCase(tagName)) {
            // if <tbody> is existing it is child of the table
            for (int i = 0; i < childNodes.getLength(); i++) {
                Element childNode = (Element) childNodes.getItem(i);
                convertTableChildNode(table, childNode, cellContentConvertor);
            }
        }
        else {
            if (domNode.getNodeType() != Node.TEXT_NODE) {
                Logger.error("Unexpected child node of table - tagName: " + tagName + " nodeType: " + domNode.getNodeType());
            }
        }
    }

    private static void convertTableRowChildNode(WikiTableRow tableRow, Element domNode, IDOM2WikiConvertor cellContentConvertor) {
        String tagName = domNode.getTagName();
        // Both td and th become plain cells. The computed height and width of each are kept as
        // cell params.
        if ("td".equalsIgnoreCase(tagName) || "th".equalsIgnoreCase(tagName)) {
            WikiTableCell tableCell = new WikiTableCell();
            tableRow.addChild(tableCell);
            tableCell.addParam("height", JSUtil.getComputedStyle(domNode, "height"));
            tableCell.addParam("width", JSUtil.getComputedStyle(domNode, "width"));
            cellContentConvertor.convert(domNode, tableCell);
        }
        else {
            if (domNode.getNodeType() != Node.TEXT_NODE) {
                Logger.error("Unexpected child node of table row - tagName: " + tagName + " nodeType: " + domNode.getNodeType());
            }
        }
    }

    /**
     * Links the editor's nodes into a chain, each nested in the one before. Only the last node in
     * the chain is attached to the parent, and the element's DOM children are converted into it.
     * For example, nodes A, B, C give A holding B holding C, and C is attached to the parent.
     */
    private void convertNode2(WikiNode parentWikiNode, Element childNode, List<WikiNode> wikiNodes) {
        WikiNode child = wikiNodes.remove(0);
        while (wikiNodes.size() > 0) {
            WikiNode newChild = wikiNodes.remove(0);
            child.addChild(newChild);
            child = newChild;
        }
        if (child != null) {
            // A list met inside a list item that sits in a list is attached to that outer list,
            // not to the item. Any other node goes to the parent directly.
            if (!(child instanceof WikiList) || !(parentWikiNode instanceof WikiListItem)
                    || !(parentWikiNode.getParent() instanceof WikiList)) { // in case of nested lists they are handled differently
                parentWikiNode.addChild(child);
            }
            else {
                parentWikiNode.getParent().addChild(child);
            }

            convert(childNode, child);
        }
    }

    /**
     * A br right after a p, li, ol, ul or any two-letter tag starting with h (which includes hr)
     * adds nothing. Otherwise it becomes a hard newline: a space and two backslashes, followed by
     * a real newline only when the parent allows newlines and the next node does not already start
     * a new line.
     */
    private void convertBR(WikiNode parentWikiNode, Element childNode) {
        Element previousSibling = (Element) childNode.getPreviousSibling();
        if (previousSibling != null) {
            String tagName = previousSibling.getTagName();
            if (tagName != null) {
                if ("p".equalsIgnoreCase(tagName) || "li".equalsIgnoreCase(tagName) || "ol".equalsIgnoreCase(tagName)
                        || "ul".equalsIgnoreCase(tagName) || (tagName.length() == 2 && tagName.toLowerCase().startsWith("h"))) {
                    return; // br right after a block element is not recorded
                }
            }
        }

        Element nextSibling = (Element) childNode.getNextSibling();
        if (parentWikiNode.canContainNewLines() && !isTextNodeStartingWithNewLine(nextSibling) && !isIENewLineWorkaroundNode(nextSibling)) {
            parentWikiNode.addChild(new WikiText(" \\\\\n"));
        }
        else {
            parentWikiNode.addChild(new WikiText(" \\\\"));
        }
    }

    /**
     * True only for a text node whose value starts with a newline; used by convertBR to avoid
     * writing a second line break.
     */
    private boolean isTextNodeStartingWithNewLine(Element node) {
        if (node != null && node.getNodeType() == Node.TEXT_NODE && node.getNodeValue() != null && node.getNodeValue().startsWith("\n")) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isIENewLineWorkaroundNode(Element node) {
        if (node != null && node.getId() != null && node.getId().startsWith("cydevia_wiki ie_new_line_workaround")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Elements without a wiki meaning are written as their own opening tag, then their converted
     * children, then their closing tag. Paragraph wrappers are unwrapped instead. An empty IE
     * newline workaround node becomes a newline where the parent allows one, and a hard newline
     * otherwise.
     */
    private void convertNotWikiNode(WikiNode parentWikiNode, Element childNode) {
        if (childNode == null) {
            return;
        }
        if ("div".equalsIgnoreCase(childNode.getNodeName()) && "paragraph".equals(childNode.getClassName())) {
            convert(childNode, parentWikiNode);
            return;
        }
        if (childNode.getId() != null) {
            String id = childNode.getId();
            if (id.startsWith("cydevia_wiki paragraph")) {
                convert(childNode, parentWikiNode);
                return;
            }
            else if (id.startsWith("cydevia_wiki ie_new_line_workaround")) {
                String innerHTML = childNode.getInnerHTML();
                if (innerHTML != null && innerHTML.trim().length() != 0) {
                    convert(childNode, parentWikiNode);
                }
                else {
                    if (parentWikiNode.canContainNewLines()) {
                        parentWikiNode.addChild(new WikiText("\n", "wiki"));
                    }
                    else {
                        parentWikiNode.addChild(new WikiText(" \\\\", "wiki"));
                    }
                }
                return;
            }
        }
        String[] htmlSource = getHtmlSource(childNode);
        // The opening tag is encoded by the parent and the closing tag by WikiText.encode. Both
        // then have their newlines adapted to the parent.
        String openingText = handleNewLines(parentWikiNode, parentWikiNode.encode2(htmlSource[0]));
        parentWikiNode.addChild(new WikiText(openingText));
        convert(childNode, parentWikiNode);
        String closingText = handleNewLines(parentWikiNode, WikiText.encode(htmlSource[1]));
        parentWikiNode.addChild(new WikiText(closingText));
    }

    /**
     * Serialises a shallow clone inside a scratch div, then splits it at the last '<' into opening
     * and closing tag text. A serialisation with one '<' gives the whole string and an empty
     * closing tag. Example: "<SPAN class=x></SPAN>" gives "<span class=x>" and "</span>".
     */
    private String[] getHtmlSource(Element childNode) {
        Element clone = (Element) childNode.cloneNode(false);
        DivElement div = clone.getOwnerDocument().createDivElement();
        div.appendChild(clone);
        String html = div.getInnerHTML();
        String[] result = new String[2];
        int index = html.indexOf('<');
        int lastIndex = html.lastIndexOf('<');
        String tagName = clone.getTagName();
        String tagNameLC = tagName != null ? tagName.toLowerCase() : null;
        // The DOM tag name is matched against the serialised text. Only when it is found after
        // position 0 are the start tag and, if present, the end tag rewritten in lower case.
        if (tagName != null && !tagName.equals(tagNameLC)) {
            int starTagIndex = html.indexOf(tagName, index);
            if (starTagIndex > 0) {
                String newHtml = html.substring(0, starTagIndex) + tagNameLC;

                if (index == lastIndex) {
                    newHtml += html.substring(starTagIndex + tagNameLC.length());
                }
                else {
                    int endTagIndex = html.indexOf(tagName, lastIndex);
                    newHtml += html.substring(starTagIndex + tagNameLC.length(), endTagIndex);
                    newHtml += tagNameLC;
                    newHtml += html.substring(endTagIndex + tagNameLC.length());
                }
                html = newHtml;
            }
        }
        if (index == lastIndex) {
            result[0] = html;
            result[1] = "";
        }
        else {
            result[0] = html.substring(0, lastIndex);
            result[1] = html.substring(lastIndex);
        }
        return result;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        this.editor.render(builder);
    }

    /**
     * Exposes four window functions that let page scripts create, resize, refresh and re-render
     * the shared editor. Each call goes through the GWT $entry wrapper.
     */
    public static native void publishFunctions() /*-{
        $wnd.createJSWikiEditor=function(containerId, areaId, projectId, scope, pageName) {
            return $entry(@com.cydevia.portal.js.wiki.editor.WikiEditor::createAsync(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)(containerId, areaId, projectId, scope, pageName));
        } 
        
        $wnd.updateJSWikiEditorHeight=function() {
            return $entry(@com.cydevia.portal.js.wiki.editor.WikiEditor::updateHeight(*)());
        } 
        
        $wnd.refreshWikiEditor=function() {
            return $entry(@com.cydevia.portal.js.wiki.editor.WikiEditor::refreshWikiEditor(*)());
        } 
        
        $wnd.reRenderCurrentJSWikiEditor=function() {
            return $entry(@com.cydevia.portal.js.wiki.editor.WikiEditor::reRender(*)());
        }
    }-*/;

    /**
     * Loads the editor code as a separate GWT split point. A failure to load alerts a localized
     * message, and success calls create.
     */
    public static void createAsync(final String containerId, final String areaId, final String projectId, final String scope,
            final String pageName) {
        GWT.runAsync(WikiEditor.class, new RunAsyncCallback() {

            @Override
            public void onFailure(Throwable reason) {
                JSSharedUtil.alert(Localization.getString("form.documentsAndWiki.message.errorLoadinRichTextEditor"));
            }

            @Override
            public void onSuccess() {
                WikiEditor.create(containerId, areaId, projectId, scope, pageName);
            }

        });
    }

    /**
     * Only the first call has any effect. The static ids are recorded at once, but the editor is
     * shown only after the init data returns. Then the listener is attached, the editor is
     * rendered into the container, the textarea is loaded with the velocity check skipped, and the
     * state is remembered so the loaded text does not count as a modification.
     */
    public static void create(String containerId, String areaId, String projectId, String scope, String pageName) {
        if (instance != null) {
            return;
        }
        WikiEditor.instance = new WikiEditor("", false);
        WikiEditor.instance.projectId = projectId;
        WikiEditor.instance.scope = scope;
        WikiEditor.instance.pageName = pageName;

        JSSharedUtil.isJavascript = true;
        WikiEditor.containerId = containerId;
        WikiEditor.areaId = areaId;

        service.getInitData(new RPCRegisteredCallback<InitData>() {
            @Override
            public void callback(InitData data) {
                Workbench.handleInitDataLoaded(data);
                addListener();

                JWindow.getTopLevelWindow().registerChild(instance);
                reRender();

                // changeByMe stays true while the textarea is loaded, because the listener
                // attached above would otherwise copy the load back into the textarea. finally
                // resets it even if the load throws.
                try {
                    changeByMe = true;
                    getFromTextarea2(true);
                    instance.editor.getModel().rememberState();
                }
                finally {
                    changeByMe = false;
                }
            }
        });
    }

    /**
     * Copies the editor's wiki output back to the textarea after each user change, that is, one
     * that is not marked changeByMe and leaves the model modified. It then calls the page's
     * textAdded hook. Exceptions from either step are swallowed.
     */
    private static void addListener() {
        instance.editor.getModel().addListener(new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                try {
                    if (!changeByMe && instance.editor.getModel().isModified()) {
                        setToTextarea();
                        textAdded();
                    }
                }
                catch (Exception e) {
                }
            }
        });
    }

    /**
     * Calls the page's textAdded function if it exists; any error it throws, or its absence, is
     * ignored.
     */
    private static native void textAdded() /*-{
                                                   try {
                                                       $wnd.textAdded();
                                                   } catch (e) {
                                                   }
                                                   }-*/;

    /**
     * Sets the editor to the client height of the parent of the element with id "edit", minus 50
     * pixels. It does nothing until create has set the instance and container id.
     */
    public static void updateHeight() {
        if (instance != null && containerId != null) {
            Element container = Document.get().getElementById("edit");
            Element parentElement = container.getParentElement();
            int height = parentElement.getClientHeight();
            instance.editor.setHeight(height - 50);
        }
    }

    /**
     * Re-renders through a timeout of 1 ms, so the work runs after the current script has
     * finished.
     */
    public static void refreshWikiEditor() {
        if (instance != null && containerId != null) {
            JSContext.setJSTimeout(new IJSCallback() {
                @Override
                public void callBack() {
                    reRender();
                }
            }, 1);
        }
    }

    /**
     * Reloads the editor from the textarea with the velocity check on. It returns EXIT_OK,
     * EXIT_FAIL when there is no editor or textarea id, or WINDOW_CONFIRM when the user declines
     * the velocity warning.
     */
    public static int getFromTextarea() {
        return getFromTextarea2(false);
    }

    private static int getFromTextarea2(boolean first) {
        if (instance != null && areaId != null) {
            TextAreaElement area = (TextAreaElement) Document.get().getElementById(areaId);
            String plain = area.getValue();

            // The first load from create skips the prompt. Later loads ask for confirmation when
            // the text looks like velocity code, and leave the editor unchanged if the user
            // declines.
            if (!first && containsVelocity(plain)) {
                if (!JSSharedUtil.confirm(Localization.getString("form.documentsAndWiki.message.itSeemsThatPageContainsVelocityCode"), true)) {
                    return WINDOW_CONFIRM;
                }
            }
            instance.setPlainWiki(plain);
            if (instance.editor != null) {
                instance.editor.updateToolbar();

                // A failed focus is ignored, so the load still reports EXIT_OK.
                try {
                    instance.editor.focus();
                    instance.editor.updateToolbar();
                }
                catch (Exception e) {
                }
            }
            return EXIT_OK;
        }
        else {
            return EXIT_FAIL;
        }
    }

    /**
     * Searched for as plain substrings, so any word that starts with one of them, such as
     * "#ifdef", also counts.
     */
    private static String[] forbidenVelocityKeyWords = new String[] { "#macro", "#end", "#set", "#if", "#else", "#elseif", "#foreach",
            "#include", "#parse" };

    /**
     * Removes every backslash-hash pair before searching, which deletes the hash too. For example,
     * "\#set x" becomes "set x" and does not match, while "#set x" does.
     */
    private static boolean containsVelocity(String plain) {
        if (plain == null) {
            return false;
        }

        // an escaped # is not velocity code
        plain = JSSharedUtil.replaceAllSimple(plain, "\\#", "");

        for (String forbidenVelocityKeyWord : forbidenVelocityKeyWords) {
            if (plain.indexOf(forbidenVelocityKeyWord) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Status codes returned to page scripts by getFromTextarea.
     */
    private static final int EXIT_OK = 1;
    private static final int EXIT_FAIL = 0;
    private static final int WINDOW_CONFIRM = 2;

    /**
     * Writes the editor's wiki output into the textarea and then tries to focus it. A focus error
     * is ignored after the value has been set.
     */
    public static void setToTextarea() {
        if (instance != null && areaId != null) {
            TextAreaElement area = (TextAreaElement) Document.get().getElementById(areaId);
            area.setValue(instance.getPlainWiki());
            try {
                area.focus();
            }
            catch (Exception e) {
            }
        }
    }

    public static WikiEditor getInstance() {
        return instance;
    }

    /**
     * Replaces the container's HTML with a fresh render of the editor and then resizes it. It
     * needs create to have set the instance and container id.
     */
    public static void reRender() {
        HTMLBuilder builder = new HTMLBuilder();
        instance.render(builder);
        Element container = Document.get().getElementById(containerId);
        container.setInnerHTML(builder.toString());
        updateHeight();
    }
}
