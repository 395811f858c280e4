/*
 * Merges an imported rich text (newText) with the text stored on the server (currentText) for a
 * module, or for one work item when workItem is set, and creates or deletes server comments and
 * attachments along the way. createNewComments works in one direction: it creates server comments
 * for unsaved references and lets XmlDiffInserter carry their marks from newText into currentText.
 * createNewTextDocument works in the other: it rewrites newText itself, handling images, comments,
 * heading comments and HTML blocks, and returns null when nothing changed. Both paths share the
 * lazily built comment cache, the paragraph id counter and the CommentData map. Server objects are
 * saved as each step runs, before any text is returned.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.internal.exporters.WordExporter;
import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.alm.tracker.internal.importers.IAttachmentHandler;
import com.cydevia.alm.tracker.internal.importers.ModuleAttachmentHandler;
import com.cydevia.alm.tracker.internal.importers.WorkItemAttachmentHandler;
import com.cydevia.alm.tracker.internal.model.AttachmentBase;
import com.cydevia.alm.tracker.internal.model.IAttachmentId;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.internal.roundtrip.utils.IXmlTokenizer;
import com.cydevia.alm.tracker.internal.roundtrip.utils.LetterXmlTokenizer;
import com.cydevia.alm.tracker.internal.roundtrip.utils.WordXmlTokenizer;
import com.cydevia.alm.tracker.internal.roundtrip.utils.XmlDiffInserter;
import com.cydevia.alm.tracker.internal.roundtrip.wml.CommentData;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Instances keep mutable state across calls: the comment cache is filled on the first lookup and
 * never refreshed, and the paragraph id counter only grows.
 */
public class TextUpdater {
    
    /**
     * Read once, when the class loads, from the system property named here; Boolean.getBoolean
     * yields true only for the value "true" (any case), and in that case marks are placed with
     * letter-level instead of word-level tokenizers.
     */
    private static final boolean PLACE_COMMENTS_DIRECTLY = Boolean.getBoolean("com.cydevia.placeCommentsDirectly");
    
    private RichText newText;
    private RichText currentText;
    /**
     * Keyed by the comment id found in comment reference elements; createAddedComments and
     * createHeadingComments look up every such id here and dereference the result without a null
     * check.
     */
    private Map<String, CommentData> commentDataMap;
    private IModule module;
    /**
     * Cache of resolvable server comments by id, built by the first getComment call; comments
     * created after it is built are not in it.
     */
    private Map<String, IModuleComment> commentMap;
    /**
     * For each work item id, the comment ids whose references go at the start of the paragraph
     * after that work item's heading, in list order.
     */
    private Map<WorkItemId, List<String>> headingCommentsMap;
    private IAttachmentHandler moduleAttHandler;
    private IAttachmentHandler wiAttHandler;
    /**
     * Creates module attachments for images that are new to the server and can return an
     * attachment already made for the same image src, so one image is not uploaded twice.
     */
    private ModuleAttachmentCreator attCreator;
    private IWorkItem workItem;
    /**
     * Starts at zero and only grows; assignParagraphId uses it to build fresh paragraph ids.
     */
    private int paragraphIdCounter;
    
    /**
     * @param newText text to import
     * @param currentText current text in server
     * @param commentDataMap map of comment ID to comment data
     * @param headingCommentsMap map of work item ID to list of comment IDs to be 
     * added immediately after heading of respective work item
     * 
     */
    public TextUpdater(
            RichText newText, RichText currentText,
            Map<String, CommentData> commentDataMap,
            Map<WorkItemId, List<String>> headingCommentsMap,
            IModule module,
            IWorkItem workItem,
            ModuleAttachmentCreator attCreator) {
        this.newText = newText;
        this.currentText = currentText;
        this.commentDataMap = commentDataMap;
        this.headingCommentsMap = headingCommentsMap;
        this.module = module;
        // Both handlers are built up front; processImagesInNewText picks one for each image from
        // ImageId.isWorkItem.
        this.wiAttHandler = new WorkItemAttachmentHandler(workItem);
        this.moduleAttHandler = new ModuleAttachmentHandler(module);
        this.workItem = workItem;
        this.attCreator = attCreator;
    }
    
    /**
     * Creates server comments for references that have no Cydevia ID yet and writes their marks
     * into currentText. Returns null when neither new comments nor heading comments were added, so
     * callers can tell that nothing changed.
     */
    public Text createNewComments(boolean doNotInsertMarks) {
        // Comment references of the imported text, in document order.
        Map<String, Element> newReferences = getCommentReferences(this.newText.getDocument());
        // Body elements of the server text keyed by their id attribute; the same map is later
        // handed to createHeadingComments, which also registers any paragraph it creates.
        Map<String, Element> currentBodyElementsMap = readBodyElementsMap(this.currentText.getDocument());
        // Filled by createAddedComments with the server ids of newly created top-level comments
        // only; replies are left out because their marks are removed.
        Set<String> orphanCreatedCommentIds = new HashSet<>();
        // removeOldReplies is false here, so references to replies that already exist stay in
        // newText.
        boolean commentAdded = createAddedComments(newReferences, false, orphanCreatedCommentIds, doNotInsertMarks);
        if (commentAdded && !doNotInsertMarks) {
            // Only references to the new top-level comments count as checkpoints, so only their
            // marks are carried into currentText.
            IXmlTokenizer.ICheckPointMarker commentMarker = new CommentCheckPointMarker(orphanCreatedCommentIds);
            // For a module-wide text, body elements are paired by id and diffed one pair at a
            // time; an element of newText with no element of the same id in currentText is
            // skipped, and its marks do not reach currentText. For a single work item, the two
            // whole documents are diffed.
            if (this.workItem == null) {
                Map<String, Element> newMap = readBodyElementsMap(this.newText.getDocument());
                for (Map.Entry<String, Element> entry : newMap.entrySet()) {
                    String id = entry.getKey(); 
                    Element newEl = entry.getValue();
                    Element currentEl = currentBodyElementsMap.get(id);
                    if (currentEl != null) {
                        insertComments(newEl, currentEl, commentMarker);
                    }
                }                
            } else {
                insertComments(this.newText.getDocument().getDocumentElement(), this.currentText.getDocument().getDocumentElement(), commentMarker);
            }
        }
        
        // Heading comments are created whether or not marks were inserted above, and even when
        // doNotInsertMarks is true.
        boolean headingCommentAdded = createHeadingComments(currentBodyElementsMap);
        
        // Returns null only when both steps report no change; otherwise it returns the body of
        // currentText, serialized with the marks and heading comments it now holds.
        return !commentAdded && !headingCommentAdded ? null : HTMLHelper.writeBodyContentToText(this.currentText.getDocument());
    }
    
    /**
     * For each work item in headingCommentsMap, finds its heading element by the id that
     * ModuleWorkItemReference.createHeadingRef builds, makes sure a p element directly follows it,
     * and puts one new top-level comment reference at the start of that p for each listed comment
     * id. It returns true as soon as the map has any entry. The heading is looked up in the given
     * map, so it has to be an element that readBodyElementsMap collected.
     */
    private boolean createHeadingComments(Map<String, Element> topElementsMap) {
        boolean changed = false;
        if (this.headingCommentsMap != null && !this.headingCommentsMap.isEmpty()) {
            changed = true;
            for (Map.Entry<WorkItemId, List<String>> entry: this.headingCommentsMap.entrySet()) {
                WorkItemId headingId = entry.getKey();
                List<String> commentIds = entry.getValue();
                String headingElementId = ModuleWorkItemReference.createHeadingRef(headingId);
                Element headingElement = topElementsMap.get(headingElementId);
                Document doc = headingElement.getOwnerDocument();
                Element nextP = DOMHelper.getNextSiblingElement(headingElement);
                // The following element is reused only when it is a p (tag compared ignoring
                // case); otherwise a new p is placed right after the heading. When the heading is
                // the last child, insertBefore with a null reference node appends the new p at the
                // end.
                if (nextP == null || !nextP.getTagName().equalsIgnoreCase("p")) {
                    nextP = doc.createElement("p");
                    headingElement.getParentNode().insertBefore(nextP, headingElement.getNextSibling());
                    assignParagraphId(nextP, topElementsMap);
                }
                // The reference node is taken once, so each new reference goes before the
                // paragraph's original first child, and the list order is kept. Example: comments
                // A then B give "A B original text". In an empty p the reference node is null and
                // each insertBefore appends, which keeps the order as well.
                Node refChild = nextP.getFirstChild();
                for (String commentId: commentIds) {
                    CommentData commentData = this.commentDataMap.get(commentId);
                    // Heading comments are always top-level, and no referred work item is set on
                    // them.
                    IModuleComment comment = createComment(commentData, null, false);
                    Element commentReference = ModulePageTool.createCommentReference(comment.getId(), doc);
                    nextP.insertBefore(commentReference, refChild);
                }
            }
        }
        return changed;
    }
    
    /**
     * Picks the first free id of the form cydevia_N, with N counting up from the last value used
     * by this instance. It registers the id in the map so later calls skip it. Example: if
     * cydevia_1 is taken, the counter moves on and the paragraph gets cydevia_2.
     */
    private void assignParagraphId(Element p, Map<String, Element> topElementsMap) {
        String id;
        do {
            ++this.paragraphIdCounter;
            id = new StringBuilder("cydevia_").append(this.paragraphIdCounter).toString();
        } while (topElementsMap.containsKey(id));
        p.setAttribute("id", id);
        // Putting the new p into the map keeps it findable by id, like the elements read from the
        // document.
        topElementsMap.put(id, p);
    }

    /**
     * Maps the id attribute of each element that DOMHelper.getContainedElements returns for the
     * body to that element. In DOM, getAttribute returns an empty string when the attribute is
     * absent, so all elements without an id share one key, and for any repeated key the later
     * element replaces the earlier one. A document without a body yields an empty map.
     */
    private Map<String, Element> readBodyElementsMap(Document htmlDoc) {
        Map<String, Element> result = new HashMap<>();
        Node body = HTMLHelper.getBody(htmlDoc);
        if (body != null) {
            List<Element> bodyElements = DOMHelper.getContainedElements(body);
            for (Element element : bodyElements) {
                String id = element.getAttribute("id");
                result.put(id, element);
            }
        }
        return result;
    }
    /**
     * Tokenizes the new element (left) and the current element (right) with the same checkpoint
     * marker and lets XmlDiffInserter align the two token streams to place the marks. Word-level
     * tokenizers are the default; when PLACE_COMMENTS_DIRECTLY is set, letter-level ones replace
     * them before the inserter is built.
     */
    private void insertComments(Element newElement, Element currentElement, IXmlTokenizer.ICheckPointMarker commentMarker) {
        IXmlTokenizer left = new WordXmlTokenizer(newElement, commentMarker);
        IXmlTokenizer right = new WordXmlTokenizer(currentElement, commentMarker);
        if (PLACE_COMMENTS_DIRECTLY) {
            left = new LetterXmlTokenizer(newElement, commentMarker);
            right = new LetterXmlTokenizer(currentElement, commentMarker);
        }
        XmlDiffInserter inserter = new XmlDiffInserter(left, right);
        inserter.execute();
    }
    
    
    /**
     * Creates server comments for references whose CommentData has no Cydevia ID. A reference
     * that directly follows another comment reference becomes a reply to that comment and is
     * removed from the DOM, because only top-level comments keep a visible mark. With
     * removeOldReplies, references to existing replies are removed too. Every reference id must be
     * present in commentDataMap, otherwise a NullPointerException is thrown.
     */
    private boolean createAddedComments(Map<String, Element> newReferences, boolean removeOldReplies, Set<String> orphanCreatedCommentIds, boolean doNotInsertMarks) {
        boolean changed = false;
        Map<String, IModuleComment> createdComments = new HashMap<>();
        Collection<Element> toRemove = new ArrayList<>();
        for (Map.Entry<String, Element> entry: newReferences.entrySet()) {
            Element ref = entry.getValue();
            String commentId = ModulePageTool.getCommentId(ref);

            CommentData commentData = this.commentDataMap.get(commentId);
            // A CommentData without a server comment id stands for a comment that exists only in
            // the imported document, so a server comment is created for it.
            if (commentData.getCydeviaId() == null) {
                changed = true;
                IModuleComment parentComment = null;
                // A reference whose nearest preceding element is itself a comment reference is
                // treated as a reply to that comment.
                Element previousSiblingElement = getPreviousCommentElementCandidate(ref);
                if (previousSiblingElement != null) {
                    if (ModulePageTool.isCommentReference(previousSiblingElement)) {
                        String parentCommentId = ModulePageTool.getCommentId(previousSiblingElement);
                        // A parent created earlier in this loop is looked up first, since it is
                        // not yet in the cached server comment map. References are visited in
                        // document order, so a parent comes before its replies in the loop.
                        parentComment = createdComments.get(parentCommentId);
                        if (parentComment == null) {
                            // Falls back to the server cache for a parent comment that was saved
                            // before this call.
                            parentComment = getComment(parentCommentId);
                        }
                    }
                }
                // doNotInsertMarks affects only top-level comments; createComment ignores it for
                // replies.
                IModuleComment newComment = createComment(commentData, parentComment, doNotInsertMarks);
                // The element now carries the server id, so a following reply reads that id from
                // it as its previous sibling. Example: new reference X is saved as C1, X is
                // rewritten to C1 and stored under C1; the reference Y right after X then finds
                // parent C1 in createdComments, becomes its reply and is queued for removal.
                ModulePageTool.updateCommentReference(ref, newComment.getId());
                if (parentComment == null) {
                    changed = true;
                    // Keyed by the server id that was just written into the element, which is the
                    // id a following reply will read from it.
                    createdComments.put(newComment.getId(), newComment);
                } else {
                    toRemove.add(ref);
                }
            } else {
                // removeOldReplies is true only on the processCommentsInNewText path; there,
                // references to comments that already exist on the server as replies are removed.
                if (removeOldReplies) {
                    IModuleComment comment = getComment(commentData.getCydeviaId());
                    if (comment != null && comment.getParentComment() != null) {
                        toRemove.add(ref);
                    }
                }
            }
        }
        // Removal waits until the loop ends, so previous-sibling lookups made during the loop
        // still see every reference.
        DOMHelper.removeNodes(toRemove);
        orphanCreatedCommentIds.addAll(createdComments.keySet());
        return changed;
    }

    /**
     * Finds the element a comment reference may directly follow, skipping empty text nodes as
     * getPreviousNonEmptySibling decides. If the node has a preceding element, that element is
     * returned; a preceding non-empty text node yields null. If nothing precedes the node, the
     * search moves to the parent's previous sibling: its last child when that is an element,
     * otherwise the element before that last child. Example: in "<p>x<ref A/></p><p><ref B/></p>",
     * B gets ref A. The parent is cast to Element.
     */
    public static Element getPreviousCommentElementCandidate(Element node) {
        Node previous = getPreviousNonEmptySibling(node);
        if (previous != null) {
            if (previous instanceof Element) {
                return (Element) previous;
            }
        } else {
            Element parent = (Element) node.getParentNode();
            previous = getPreviousNonEmptySibling(parent);
            if (previous instanceof Element) {
                Element previousElement = (Element) previous;
                Node lastChild = previousElement.getLastChild();
                if (lastChild instanceof Element) {
                    return (Element) lastChild;
                }
                if (lastChild == null) {
                    return null;
                }
                previous = getPreviousNonEmptySibling(lastChild);
                if (previous instanceof Element) {
                    return (Element) previous;
                }
            }
        }
        return null;
    }
    /**
     * Walks backwards from the node, skipping text nodes whose data ObjectUtils.emptyString
     * reports as empty. It returns the first non-text node or non-empty text node it meets, or
     * null when it reaches the first sibling.
     */
    private static Node getPreviousNonEmptySibling(Node node) {
        Node previousSibling = node;
        org.w3c.dom.Text text;
        while ((previousSibling = previousSibling.getPreviousSibling()) != null) {
            if (!(previousSibling instanceof org.w3c.dom.Text)) {
                return previousSibling;
            }
            text = (org.w3c.dom.Text) previousSibling;
            if (!ObjectUtils.emptyString(text.getData())) {
                return text;
            }
        }
        return null;
    }
    
    private Map<String, Element> getCommentReferences(Document doc) {
        // The insertion order of LinkedHashMap keeps references in document order, which lets
        // createAddedComments see a parent before its replies. A repeated comment id keeps its
        // first position but ends up mapped to the last element that has it.
        Map<String, Element> map = new LinkedHashMap<>();
        collectCommentReferences(doc.getDocumentElement(), map);
        return map;
    }
    
    /**
     * Depth-first walk that stops at a comment reference, so references nested inside another
     * reference are not collected. A null element, such as a missing document element, yields
     * nothing.
     */
    private void collectCommentReferences(Element e, Map<String, Element> map) {
        if (e == null) {
            return;
        }
        if (ModulePageTool.isCommentReference(e)) {
            map.put(ModulePageTool.getCommentId(e), e);
        } else {
            for (Element child: DOMHelper.getContainedElements(e)) {
                collectCommentReferences(child, map);
            }
        }
    }
    /**
     * Marks an element as a checkpoint only when it is a comment reference whose id is in the
     * given set; the set is used as passed, not copied here.
     */
    private static class CommentCheckPointMarker implements IXmlTokenizer.ICheckPointMarker {
        private Set<String> commentIds;
        
        public CommentCheckPointMarker(Set<String> commentIds) {
            this.commentIds = commentIds;
        }
        @Override
        public boolean isCheckPoint(Element element) {
            if (ModulePageTool.isCommentReference(element)) {
                String commentId = ModulePageTool.getCommentId(element);
                return this.commentIds.contains(commentId);
            } else {
                return false;
            }
        }
    }
    
    /**
     * Creates a reply through the parent's createChildComment, or a top-level comment through the
     * module. Only a top-level comment created with doNotInsertMarks gets this updater's work item
     * as its referred work item. Author, initials and date from the imported data are recorded,
     * and the comment is saved at once, so it persists even if the resulting text is never stored.
     */
    private IModuleComment createComment(CommentData commentData, IModuleComment parentComment, boolean doNotInsertMarks) {
        IModuleComment comment;
        if (parentComment != null) {
            comment = parentComment.createChildComment(commentData.getText().getText());
        } else {
            comment = this.module.createComment(commentData.getText().getText());
            if (doNotInsertMarks) {
                comment.setReferredWorkItem(this.workItem);
            }
        }
        comment.createImportedComment(commentData.getAuthor(), commentData.getInitials(), commentData.getDate());
        comment.save();
        return comment;
    }

    /**
     * Returns null for unknown ids and for unresolvable comments, which are left out of the cache.
     */
    private IModuleComment getComment(String id) {
        if (this.commentMap == null) {
            this.commentMap = new HashMap<>();
            for (IModuleComment comment: this.module.getComments()) {
                if (!comment.isUnresolvable()) {
                    this.commentMap.put(comment.getId(), comment);
                }
            }
        }
        return this.commentMap.get(id);
    }
    
    /**
     * Serializes the body of the updated newText, or returns null when createNewTextDocument
     * reports no change.
     */
    public Text createNewText() {
        Document doc = createNewTextDocument();
        return doc != null ? HTMLHelper.writeBodyContentToText(doc) : null;
    }
    
    public org.w3c.dom.Document createNewTextDocument() {
        // Images and comments are both processed before the test below, so their server side
        // effects, such as new attachments and created or deleted comments, happen even when null
        // is returned.
        boolean imageChange = processImagesInNewText();
        boolean commentChange = processCommentsInNewText();
        if (!this.newText.hasTrackedChange() && !commentChange && !imageChange) {
            return null;
        }
        // HTML blocks are restored only when the text is to be returned.
        processHtmlBlocksInNewText();
        return this.newText.getDocument();
    }

    // return true if text changed
    private boolean processImagesInNewText() {
        boolean changed = false;
        RichText.IImageProvider imgProvider = this.newText.getImageProvider();
        Map<ImageId, ImageData> currentImageDataMap = new HashMap<>();
        // The stored server text is converted to HTML and parsed anew, and its img src values are
        // read as image references.
        Set<ImageId> currentAttachmentIds = getServerImageAttachmentIds(this.currentText.getText(), currentImageDataMap);
        Map<ImageId, ImageData> newImageDataMap = new HashMap<>();
        Set<ImageId> newAttachmentIds = getDocumentAttachmentIds(this.newText, newImageDataMap);
        
        // Attachments referenced on the server but no longer in newText count as a change.
        Set<ImageId> removedAttachmentIds = new HashSet<>(currentAttachmentIds);
        removedAttachmentIds.removeAll(newAttachmentIds);

        if (!removedAttachmentIds.isEmpty()) {
            changed = true;
        }
        
        Document doc = this.newText.getDocument();
        List<Node> imgEls = DOMHelper.getNodes(doc.getElementsByTagName("img"));
        for (Node imgNode : imgEls) {
            Element imgEl = (Element)imgNode;
            String src = imgEl.getAttribute("src");
            String imageName = imgProvider.getImageName(src);
            // An img for which the provider gives no image name is left untouched.
            if (imageName != null) {
                ImageReference imageReference = parseDocumentImageReference(imageName);
                ImageId imgId = (imageReference != null) ? getImageId(imageReference) : null;
                // The image is new to the server when its name encodes no attachment id, or an id
                // that currentText does not reference.
                if (imgId == null || !currentAttachmentIds.contains(imgId)) {
                    changed = true;
                    String attachmentId = this.attCreator.getAttachmentId(src);
                    if (attachmentId == null) {
                        // When the image name encodes an attachment id, that id is used as the
                        // name of the new attachment.
                        String originalAttachmentId = WordExporter.getAttachmentId(imageName);
                        if (originalAttachmentId != null) {
                            imageName = originalAttachmentId;
                        }
                        InputStream is = new ByteArrayInputStream(imgProvider.getImageData(src));
                        attachmentId = this.attCreator.createAttachment(src, imageName, is);
                    }
                    // New images always get a module attachment URL.
                    imgEl.setAttribute("src", this.moduleAttHandler.getImageURLForAttachmentId(attachmentId));
                } else {
                    // Both lookups find an entry: imgId was computed from this image name in
                    // newImageDataMap, and it passed the contains check on currentAttachmentIds.
                    // When several images share an id, the maps hold the style of the last one.
                    ImageData newImageData = newImageDataMap.get(imgId);
                    ImageData currentImageData = currentImageDataMap.get(imgId);
                    if (!newImageData.hasEqualStyleAs(currentImageData)) {
                        changed = true;
                    }
                    // Images whose reference is not a document image are served by the work item
                    // handler.
                    IAttachmentHandler attHandler = imgId.isWorkItem() ? this.wiAttHandler : this.moduleAttHandler;
                    String extension = AttachmentBase.extractExtension(imgId.getAttachmentId());
                    // Only supported image formats have their stored content compared and possibly
                    // replaced; other attachments only get their src rewritten.
                    boolean isImage = AttachmentBase.SupportedImageFormat.isSupported(extension);
                    if (attHandler != null) {
                        if (isImage) {
                            changed |= updateImage(attHandler, imgId, imgProvider, src);
                        }
                        imgEl.setAttribute("src", attHandler.getImageURLForAttachmentId(imgId.getAttachmentId()));
                    }
                }
            }
        }
        return changed;
    }
    
    // returns true if image has been updated
    private boolean updateImage(@NotNull IAttachmentHandler attHandler, @NotNull ImageId imgId, @NotNull RichText.IImageProvider imgProvider, @NotNull String src) {
        boolean overwriteContent = true;
        InputStream content = attHandler.getAttachmentContent(imgId.getAttachmentId());
        byte[] contentData;
        try {
            contentData = StreamUtils.suckStreamThenClose(content);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        byte[] data = imgProvider.getImageData(src);
        // only the data sizes are compared
        if (data.length == contentData.length) {
            overwriteContent = false;
        }
        boolean changed = false;
        if (overwriteContent) {
            changed = true;
            attHandler.setAttachmentContent(imgId.getAttachmentId(), new ByteArrayInputStream(data));
        }
        return changed;
    }

    /**
     * Collects the ids of images in the rich text whose names encode an attachment id, and records
     * each image's style under its id; images without such a name are not counted.
     */
    private Set<ImageId> getDocumentAttachmentIds(RichText richText, Map<ImageId, ImageData> imageDataMap) {
        Document doc = richText.getDocument();
        Set<ImageId> ids = new HashSet<>();
        RichText.IImageProvider imageProvider = richText.getImageProvider();
        List<Node> imgEls = DOMHelper.getNodes(doc.getElementsByTagName("img"));
        for (Node imgNode : imgEls) {
            Element imgEl = (Element)imgNode;
            String src = imgEl.getAttribute("src");
            if (src != null) {
                String imageName = imageProvider.getImageName(src);
                if (imageName != null) {
                    ImageReference docImgRef = parseDocumentImageReference(imageName);
                    if (docImgRef != null) {
                        ImageId imageId = getImageId(docImgRef);
                        ids.add(imageId);
                        imageDataMap.put(imageId, parseImageData(imgEl));
                    }
                }
            }
        }
        return ids;
    }

    /**
     * The key combines the attachment id with whether the reference is to a document or a work
     * item attachment.
     */
    private ImageId getImageId(ImageReference imageReference) {
        return new ImageId(imageReference.getAttachmentId());
    }

    /**
     * Returns null when the image name encodes no attachment id; otherwise WordExporter decides
     * between the work item and document types.
     */
    private ImageReference parseDocumentImageReference(String imageName) {
        String attachmentId = WordExporter.getAttachmentId(imageName);
        if (attachmentId != null) {
            ImageReference.Type type = WordExporter.isWorkItemImage(imageName) ? ImageReference.Type.WORK_ITEM : ImageReference.Type.DOCUMENT;
            return new ImageReference(type, attachmentId);
        }
        return null;
    }
    
    /**
     * Images whose src does not parse as an ImageReference are not counted.
     */
    private Set<ImageId> getServerImageAttachmentIds(Text text, Map<ImageId, ImageData> imageDataMap) {
        Set<ImageId> ids = new HashSet<>();
        Document doc = HTMLHelper.parseHTMLAsDOM(text.convertToHTML().getContent());
        List<Node> imgEls = DOMHelper.getNodes(doc.getElementsByTagName("img"));
        for (Node imgNode : imgEls) {
            Element imgEl = (Element)imgNode;
            String src = imgEl.getAttribute("src");
            ImageReference ref = ImageReference.fromString(src);
            if (ref != null) {
                ImageId imageId = getImageId(ref);
                ids.add(imageId);
                imageDataMap.put(imageId, parseImageData(imgEl));
            }
        }
        return ids;
    }
    
    private ImageData parseImageData(Element imgEl) {
        // In DOM, getAttribute returns an empty string for a missing style attribute.
        return new ImageData(imgEl.getAttribute("style"));
    }
    
    /**
     * Key for image maps and sets. Equality needs both the attachment id and the work item flag to
     * match, so the same id used as a module image and as a work item image gives two distinct
     * keys; hashCode uses both fields, which keeps it consistent with equals.
     */
    private static class ImageId {
        private String attachmentId;
        private boolean workItem;

        public ImageId(@NotNull IAttachmentId attachmentId) {
            this.attachmentId = attachmentId.getId();
            this.workItem = !attachmentId.isDocument();
        }
        
        public String getAttachmentId() {
            return this.attachmentId;
        }
        
        public boolean isWorkItem() {
            return this.workItem;
        }

        @Override
        public int hashCode() {
            return 2 * this.attachmentId.hashCode() + String.valueOf(this.workItem).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ImageId)) {
                return false;
            }
            ImageId other = (ImageId)obj;
            if (this.attachmentId.equals(other.attachmentId) && this.workItem == other.workItem) {
                return true;
            }
            return false;
        }
    }
    
    private static class ImageData {
        private String style;
        private ImageData(String style) {
            if (style != null) {
                this.style = style.trim();
            } else {
                style = "";
            }
        }
        /**
         * Styles are compared after trimming, so "width: 10px " and "width: 10px" count as equal.
         */
        public boolean hasEqualStyleAs(ImageData other) {
            return this.style.equals(other.style);
        }
    }

    /**
     * Creates comment references in the {@link #newText} 
     * 
     * @return true if comments were added to or removed from {@link #newText}
     */
    private boolean processCommentsInNewText() {
        // All three steps below always run, and each one may save or delete server comments.
        Map<String, Element> newReferences = getCommentReferences(this.newText.getDocument());
        // With removeOldReplies set, references to replies are removed from newText. The set of
        // new top-level ids is not needed here and is discarded.
        boolean added = createAddedComments(newReferences, true, new HashSet<>(), false);
        boolean removed = deleteRemovedComments(newReferences);
        boolean headingCommentAdded = processHeadingCommentsInNewText();
        
        if (!added && !removed && !headingCommentAdded) {
            return false;
        }
        return true;
    }
    
    /**
     * Removes comments existing in server and deleted in the {@link #newText}.
     * 
     * @param newReferences comment references in the {@link #newText}
     */
    private boolean deleteRemovedComments(Map<String, Element> newReferences) {
        boolean changed = false;
        // The server side expands each comment referenced in currentText to its full reply tree
        // and keeps only comments found in the cache. The new side holds only the comments
        // referenced directly in newText, plus a null entry for any id the cache does not know.
        Set<IModuleComment> currentComments = getComments(getCommentReferences(this.currentText.getDocument()).keySet(), false);
        Set<IModuleComment> newComments = getComments(newReferences.keySet(), true);
        Set<IModuleComment> removedComments = new HashSet<>(currentComments);
        removedComments.removeAll(newComments);
        
        Collection<String> deletedCommentIds = new ArrayList<>();
        // Unresolvable comments are neither counted as a change nor deleted.
        for (IModuleComment ref: removedComments) {
            if (ref.isUnresolvable()) {
                continue;
            }
            changed = true;
            List<IModuleComment> children = ref.getChildComments();
            // Before a comment is deleted, each of its resolvable children is detached by clearing
            // parentComment and is saved, unless that child was already deleted in an earlier
            // pass. HashSet order decides whether a child comes before or after its parent.
            for (IModuleComment child: children) {
                if (child.isUnresolvable()) {
                    continue;
                }
                if (!deletedCommentIds.contains(child.getId())) {
                    child.setValue("parentComment", null);
                    child.save();
                }
            }
            deletedCommentIds.add(ref.getId());
            module.getDataSvc().delete(ref);
        }
        // The module is saved once, after all deletions, and only if something was deleted.
        if (!deletedCommentIds.isEmpty()) {
            this.module.save();
        }
        return changed;
    }
    
    /**
     * With newDoc true the cache result is added as it is, including null; otherwise each found
     * comment is added together with all its replies.
     */
    private Set<IModuleComment> getComments(Set<String> referencedCommentIds, boolean newDoc) {
        HashSet<IModuleComment> result = new HashSet<>();
        for (String id: referencedCommentIds) {
            if (newDoc) {
                result.add(getComment(id));
            } else {
                IModuleComment comment = getComment(id);
                if (comment != null) {
                    addChildComments(comment, result);
                }
            }
        }
        return result;
    }
    
    /**
     * Recursive depth-first walk that adds the comment and every reply below it.
     */
    private void addChildComments(IModuleComment parentComment, HashSet<IModuleComment> result) {
        result.add(parentComment);
        List<IModuleComment> children = parentComment.getChildComments();
        if (!children.isEmpty()) {
            for (IModuleComment comment : children) {
                addChildComments(comment, result);
            }
        }
    }
    
    /**
     * For each div in newText whose id ModulePageTool.isHtmlBlock accepts, copies the children of
     * the div with the same id in currentText and appends them after whatever the div already
     * holds. A block with no match in currentText is removed from newText.
     */
    private void processHtmlBlocksInNewText() {
        Document doc = this.newText.getDocument();
        List<Node> blockEls = DOMHelper.getNodes(doc.getElementsByTagName("div"));
        for (Node blockNode : blockEls) {
            Element blockEl = (Element)blockNode;
            String id = blockEl.getAttribute("id");
            if (ModulePageTool.isHtmlBlock(id)) {
                Element htmlBlockEl = DOMHelper.getElementByAttributeValue(this.currentText.getDocument(), "id", id);
                if (htmlBlockEl != null) {
                    // The server block is copied into newText's document first, because in DOM a
                    // node can only be appended within the document that owns it.
                    Element importedBlockEl = (Element) importNode(doc, htmlBlockEl, true);
                    copyChildrenToNewBlock(blockEl, importedBlockEl);
                } else {
                    blockEl.getParentNode().removeChild(blockEl);
                }
            }
        }
    }

    /**
     * The child list is taken before the loop, since each appendChild moves a node out of the
     * imported copy. A null copy leaves the block as it is.
     */
    private static void copyChildrenToNewBlock(Element blockEl, Element importedBlockEl) {
        if (importedBlockEl == null) {
            return;
        }
        List<Node> childEls = DOMHelper.getNodes(importedBlockEl.getChildNodes());
        for (Node childNode : childEls) {
            blockEl.appendChild(childNode);
        }
    }

    // copies the source node into the target document, recursing into its children when depth is true
    private static Node importNode(Document target, Node source, boolean depth) {

            Node newnode = null;
    
            int type = source.getNodeType();
            switch (type) {
            case Node.ELEMENT_NODE: {
                Element newElement = target.createElement(source.getNodeName());
    
                // attrs
                NamedNodeMap sourceAttrs = source.getAttributes();
                if (sourceAttrs != null)
                {
                    int length = sourceAttrs.getLength();
    
                    for (int index = 0; index < length; index++) {
                        Attr attr = (Attr)sourceAttrs.item(index);
    
                        // Attributes that come only from defaults are skipped.
                        if (attr.getSpecified()) {
                            Attr newAttr = (Attr)importNode(target, attr, true);
                            newElement.setAttributeNode(newAttr);
                        }
                    }
                }
    
                newnode = newElement;
                break;
            }
    
            case Node.ATTRIBUTE_NODE: {
                newnode = target.createAttribute(source.getNodeName());
    
                if (source.getFirstChild() == null) {
                    newnode.setNodeValue(source.getNodeValue());
                    depth = false;
                }
                else
                {
                    // An attribute with child nodes has them imported below as its value.
                    depth = true;
                }
                break;
            }
    
            case Node.TEXT_NODE: {
                newnode = target.createTextNode(source.getNodeValue());
                break;
            }
    
            case Node.ENTITY_REFERENCE_NODE: {
                depth = false;
                break;
            }
    
            case Node.COMMENT_NODE: {
                newnode = target.createComment(source.getNodeValue());
                break;
            }
    
            default:
                break;
    
            }
    
            // if depth is true recurse and import this nodes children.
            if (depth) {
                for (Node srckid = source.getFirstChild(); srckid != null; srckid = srckid.getNextSibling()) {
                    newnode.appendChild(importNode(target, srckid, true));
                }
                return newnode;
            } else {
                return newnode;
            }
        } // importNode(Document, Node, boolean)
    
    /**
     * Runs only for a module-wide text: it adds heading comment paragraphs and references to
     * newText, keyed by newText's own body element ids.
     */
    private boolean processHeadingCommentsInNewText() {
        if (this.workItem == null && this.headingCommentsMap != null && !this.headingCommentsMap.isEmpty()) {
            Map<String, Element> topElementsMap = readBodyElementsMap(this.newText.getDocument());
            return createHeadingComments(topElementsMap);
        }
        return false;
    }
}
