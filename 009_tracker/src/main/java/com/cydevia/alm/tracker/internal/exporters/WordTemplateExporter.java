/*
 * Fills a Word XML document with one block per exported work item or revision and writes the
 * result to a stream. export turns the configuration into an object tree, parses either the
 * configuration's template or a bundled default, and locates the root workitems element. The inner
 * Templates class collects the workitem, revision and comment elements of that document as
 * prototypes. addNode walks the tree depth first, appends a deep clone of the matching prototype
 * for each node and fills its sub-elements, which are named after fields, through setContent; for
 * the comments field setContent nests further comment clones. The prototypes are removed only
 * after every node has been added, because cloning reads from them throughout.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IPObjectTree;
import com.cydevia.alm.tracker.exporter.ITableExportConfiguration;
import com.cydevia.alm.tracker.exporter.ITreeExportConfiguration;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ITrackerRevision;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.usdp.persistence.document.impl.DOMNodeDelegate;
import com.cydevia.usdp.persistence.document.impl.word.AttachmentUtils;
import com.cydevia.usdp.persistence.document.impl.word.WordHelper;
import com.cydevia.usdp.persistence.document.impl.word.WorkItemElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WordTemplateExporter implements IExporter {

    /**
     * Bundled resource, loaded through the Templates class, holding fallback workitem, revision
     * and comment prototypes for use when the export document has no usable one.
     */
    private static final String DEFAULT_TEMPLATES = "word_templates.xml"; //$NON-NLS-1$
    /**
     * Matched against the lower-cased file extension, so "PNG" also qualifies; an attachment with
     * any other extension is never embedded.
     */
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(Arrays.asList("jpg", "jpeg", "gif", "png", "bmp")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    /**
     * If the template declares a prefix for this namespace, that prefix is put in front of the
     * root tag; for example, prefix "ns" gives "ns:workitems".
     */
    private static final String NAMESPACE_URI = "workitems";

    /**
     * Configuration flags read through the export helper; each defaults to false except
     * comments_tree, which setContent reads with default true.
     */
    private static final String PARAM_DURATIONS_AS_HOURS = "durations_as_hours";
    private static final String PARAM_USE_OUTLINE_NUMBERS = "useOutlineNumbers";
    
    private static final String PARAM_WORKITEM_BACK_LINKS = "workitem_back_links";
    private static final String PARAM_REVISION_DERIVED_LINKS = "revision_derived_links";
    private static final String PARAM_EMBED_ATTACHED_IMAGES = "embed_attached_images";
    private static final String PARAM_COMMENTS_TREE = "comments_tree";
    
    /**
     * Injected through the setters below; export and its helpers dereference all three without
     * null checks, so they must be set first.
     */
    private IExportHelper exportHelper;
    private ITrackerService trackerService;
    
    private IRepositoryService repoService;

    /**
     * Initial document loaded next to this class when the configuration supplies no template.
     */
    private static final String TEMPLATE = "WordTemplate.doc";
    private static final String XML_WORKITEMS = "workitems";
    private static final String XML_WORKITEM = "workitem";
    private static final String XML_REVISION = "revision";
    private static final String XML_WORKITEM_TYPE = "type";
    private static final String XML_CUSTOM_FIELDS = "customFields";
    private static final String XML_CUSTOM = "custom";
    private static final String XML_CUSTOM_NAME = "name";
    /**
     * Tag names that differ from their field keys; getTagForField maps linkedWorkItems and
     * planningConstraints onto these.
     */
    private static final String XML_LINKED_WORKITEMS = "linkedWorkitems";
    private static final String XML_PLANNING_CONSTRAINTS = "planningConstraint";
    private static final String XML_COMMENT = "comment";

    public void setExportHelper(IExportHelper exportHelper) {
        this.exportHelper = exportHelper;
    }
    
    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }
    
    public void setRepositoryService(IRepositoryService repoService) {
        this.repoService = repoService;
    }

    /**
     * Rejects the export when the tracker policy forbids Word/Excel export, then builds the tree,
     * fills the parsed template and serializes it to out without closing the stream.
     */
    @Override
    public void export(IExportConfiguration config, OutputStream out) throws Exception {
        if (!trackerService.getTrackerPolicy().canUseWordExcelExport()) {
            throw new UserFriendlyRuntimeException(Localization.getString("core.export.notAllowed"));
        }
        
        // build object tree
        IPObjectTree tree;
        // A tree configuration already carries its hierarchy, a table configuration's flat list is
        // turned into a tree by the helper, and any other configuration type is rejected.
        if (config instanceof ITreeExportConfiguration) {
            ITreeExportConfiguration treeConfig = (ITreeExportConfiguration) config;
            tree = treeConfig.getWorkItemTree();
        } else if (config instanceof ITableExportConfiguration) {
            ITableExportConfiguration tableConfig = (ITableExportConfiguration) config;
            tree = exportHelper.asTree(tableConfig.getWorkItems());
        } else {
            throw new IllegalArgumentException("Unsupported export configuration: " + config.getClass().getName());
        }
        
        // The formatter created from these options is what every setContent call uses to read and
        // format values.
        IExportHelper.Options options = new IExportHelper.Options();
        options.contextModule = config.getModule();
        options.useDecimalDurations = exportHelper.getBooleanParam(config, PARAM_DURATIONS_AS_HOURS, false);
        options.useOutlineNumbers = exportHelper.getBooleanParam(config, PARAM_USE_OUTLINE_NUMBERS, false);
        options.includeRevisionDerivedLinks = exportHelper.getBooleanParam(config, PARAM_REVISION_DERIVED_LINKS, false);
        options.includeWorkItemBacklinks = exportHelper.getBooleanParam(config, PARAM_WORKITEM_BACK_LINKS, false);
        
        IExportHelper.IFormatter formatter = exportHelper.getFormatter(options);

        // load initial document structure
        IExportTemplate template = config.getTemplate();
        // With no template, the bundled document is used and Templates later receives a null
        // location.
        InputStream content = template != null ?  template.getContent() : getDefaultInitialContent();
        
        Document doc = DOMHelper.parseDocument(content, null);
        
        String prefix = DOMHelper.findPrefixForNamespace(doc, NAMESPACE_URI);
        String rootTag = prefix != null ? prefix + ":" + XML_WORKITEMS : XML_WORKITEMS;
        
        // export items
        Element workitemsEl = (Element) doc.getDocumentElement().getElementsByTagName(rootTag).item(0);
        // Only the first element with the (possibly prefixed) root tag is used; if none exists,
        // the export fails with a message naming the tag that was looked for.
        if (workitemsEl == null) {
            throw new UserFriendlyRuntimeException(Localization.getString("dialog.exportWI.message.missingRootWIElement", new String[] { rootTag }));
        }
        
        // Built before any clone is appended, so its document-wide tag scan picks up only the
        // prototypes and not the generated copies.
        Templates templates = new Templates(doc, template != null ? template.getLocation() : null);
        // Root nodes start at level 0, so in tree exports their headings get level 1.
        for (Iterator iter = tree.getRootNodes().iterator(); iter.hasNext(); ) {
            IPObjectTree.IPObjectTreeNode node = (IPObjectTree.IPObjectTreeNode) iter.next();
            addNode(node, workitemsEl, templates, config, 0, formatter);
        }
        // Runs after the loop because every clone is taken from these prototypes; afterwards only
        // filled copies remain in the document.
        templates.removeAllTemplates();

        WordHelper.removeCustomElements(DOMNodeDelegate.INSTANCE, doc, XML_WORKITEMS);

        // write everything to stream
        DOMHelper.writeDocument(doc, out, false);
    }
    
    /**
     * Appends one filled element for the node to workitemsEl, then recurses into its children at
     * level + 1; all elements are appended flat under workitemsEl, and depth shows only through
     * heading levels.
     */
    private void addNode(IPObjectTree.IPObjectTreeNode workItemNode, Element workitemsEl, Templates templates, 
            IExportConfiguration config, int level, IExportHelper.IFormatter formatter) {
        IPObject object = workItemNode.getObject();
        // An unresolvable object is skipped together with its whole subtree, since the recursion
        // below is never reached.
        if (object.isUnresolvable()) {
            return;
        }
        if (object instanceof IWorkItem) {
            // add workitem element
            IWorkItem workItem = (IWorkItem) object;
            //
            // If no type-specific template exists, the default template is used;
            // work items without type are instantiated from the default template.
            //
            ITypeOpt type = workItem.getType();
            // Untyped items pass a null id, which selects the default prototype.
            String typeId = type != null ? type.getId() : null;
            Element element = templates.cloneWorkItemTemplate(typeId);
            workitemsEl.appendChild(element);
            
            // fill in standard attributes
            Collection keys = new ArrayList(workItem.getPrototype().getKeyNames());
            // Only keys whose element exists in the prototype are filled; prototype fields with no
            // matching element are ignored.
            for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
                String key = (String) iter.next();
                Element subelement = getElement(element, "WorkItem", key);
                if (subelement != null) {
                    setContent(subelement, workItem, key, templates, config, formatter);
                }
            }
            
            // fill in custom attributes as custom elements
            Map customElements = new HashMap();
            // Indexes custom elements by their name attribute; elements with an empty name are
            // skipped, and when two share a name the later one wins.
            List customEls = DOMHelper.getNodes(element.getElementsByTagName(XML_CUSTOM));
            for (Iterator iter = customEls.iterator(); iter.hasNext(); ) {
                Element customEl = (Element) iter.next();
                String customId = customEl.getAttribute(XML_CUSTOM_NAME);
                if (!ObjectUtils.emptyString(customId)) {
                    customElements.put(customId, customEl);
                }
            }
            // The custom field ids are copied into a set, so keys that already have their own
            // custom element can be removed; only the remaining keys go into the generic
            // customFields container.
            Collection customKeys = new HashSet(workItem.getCustomFieldsList());
            for (Iterator iter = customKeys.iterator(); iter.hasNext(); ) {
                String key = (String) iter.next();
                Element subelement = (Element) customElements.get(key);
                if (subelement != null) {
                    iter.remove();
                    setContent(subelement, workItem, key, templates, config, formatter);
                }
            }
            // fill in custom attributes as custom fields
            Element customFieldsEl = getElement(element, "WorkItem", XML_CUSTOM_FIELDS);
            // Without a customFields element the remaining custom values are not exported; with
            // one, a value that is null or an empty string produces no entry.
            if (customFieldsEl != null) {
                for (Iterator iter = customKeys.iterator(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    Object value = workItem.getValue(key);
                    if (value != null && (!(value instanceof String) || !ObjectUtils.emptyString((String) value))) {
                        ICustomField customField = workItem.getCustomFieldPrototype(key);
                        // The label falls back to the field id when the field has no name.
                        String label = ObjectUtils.emptyString(customField.getName()) ? customField.getId() : customField.getName();
                        Element subelement = (Element) 
                            WorkItemElement.createCustomField(DOMNodeDelegate.INSTANCE, customFieldsEl, key, label); 
                        setContent(subelement, workItem, key, templates, config, formatter);
                    }
                }
            }
            
            // embed attached images if option is set and work item is not inside document
            if (exportHelper.getBooleanParam(config, PARAM_EMBED_ATTACHED_IMAGES, false)) {
                // Images are added after all fields are filled, so they follow the paragraph that
                // is last at that point.
                embedAttachedImages(workItem, element);
            }

            // Heading levels are applied only in tree exports; a root item's title gets heading
            // level 1 and its child's title gets level 2.
            if (config instanceof ITreeExportConfiguration) {
                Element titleEl = getElement(element, "WorkItem", "title");
                if (titleEl != null) {
                    WordHelper.setHeadingStyle(DOMNodeDelegate.INSTANCE, titleEl, level + 1);
                }
            }
        } else {
            // other nodes are revisions
            IRevision revision = (IRevision) object;
            
            // Any object that is not a work item is cast to a revision, so the tree is expected to
            // hold only these two kinds.
            Element element = templates.cloneRevisionTemplate();
            workitemsEl.appendChild(element);

            // fill in standard attributes
            Collection keys = new ArrayList(revision.getPrototype().getKeyNames());
            for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
                String key = (String) iter.next();
                Element subelement = getElement(element, "Revision", key);
                if (subelement != null) {
                    setContent(subelement, revision, key, templates, config, formatter);
                }
            }
            
            // Same heading rule as for work items, applied here to the revision's name element.
            if (config instanceof ITreeExportConfiguration) {
                Element nameEl = getElement(element, "Revision", "name");
                if (nameEl != null) {
                    WordHelper.setHeadingStyle(DOMNodeDelegate.INSTANCE,nameEl, level + 1);
                }
            }
        }
        
        // create child nodes
        List children = workItemNode.getChildNodes();
        // Called once the element is filled; the child list is read from the tree node beforehand.
        object.forget();
        
        for (Iterator iter = children.iterator(); iter.hasNext(); ) {
            IPObjectTree.IPObjectTreeNode child = (IPObjectTree.IPObjectTreeNode) iter.next();
            addNode(child, workitemsEl, templates, config, level + 1, formatter);
        }
    }
    
    /**
     * Protected so a subclass can supply another start document; getResourceAsStream returns null
     * when the resource is missing.
     */
    protected InputStream getDefaultInitialContent() {
        return getClass().getResourceAsStream(TEMPLATE);
    }

    /**
     * Returns the first descendant whose tag matches the field, or null when there is none.
     */
    protected Element getElement(Element parent, String protoName, String key) {
        String tag = getTagForField(protoName, key);
        List elements = DOMHelper.getNodes(parent.getElementsByTagName(tag));
        // Applies when protoName is a suffix of "WorkItem", as "WorkItem" itself is.
        if ("WorkItem".endsWith(protoName)) {
            // title/created/author elements may also occur inside comments - skip those
            if ("created".equals(key) || "title".equals(key) || "author".equals(key)) {
                for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
                    Element element = (Element) iter.next();
                    if (!belowComment(element)) {
                        return element;
                    }
                }
                return null;
            }
        }
        return elements.isEmpty() ? null : (Element) elements.get(0);
    }

    /**
     * Walks up the ancestors, stopping at the nearest workitem or comment tag, so a comment inside
     * the work item's own block is detected.
     */
    private boolean belowComment(Element element) {
        while (true) {
            // The walk ends with false once it reaches the document node or the top of a detached
            // subtree.
            if (!(element.getParentNode() instanceof Element)) {
                return false;
            }
            element = (Element) element.getParentNode();
            if (element.getTagName().equals(XML_WORKITEM)) {
                return false;
            }
            if (element.getTagName().equals(XML_COMMENT)) {
                return true;
            }

        }
    }
    /**
     * Returns the key unchanged except for the two work item keys that have differently named
     * tags.
     */
    private String getTagForField(String protoName, String key) {
        if ("WorkItem".equals(protoName)) {
            if ("linkedWorkItems".equals(key)) {
                return XML_LINKED_WORKITEMS;
            }
            if ("planningConstraints".equals(key)) {
                return XML_PLANNING_CONSTRAINTS;
            }
        }
        return key;
    }

    /**
     * Writes one field value into element: HTML text becomes formatted Word content, the comments
     * field becomes nested comment blocks, and everything else becomes simple text produced by the
     * formatter.
     */
    private void setContent(Element element, IPObject object, String key, Templates templates, 
            IExportConfiguration config, IExportHelper.IFormatter formatter) {
        Object value = formatter.getValue(object, key);
        if (value instanceof Text) {
            Text text = (Text) value;
            // Non-HTML Text values skip this block and are written as simple text at the end.
            if (text.isHtml()) {
                if (object instanceof IWorkItem) {
                    IWorkItem workItem = (IWorkItem) object;
                    // render rich text values without comments and with absolute links
                    IWorkItem.RenderingOptions options = new IWorkItem.RenderingOptions();
                    // Comments and images are left out of the rendered description; absolute links
                    // keep references usable outside the tracker.
                    options.renderComments = false;
                    options.renderImages = false;
                    options.absoluteLinks = true;
                    text = workItem.renderDescription(text, options);
                    try {
                        // The resolver lets images referenced in the rich text be loaded from this
                        // work item's or its module's attachments.
                        URIResolver uriResolver = new WorkItemUriResolver(workItem, repoService, trackerService);
                        WordHelper.setFormattedText(DOMNodeDelegate.INSTANCE, element, text.getContent(), uriResolver);
                        return;
                    } catch (Exception e) {
                        Logger.getLogger(WordTemplateExporter.class).error("Failed to set formatted text to Word document", e);
                    }
                } else {
                    // Rich text on non-work-item objects is inserted without a URI resolver.
                    WordHelper.setFormattedText(DOMNodeDelegate.INSTANCE, element, text.getContent());
                    return;
                }
            }
        }
        if (object instanceof IWorkItem) {
            IWorkItem workItem = (IWorkItem) object;
            if ("comments".equals(key)) {
                // The list is resolved in one call before it is iterated.
                IPObjectList comments = workItem.getComments(false);
                // resolve the whole list up front
                comments.resolveAll();
                // By default comments are exported as a reply tree; when the flag is false, every
                // comment is written flat at level 0 with no indentation.
                boolean commentsTree = exportHelper.getBooleanParam(config, PARAM_COMMENTS_TREE, true);
                if (commentsTree) {
                    // build tree structure
                    comments = workItem.getRootComments(false);
                    for (Iterator iter = comments.iterator(); iter.hasNext(); ) {
                        IComment comment = (IComment) iter.next();
                        exportCommentTree(element,comment, 0, templates, config, formatter);
                    }
                } else {
                    // each comment separately, only first level 
                    for (Iterator iter = comments.iterator(); iter.hasNext(); ) {
                        IComment comment = (IComment) iter.next();
                        exportComment(element, comment, 0, templates, config, formatter);
                    }
                }
                // Returning here keeps the comments field from also being written as text.
                return;
            }
        }
        // A comment's title is replaced by the extended title; when comments are not exported as a
        // tree, true is passed for the second argument.
        if (object instanceof IComment && "title".equals(key)) {
            IComment comment = (IComment) object;
            boolean commentsTree = exportHelper.getBooleanParam(config, PARAM_COMMENTS_TREE, true);
            String label = ExportUtils.getInstance().getExtendedTitle(comment, !commentsTree);
            WordHelper.setSimpleText(DOMNodeDelegate.INSTANCE, element, formatter.format(label, comment, key));
        } else if (object instanceof IRevision && "author".equals(key)) {
            // use friendly name
            ITrackerRevision revision = trackerService.getTrackerRevision((IRevision) object);
            // A revision author is written as the tracker user resolved for that revision, not as
            // the raw value.
            WordHelper.setSimpleText(DOMNodeDelegate.INSTANCE, element, formatter.format(revision.getTrackerUser(), revision, key));
        } else {
            WordHelper.setSimpleText(DOMNodeDelegate.INSTANCE, element, formatter.format(value, object, key));
        }
    }
    
    /**
     * Writes the comment and then its replies depth first, each one level deeper; an unresolvable
     * comment drops its whole reply subtree.
     */
    private void exportCommentTree(Element element, IComment comment, int level, Templates templates, IExportConfiguration config, IExportHelper.IFormatter formatter) {
        if (comment.isUnresolvable()) {
            return;
        }
        exportComment(element, comment, level, templates, config, formatter);
        for (Iterator iter = comment.getChildComments().iterator(); iter.hasNext(); ) {
            IComment child = (IComment) iter.next();
            exportCommentTree(element, child, level + 1, templates, config, formatter);
        }
        
    }
    /**
     * Appends a clone of the comment prototype to the field element, fills its fields and indents
     * replies by level.
     */
    private void exportComment(Element element, IComment comment, int level, Templates templates, IExportConfiguration config, IExportHelper.IFormatter formatter) {
        if (comment.isUnresolvable()) {
            return;
        }
        
        Element commentEl = templates.cloneCommentTemplate();
        element.appendChild(commentEl);
        
        Collection commentKeys = new ArrayList(comment.getPrototype().getKeyNames());
        for (Iterator it = commentKeys.iterator(); it.hasNext(); ) {
            String commentKey = (String) it.next();
            // Because "Comment" is not a suffix of "WorkItem", the comment-skipping rule in
            // getElement does not apply, and the first match is used.
            Element el = getElement(commentEl, "Comment", commentKey);
            if (el != null) {
                setContent(el, comment, commentKey, templates, config, formatter);
            }
        }
        // Indentation grows linearly with depth; for example, level 2 gives 400 units and
        // top-level comments keep the prototype's layout.
        if (level > 0) {
            WordHelper.indentParagraphs(DOMNodeDelegate.INSTANCE, commentEl, level * 200);
        }
    }
    
    /**
     * Inserts a picture paragraph for each resolvable image attachment of a work item that does
     * not belong to a document.
     */
    private void embedAttachedImages(IWorkItem workItem, Element element) {
        // work items contained in a document are skipped
        if (trackerService.getDocumentsManager().getContainingDocument(workItem) != null) {
            return;
        }
        
        Collection attachments = workItem.getAttachments();
        for (Iterator iter = attachments.iterator(); iter.hasNext(); ) {
            IAttachment attachment = (IAttachment) iter.next();
            if (attachment.isUnresolvable()) {
                continue;
            }
            String attachmentName = attachment.getFileName();
            // A null file name becomes an empty extension, which never matches the image set.
            String ext = attachmentName != null ? FileHelper.getExtension(attachmentName) : "";
            if (IMAGE_EXTENSIONS.contains(ext.toLowerCase())) {
                InputStream dataStream = attachment.getDataStream();
                if (dataStream != null) {
                    byte[] data;
                    try {
                        // Reads the whole attachment into memory and closes the stream; a read
                        // error aborts the export with the attachment URL in the message.
                        data = StreamUtils.suckStreamThenClose(dataStream);
                    } catch (IOException e) {
                        throw new RuntimeException("Failed to read attachment: " + attachment.getURL());
                    }
                    String title = attachment.getTitle();
                    // The picture label is the attachment title, or the file name when the title
                    // is empty.
                    String imageLabel = !ObjectUtils.emptyString(title) ? title : attachmentName;
                    Element picture = AttachmentUtils.createPictureParagraph(imageLabel, data);
                    // The picture is imported so that it belongs to the export document before it
                    // is inserted.
                    Element newPicture = (Element) element.getOwnerDocument().importNode(picture, true);
                    NodeList ps = element.getElementsByTagName("w:p");
                    // Requires the element to contain at least one w:p paragraph; the picture goes
                    // right after the last one found.
                    Element p = (Element) ps.item(ps.getLength() - 1);
                    // When that paragraph has no next sibling, insertBefore with null appends the
                    // picture at the end of its parent.
                    p.getParentNode().insertBefore(newPicture, p.getNextSibling());
                }
            }
        }
    }
      
    /**
     * Holds the prototype elements found in the export document and creates deep clones of them,
     * falling back to bundled defaults when a kind is absent or invalid.
     */
    private class Templates {
        private Document exportTemplate;
        private Map<String, Element> workItemTemplates;
        private Element revisionTemplate;
        private Element commentTemplate;
        /**
         * Every prototype found in the document, including duplicates and malformed ones that are
         * never cloned, so removeAllTemplates clears them all.
         */
        private List<Element> templates;
        
        public Templates(Document exportTemplate, ILocation loc) {
            this.exportTemplate = exportTemplate;
            
            templates = new ArrayList<Element>();
            workItemTemplates = new HashMap<String, Element>();            
            
            // The first workitem element for each type attribute becomes that type's prototype; an
            // empty type attribute maps to the null key, which is the default.
            List workItemEls = DOMHelper.getNodes(exportTemplate.getElementsByTagName(XML_WORKITEM));
            for (Iterator iter = workItemEls.iterator(); iter.hasNext(); ) {
                Element workItemEl = (Element) iter.next();
                templates.add(workItemEl);
                String type = workItemEl.getAttribute(XML_WORKITEM_TYPE);
                if (ObjectUtils.emptyString(type)) {
                    type = null; // unspecified type=nulls only for default workitem
                }
                // Later prototypes with an already registered type stay in the removal list but
                // are never used.
                if (!workItemTemplates.containsKey(type)) {
                    workItemTemplates.put(type, workItemEl);
                }
            }
            List revisionEls = DOMHelper.getNodes(exportTemplate.getElementsByTagName(XML_REVISION));
            // Only the first revision element counts; its siblings are still removed at the end.
            if (!revisionEls.isEmpty()) {
                templates.addAll(revisionEls);
                revisionTemplate = (Element) revisionEls.get(0);
                
                // revision templates may be malformed - we make verification here
                if (!WordHelper.containsBlock(DOMNodeDelegate.INSTANCE, revisionTemplate)) {
                    Logger.getLogger(WordTemplateExporter.class).warn("Revision template is malformed, default one will be used, template: " +
                       (loc != null ? loc.getLocationPath() : "<default>"));
                    revisionTemplate = null;
                }
            }
            List commentEls = DOMHelper.getNodes(exportTemplate.getElementsByTagName(XML_COMMENT));
            if (!commentEls.isEmpty()) {
                templates.addAll(commentEls);
                commentTemplate = (Element) commentEls.get(0);
                // comment templates may be malformed - we make verification here
                if (!WordHelper.containsBlock(DOMNodeDelegate.INSTANCE, commentTemplate)) {
                    Logger.getLogger(WordTemplateExporter.class).warn("Comment template is malformed, default one will be used, template: " +
                       (loc != null ? loc.getLocationPath() : "<default>"));
                    commentTemplate = null;
                }
            }
        }
        
        /**
         * Lookup order is exact type, then the default under null, then the bundled prototype; for
         * example, with prototypes for "" and "task", type "defect" gets the untyped one.
         */
        public Element cloneWorkItemTemplate(String type) {
            Element template = workItemTemplates.get(type);
            if (template == null && type != null) {
                template = workItemTemplates.get(null);
            }
            if (template == null) {
                template = createDefaultTemplate(exportTemplate, XML_WORKITEM);
                // Cached under null, so later lookups reuse it without parsing the resource again.
                workItemTemplates.put(null, template);
            }
            // Deep clone, so filling it never alters the prototype.
            return (Element) template.cloneNode(true);
        }

        public Element cloneRevisionTemplate() {
            // The bundled default is loaded lazily and kept for later calls.
            if (revisionTemplate == null) {
                revisionTemplate = createDefaultTemplate(exportTemplate, XML_REVISION);
            }
            return (Element) revisionTemplate.cloneNode(true);
        }

        public Element cloneCommentTemplate() {
            if (commentTemplate == null) {
                commentTemplate = createDefaultTemplate(exportTemplate, XML_COMMENT);
            }
            return (Element) commentTemplate.cloneNode(true);
        }

        
        public void removeAllTemplates() {
            DOMHelper.removeNodes(templates);
        }
        
        /**
         * Parses the bundled resource on every call and imports the first element with the tag
         * into doc without attaching it; the result is null if the resource has no such element.
         */
        private Element createDefaultTemplate(Document doc, String tag) {
            try {
                Document templates = DOMHelper.parseDocument(getClass()
                        .getResourceAsStream(DEFAULT_TEMPLATES), null);
                Element template = (Element) templates.getDocumentElement()
                        .getElementsByTagName(tag).item(0);
                if (template != null) {
                    template = (Element) doc.importNode(template, true);
                }
                return template;
            } catch (Exception e) {
                // Parse or import failures are rethrown unchecked.
                throw new WrapperException(e);
            }
        }
    }
}
