/*
 * Turns a Word (WML) document into HTML rich text for a module import and reports what the
 * analyzer could not fully import. Callers set the logger, the document and the analyzer, then
 * call parseDocument. parseDocument runs a visitor that builds the HTML DOM while the analyzer
 * recognizes work items. It then rewrites that DOM in a fixed order: it sets the levels of work
 * items inside lists, moves work-item placeholders up to body level, and recomputes levels per
 * chapter. Last, it cleans the DOM, gives page breaks and top-level elements unique ids, and turns
 * embedded images into module attachments. The table getters work only after parseDocument has
 * run.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentParser;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.alm.tracker.importer.docanalysis.InvalidDocumentException;
import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.alm.tracker.internal.importer.docanalysis.DocumentProperties;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.internal.roundtrip.PreviewWorkItemIdGenerator;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLCleaner;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.RoundTripDataManager;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;
import com.cydevia.platform.jobs.ILogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WmlDocumentParser implements IDocumentParser {
    private ILogger log;
    private IDocumentAnalyzer analyzer;
    private WmlDocument wmlDocument;
    /**
     * Shared by the recursive calls of fixWILevelsInList. The flag is true while no work item of
     * the current list chain has been placed, so the next one found starts at the list's start
     * level. fixListWorkItemLevels resets the flag after each top-level list.
     */
    private boolean firstWIInList = true;
    /**
     * Holds the levels of the work items on the current nesting path of a list. Each work item
     * found pushes its level, and the container that held it pops one entry afterwards.
     */
    Stack<Integer> levelStack = new Stack<Integer>();

    private String moduleProjectId;

    /**
     * Both lists stay null until parseDocument fills them, and the getters throw
     * IllegalStateException while they are null.
     */
    private List<String> partiallyImportedTables = null;
    private List<String> unsupportedTables = null;

    @Override
    public void setLogger(ILogger log) {
        this.log = log;
    }

    @Override
    public void setDocument(InputStream document) throws InvalidDocumentException {
        try {
            // Any failure while loading or preparing the document is wrapped in
            // InvalidDocumentException. prepareForTrackedChangesVisitors runs before any visitor
            // walks the document.
            wmlDocument = WmlDocument.fromInputStream(document);
            wmlDocument.prepareForTrackedChangesVisitors();
        } catch (Exception e) {
            throw new InvalidDocumentException(e);
        }
    }

    @Override
    public IDocumentProperties getDocumentProperties() {
        // Each of the two visitors walks the whole main document separately. Every call repeats
        // that work.
        UsedStylesVisitor stylesVisitor = new UsedStylesVisitor(wmlDocument);
        wmlDocument.acceptMainDocumentVisitor(stylesVisitor);

        HeadingsVisitor outlineVisitor = new HeadingsVisitor(wmlDocument);
        wmlDocument.acceptMainDocumentVisitor(outlineVisitor);

        return new DocumentProperties(outlineVisitor.getOutline(), stylesVisitor.getUsedStyles());
    }

    @NotNull
    @Override
    public List<ColumnData> getTableColumns() {
        TablesVisitor visitor = new TablesVisitor(wmlDocument);
        wmlDocument.acceptMainDocumentVisitor(visitor);
        return visitor.getResults();
    }

    @NotNull
    @Override
    public List<String> getPartiallyImportedTables() {
        if (partiallyImportedTables == null) {
            throw new IllegalStateException("parseDocument() must be called before this method");
        }

        return partiallyImportedTables;
    }

    @NotNull
    @Override
    public List<String> getUnsupportedTables() {
        if (unsupportedTables == null) {
            throw new IllegalStateException("parseDocument() must be called before this method");
        }

        return unsupportedTables;
    }

    @Override
    public void setDocumentAnalyzer(IDocumentAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public RichText parseDocument(IDocumentParser.IImageHandler imageHandler, boolean preview) throws InvalidDocumentException {
        logInfo("Document parser started");

        // setDocumentAnalyzer must have been called first; with no analyzer this line throws
        // NullPointerException.
        moduleProjectId = analyzer.getModule().getProjectId();

        // The default handler saves each distinct image as an attachment of the analyzer's module.
        if (imageHandler == null) {
            imageHandler = new ImageHandler();
        }


        Document result;
        try {
            result = DOMHelper.createDocument();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }

        // The outline and used styles reach the analyzer before the work-item visitor runs, so
        // recognition can consult them.
        analyzer.setDocumentProperties(getDocumentProperties());

        logInfo("Workitem recognition...");
        Wml2HtmlVisitor wml2HtmlVisitor = new Wml2HtmlVisitor(wmlDocument, result);
        IDocumentAnalyzer.IDocumentContext docContext = new DocumentContext(wml2HtmlVisitor.getImageProvider(), imageHandler, preview);
        DocumentVisitor visitor = new DocumentVisitor(wmlDocument, analyzer, wml2HtmlVisitor, docContext);
        wmlDocument.acceptMainDocumentVisitor(visitor);

        logInfo("Adjusting workitem placeholders...");

        // The order matters. getWIIdList reads the ids only after fixListWorkItemLevels has
        // rewritten them with new levels, or the lookups by id would miss. fixWorkItemLevels scans
        // only the body's top-level elements, so the placeholders must already be lifted to body
        // level.
        fixListWorkItemLevels(result, visitor.getWorkItemElementsMap());
        liftWorkItemPlaceholders(result, getWIIdList(visitor.getWorkItemElementsMap()));
        fixWorkItemLevels(result, visitor.getWorkItemLevels(), moduleProjectId, log);

        HTMLCleaner.cleanFromWord(result);
        fixPageBreaks(result, wmlDocument);

        logInfo("Adding IDs to top level elements...");
        // This runs after cleaning and page-break handling, so it sees the final set of top-level
        // elements.
        addIdToTopLevelElements(result, wmlDocument);

        partiallyImportedTables = visitor.getPartiallyImportedWorkItemTables();
        unsupportedTables = visitor.getUnsupportedWorkItemTables();

        logInfo("Serializing to HTML...");

        logInfo("Saving module images...");
        // Only images known to the HTML visitor's image provider have their src replaced.
        handleImages(result, wml2HtmlVisitor.getImageProvider(), imageHandler, analyzer.getModule());

        UnsupportedContentHelper.removeRedundantUnsupportedContent(result);

        Text html = HTMLHelper.writeBodyContentToText(result);

        logInfo("Document parser finished");

        return new RichText(html, wml2HtmlVisitor.getImageProvider());
    }

    public static void fixPageBreaks(Document document, WmlDocument wmlDocument) {
        Element body = (Element) HTMLHelper.getBody(document);
        DOMHelper.getContainedElements(body, "div");
        // Visits the div elements that DOMHelper.getContainedElements returns for the body.
        for (Element div : DOMHelper.getContainedElements(body, "div")) {
            fixPageBreakId(div, wmlDocument);
        }
    }

    private static boolean fixPageBreakId(Element div, WmlDocument wmlDocument) {
        String id = div.getAttribute("id");
        // A div whose id contains the page-break macro marker counts as a page break. Only an id
        // that is exactly the bare marker gets "|uid=" plus a new round-trip id; an id that
        // already has a suffix keeps it.
        if (id.indexOf("cydevia_wiki macro name=page_break") > -1) {
            if (id.equals("cydevia_wiki macro name=page_break")) {
                RoundTripDataManager roundTripDataManager = wmlDocument.getRoundTripDataManager();
                div.setAttribute("id", id + "|uid=" + roundTripDataManager.createHtmlId());
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true if at least one img src was replaced. A src unknown to the provider is left as
     * it is. If the handler returns null, the src becomes the empty string, so the tag stays but
     * points nowhere.
     */
    public static boolean handleImages(Document doc, RichText.IImageProvider imageProvider, IDocumentParser.IImageHandler imageHandler, IModule module) {
        boolean modified = false;
        List<Node> imgEls = DOMHelper.getNodes(doc.getElementsByTagName("img"));

        for (Node imgNode : imgEls) {
            Element imgEl = (Element) imgNode;
            String src = imgEl.getAttribute("src");
            if (src != null && imageProvider.getImageId(src) != null) {
                String newSrc = imageHandler.handleImage(src, module, imageProvider);
                if (newSrc == null) {
                    newSrc = "";
                }

                imgEl.setAttribute("src", newSrc);
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Pairs a work item's level from the source document with the level it was given in the
     * output, so later items can be compared against either.
     */
    private static class WILevels {
        private final int oldLevel;

        private final int newLevel;

        public WILevels(int oldLevel, int newLevel) {
            this.oldLevel = oldLevel;
            this.newLevel = newLevel;
        }

        public int getOldLevel() {
            return oldLevel;
        }

        public int getNewLevel() {
            return newLevel;
        }
    }

    /**
     * Walks the body's top-level elements and rewrites each work-item id with a level relative to
     * its nearest shallower predecessor, restarting at each heading. A heading clears the stack
     * and, if tagged, itself becomes level 0. For example, old levels 2, 4, 4, 2 become 0, 1, 1,
     * 0. The first item finds an empty stack and gets 0. For the second, 4 > 2, so it gets 0+1.
     * For the third, 4 <= 4 pops the entry, 4 > 2, and it gets 1. For the fourth, every entry
     * pops, so it gets 0.
     */
    public static void fixWorkItemLevels(Document document, Map<WorkItemId, Integer> originalLevels, String moduleProjectId, ILogger log) {
        Stack<WILevels> stack = new Stack<WILevels>();
        List<Element> topLevelEls = DOMHelper.getContainedElements(HTMLHelper.getBody(document));

        for (Element topLevelEl : topLevelEls) {
            if (ModulePageTool.isHeading(topLevelEl)) {
                stack.clear();
                // do not skip! heading (chapter) has to be handled as work item as well (see next block)
            }
            ModuleWorkItemReference workItemTag = ModulePageTool.getWorkItemTag(topLevelEl, moduleProjectId);
            if (workItemTag != null) {
                WorkItemId workItemId = workItemTag.getWorkItemId();

                WILevels actualParent = null;
                if (!stack.isEmpty()) {
                    actualParent = stack.peek();
                }

                Integer oldLevelBig = originalLevels.get(workItemId);
                int oldLevel = 0;
                // An item with no recorded original level gets a warning, keeps its id and is not
                // pushed. It therefore never acts as a parent.
                if (oldLevelBig != null) {
                    oldLevel = (int) oldLevelBig;
                } else {
                    if (log != null) {
                        log.warn("Old level for WorkItem: " + workItemId + " is missing.");
                    }
                    continue;
                }
                if (actualParent == null) {
                    topLevelEl.setAttribute("id", workItemTag.changeLevel(0).toString(moduleProjectId));
                    stack.push(new WILevels(oldLevel, 0));
                    continue;
                }

                // Pops every entry that is not shallower than the current item in the source
                // document. The remaining top entry, if any, is its parent.
                while (oldLevel <= actualParent.getOldLevel()) {
                    stack.pop();
                    if (stack.isEmpty()) {
                        actualParent = null;
                        break;
                    }
                    actualParent = stack.peek();
                }

                int newLevel = 0;
                if (actualParent != null) {
                    newLevel = actualParent.getNewLevel() + 1;
                }
                topLevelEl.setAttribute("id", workItemTag.changeLevel(newLevel).toString(moduleProjectId));
                stack.push(new WILevels(oldLevel, newLevel));

            }

        }
    }


    /**
     * A top-level element with an empty id, or with an id already used by an earlier top-level
     * sibling, gets a new id from the round-trip manager. The first occurrence of a duplicate
     * keeps its id.
     */
    public static void addIdToTopLevelElements(Document document, WmlDocument wmlDocument) {
        Node body = HTMLHelper.getBody(document);
        List<Element> children = DOMHelper.getContainedElements(body);
        RoundTripDataManager roundTripDataManager = wmlDocument.getRoundTripDataManager();
        List<String> idList = new ArrayList<>();
        for (Element child : children) {
            String id = child.getAttribute("id");
            String newId = id;
            if (id.isEmpty()) {
                newId = roundTripDataManager.createHtmlId();
                child.setAttribute("id", newId);
            } else if (idList.contains(id)) {
                newId = roundTripDataManager.createHtmlId();
                child.setAttribute("id", newId);
            }
            idList.add(newId);
        }
    }

    /**
     * startLevel is 0 after a heading and 1 after a top-level work-item element. It carries over
     * any element in between, so a list that follows a work item nests its work items one level
     * below it.
     */
    private void fixListWorkItemLevels(Document document, Map<WorkItemId, Element> workItemElementsMap) {
        List<Element> childEls = DOMHelper.getContainedElements(HTMLHelper.getBody(document));
        int startLevel = 0;
        for (Element childEl : childEls) {
            if (ModulePageTool.isHeading(childEl)) {
                startLevel = 0;
            }

            if (workItemElementsMap.containsValue(childEl)) {
                startLevel = 1;
            }

            if (equalsElementName(childEl, "ul") || equalsElementName(childEl, "ol")) {
                fixWILevelsInList(childEl, workItemElementsMap, startLevel);
                firstWIInList = true;
            }
        }
    }

    /**
     * Returns true only when node itself is a work-item element. The first work item of a chain
     * gets startLevel; each later one gets the level on top of levelStack plus one. Example: in ul
     * > li > [div A, ul > li > div B], A gets 0 and pushes it. B gets 1. The inner li pops B's
     * entry, and the outer li pops A's, which empties the stack and resets the flag.
     */
    private boolean fixWILevelsInList(Element node, Map<WorkItemId, Element> workItemElementsMap, int startLevel) {

        if (workItemElementsMap.containsValue(node)) {
            int level = startLevel;
            if (firstWIInList) {
                firstWIInList = false;
                levelStack.push(new Integer(startLevel));
            } else {
                level = levelStack.peek() + 1;
                levelStack.push(new Integer(level));
            }

            ModuleWorkItemReference workItemRef = ModulePageTool.getWorkItemTag(node, moduleProjectId);
            node.setAttribute("id", workItemRef.changeLevel(level).toString(moduleProjectId));
            return true;
        }

        boolean addedWI = false;
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            Element childEl = (child instanceof Element) ? (Element) child : null;

            // Recursion follows only list, list-item and div elements. A work item nested inside
            // any other element is not reached.
            if (childEl != null && (equalsElementName(childEl, "ul") || equalsElementName(childEl, "ol") || equalsElementName(childEl, "li") || equalsElementName(childEl, "div"))) {
                boolean result = fixWILevelsInList(childEl, workItemElementsMap, startLevel);
                if (result) {
                    addedWI = true;
                }
            }
        }
        // A container pops one entry no matter how many of its direct children were work items.
        if (addedWI) {
            levelStack.pop();
            if (levelStack.isEmpty()) {
                firstWIInList = true;
            }
        }
        return false;
    }

    private static boolean equalsElementName(Element element, String name) {
        return element.getTagName().equalsIgnoreCase(name);
    }

    /**
     * The ids are read at call time, so they reflect any level rewrite already applied to the
     * elements.
     */
    private List<String> getWIIdList(Map<WorkItemId, Element> workItemElementsMap) {
        List<String> result = new ArrayList<String>();
        for (Element element : workItemElementsMap.values()) {
            result.add(element.getAttribute("id"));
        }

        return result;
    }

    private void logInfo(String message) {
        if (log != null) {
            log.info(message);
        }
    }

    /**
     * Splits the body-level ancestor of each work-item element into two copies with the work item
     * between them. Example: body > ul[li1, li2 > div(WI), li3] becomes ul[li1, li2 with the
     * content before the div], then the div, then ul[li2 with the content after the div, li3]. Ids
     * that are not found are reported on stderr and skipped.
     */
    public static void liftWorkItemPlaceholders(Document doc, List<String> workItemElementIds) {
        for (String wiId : workItemElementIds) {
            Element wiElement = DOMHelper.getElementByAttributeValue(doc, "id", wiId);
            if (wiElement == null) {
                System.err.println("WI elment is null: " + wiId);
                continue;
            }
            Element parent = getParentElement(wiElement);
            if (parent.getTagName().equalsIgnoreCase("body")) {
                continue;
            }
            Element nextParent = null;
            while ((nextParent = getParentElement(parent)) != null) {
                if (nextParent.getTagName().equalsIgnoreCase("body")) {
                    break;
                }
                parent = nextParent;
            }

            // nextParent is non-null only when the climb stopped at a body element. An element
            // outside the body is left unchanged.
            if (nextParent != null) {

                Element bodyEl = nextParent;
                Element topParent = parent;

                Node wiElementClone = wiElement.cloneNode(true);
                bodyEl.insertBefore(wiElementClone, topParent.getNextSibling());

                Element topParentClone = (Element) topParent.cloneNode(true);
                bodyEl.insertBefore(topParentClone, wiElementClone.getNextSibling());

                removeWIs(wiId, topParent, false);
                removeWIs(wiId, topParentClone, true);

                hideEmptyLevels(topParentClone);
            }
        }

    }

    /**
     * A list item whose first child node is a nested list gets "list-style-type:none", replacing
     * any existing style, so the split-off half shows no empty bullet. The recursion descends only
     * through ul, ol and li.
     */
    private static void hideEmptyLevels(Element element) {
        if (element.getTagName().equalsIgnoreCase("li") && element.getFirstChild() instanceof Element &&
            (getFirstChildTagName(element).equalsIgnoreCase("ul") || getFirstChildTagName(element).equalsIgnoreCase("ol"))) {

            element.setAttribute("style", "list-style-type:none");
        }

        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            Element childEl = (child instanceof Element) ? (Element) child : null;
            if (childEl != null && (equalsElementName(childEl, "ul") || equalsElementName(childEl, "ol") || equalsElementName(childEl, "li"))) {
                hideEmptyLevels(childEl);
            }
        }
    }

    /**
     * The caller has checked that the first child is an Element; otherwise the cast would fail.
     */
    private static String getFirstChildTagName(Element element) {
        return ((Element) element.getFirstChild()).getTagName();
    }

    /**
     * Going up from the work-item element to topParent, it removes every sibling after the element
     * (before == false) or before it (before == true) at each level. It then removes the work item
     * itself. Ancestors left with no child nodes are removed too.
     */
    private static void removeWIs(String wiId, Element topParent, boolean before) {
        Element wiElement = DOMHelper.getElementByAttributeValue(topParent, "id", wiId);
        Element parent = wiElement;
        Element nextParent = null;
        while ((nextParent = getParentElement(parent)) != null) {
            if (parent.isSameNode(topParent)) {
                break;
            }

            Node sibling = null;
            while ((sibling = getSibling(parent, before)) != null) {
                nextParent.removeChild(sibling);
            }

            parent = nextParent;
        }

        parent = getParentElement(wiElement);
        parent.removeChild(wiElement);

        while (parent != null && parent.getChildNodes().getLength() == 0) {
            Element oldParent = parent;
            parent = getParentElement(parent);
            parent.removeChild(oldParent);
        }
    }

    private static Node getSibling(Element element, boolean before) {
        return before ? element.getPreviousSibling() : element.getNextSibling();
    }

    private static Element getParentElement(Element e) {
        // Returns null for a detached node or one whose parent is the Document rather than an
        // element.
        Node parent = e.getParentNode();
        return (parent instanceof Element) ? (Element) parent : null;
    }

    /**
     * Carries the per-parse settings handed to the analyzer. A preview id generator exists only
     * when preview is true.
     */
    private static class DocumentContext implements IDocumentAnalyzer.IDocumentContext {
        private final RichText.IImageProvider imageUrlProvider;
        private final IDocumentParser.IImageHandler imageHandler;
        private final boolean preview;
        private final PreviewWorkItemIdGenerator previewIdGenerator;

        public DocumentContext(RichText.IImageProvider imageUrlProvider, IDocumentParser.IImageHandler imageHandler, boolean preview) {
            this.imageUrlProvider = imageUrlProvider;
            this.imageHandler = imageHandler;
            this.preview = preview;
            this.previewIdGenerator = preview ? new PreviewWorkItemIdGenerator() : null;
        }

        @Override
        public RichText.IImageProvider getImageProvider() {
            return imageUrlProvider;
        }

        @Override
        public IDocumentParser.IImageHandler getImageHandler() {
            return imageHandler;
        }

        @Override
        public boolean isPreview() {
            return preview;
        }

        @Override
        public String getNextPreviewWorkItemId(boolean heading) {
            if (!preview) {
                throw new IllegalStateException("can be called only in preview context");
            }

            // Passes "heading" to the generator for headings and null otherwise.
            return previewIdGenerator.nextId(heading ? "heading" : null);
        }
    }


    private static class ImageHandler implements IDocumentParser.IImageHandler {
        /**
         * Caches the attachment id per image URL, so repeated references to one URL within a parse
         * create a single attachment.
         */
        private final Map<String, String> attachmentIdsMap = new HashMap<String, String>();
        private final Collection<String> fileNames = new ArrayList<String>();

        @Override
        public String handleImage(String url, IModule module, RichText.IImageProvider imageProvider) {
            String attachmentId = attachmentIdsMap.get(url);
            if (attachmentId == null) {
                String fileName = getUniqueFileName(imageProvider.getImageName(url));
                InputStream is = new ByteArrayInputStream(imageProvider.getImageData(url));
                IModuleAttachment attachment = module.createAttachment(fileName, null, is);
                attachment.save();
                attachmentId = attachment.getId();
                attachmentIdsMap.put(url, attachmentId);
            }
            return new ImageReference(ImageReference.Type.DOCUMENT, attachmentId).toString();
        }

        /**
         * Makes a file name unique within this handler by appending "_2", "_3" and so on before
         * the extension. For example, a third "image.png" becomes "image_3.png".
         */
        private String getUniqueFileName(String fileName) {
            if (fileNames.contains(fileName)) {
                String nameBase = FileHelper.removeExtension(fileName);
                String nameExt = FileHelper.getExtension(fileName);

                int i = 2;
                do {
                    fileName = nameBase + "_" + i + "." + nameExt;
                    i++;
                } while (fileNames.contains(fileName));
            }
            fileNames.add(fileName);
            return fileName;
        }
    }
}
