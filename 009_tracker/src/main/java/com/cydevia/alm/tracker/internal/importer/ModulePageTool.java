package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.core.util.xml.HtmlConstants;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Helper class for module page (wiki) utilities.
 */
public class ModulePageTool {
    /** Attribute with the sequence in document in ToF element */
    private static final String ATTR_DATA_SEQUENCE = "data-sequence";

    /** prefix for heading element class attribute */
    private static final String HEADING_CLASS_PREFIX = "heading-";

    /** Id of table of contents element */
    private static final String TOC_ELEMENT_ID = "cydevia_wiki macro name=toc";

    /** start of Id of table of figures element with uid */
    private static final String TOF_ELEMENT_ID_WITH_UID = "cydevia_wiki macro name=tof;params=uid=";

    /**
     * Comment references are span elements whose id is this prefix followed by the comment id;
     * create, update, read and test below all build on it.
     */
    public static final String COMMENT_ID_PREFIX = "cydevia-comment:";
    public static final String COMMENT_EL = "span";
    public static final String COMMENT_ID_AT = "id";
    private static final String DIV_TAG = "div";
    private static final String ID_ATTR = "id";

    /**
     * The hidden place where we can store tags.
     * 
     * @return tagname
     */
    public static String getWorkItemTag() {
        // Work item placeholders use the same tag as HTML blocks, TOC and TOF elements, so callers
        // have to tell them apart by id, and getWorkItemTag(Element, String) rejects headings.
        return DIV_TAG;
    }

    /**
     * create empty div in document for html macro
     * 
     * @param id string with number to create unique id for div
     * @param doc document in which element should be created
     * @return html block div element
     */
    public static Element createHtmlBlockElement(String id, Document doc) {
        Element el = doc.createElement("div");
        el.setAttribute(ID_ATTR, getHtmlBlockElementId(id));
        return el;
    }

    /**
     * calculate HTML block ID
     * 
     * @param htmlBlockId unique int as a string
     * @return string representation of div element id
     */
    private static String getHtmlBlockElementId(String htmlBlockId) {
        // The id is the fixed prefix with the given id appended directly, for example "7" gives
        // "cydevia_editor_html_block7".
        return String.format("cydevia_editor_html_block%s", htmlBlockId);
    }

    /**
     * Creates an {@link WorkItemId} from the {@link IWorkItem}.
     * 
     * @param workItem
     *            The work item. Not null.
     * @return The WorkItemId. Not null.
     * @throws NullPointerException
     *             if workItem is null.
     */
    public static WorkItemId createWorkItemId(IWorkItem workItem) {
        return new WorkItemId(workItem.getProjectId(), workItem.getId());
    }

    /**
     * Set the id of an element based on the {@link WorkItemId}.
     * 
     * @param element
     *            The xml element. Not null.
     * @param workItemId
     *            The WorkItemId. Not null.
     * @throws NullPointerException
     *             if any parameter is null.
     */
    public static void setHeadingElementId(Element element, WorkItemId workItemId) {
        // Headings take their id from the work item id alone, with no module project id, unlike
        // setWorkItemElementId.
        String id = ModuleWorkItemReference.createHeadingRef(workItemId);
        element.setAttribute("id", id);
    }

    /**
     * Set the id of an element based on the {@link ModuleWorkItemReference}.
     * 
     * @param element
     *            The xml element. Not null.
     * @param workItemRef
     *            The ModuleWorkItemReference. Not null.
     * @param moduleProjectId
     *            The module project id. If the same as in workItemRef the def. Not null.
     * @throws NullPointerException
     *             if any parameter is null.
     */
    public static void setWorkItemElementId(Element element, ModuleWorkItemReference workItemRef, String moduleProjectId) {
        // The module project id is passed so the reference string can be written relative to the
        // module's project.
        element.setAttribute("id", workItemRef.toString(moduleProjectId));
    }

    /**
     * Creates a {@code <h1 id="module-workitem;params=">} tag.
     * 
     * @param workItemId
     *            The id of the work item. Not null.
     * @param document
     *            An {@link Document} instance to create the tag on. Not null.
     * @return The new {@link Element} instance. Not null.
     * @throws NullPointerException
     *             if any parameter is null.
     */
    public static Element createTitleTag(WorkItemId workItemId, Document document) {
        return createHeadingTagInternal(workItemId, "h1", document);
    }

    /**
     * Helper heading creation method.
     * 
     * @param workItemId
     *            {@link WorkItemId}. Not null.
     * @param tag
     *            heading tag type (h1, h2, etc.). Not null.
     * @param document
     *            {@link Document}. Not null. Not null.
     * @return Heading. Not null.
     * @throws NullPointerException
     *             if any parameter is null.
     */
    private static Element createHeadingTagInternal(WorkItemId workItemId, String tag, Document document) {
        Element ret = document.createElement(tag);
        setHeadingElementId(ret, workItemId);
        return ret;
    }

    /**
     * Creates a span with id 'cydevia-comment:' + commentId.
     * 
     * @param commentId
     * @param doc
     * @return The <span> tag.
     */
    public static Element createCommentReference(String commentId, Document doc) {
        Element commentEl = doc.createElement(COMMENT_EL);
        commentEl.setAttribute(COMMENT_ID_AT, COMMENT_ID_PREFIX + commentId);
        return commentEl;
    }

    /**
     * Updates a span with id 'cydevia-comment:' + commentId.
     * 
     * @param commentRef
     *            A comment reference. Not null.
     * @param commentId
     *            The new comment id. Not null.
     * @throws NullPointerException
     *             Any parameter is null.
     * @throws IllegalArgumentException
     *             If commentRef is not a comment reference.
     */
    public static void updateCommentReference(Element commentRef, String commentId) {
        // Only a span whose id carries the comment prefix is accepted, so a wrong element fails
        // here and is left unchanged.
        if (!isCommentReference(commentRef)) {
            throw new IllegalArgumentException("commentRef is not a comment reference");
        }
        commentRef.setAttribute(COMMENT_ID_AT, COMMENT_ID_PREFIX + commentId);
    }

    /**
     * Gets the comment id of a comment reference span.
     * 
     * @param commentRef
     *            A comment ref tag <span id="cydevia-comment:???">
     * @return The comment id.
     * @throws NullPointerException
     *             Any parameter is null.
     * @throws IllegalArgumentException
     *             If commentRef is not a comment reference.
     */
    public static String getCommentId(Element commentRef) {
        if (!isCommentReference(commentRef)) {
            throw new IllegalArgumentException("commentRef is not a comment reference");
        }
        String idAttr = commentRef.getAttribute(COMMENT_ID_AT);
        // The prefix is known to be present from the check above, so the substring leaves just the
        // comment id; an id equal to the bare prefix gives an empty string.
        return idAttr.substring(COMMENT_ID_PREFIX.length());
    }

    /**
     * Checks whether the element is a comment reference: a span whose id starts with "cydevia-comment:".
     */
    public static boolean isCommentReference(Element e) {
        // the tag is checked as well as the id attribute
        if (e.getTagName().equals(COMMENT_EL)) {
            // getAttribute returns an empty string for a missing id, so startsWith is false and no
            // null check is needed.
            String idAttr = e.getAttribute(COMMENT_ID_AT);
            return idAttr.startsWith(COMMENT_ID_PREFIX);
        }
        return false;
    }

    /**
     * check if id string has substring with HTML Block Id
     * 
     * @param idStr - id string
     * @return true if id string contains HTML block id
     */
    public static boolean isHtmlBlock(String idStr) {
        if (idStr != null && idStr.indexOf("cydevia_editor_html_block") > -1) {
            // The content and source sub-elements share the block prefix, so they are excluded;
            // only the block's outer element counts.
            if (idStr.indexOf("cydevia_editor_html_block_content") == -1 && idStr.indexOf("cydevia_editor_html_block_source") == -1) {
                return true;
            }
        }

        return false;
    }


    /**
     * create div element with id as a substring which indicate Toc macro
     * 
     * @param document - parent document
     * @return div element of table of contents macro
     */
    public static Element createTOCElement(Document document) {
        Element divEl = document.createElement(DIV_TAG);
        divEl.setAttribute(ID_ATTR, TOC_ELEMENT_ID);

        return divEl;
    }

    /**
     * create div element with id as a substring which indicate ToF macro
     * 
     * @param document - parent document
     * @param sequence name of sequence defined in tof
     * @param uid name of content to be wrapped in sequence
     * @return div element of table of figures macro
     */
    @NotNull
    public static Element createTOFElement(@NotNull Document document, @NotNull String sequence, @NotNull String uid) {
        Element divEl = document.createElement(DIV_TAG);
        // The uid is appended to the macro id so each table of figures has its own id, and the
        // sequence goes in a separate attribute.
        divEl.setAttribute(ID_ATTR, TOF_ELEMENT_ID_WITH_UID + uid);
        divEl.setAttribute(ATTR_DATA_SEQUENCE, sequence);

        return divEl;
    }

    /**
     * Extract a {@link ModuleWorkItemReference} from a div tag.
     * 
     * @param element
     *            An Element. Not null.
     * @param moduleProjectId
     *            The module project id for the reference. Not null.
     * @return The {@link ModuleWorkItemReference}. Not null.
     * @throws NullPointerException
     *             if any parameter is null.
     * @see ModuleWorkItemReference#fromString(String, String)
     */
    public static ModuleWorkItemReference getWorkItemTag(Element element, String moduleProjectId) {
        if (element.getTagName().equalsIgnoreCase(DIV_TAG)) {
            String id = element.getAttribute("id");
            // Headings also carry work item ids on divs (the deeper levels), so they are skipped
            // here and only plain work item divs are parsed.
            if (id != null && !isHeading(element)) {
                return ModuleWorkItemReference.fromString(id, moduleProjectId);
            }
        }
        // Null is returned for anything that is not a non-heading div, despite the "Not null" in
        // the javadoc.
        return null;
    }

    /**
     * Ensure image alignment for 'cydevia-work-items'
     *
     * @param document {@link Document}. Not null.
     * @return true when document edited, false otherwise
     * @throws NullPointerException
     *             if any parameter is null.
     */
    public static boolean ensureImageAlignmentForWorkItem(Document document) {
        boolean modified = false;

        Element topLevelParent = null;
        // Falls back to the document element when getBody does not give an element.
        Node bodyOrDocument = HTMLHelper.getBody(document);
        if(bodyOrDocument instanceof Element) {
            topLevelParent = (Element) bodyOrDocument;
        } else {
            topLevelParent = document.getDocumentElement();
        }

        if (topLevelParent != null) {
            modified = ensureImageAlignmentForWorkItem(topLevelParent);
        }

        return modified;
    }

    /**
     * Ensure image alignment for top level element
     *
     * @param parent top level element {@link  Element}. Not null.
     * @return true when document edited, false otherwise
     * @throws NullPointerException
     *             if any parameter is null.
     */
    private static boolean ensureImageAlignmentForWorkItem(Element parent) {
        boolean modified = false;

        List<Element> children = DOMHelper.getContainedElements(parent);
        for (Element child : children) {
            if (isTag(child, "p")) {
                Element pEl = child;
                CSSStyle style = CSSStyle.loadFromElement(pEl);
                CSSStyle.Rule alignRule = style.getRule("text-align");

                if (alignRule != null) {

                    // Only right and center alignment lead to a change; other text-align values
                    // leave the paragraph alone.
                    String margin = null;
                    if ("right".equals(alignRule.getValue())) {
                        // Auto left margin with zero right margin pushes a block image to the
                        // right edge.
                        margin = "auto 0px auto auto";
                    }
                    if ("center".equals(alignRule.getValue())) {
                        margin = "auto";
                    }

                    if (margin != null) {

                        Element imageEl = getImageFromImageParagraph(pEl);
                        if (imageEl != null) {

                            // The image is taken out of the paragraph first and then placed before
                            // it, so the aligned paragraph can be dropped and its alignment
                            // replaced by the image's own block display and margins.
                            imageEl.getParentNode().removeChild(imageEl);
                            //insert image before current paragraph
                            pEl.getParentNode().insertBefore(imageEl, pEl);
                            //and remove paragraph
                            pEl.getParentNode().removeChild(pEl);

                            CSSStyle imageStyle = CSSStyle.loadFromElement(imageEl);
                            imageStyle.setRule(new CSSStyle.Rule("display", "block"));
                            imageStyle.setRule(new CSSStyle.Rule("margin", margin));
                            imageStyle.saveToElement(imageEl);
                            modified = true;
                        }
                    }
                }
            }

            // The recursion still runs on a paragraph that was just removed; the children list was
            // read before the loop, so iteration is not upset by the removal.
            modified = ensureImageAlignmentForWorkItem(child) || modified;
        }

        return modified;
    }

    /**
     * Get image element from image paragraph.
     *
     * @param pEl paragraph element. Not null.
     *
     * @return image element. Null if paragraph not image paragraph.
     */
    private static Element getImageFromImageParagraph(Element pEl) {
        // A paragraph qualifies only if it holds exactly one image, optionally nested in spans,
        // and otherwise only whitespace text.
        Element imageEl = null;

        NodeList children = pEl.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (isTag(child, "img")) {
                // A second image makes the paragraph no longer a single-image paragraph.
                if (imageEl != null) {
                    //image already found
                    return null;
                }
                imageEl = (Element) child;
            } else if (isTag(child, "span") && imageEl == null) {
                imageEl = getImageFromImageParagraph((Element) child);
                if (imageEl == null) {
                    // A span without exactly one image rejects the whole paragraph.
                    return null;
                }
            } else if (!isWhiteSpaceText(child)) {
                return null;
            }

        }

        return imageEl;
    }

    /**
     * Checks if node is whitespace text node.
     *
     * @param node The node for check.
     *
     * @return True if node is whitespace text node otherwise false.
     */
    private static boolean isWhiteSpaceText(Node node) {
        // The check is against the DOM Text type, so only DOM text nodes count as
        // whitespace.
        if (node instanceof Text) {
            Text text = (Text) node;
            if (text.getData() == null || text.getData().trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if node is html-element with tag name.
     *
     * @param node Checked node.
     * @param tagName
     *
     * @return True if node is element with requested tag name otherwise false.
     */
    private static boolean isTag(Node node, String tagName) {
        if (node instanceof Element && tagName.equalsIgnoreCase(((Element) node).getTagName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a html fragment representing a work item.
     * 
     * @param workItemRef
     *            The ModuleWorkItemReference. Not null.
     * @param moduleProjectId
     *            The project id of the module containing the fragment. Not null.
     * @return The part string. Not null.
     * @see #createHeadingPart(WorkItemId, int)
     */
    public static String createWorkItemPart(ModuleWorkItemReference workItemRef, String moduleProjectId) {
        String id = workItemRef.toString(moduleProjectId);
        return "<div id=\"" + id + "\"></div>";
    }

    /**
     * Creates a html fragment representing a heading.
     * 
     * @param workItemId
     *            The WorkItemId. Not null.
     * @param level
     *            The zero based heading order level of the work item in the document.
     * @return The part string. Not null.
     * @see #createWorkItemPart(ModuleWorkItemReference, String)
     */
    public static String createHeadingPart(WorkItemId workItemId, int level) {
        String id = ModuleWorkItemReference.createHeadingRef(workItemId);
        // HTML has h1 to h6 only, so zero-based levels 0 to 5 map to real tags, for example level
        // 2 gives h3.
        if (level <= 5) {
            String tag = "h" + (String.valueOf(level + 1));
            return "<" + tag + " id=\"" + id + "\"></" + tag + ">";
        }
        // we cannot use headings at this level
        else {
            // Deeper levels become a div with class heading-N where N is level plus one, for
            // example level 7 gives class "heading-8"; isHeading and getHeadingPartLevel recognise
            // this form.
            return "<div class=\"" + HEADING_CLASS_PREFIX + (level + 1) + "\"" + " id=\"" + id + "\"></div>";
        }
    }

    /**
     * Determine from tag name and class name whether it is a heading.
     *
     * @param e
     *            element that should be heading. Not null.
     * @return true when element is heading, false otherwise
     * @throws NullPointerException
     *             if any parameter is null.
     */
    public static boolean isHeading(Element e) {
        if (HtmlConstants.isHeading(e)) {
            return true;
        } else {
            String clazz = e.getAttribute("class");
            // Recognises the div form written by createHeadingPart for levels past h6.
            if (e.getTagName().equalsIgnoreCase(DIV_TAG) && clazz != null && clazz.startsWith(HEADING_CLASS_PREFIX)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /** regex to check that it is heading */
    private static final Pattern HEADING_PATTERN = Pattern.compile("\\s*<h(1|2|3|4|5|6) .*");

    /** regex to detect heading part that may have any heading level <div> */
    private static final Pattern UNLIMITED_HEADING_REGEX = Pattern
            .compile("<[Dd][Ii][Vv][^>]+?[Ii][Dd]=\"cydevia_wiki macro name=module-workitem;params=(.*?)\"[^>]+?[cC][lL][aA][sS][sS]=\"heading-(\\d+)\".*?</[Dd][Ii][Vv]>");

    /** the same as previous but reordered capturing group */
    private static final Pattern UNLIMITED_HEADING_REGEX_ORDER = Pattern
            .compile("<[Dd][Ii][Vv][^>]+?[cC][lL][aA][sS][sS]=\"heading-(\\d+)\"[^>]+?[Ii][Dd]=\"cydevia_wiki macro name=module-workitem;params=(.*?)\".*?</[Dd][Ii][Vv]>");

    /**
     * Returns the zero-based heading level of a part, or -1 when it is not a heading; for example
     * "<h3 id=...>" gives 2 and a div with class "heading-8" gives 7.
     */
    public static int getHeadingPartLevel(String partContent) {
        Matcher matcher = HEADING_PATTERN.matcher(partContent);
        if (matcher.matches()) {
            // HEADING_PATTERN needs a space after the digit, so a tag like "<h2>" with no
            // attributes does not match.
            return Integer.parseInt(matcher.group(1)) - 1;
        }
        // The div form is tried with id before class and then with class before id, since
        // attribute order is not fixed.
        matcher = UNLIMITED_HEADING_REGEX.matcher(partContent);
        if (matcher.matches()) {
            return Integer.parseInt(matcher.group(2)) - 1;
        }
        matcher = UNLIMITED_HEADING_REGEX_ORDER.matcher(partContent);
        if (matcher.matches()) {
            return Integer.parseInt(matcher.group(1)) - 1;
        }

        return -1;
    }
}
