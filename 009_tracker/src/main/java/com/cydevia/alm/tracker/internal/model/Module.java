/*
 * Models a tracker document as a persistent object that holds a tree of structure nodes, each
 * pointing at a work item, and keeps that tree in step with the document's HTML home-page content.
 * Tree edits such as addChild and the move methods rewrite the HTML through ModulePageModifier.
 * Storing new HTML reparses it in restructureNodes to rebuild the tree, so either side can drive
 * the other. Saving assigns outline numbers over the tree, re-saves work items of dirty nodes, and
 * runs inside a comments-only context when only comment markers changed. moveIn and moveOut
 * relocate work-item folders in the repository, copy module attachments and rewrite structure
 * links, while old-style modules keep their content in a page.xml file and skip the tree/HTML
 * sync.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.INewRendererForTracker;
import com.cydevia.alm.tracker.internal.ModuleManager;
import com.cydevia.alm.tracker.internal.ModulePagePart;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.internal.baseline.ModificationDiff;
import com.cydevia.alm.tracker.internal.baseline.TypeInfo;
import com.cydevia.alm.tracker.internal.model.comments.CommentsManager;
import com.cydevia.alm.tracker.internal.model.signatures.DocumentWorkflowSignaturesManager;
import com.cydevia.alm.tracker.model.IBaselineDiff;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ICommentsManager;
import com.cydevia.alm.tracker.model.IDocumentPermissions;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModificationDiff;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IModuleHomePageBuilder;
import com.cydevia.alm.tracker.model.ITypeInfo;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignaturesManager;
import com.cydevia.alm.tracker.spi.model.IInternalModule;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.DateUtils;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLCleaner;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.internal.ManageDocumentPermission;
import com.cydevia.platform.persistence.internal.WereOnlyCommentsChangedContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.ResourceConflictException;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.ModuleReuseDeleteContext;
import com.cydevia.subterra.persistence.document.IDocumentLayouter;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser;
import com.cydevia.usdp.persistence.document.impl.XMLStructuredDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.security.PrivilegedAction;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Besides its persisted values, each instance holds several lazily built caches (workItemNodeMap,
 * commentsMap, finder, commentsManager) and a comments-only change state that save() and
 * disposeStructures() reset.
 */
public class Module extends WorkflowObject implements IModule, IInternalModule {
    private static final Logger log = Logger.getLogger(Module.class);

    /**
     * Used both as the name of the class-path template for old-style pages and as the file name of
     * an old-style page in the repository.
     */
    public static final String PAGE_XML = "page.xml";
    public static final String ATTACHMENT_FILE_FOLDER = "attachments";
    /**
     * Class-path resource path built from this package name, for example
     * com/cydevia/alm/tracker/internal/model/page.xml.
     */
    private static final String PAGE_XML_SRC = Module.class.getPackage().getName().replace(".", "/") + '/' + PAGE_XML;
    /**
     * Class-path template for a new document's HTML; initHomePageContent replaces the $name$
     * placeholder in it with the escaped title or name.
     */
    private static final String DEFAULT_HOME_PAGE_SRC = Module.class.getPackage().getName().replace(".", "/") + "/module.html";
    public static final String PDF_EXPORT_CONFIGURATION = "export.xml";
    /**
     * Key written as true straight into each moved work item's raw data object in
     * moveOutWithReport, before the work item is marked changed and saved.
     */
    private static final String WI_KEY_SERIALIZE_LWIS = "#do-not-remove-linked-workitems-when-moving-workitem-out-of-the-module$";
    /**
     * Read once at class load through Boolean.getBoolean, so it is true only when the system
     * property equals "true" ignoring case. When true, getRootNode adds every indexed work item
     * missing from the tree of an old-style module at the current revision.
     */
    private static final boolean fixDPP7256 = Boolean.getBoolean("com.cydevia.modules.fixDPP7256");

    /**
     * Matches a span whose id starts with cydevia-comment:, either self-closing or with its
     * closing span tag. Group 1 is the comment id. Tag letters match in any case.
     */
    public static final String PATTERN_FIND_COMMENT = "<[Ss][Pp][Aa][Nn][^>]+?[Ii][Dd]=\"cydevia-comment:(.*?)\"([^>]*/>|[^>]*>.*?</[Ss][Pp][Aa][Nn]>)?";

    /**
     * Static and shared by every instance; setDocumentRenderer must run before
     * wereOnlyCommentsChanged or renderHomePageContentImpl on a document, since both call it
     * without a null check.
     */
    private static INewRendererForTracker documentRenderer;
    public static void setDocumentRenderer(INewRendererForTracker renderer) {
        Module.documentRenderer=renderer;
    }

    /**
     * Reads the system property on every call. An unparsable value is logged and 12 is kept; for
     * example "5" gives 5 and "abc" gives 12. A value of 0 or less makes the link-built SimpleNode
     * collect no children at all.
     */
    private static int getMaxDepthForMoveIn() {
        int depth = 12;
        String s = System.getProperty("com.cydevia.modules.maxdepthformovein", String.valueOf(depth));
        try {
            depth = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            log.error("Cannot parse 'com.cydevia.modules.maxdepthformovein': ", nfe);
        }
        return depth;
    }

    /**
     * A tree node stored as a struct whose "children" value holds the child structs. The parent
     * and index fields live only in memory and are refreshed by StructureNodeList.get, so a node
     * loaded from storage learns its parent only when reached through its parent's list. dirty
     * marks nodes whose work item must be re-saved so that changed outline numbers persist.
     */
    public static class StructureNodeStruct extends Structure implements IModule.IStructureNode {

        private StructureNodeStruct parent = null;
        private boolean dirty = false;
        private final Module parentModule;
        /**
         * Only a hint: StructureNodeList.remove checks it first and searches outward from it when
         * it is stale.
         */
        private int index; //index inside parents children
        /**
         * Set from the parser state in restructureNodes and read by assignOutlineNumbersImpl: 1 is
         * passed through without a number, a value above 1 is a heading of level value minus 2,
         * and 0 is a plain work item.
         */
        public int headingNumber;

        /**
         * The owner is cast to Module, so these nodes can only be created for a Module.
         */
        public StructureNodeStruct(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
            super(pobject, prototype, readOnly, data);
            this.parentModule = (Module)pobject;
        }

        public IWorkItem getWorkItem() {
            return (IWorkItem)getValue("workItem");
        }

        /**
         * Returns a new view on each call, but every view wraps the same backing list, so changes
         * made through one are seen by all.
         */
        public List<IModule.IStructureNode> getChildren() {
            return new StructureNodeList(this);
        }

        /**
         * Pre-order walk. A false from the visitor skips only this node's subtree; siblings are
         * still visited by the caller's loop.
         */
        public void accept(IVisitor visitor) {
            if (visitor.visit(this)) {
                for (IModule.IStructureNode child : getChildren()) {
                    child.accept(visitor);
                }
            }
        }

        /**
         * Depth-first pre-order search returning the first node the selector accepts, or null when
         * none does.
         */
        public IModule.IStructureNode select(ISelector selector) {
            if (selector.select(this)) {
                return this;
            }
            for (IModule.IStructureNode child : getChildren()) {
                IModule.IStructureNode result = child.select(selector);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }

        @Override
        public void addChild(IModule.IStructureNode child) {
            addChild(child, true, true, true);
        }

        /**
         * The child is detached from any old parent first because StructureNodeList.add throws
         * when the node still has one. moved is true when it had a parent, and its negation
         * reaches ModulePageModifier.addWorkItem. With updateHomePage false only the tree changes,
         * which is how restructureNodes re-parents nodes without rewriting the HTML it is parsing.
         */
        public void addChild(IModule.IStructureNode child, boolean updateHomePage, boolean makeDirty, boolean restructureNodes) {
            if (makeDirty) {
                ((StructureNodeStruct)child).dirty = true;
                this.dirty = true;
            }
            StructureNodeStruct myChild = (StructureNodeStruct)child;
            boolean moved = myChild.removeFromParent();
            getChildren().add(myChild);
            myChild.parent = this;

            if (updateHomePage) {
                updateHomePage(myChild, -1, moved, restructureNodes);
            }
        }

        /**
         * A negative index appends. The nodes are marked dirty unless the child already sits at
         * exactly that index: with children [A,B,C], addChild(B,1) removes B, gives [A,C],
         * reinserts at 1 and leaves the dirty flags alone. The index is taken before removal, so
         * moving a node that sits earlier in the same parent needs fixIndexIfSameParent first.
         */
        public void addChild(IModule.IStructureNode child, int index) {
            List<IModule.IStructureNode> children = this.getChildren();
            StructureNodeStruct myChild = (StructureNodeStruct)child;

            if (index < 0) {
                index = children.size();
            }
            if (index != children.size() && child.equals(children.get(index))) {
                //do nothing
            } else {
                ((StructureNodeStruct)child).dirty = true;
                this.dirty = true;
            }
            boolean moved = myChild.removeFromParent();
            getChildren().add(index, myChild);
            myChild.parent = this;
            updateHomePage(myChild, index, moved, true);
        }

        /**
         * Rewrites the whole HTML with the child's markup and stores it; old-style modules have no
         * HTML tree and return at once.
         */
        private void updateHomePage(IModule.IStructureNode child, int index, boolean moved, boolean restructureNodes) {
            Module module = (Module)this.getPObject();
            if (module.isOldStyleModule()) {
                return;
            }

            // The root node has no work item, so it counts as a heading and accepts anything; a
            // heading, or a node whose work item is null or unresolvable, may not go under a plain
            // work item. For example, adding heading P/5 under requirement P/7 throws with both
            // ids in the message.
            if (isHeadingOrNull(child.getWorkItem()) && (!isHeadingOrNull(this.getWorkItem()))) {
                throw new IllegalArgumentException("Cannot add Heading (" + getIdForLogging(child) + ") under Work Item (" + getIdForLogging(this) + ")");
            }

            // Works on the HTML conversion of the current content, or on an empty string when
            // there is none.
            StringBuilder html = new StringBuilder(module.getHomePageContent() == null ? "" : module.getHomePageContent().convertToHTML().getContent());
            try {
                updateHomePage(html, child, index, moved);
            } catch (Exception e) {
                // Any failure from the recursive rewrite is wrapped with a localized message
                // naming the child and this node.
                throw new WrapperException(Localization.getString("core.tracker.message.unableToAddItemUnderItem", new String[]{getIdForLogging(child), getIdForLogging(this)}), e);
            }
            Text content = module.getHomePageContent();
            // The content type is kept when content exists, otherwise text/html; restructureNodes
            // decides whether the stored HTML is reparsed into the tree.
            module.setHomePageContent(new Text(content == null ? "text/html" : content.getType(), html.toString()), restructureNodes);
        }

        /**
         * Gives "project/id" for log and error messages, or null for the root.
         */
        private String getIdForLogging(IModule.IStructureNode child) {
            IWorkItem wi = child.getWorkItem();
            if (wi == null) {
                return null;
            }
            return wi.getProjectId() + "/" + wi.getId();
        }

        /**
         * Null and unresolvable work items count as headings, as does a work item of the project's
         * heading type.
         */
        private boolean isHeadingOrNull(IWorkItem workItem) {
            if (workItem == null || workItem.isUnresolvable()) {
                return true;
            }
            Module module = (Module)getPObject();
            return module.getHeadingWorkItemType().equals(workItem.getType());
        }

        /**
         * Picks the index of the first rendering layout whose type equals the child's type id,
         * else 0: with layouts [heading, requirement, requirement] a requirement child gets 1. The
         * child's markup is added, then its subtree is added below it recursively with index -1
         * and moved=true, so descendants keep their current order.
         */
        private void updateHomePage(StringBuilder html, IModule.IStructureNode child, int index, boolean moved) {
            ITypeOpt childType = child.getWorkItem().getType();

            // choose the first layout matching this type; no default handling for a null type

            Module module = (Module)getPObject();

            List<IModule.IRenderingLayoutStruct> renderingLayouts = module.getRenderingLayouts();
            int layout = 0;
            if (renderingLayouts != null) {
                for (int i = 0; i < renderingLayouts.size(); i++) {
                    IModule.IRenderingLayoutStruct renderingLayoutStruct = renderingLayouts.get(i);
                    if (childType == null || !renderingLayoutStruct.getType().equals(childType.getId())) {
                        continue;
                    }
                    layout = i;
                    break;
                }
            }
            ModulePageModifier.addWorkItem(getModule(), html, layout, this.getWorkItem(), index, child.getWorkItem(), !moved, module.getHeadingWorkItemType().equals(childType), child.isExternal());
            for (IModule.IStructureNode subNode : child.getChildren()) {
                ((StructureNodeStruct)child).updateHomePage(html, subNode, -1, true);
            }
        }

        //call it only with external work items
        private void updateWorkItemRevision(@Nullable String revision) {
            final IWorkItem wi = this.getWorkItem();
            IModule m = this.getModule();
            Module module = (Module)m;
            StringBuilder html = new StringBuilder(module.getHomePageContent() == null ? "" : module.getHomePageContent().convertToHTML().getContent());
            ModulePageModifier.updateWorkItemRevision(module, html, wi, revision);
            Text content = module.getHomePageContent();
            module.setHomePageContent(new Text(content == null ? "text/html" : content.getType(), html.toString()), false);
        }

        @Override
        public void updateWorkItemLayout(int layout) {
            // Same read-modify-write of the HTML as updateWorkItemRevision; layout is an index
            // into getRenderingLayouts().
            final IWorkItem wi = this.getWorkItem();
            IModule m = this.getModule();
            Module module = (Module)m;
            StringBuilder html = new StringBuilder(module.getHomePageContent() == null ? "" : module.getHomePageContent().convertToHTML().getContent());
            ModulePageModifier.updateWorkItemLayout(module, html, wi, layout);
            Text content = module.getHomePageContent();
            module.setHomePageContent(new Text(content == null ? "text/html" : content.getType(), html.toString()), false);
        }

        private void overwriteWorkItem(@NotNull final IWorkItem workItem) {
            // Replaces the old work item's markup reference with workItem's. The content is stored
            // with restructure=false, so the tree is not rebuilt here.
            final IWorkItem oldWorkItem = this.getWorkItem();
            Module module = (Module)this.getModule();
            StringBuilder html = new StringBuilder(module.getHomePageContent() == null ? "" : module.getHomePageContent().convertToHTML().getContent());
            ModulePageModifier.overwriteWorkItem(module, html, oldWorkItem, workItem);
            Text content = module.getHomePageContent();
            module.setHomePageContent(new Text(content == null ? "text/html" : content.getType(), html.toString()), false);
        }

        public IModule.IStructureNode getParent() {
            return parent;
        }

        /**
         * Null until assignOutlineNumbers has run; getRootNode checks the root's value to decide
         * whether numbering is still needed.
         */
        public String getOutlineNumber() {
            return (String)getValue("outlineNumber");
        }

        public void setOutlineNumber(String outlineNumber) {
            setValue("outlineNumber", outlineNumber);
        }

        /**
         * Goes through StructureNodeList.remove, which also drops the work item from the module's
         * node cache.
         */
        private boolean removeChild(StructureNodeStruct child) {
            if ((child != null) && (getChildren().remove(child))) {
                child.parent = null;
                return true;
            }
            return false;
        }

        /**
         * True only when the node was actually detached; the root, having no parent, always gives
         * false.
         */
        public boolean removeFromParent() {
            if (parent != null) {
                return parent.removeChild(this);	
            }
            return false;
        }

        /**
         * AbstractList.clear removes through the list iterator, which reads with get(i) and so
         * refreshes each node's parent before remove(int); each node is therefore detached and
         * dropped from the node cache.
         */
        void _clearChildren() {
            getChildren().clear();
        }

        public boolean isExternal() {
            // A missing value counts as not external.
            Boolean value = (Boolean)getValue("external");
            return value != null ? value.booleanValue() : false;
        }

        public IModule getModule() {
            return parentModule;
        }

        /**
         * When the moved node is a sibling positioned before the target index, its removal shifts
         * later nodes left by one, so the index is lowered. Example: [A,B,C,D], C.moveNodeAfter(A)
         * gives index 3, A at 0 lowers it to 2, removing A leaves [B,C,D], and inserting at 2
         * yields [B,C,A,D].
         */
        private int fixIndexIfSameParent(int index, IModule.IStructureNode structureNode) {
            if (getParent().equals(structureNode.getParent())) {
                if (getParent().getChildren().indexOf(structureNode) < index) {
                    index--;
                }
            }
            return index;
        }

        public void moveNodeAfter(IModule.IStructureNode structureNode) {
            // getParent() must be non-null, so these move methods cannot be called on the root.
            int index = getParent().getChildren().indexOf(this) + 1;
            index = fixIndexIfSameParent(index, structureNode);
            getParent().addChild(structureNode, index);
        }

        public void moveNodeBefore(IModule.IStructureNode structureNode) {
            int index = getParent().getChildren().indexOf(this);
            index = fixIndexIfSameParent(index, structureNode);
            getParent().addChild(structureNode, index);
        }

        public void moveNodeAsFirstChild(IModule.IStructureNode structureNode) {
            addChild(structureNode, 0);
        }

        public void moveNodeAsLastChild(IModule.IStructureNode structureNode) {
            addChild(structureNode);
        }

        public int getLayout() {
            // Reparses the module's HTML on every call to find this work item's layout attribute.
            Module module = (Module)this.getPObject();
            return module.getWorkItemLayout(getWorkItem());
        }
    }

    /**
     * An outline numbering definition that may exist before it is stored in the module: once
     * attachWhenModified has been called, the first setValue puts this struct into the module's
     * "outlineNumbering" value.
     */
    public static class OutlineNumberingDefStruct extends Structure implements IModule.IOutlineNumberingDef {

        private boolean attachWhenModified;

        public OutlineNumberingDefStruct(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
            super(pobject, prototype, readOnly, data);
        }

        public void attachWhenModified() {
            this.attachWhenModified = true;
        }

        public String getPrefix() {
            // An unset prefix reads as an empty string, never null.
            return ObjectHelper.getString(getValue("prefix"), "");
        }

        public void setPrefix(String prefix) {
            setValue("prefix", prefix);
        }

        @Override
        public void setValue(String key, Object value) {
            // Attaches at most once, and before the value is stored, so the first change already
            // lands in the attached struct.
            if (attachWhenModified) {
                getPObject().setValue("outlineNumbering", this);
                attachWhenModified = false;
            }
            super.setValue(key, value);
        }

    }

    /**
     * Filled directly by Module through the public fields; insertion-ordered sets keep each work
     * item once in the order it was met.
     */
    public static class MoveReport implements IModule.IMoveReport {

        /**
         * Input work items that were not moved (document objects in moveIn, items of another
         * module in moveOut).
         */
        public final Set<IWorkItem> skippedWorkItems = new LinkedHashSet<IWorkItem>();
        /**
         * Work items moved along with the requested ones; requested items are removed from this
         * set before returning.
         */
        public final Set<IWorkItem> additionalMovedWorkItems = new LinkedHashSet<IWorkItem>();
        /**
         * Linked children left out of a moveIn because they are document objects.
         */
        public final Set<IWorkItem> skippedChildWorkItems = new LinkedHashSet<IWorkItem>();

        public Set<IWorkItem> skippedWorkItems() {
            return skippedWorkItems;
        }

        public Set<IWorkItem> additionalMovedWorkItems() {
            return additionalMovedWorkItems;
        }

        public Set<IWorkItem> skippedChildWorkItems() {
            return skippedChildWorkItems;
        }

    }

    /**
     * Snapshot of a subtree to move into a module, built either from a structure node of a source
     * module or by following back links of the structure link role. allWIs is shared by the whole
     * snapshot, so each work item appears once and cycles end.
     */
    private static class SimpleNode {

        private final IModule.IStructureNode snode;
        @NotNull
        private final IWorkItem wi;
        @NotNull
        private final List<SimpleNode> children;
        private final IModule srcModule;
        @NotNull
        private final Set<IWorkItem> allWIs;

        public SimpleNode(@NotNull IModule.IStructureNode snode, @NotNull IModule srcModule) {
            // Seeds the shared set with the root's own work item so no descendant can repeat it.
            this(snode, srcModule, new HashSet<>(Collections.singleton(snode.getWorkItem())));
        }

        private SimpleNode(@NotNull IModule.IStructureNode snode, @NotNull IModule srcModule, @NotNull Set<IWorkItem> allWIs) {
            this.snode = snode;
            this.srcModule = srcModule;
            this.allWIs = allWIs;
            this.wi = snode.getWorkItem();
            List<IModule.IStructureNode> ch = snode.getChildren();
            this.children = new ArrayList<SimpleNode>(ch.size());
            for (IModule.IStructureNode child : ch) {
                // A child whose work item is already in the set (a repeat or a cycle) is skipped
                // together with its subtree.
                if (allWIs.add(child.getWorkItem())) {
                    SimpleNode sChild = new SimpleNode(child, srcModule, allWIs);
                    children.add(sChild);
                }
            }
        }

        public SimpleNode(@NotNull IWorkItem wi, @Nullable ILinkRoleOpt linkRole, @Nullable List<ITypeOpt> allowedWITypes, @NotNull IDocumentsManager docMan, @NotNull MoveReport report) {
            // Starts at depth 0 with the limit from getMaxDepthForMoveIn.
            this(wi, linkRole, allowedWITypes, new HashSet<>(Collections.singleton(wi)), 0, getMaxDepthForMoveIn(), docMan, report);
        }

        private SimpleNode(@NotNull IWorkItem wi, @Nullable ILinkRoleOpt linkRole, @Nullable List<ITypeOpt> allowedWITypes, @NotNull Set<IWorkItem> allWIs, int depth, int maxDepth, @NotNull IDocumentsManager docMan, @NotNull MoveReport report) {
            // Link-built nodes have no source node or module, so getSrcLinkRole returns null and
            // removeFromParent does nothing for them.
            this.snode = null;
            this.srcModule = null;
            this.allWIs = allWIs;
            this.wi = wi;
            this.children = new ArrayList<SimpleNode>();

            // Compares before incrementing: with maxDepth 12 the root at depth 0 and nodes down to
            // depth 11 collect children, nodes at depth 12 do not, so at most 13 levels are built.
            if (depth++ < maxDepth) {
                Set<IWorkItem> ch = Module.getChildren(wi, linkRole, allowedWITypes, docMan, report);
                for (IWorkItem iwi : ch) {
                    if (allWIs.add(iwi)) {
                        SimpleNode sChild = new SimpleNode(iwi, linkRole, allowedWITypes, allWIs, depth, maxDepth, docMan, report);
                        children.add(sChild);
                    }
                }
            }
        }

        @NotNull
        public IWorkItem getWorkItem() {
            return wi;
        }

        @NotNull
        public List<SimpleNode> getChildren() {
            return children;
        }

        @Nullable
        public ILinkRoleOpt getSrcLinkRole() {
            // Null for link-built nodes; copyStructure then removes no source-role links.
            return srcModule != null ? srcModule.getStructureLinkRole() : null;
        }

        @Nullable
        public IModule getSrcModule() {
            return srcModule;
        }

        @NotNull
        public Set<IWorkItem> getAllWIs() {
            return allWIs;
        }

        /**
         * Detaches the node from the source module's tree; only nodes built from a structure node
         * have one.
         */
        public void removeFromParent() {
            if (snode != null) {
                ((StructureNodeStruct)snode).removeFromParent();
            }
        }

    }

    /**
     * List view over a node's "children" value that keeps each node's in-memory parent and index
     * up to date and keeps the module's work-item node cache in step on add and remove.
     * AbstractList routes add(E) to add(size(), e), so every insertion passes through add(int, E).
     */
    private static class StructureNodeList extends AbstractList<IModule.IStructureNode> {
        private final StructureNodeStruct parent;
        private final Module parentModule;
        private final List<StructureNodeStruct> delegate;

        public StructureNodeList(StructureNodeStruct parent) {
            this.parent = parent;
            // The backing list is the struct's own value, so changes here change the stored tree.
            this.delegate = (List<StructureNodeStruct>)parent.getValue("children");
            this.parentModule = parent.parentModule;
        }

        /**
         * Reads refresh parent and index because those fields are not stored; this is what lets
         * later removals find the node quickly.
         */
        public IModule.IStructureNode get(int index) {
            StructureNodeStruct node = delegate.get(index);
            node.parent = parent;
            node.index = index;
            return node;
        }

        public int size() {
            return delegate.size();
        }

        @Override
        public void add(int index, IModule.IStructureNode element) {
            StructureNodeStruct node = (StructureNodeStruct)element;
            // The node is put into the module's cache before the parent check below.
            parentModule.putIntoWorkItemNodeMap(node.getWorkItem(), node);

            // Callers must detach the node first; addChild does this through removeFromParent.
            if (node.parent != null) {
                throw new IllegalArgumentException("Node has been added before.");
            }
            node.index = index;
            node.parent = parent;
            delegate.add(index, node);
        }

        @Override
        public boolean remove(Object o) {
            boolean ret = false;
            StructureNodeStruct node = (StructureNodeStruct)o;
            if (node.parent != null) {
                if (node.parent.equals(parent)) {
                    int size = size();
                    if (node.index >= size || !delegate.get(node.index).equals(node)) {
                        // When the cached index is past the end, j starts at the last element and
                        // k is already out of range, so only the downward walk runs.
                        int j = Math.min(node.index-1, size-1);
                        int k = node.index + 1;
                        while(j >= 0 || k < size) {
                            if (k < size) {
                                StructureNodeStruct oldNode = delegate.get(k);
                                if (oldNode.equals(node)) {
                                    delegate.remove(k);
                                    ret = true;
                                    break;
                                } else {
                                    oldNode.index = k;
                                }
                            }
                            if (j >= 0) {
                                StructureNodeStruct oldNode = delegate.get(j);
                                if (oldNode.equals(node)) {
                                    delegate.remove(j);
                                    ret = true;
                                    break;
                                } else {
                                    oldNode.index = j;
                                }
                            }
                            j--;
                            k++;
                        }
                    } else {
                        ret = delegate.remove(node.index) != null;
                    }
                }
            }
            // On success the node is fully detached and its work item leaves the module's cache;
            // on failure nothing changes.
            if (ret) {
                node.index = -1;
                node.parent = null;
                parentModule.removeFromWorkItemNodeMap(node.getWorkItem());
            }
            return ret;
        }

        @Override
        public IModule.IStructureNode remove(int index) {
            StructureNodeStruct node = delegate.get(index);
            if (remove(node)) {
                return node;
            }
            return null;
        }

    }

    /**
     * Orders nodes by the position of their work item in a pre-sorted list. Work items not in the
     * list, including null, get Integer.MAX_VALUE and go last; Collections.sort is stable, so
     * those keep their relative order.
     */
    private class SortComparator implements Comparator<IModule.IStructureNode> {

        private final Map<IWorkItem, Integer> indexes = new HashMap<IWorkItem, Integer>();

        public SortComparator(List<IWorkItem> sorted) {
            int index = 0;
            // Example: sorted [W3, W1] gives W3 -> 0 and W1 -> 1, so a node of W3 sorts before a
            // node of W1.
            for (IWorkItem wi : sorted) {
                indexes.put(wi, index);
                index++;
            }
        }

        private int toInt(Integer i) {
            return i == null ? Integer.MAX_VALUE : i.intValue();
        }

        public int compare(IModule.IStructureNode o1, IModule.IStructureNode o2) {
            int ix1 = toInt(indexes.get(o1.getWorkItem()));
            int ix2 = toInt(indexes.get(o2.getWorkItem()));

            return (ix1 < ix2 ? -1 : (ix1 > ix2 ? 1 : 0));
        }
    }

    /**
     * Builds the id-to-comment map from the persisted "comments" list only; comments created in
     * this instance are kept in newComments instead.
     */
    private void populateCommentsMap() {
        commentsMap = new HashMap<>();
        IPObjectList comments = getComments();
        for (Object object : comments) {
            IModuleComment comment = (IModuleComment)object;
            commentsMap.put(comment.getId(), comment);
        }
    }

    /**
     * Null until the first getStructureNodeOfWI lookup builds it from the tree; afterwards
     * StructureNodeList add and remove keep it current, and forget() drops it.
     */
    private ModuleReferenceCache<IModule.IStructureNode> workItemNodeMap = null;
    private ModuleReferencedCommentsFinder finder;
    /**
     * Rebuilt lazily; createComment, removeComment and forget reset it to null.
     */
    private Map<String, IModuleComment> commentsMap = null;
    /**
     * Comments created through createComment since the last disposeStructures; getCommentById
     * consults only the persisted ones among them.
     */
    private List<IModuleComment> newComments;
    
    @Override
    public IModuleComment getCommentById(String id) {
        // The map is built on first use, so a comment persisted after that is found only through
        // newComments or after a reset.
        if (commentsMap == null) {
            populateCommentsMap();
        }
        IModuleComment comment = commentsMap.get(id);
        if (newComments != null && comment == null) {
            for (IModuleComment newComment : newComments) {
                if (newComment.isPersisted() && id.equals(newComment.getId())) {
                    return newComment;
                }
            }
        }
        return comment;
    }

    private void putIntoWorkItemNodeMap(IWorkItem workItem, IModule.IStructureNode node) {
        if (workItemNodeMap != null) {
            workItemNodeMap.put(workItem, node);
        }
    }

    private void removeFromWorkItemNodeMap(IWorkItem workItem) {
        if (workItemNodeMap != null) {
            workItemNodeMap.remove(workItem);
        }
    }


    /**
     * Permission checks bound to this module, used by setValue and move.
     */
    private final IDocumentPermissions can = new DocumentPermissions(this);
    /**
     * Three states: null means not yet known, TRUE means only comment markers in the content
     * changed so far, FALSE means something else changed. Any other setValue or setCustomField
     * sets FALSE, setWereOnlyCommentsChanged moves only null to TRUE, and save() resets it to
     * null.
     */
    private Boolean wereOnlyCommentsChanged = null;
    /**
     * The comments whose markers changed, handed to WereOnlyCommentsChangedContext when the
     * content is stored, parsed and saved.
     */
    private Collection<IModuleComment> changedComments = null;
    private ICommentsManager<IModuleComment> commentsManager;

    public Module(SubterraURI uri, ITrackerService parentService) {
        super(uri, parentService);
        init();
    }

    public Module(IPrototype prototype, ITrackerService parentService) {
        super(prototype, parentService);
        init();
    }

    public Module(SubterraURI uri, IDataObject dao, ITrackerService trackerService) {
        super(uri, dao, trackerService);
        init();

    }

    public Module(IDataObject dao, ITrackerService trackerService) {
        super(dao, trackerService);
        init();
    }

    private void init() {
        // Only new objects get an author; it is the current user, written inside doAsSystemUser so
        // the value is set under the system identity.
        if (!isPersisted()) {
            final IUser currentUser = trackerService.getProjectsService().getCurrentUser();
            this.trackerService.getDataService().getSecurityService().doAsSystemUser(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    setValue("author", currentUser);
                    return null;
                }
            });
        }
    }

    private IRepositoryService getRepositoryService() {
        return PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    }

    /**
     * A module counts as old-style only when it has neither a folder nor a "homePageContent"
     * value.
     */
    public boolean isOldStyleModule() {
        if (getModuleFolder() == null && getValue("homePageContent") == null) {
            return true;
        }
        return false;
    }

    public String getModuleFolder() {
        // A persisted module takes its folder from the container part of its local id; a new one
        // reads the "moduleFolder" value.
        if (isPersisted()) {
            ILocalId folderId = getLocalId().getContainerId();
            return folderId != null ? folderId.getObjectName() : null;
        } else {
            return (String)getValue("moduleFolder");
        }
    }

    /**
     * Example: folder "Specs" and name "Req" give "Specs / Req"; a module in the "_default" folder
     * or without a folder gives just "Req".
     */
    public String getModuleNameWithSpace() {
        return getSpacePrefix() + getLocalId().getObjectName();
    }

    private String getSpacePrefix() {
        ILocalId folderId = getLocalId().getContainerId();
        String space = folderId == null || "_default".equals(folderId.getObjectName()) ? null : folderId.getObjectName();
        if (space != null) {
            return space + " / "; 
        }
        return "";
    }

    public Text getHomePageContent() {
        // Old-style modules read page.xml from the repository; documents return the stored value
        // directly.
        if (isOldStyleModule()) {
            return getOldStyleHomePageContent();
        } else {
            return (Text)getValue("homePageContent");
        }
    }

    private Text getOldStyleHomePageContent() {
        // Reads page.xml at the module's data revision and returns the text of its "content"
        // element as HTML; the element is created in the parsed DOM when missing, which yields
        // empty content.
        ILocation loc = getHomePageXMLLocation(isPersisted());
        InputStream is = getRepositoryService().getReadOnlyConnection(loc).getContent(loc);

        Document doc;
        try {
            doc = DOMHelper.parseDocument(is, null);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
        Element contentElem = DOMHelper.getOrCreateChildElement(doc.getDocumentElement(), "content");
        return Text.html(DOMHelper.getContainedText(contentElem));
    }

    private void setOldStyleHomePageContent(Text content) {
        // Rebuilds the page by replacing every child of the "content" element with one CDATA
        // section holding the HTML form of content, then writes the whole document back to the
        // location it was read from.
        ILocation loc = getHomePageXMLLocation(isPersisted());
        InputStream is = getRepositoryService().getReadOnlyConnection(loc).getContent(loc);

        Document doc;
        try {
            doc = DOMHelper.parseDocument(is, null);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
        Element contentElem = DOMHelper.getOrCreateChildElement(doc.getDocumentElement(), "content");
        
        DOMHelper.removeNodes(contentElem.getChildNodes());
        
        Node text = contentElem.getOwnerDocument().createCDATASection(content.convertToHTML().getContent());
        contentElem.appendChild(text);
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            DOMHelper.writeDocument(doc, os);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
        getRepositoryService().getConnection(loc).setContent(loc, new ByteArrayInputStream(os.toByteArray()));
    }

    public void setHomePageContent(Text content) {
        // Old-style modules write page.xml; documents store the value and reparse the tree.
        if (isOldStyleModule()) {
            setOldStyleHomePageContent(content);
        } else {
            this.setHomePageContent(content, true);
        }
    }

    public void setHomePageContent(Text content, boolean restructure) {
        // Null content and content equal to the stored value are ignored. The stored value is
        // normalized: the parts from ModuleUtils.getContentParts are joined, each ending in a
        // newline, so parts "<h1>A</h1>" and "<p>x</p>" become "<h1>A</h1>\n<p>x</p>\n". The tree
        // is reparsed from the original content, not the normalized one.
        Text old = (Text)getValue("homePageContent");
        if (content != null) {
            if (!content.equals(old)) {
                StringBuilder builder = new StringBuilder();
                List<String[]> contentParts = ModuleUtils.getContentParts(content);
                for (String[] part : contentParts) {
                    String str = part[1];
                    if (!str.endsWith("\n")) {
                        str += "\n";
                    }
                    builder.append(str);
                }
                setValue("homePageContent", Text.html(builder.toString()));
                if (restructure) {
                    restructureNodes(content);
                }
            }
        }
    }

    /**
     * For a content change by a user lacking the Modules license feature or the modifyContent
     * permission, the new value is stored inside a comments-only context when
     * wereOnlyCommentsChanged finds only comment markers differ, and the changed comments are
     * recorded. In every other case the change is stored as a normal change and the state becomes
     * FALSE.
     */
    public void setValue(String key, Object value) {
        if ("homePageContent".equals(key)) {
            Text oldContent = (Text)getValue("homePageContent");
            Text newContent = (Text)value;
            // The check is skipped when either side is null, when nothing changed, or once a
            // non-comment change has already been seen.
            if (oldContent != null && newContent != null && !newContent.equals(oldContent) && !Boolean.FALSE.equals(wereOnlyCommentsChanged)) {
                String userId = (getDataSvc().getSecurityService().getCurrentUser());
                boolean modulesFeatureAvailable = LicenseSecurityManager.getLicenseManager().isFeatureAvailableForUser(FeatureEnum.Modules, userId);
                if (modulesFeatureAvailable && can().modifyContent()) {
                    // the user may modify the whole content
                } else {
                    Collection<IModuleComment> changedComments = wereOnlyCommentsChanged(oldContent, newContent, null);
                    if (changedComments != null) {
                        // The context is open only while the value is stored; the recorded
                        // comments are used again later by restructureNodes and save.
                        try (final WereOnlyCommentsChangedContext context = new WereOnlyCommentsChangedContext(changedComments);) {
                            super.setValue(key, value);
                        } // null cleanup below will be done by save
                        setWereOnlyCommentsChanged(changedComments);
                        return;
                    }
                }
            }
        }
        // Any change that reaches this line counts as more than a comment change.
        wereOnlyCommentsChanged = Boolean.FALSE;
        super.setValue(key, value);
    }

    public void setCustomField(String key, Object value) {
        // Custom field changes always count as more than a comment change.
        wereOnlyCommentsChanged = Boolean.FALSE;
        super.setCustomField(key, value);
    }

    /**
     * Compares the contents with comment markers removed. If they are equal ignoring white space,
     * the comments whose markers differ between the contents are returned.
     * 
     * @param oldContent Old content.
     * @param newContent New content.
     * @param workItem Work item whose content is compared, or null for the document content.
     * @return Comments whose markers were added or removed, or null if the contents differ in more than comments.
     */
    @Nullable
    public Collection<IModuleComment> wereOnlyCommentsChanged(@Nullable Text oldContent, @Nullable Text newContent, @Nullable IWorkItem workItem) {
        // Null content compares as an empty string; the raw strings are kept to collect comment
        // ids afterwards.
        String oldRaw = oldContent != null ? oldContent.getContent() : "";
        String newRaw = newContent != null ? newContent.getContent() : "";

        // Comment spans are removed and the section tags dropped before the comparison, so only
        // other markup counts.
        String c1 = oldRaw.replaceAll(PATTERN_FIND_COMMENT, "").trim();
        String c2 = newRaw.replaceAll(PATTERN_FIND_COMMENT, "").trim();
        c1 = removeSpecialTags(c1);
        c2 = removeSpecialTags(c2);

        // Both sides pass through the same rendering so that equivalent markup compares equal:
        // renderForSave for a work item, and for the document an editor-style HTML render with
        // wiki kept as source followed by a "save" render.
        if (workItem != null) {
            c2 = documentRenderer.renderForSave(workItem, c2);
            c1 = documentRenderer.renderForSave(workItem, c1);
        } else {
            ModuleRenderParams editorParams = new ModuleRenderParams("html", null, null);
            if (Configuration.getInstance().ui().wereOnlyCommentsChangedOptimized()) {
                // With the optimized setting, resolvable content is skipped in the editor render,
                // which makes the comparison cheaper.
                editorParams.skipResolvableContent(true);
            }
            c1 = documentRenderer.render(this, editorParams.renderWikiAsSources(true), c1);
            c1 = documentRenderer.render(this, new ModuleRenderParams("save", null, null), c1);

            c2 = documentRenderer.render(this, editorParams.renderWikiAsSources(true), c2);
            c2 = documentRenderer.render(this, new ModuleRenderParams("save", null, null), c2);
        }
        // Equal ignoring white space yields a collection that is empty when no markers changed;
        // any other difference yields null. Example: old "<p>x</p>" and new "<p>x<span
        // id=\"cydevia-comment:7\"/></p>" compare equal once the span is stripped, so comment 7 is
        // returned if it can be found.
        Collection<IModuleComment> comments = StringUtils.equalsButTheWhiteSpaces(c1, c2) ? determineChangedComments(oldRaw, newRaw) : null;
        return comments;
    }
    
    @NotNull
    public INewRendererForTracker getDocumentRenderer() {
        return documentRenderer;
    }

    @NotNull
    private String removeSpecialTags(@NotNull String text) {
        // Table section tags are removed before the contents are compared.
        text = text.replaceAll("<tbody>", "").replaceAll("</tbody>", "");
        text = text.replaceAll("<thead>", "").replaceAll("</thead>", "");
        text = text.replaceAll("<tfoot>", "").replaceAll("</tfoot>", "");
        return text;
    }

    /**
     * Collects the ids present in exactly one side, added ids first and removed ids after; ids
     * whose comment cannot be found are left out.
     */
    private Collection<IModuleComment> determineChangedComments(@NotNull String c1, @NotNull String c2) {
        Set<String> ids1 = getCommentIds(c1);
        Set<String> ids2 = getCommentIds(c2);
        Set<String> added = new LinkedHashSet<>(ids2);
        added.removeAll(ids1);
        Set<String> removed = new LinkedHashSet<>(ids1);
        removed.removeAll(ids2);
        added.addAll(removed);
        
        Collection<IModuleComment> changed = new ArrayList<>();
        for (String id : added) {
            IModuleComment comment = findComment(id);
            if (comment != null) {
                changed.add(comment);
            }
        }
        return changed;
    }

    /**
     * Takes the text between "cydevia-comment:" and the next quote in the whole match. An empty id
     * is skipped because the closing quote must come after at least one character.
     */
    private Set<String> getCommentIds(@NotNull String c) {
        Set<String> ids = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile(PATTERN_FIND_COMMENT).matcher(c);
        while (matcher.find()) {
            String group = matcher.group();
            int ix = group.indexOf("cydevia-comment:");
            if (ix >= 0) {
                ix += "cydevia-comment:".length();
                int ix2 = group.indexOf('"', ix);
                if (ix2 > ix) {
                    ids.add(group.substring(ix, ix2));
                }
            }
        }
        return ids;
    }

    private IModuleComment findComment(String id) {
        // Looks in the module's comment map and its persisted new comments first.
        IModuleComment comment = getCommentById(id);
        if (comment != null) {
            return comment;
        }
        // resolving object in the transaction
        for (PObject created : objectsCreatedInTx.get()) {
            if (created instanceof IModuleComment) {
                if (id.equals(((IModuleComment)created).getId())) {
                    if (equals(((IModuleComment)created).getModule())) {
                        return (IModuleComment)created;
                    }
                }
            }
        }
        return null;
    }

    public void setNotOnlyCommentsChanged() {
        wereOnlyCommentsChanged = Boolean.FALSE;
    }

    public void setWereOnlyCommentsChanged(@NotNull Collection<IModuleComment> changedComments) {
        // Only the first call after a reset takes effect, so the recorded comments are those of
        // the first comment-only change.
        if (wereOnlyCommentsChanged == null) {
            wereOnlyCommentsChanged = Boolean.TRUE;
            this.changedComments = changedComments;
        }
    }

    /**
     * Rebuilds the tree from HTML. The stack holds the parser states of the open parents, with
     * null at the bottom standing for the root; levelDown pushes the last handled item so the
     * following items become its children, and levelUp pops it again. Each item is re-appended
     * under its parent in document order. Afterwards every node whose work item was not seen is
     * removed.
     */
    public void restructureNodes(Text content) {
        final Stack<ModulePageParser.State> stack = new Stack<ModulePageParser.State>();
        stack.add(null);
        final Collection<IWorkItem> foundItems = new HashSet<IWorkItem>();
        ModulePageParser.IHandler handler = new ModulePageParser.IHandler() {

            private ModulePageParser.State lastState = null;

            @Override
            public boolean workItem(ModulePageParser.State state) {
                return handle(state);
            }

            @Override
            public boolean levelUp(int c, int level) {
                // A pop happens only for a non-negative level and never removes the null bottom,
                // so extra level-ups stop at the root.
                if (level >= 0) {
                    if (stack.peek() != null) {
                        stack.pop();	
                    }
                }
                return true;
            }

            @Override
            public boolean levelDown(int c, int level) {
                // Only an item handled since the last push is pushed; two level-downs in a row
                // push once.
                if (lastState != null) {
                    stack.push(lastState);
                    lastState = null;
                }
                return true;
            }

            @Override
            public boolean heading(ModulePageParser.State state) {
                return handle(state);
            }

            boolean handle(ModulePageParser.State state) {
                ModulePageParser.State newParentState = stack.peek();

                IModule.IStructureNode node = getStructureNodeOfWI(state);
                // A reference with no node yet gets a node created under the root without touching
                // the HTML, then is moved to its real parent below.
                if (node == null) {
                    // node not known yet, create it from the parsed id
                    IWorkItem wi = null;
                    // A reference without a project id belongs to this module's project; otherwise
                    // the context is built in the "default" cluster from the project id.
                    IContextId contextId = state.projectId == null ? getProject().getContextId() : ContextId.getContextIdFromClusterAndContext("default", state.projectId);
                    ILocalId localId = LocalId.getLocalId("WorkItem", state.id);
                    IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);
                    wi = (IWorkItem)getDataSvc().getInstance(objectId);
                    node = createStructureNode(getRootNode(), wi, state.isExternal, false, true);
                }

                if (node != null) {
                    // Only the first occurrence of a work item is placed; later ones are logged
                    // and ignored.
                    if (foundItems.add(node.getWorkItem())) {
                        IWorkItem oldParentWI = node.getParent().getWorkItem();
                        IModule.IStructureNode newParent = newParentState != null ? getStructureNodeOfWI(newParentState) : getRootNode();
                        // The node and its parent are marked dirty only when the parent work item
                        // actually changed, so an unchanged layout does not force work-item saves.
                        boolean makeDirty = !ObjectUtils.equalsWithNull(oldParentWI, newParent.getWorkItem());
                        ((StructureNodeStruct)newParent).addChild(node, false, makeDirty, false);
                        ((StructureNodeStruct)node).headingNumber = state.headingNumber;
                    } else {
                        reportDuplicate(node.getWorkItem());
                    }
                }
                // Set even for a duplicate, so a following level-down nests under the duplicate's
                // state.
                lastState = state;
                return true;
            }

            private void reportDuplicate(@NotNull IWorkItem wi) {
                log.error(String.format("Ignored duplicate Work Item reference %s in %s.", wi, Module.this));
            }

        };
        // Parse within the comments-only context when only comments were changed.
        if (Boolean.TRUE.equals(wereOnlyCommentsChanged)) {
            // The comments-only context stays open during parsing so that structures touched while
            // parsing are treated as part of the comment change.
            try (final WereOnlyCommentsChangedContext context = new WereOnlyCommentsChangedContext(changedComments)){
                ModulePageParser.getInstance().parsePage(handler, content, false);
            }
        } else {
            ModulePageParser.getInstance().parsePage(handler, content, false);
        }

        //remove nodes that are not in the home page content
        final List<StructureNodeStruct> nodesToRemove = new ArrayList<StructureNodeStruct>();
        // Collected before any removal so the traversal never walks a list that is being changed.
        // The root is also collected since its null work item is never found, but removeFromParent
        // does nothing for it and markWiChanged skips a null work item.
        getRootNode().accept(new IModule.IStructureNode.IVisitor() {
            public boolean visit(IModule.IStructureNode node) {
                if (!foundItems.contains(node.getWorkItem())) {
                    nodesToRemove.add((StructureNodeStruct)node);
                }
                return true;
            }
        });

        // Removed nodes are marked dirty and their work items saved right away so their changed
        // state is stored; external work items are left as they are.
        for (StructureNodeStruct node : nodesToRemove) {
            node.removeFromParent();
            node.dirty = true;
            if (!node.isExternal()) {
                markWiChanged(node);
            }
        }
    }

    public void initHomePageContent(Text content) {
        // Only a new module with no content gets the class-path template; a missing content
        // otherwise becomes empty HTML.
        if (!isPersisted() && content == null) {
            Reader r = new InputStreamReader(Module.class.getClassLoader().getResourceAsStream(DEFAULT_HOME_PAGE_SRC), Charset.forName("UTF-8"));
            StringBuilder buf = new StringBuilder();
            int c;
            try {
                // Read one character at a time as UTF-8; a read error is logged and whatever was
                // read so far is used.
                while ((c = r.read()) != -1) {
                    buf.append((char)c);
                }
            } catch (Exception e) {
                log.error("Unable to read resource " + DEFAULT_HOME_PAGE_SRC + ": " + e.getLocalizedMessage(), e);
            }
            String html = buf.toString();
            html = html.replace("$name$", EscapeChars.forHTMLTag(getTitleOrName()));
            content = Text.html(html);
        }
        if (content == null) {
            content = Text.html("");
        }
        // Stored through setValue directly, so the tree is not rebuilt from this content.
        setValue("homePageContent", content);
    }

    public void initOldStyleWiki(InputStream pageXmlStream) {
        // A new module creates page.xml, built from the class-path template when no stream is
        // given. A persisted module overwrites page.xml with the stream, and does nothing without
        // one.
        if (!isPersisted()) {
            if (pageXmlStream == null) {
                Document doc = null;
                try {
                    InputStreamReader isr = new InputStreamReader(Module.class.getClassLoader().getResourceAsStream(PAGE_XML_SRC), Charset.forName("UTF-8"));
                    doc = DOMHelper.parseDocument(isr);
                } catch (Exception ex) {
                    log.error("Cannot parse page.xml: ", ex);
                }
                if (doc != null) {
                    Element root = doc.getDocumentElement();
                    // The template is used only when its root element is wiki-page; otherwise the
                    // error is logged and no file is created.
                    if ("wiki-page".equals(root.getTagName())) {
                        IUser author = getAuthor();
                        String authorName;
                        // An unresolvable author is named by its id.
                        if (author.isUnresolvable()) {
                            authorName = author.getObjectId().getLocalId().getObjectName();	
                        } else {
                            authorName = author.getName();
                        }
                        replaceTextInChild(root, "author", "%AUTHOR%", authorName);
                        replaceTextInChild(root, "created", "%CREATED%", DateUtils.formatRFC2822DateTime(new Date()));

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // A failed write is logged and leaves pageXmlStream null, so no file is
                        // created.
                        boolean saved = false;
                        try {
                            DOMHelper.writeDocument(doc, baos);
                            saved = true;
                        } catch (Exception ex) {
                            log.error("Cannot save 'page.xml': ", ex);
                        }
                        if (saved) {
                            pageXmlStream = new ByteArrayInputStream(baos.toByteArray());
                        }
                    } else {
                        log.error("Expected root element 'wiki-page' but got: " + root.getTagName());	
                    }
                }
            }
            if (pageXmlStream != null) {
                ILocation loc = getHomePageXMLLocation(false);
                getRepositoryService().getConnection(loc).create(loc, pageXmlStream);
            }
        } else {
            // move data
            if (pageXmlStream != null) {
                ILocation loc = getHomePageXMLLocation(false);
                getRepositoryService().getConnection(loc).setContent(loc, pageXmlStream);
            }
        }
    }

    private ILocation getHomePageXMLLocation(boolean appendRevision) {
        // A persisted module uses page.xml beside its absolute location; a new one builds
        // MODULES_DIR_NEW/<name>/page.xml under the project location. The data revision is
        // attached only when asked for and known.
        ILocation loc = null;
        if (isPersisted()) {
            loc = getModuleAbsoluteLocation().removeRevision().getParentLocation().append(PAGE_XML); 
        }
        if (loc == null) {
            loc = CydeviaProperties.MODULES_DIR_NEW.append(getModuleName()).append(PAGE_XML);
            loc = getProject().getLocation().append(loc);
        }
        if (appendRevision && getDataRevision() != null) {
            loc = loc.setRevision(getDataRevision());
        }
        return loc;
    }

    /**
     * Replaces only the first child text node whose whole text equals match; for example
     * <author>%AUTHOR%</author> gets the author's name, while text around the placeholder prevents
     * any replacement.
     */
    private void replaceTextInChild(Element parent, String childTagName, String match, String value) {
        Element elem = DOMHelper.getContainedElement(parent, childTagName);
        if (elem != null) {
            NodeList nl = elem.getChildNodes();
            boolean replaced = false;
            for (int i = 0; !replaced && i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n.TEXT_NODE == n.getNodeType() && match.equals(((CharacterData)n).getData())) {
                    elem.replaceChild(n.getOwnerDocument().createTextNode(value), n);
                    replaced = true;
                }
            }
        } else {
            log.error("Cannot find element '" + parent.getTagName() + "/" + childTagName + "'");	
        }
    }

    public boolean areLinksFromParentToChild() {
        return Boolean.TRUE.equals(getValue("areLinksFromParentToChild"));
    }

    @Override
    public boolean containsWorkItem(IWorkItem item) {
        // Walks the whole tree on every call.
        return getContainedWorkItems().contains(item);
    }

    @Override
    public IWorkItem createWorkItem() {
        return createWorkItemInternal(true, null);
    }

    public IWorkItem createWorkItem(String type) {
        // Unlike createWorkItem(), a type must be given here.
        if (type == null) {
            throw new IllegalArgumentException("Type is null.");
        }
        return createWorkItemInternal(true, type);
    }

    public IWorkItem createUnreferencedWorkItem() {
        // Only old-style modules adopt the new item; in a document it stays unsaved and outside
        // the tree.
        return createWorkItemInternal(isOldStyleModule(), null);
    }

    IWorkItem createWorkItemInternal(boolean adopt, String type) {
        IWorkItem wi = internalCreateWorkItem();
        if (type != null) {
            wi.setEnumerationValue("type", type);
        }
        // The work item is saved before it is added under the root, so the markup refers to a
        // stored item.
        if (adopt) {
            wi.save();
            adoptWorkItem(wi);
        }
        return wi;
    }

    @NotNull
    public IWorkItem internalCreateWorkItem() {
        // The module value is set but nothing is saved; the caller decides whether to save and
        // adopt.
        IWorkItem wi = trackerService.createWorkItem(getProject());
        wi.setValue("module", this);
        return wi;
    }

    public void adoptWorkItem(@NotNull IWorkItem wi) {
        // Appends to the root, rewrites the HTML and reparses it.
        adoptWorkItemImpl(getRootNode(), wi, false, true);
    }

    public IModule.IStructureNode adoptWorkItemImpl(IModule.IStructureNode parent, IWorkItem wi, boolean isExternal, boolean restructureNodes) {
        return createStructureNode(parent, wi, isExternal, true, restructureNodes);
    }

    public List<ITypeOpt> getAllowedWITypes() {
        return (List<ITypeOpt>)getValue("allowedWITypes");
    }

    @Override
    public Object getValue(String key) {
        // For documents the allowed types come from the rendering layouts: each layout type is
        // resolved in the work item type enumeration, in layout order and without repeats. With no
        // layouts the stored value is used.
        if ("allowedWITypes".equals(key) && !isOldStyleModule()) {
            //when overriden, return always new-style allowedTypesWI
            List<IModule.IRenderingLayoutStruct> renderingLayouts = getRenderingLayouts();
            if (renderingLayouts != null) {
                List<ITypeOpt> types = new ArrayList<ITypeOpt>();
                for (IModule.IRenderingLayoutStruct renderingLayoutStruct : renderingLayouts) {
                    if (renderingLayoutStruct.getType() != null) {
                        IEnumOption typeOption = (IEnumOption)getDataSvc().getEnumerationForKey("WorkItem", "type", getContextId()).wrapOption(renderingLayoutStruct.getType());
                        if (!types.contains(typeOption)) {
                            types.add((ITypeOpt)typeOption);
                        }
                    }
                }
                return types;
            }
        }
        return super.getValue(key);
    }

    public List<IWorkItem> getContainedWorkItems() {
        // Pre-order, so parents come before their children; the root is left out by the null
        // check.
        final List<IWorkItem> result = new ArrayList<IWorkItem>();
        getRootNode().accept(new IModule.IStructureNode.IVisitor() {
            public boolean visit(IModule.IStructureNode node) {
                if (node.getWorkItem() != null) {
                    result.add(node.getWorkItem());
                }
                return true;
            }
        });
        return result;
    }

    @SuppressWarnings("unchecked")
    private IPObjectList getAllWorkItemsInternal() {
        // At a revision, the "workitems" folder beside the module location is listed at that
        // revision and each subfolder name is loaded as a work item id at that revision. Without a
        // revision the index is queried by document and project, sorted by id.
        String revision = getRevision();
        if (revision != null) {
            ILocation newLocRoot = ((ILocation)getValue("location")).getParentLocation().append("workitems").setRevision(revision);
            List<ILocation> subLocations = getRepositoryService().getReadOnlyConnection(newLocRoot).getSubLocations(newLocRoot, false);
            List<IPObject> pObjects = new ArrayList<IPObject>();
            for (ILocation location : subLocations) {
                String id = location.getLastComponent();
                IPObject ipObject = getDataSvc().getInstance(ObjectId.getCrossContextObjectId(getContextId(), LocalId.getLocalIdWithRevision("WorkItem", id, revision)));
                pObjects.add(ipObject);
            }
            return new PObjectList(getDataSvc(), pObjects);
        } else {
            String idPart = ModuleUtils.getModuleNameWithSpace(getLocalId());
            String query = "(document.id:\"" + idPart + "\" AND project.id:" + getProjectId() + ")";
            return trackerService.queryWorkItems(query, "id");
        }
    }

    public List<IWorkItem> getUnreferencedWorkItems() {
        // Old-style modules have none. For documents, the stored work items minus those in the
        // tree; List.remove drops one occurrence per tree node.
        if (isOldStyleModule()) {
            return Collections.emptyList();
        } else {
            final List<IWorkItem> result = new ArrayList<IWorkItem>(getAllWorkItemsInternal());
            getRootNode().accept(new IModule.IStructureNode.IVisitor() {
                public boolean visit(IModule.IStructureNode node) {
                    if (node.getWorkItem() != null) {
                        result.remove(node.getWorkItem());
                    }
                    return true;
                }
            });
            return result;
        }
    }

    @Override
    public void freezeExternalWorkItem(@NotNull IWorkItem externalWorkItem, @NotNull String revision) {
        // The external item is matched by id and project; an unknown one is rejected with
        // IllegalArgumentException.
        final IWorkItem originalExternalWorkItem = getOriginalExternalWorkItem(externalWorkItem);
        if (originalExternalWorkItem != null) {
            StructureNodeStruct workItemStruct = (StructureNodeStruct)getStructureNodeOfWI(originalExternalWorkItem);
            if (workItemStruct != null) {
                workItemStruct.updateWorkItemRevision(revision);
            } else {
                throw new IllegalArgumentException("There is not such external Work Item " + externalWorkItem.getUri() + " in Document");
            }
        } else {
            throw new IllegalArgumentException("There is not such external Work Item " + externalWorkItem.getUri() + " in Document");
        }
    }

    @Override
    public void unfreezeExternalWorkItem(@NotNull IWorkItem externalWorkItem) {
        // Same lookup as freezeExternalWorkItem; a null revision removes the frozen revision from
        // the markup.
        final IWorkItem originalExternalWorkItem = getOriginalExternalWorkItem(externalWorkItem);
        if (originalExternalWorkItem != null) {
            StructureNodeStruct workItemStruct = (StructureNodeStruct)getStructureNodeOfWI(originalExternalWorkItem);
            if (workItemStruct != null) {
                workItemStruct.updateWorkItemRevision(null);
            } else {
                throw new IllegalArgumentException("There is not such external Work Item " + externalWorkItem.getUri() + " in Document");
            }
        } else {
            throw new IllegalArgumentException("There is not such external Work Item " + externalWorkItem.getUri() + " in Document");
        }
    }

    @Override
    public void addExternalWorkItem(@NotNull IWorkItem externalWorkItem) {
        // Headings cannot be external.
        if (getHeadingWorkItemType().equals(externalWorkItem.getType())) {
            throw new IllegalStateException("Cannot add external Work Item of type Heading");
        }

        IPObjectList<IWorkItem> wisStoredWithinDocument = getAllWorkItemsInternal();
        // Rejected when a work item with the same id and project is stored in this document.
        for (IWorkItem workItem : wisStoredWithinDocument) {
            if (isReferenceOfWorkItem(externalWorkItem.getId(), externalWorkItem.getProjectId(), workItem)) {
                throw new IllegalStateException("There is already such Work Item in Document.");
            }
        }
        final IWorkItem originalExternalWorkItem = getOriginalExternalWorkItem(externalWorkItem);
        // Rejected as well when the item is already referenced as external; otherwise it is
        // appended under the root.
        if (originalExternalWorkItem == null) {
            adoptWorkItemImpl(getRootNode(), externalWorkItem, true, true);
        } else {
            throw new IllegalStateException("There is already such external Work Item in Document content.");
        }
    }

    @Nullable
    private IWorkItem getOriginalExternalWorkItem(@NotNull final IWorkItem externalWorkItem) {
        final String externalWIId = externalWorkItem.getId();
        final String externalWIProjectId = externalWorkItem.getProjectId();
        final IWorkItem[] result = new IWorkItem[1];
        getRootNode().accept(new IModule.IStructureNode.IVisitor() {
            public boolean visit(IModule.IStructureNode node) {
                if (node.isExternal() && node.getWorkItem() != null) {
                    IWorkItem workItem = node.getWorkItem();
                    if (isReferenceOfWorkItem(externalWIId, externalWIProjectId, workItem)) {
                        result[0] = workItem;
                        return false;
                    }
                }
                return true;
            }
        });
        return result[0];
    }

    private boolean isReferenceOfWorkItem(@Nullable final String workItemId, @Nullable final String workItemProjectId, @NotNull IWorkItem referencedWi) {
        // Null-aware comparison of both id and project id.
        if (ObjectUtils.equalsWithNull(workItemId, referencedWi.getId()) && ObjectUtils.equalsWithNull(workItemProjectId, referencedWi.getProjectId())) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public IWorkItem overwriteExternalWorkItem(@NotNull final IWorkItem externalWorkItem) {
        // Replaces an external reference with a new work item of this document: the copy gets the
        // same type, the normal fields, and the fields its rendering layout shows in the content.
        // It is saved, then the markup is pointed at it.
        final IWorkItem originalExternalWorkItem = getOriginalExternalWorkItem(externalWorkItem);
        if (originalExternalWorkItem != null) {
            IModulePageLayouter.IRenderingLayout renderingLayout = getRenderingLayout(originalExternalWorkItem);
            IWorkItem newWi = internalCreateWorkItem();
            newWi.setType(originalExternalWorkItem.getType());
            WorkItemUtils.updateNormalFieldsInBranchItem(originalExternalWorkItem, newWi, null);

            Set<String> contentRenderedFieldIds = trackerService.getModuleManager().getModulePageLayouter(renderingLayout.getLayouter()).getContentRenderedFieldIds(renderingLayout);

            originalExternalWorkItem.copyTo(newWi, contentRenderedFieldIds, null, false, null, null);
            newWi.save();
            StructureNodeStruct structureNode = (StructureNodeStruct)getStructureNodeOfWI(originalExternalWorkItem);
            if (structureNode != null) {
                structureNode.overwriteWorkItem(newWi);
            } else {
                throw new IllegalArgumentException("There is not such external Work Item " + externalWorkItem.getUri() + " in Document");
            }
            return newWi;
        } else {
            throw new IllegalArgumentException("There is not such external Work Item " + externalWorkItem.getUri() + " in Document");
        }
    }

    @NotNull
    private IModulePageLayouter.IRenderingLayout getRenderingLayout(@NotNull final IWorkItem workItem) {
        List<IModule.IRenderingLayoutStruct> renderingLayouts = getRenderingLayouts();
        int wiLayout = getWorkItemLayout(workItem);
        IModulePageLayouter.IRenderingLayout renderingLayout = null;
        if (wiLayout >= 0 && wiLayout < renderingLayouts.size()) {
            renderingLayout = renderingLayouts.get(wiLayout);
        } else {
            renderingLayout = DEFAULT_LAYOUT;
        }
        return renderingLayout;
    }

    private int getWorkItemLayout(@NotNull final IWorkItem workItem) {
        // Parses the HTML and reads the layout parameter of the first work-item state that
        // matches. The result is 0 when there is no match and is read with 0 as the getInt
        // default; headings are never checked, so a heading always gets 0.
        final int[] wiLayout = new int[1];
        Text homePageContent = getHomePageContent();
        if (homePageContent != null) {
            ModulePageParser.getInstance().parsePage(new ModulePageParser.IHandler() {

                @SuppressWarnings("unchecked")
                private boolean handle(ModulePageParser.State state) {
                    if (ModulePageModifier.isStateForWorkItem(state, workItem, Module.this)) {
                        String layout = (String)state.params.get("layout");
                        wiLayout[0] = ObjectHelper.getInt(layout, 0);
                        // Returning false stops the parse at the first match.
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean workItem(ModulePageParser.State state) {
                    return handle(state);
                }

                @Override
                public boolean levelUp(int c, int level) {
                    return true;
                }

                @Override
                public boolean levelDown(int c, int level) {
                    return true;
                }

                @Override
                public boolean heading(ModulePageParser.State state) {
                    return true;
                }
            }, homePageContent.getContent(), false);
        }
        return wiLayout[0];
    }

    @Override
    @NotNull
    public List<IWorkItem> getExternalWorkItems() {
        final List<IWorkItem> result = new ArrayList<IWorkItem>();
        getRootNode().accept(new IModule.IStructureNode.IVisitor() {
            public boolean visit(IModule.IStructureNode node) {
                if (node.isExternal() && node.getWorkItem() != null) {
                    result.add(node.getWorkItem());
                }
                return true;
            }
        });
        return result;
    }

    public List<IWorkItem> getAllWorkItems() {
        // Tree items first, then for documents the stored items not in the tree.
        List<IWorkItem> result = getContainedWorkItems();
        if (!isOldStyleModule()) {
            result.addAll(getUnreferencedWorkItems());
        }
        return result;
    }

    public ILocation getModuleLocation() {
        return (ILocation)getValue("moduleLocation");
    }

    public ILocation getModuleAbsoluteLocation() {
        return (ILocation)getValue("moduleAbsoluteLocation");
    }

    public String getModuleName() {
        return isPersisted() ? getLocalId().getObjectName() : (String)getValue("moduleName");
    }

    public IUser getAuthor() {
        return (IUser)getValue("author");
    }

    public Date getCreated() {
        return (Date)getValue("created");
    }

    public Date getUpdated() {
        return (Date) getValue("updated");
    }

    @Override
    public IUser getUpdatedBy() {
        return (IUser) getValue("updatedBy");
    }

    public IModule.IStructureNode getRootNode() {
        // Outline numbers are assigned once, when the root has none yet, without marking work
        // items changed.
        IModule.IStructureNode root = getRootNodeInternal();

        boolean reality = root.getOutlineNumber() != null; //to ensure that outline numbers have been assigned
        if (!reality) {
            assignOutlineNumbers(root, false);
        }

        // Only with the system property flag, for an old-style module at the current revision:
        // indexed work items missing from the tree are appended under the root on each call.
        if (fixDPP7256 && isOldStyleModule() && getRevision() == null) {
            final IModuleManager mm = trackerService.getModuleManager();
            final IDataService dataSvc = getDataSvc();
            IPObjectList list = dataSvc.searchInstances("WorkItem", mm.getModuleWorkItemsQuery(getProject(), getModuleLocation()), null);
            Set<IWorkItem> indexed = new HashSet<>(list);
            Set<IWorkItem> contained = new HashSet<>(indexed.size());
            collectAllContainedWIs(root, contained);
            indexed.removeAll(contained);
            for (IWorkItem wi : indexed) {
                createStructureNode(root, wi);
            }
            return root;
        }

        return root;
    }

    private IModule.IStructureNode getRootNodeInternal() {
        // The root is created lazily with no work item; storing it through setValue also sets the
        // comments-only state to FALSE.
        IModule.IStructureNode root = (IModule.IStructureNode)getValue("rootNode");
        if (root == null) {
            setValue("rootNode", root = createStructureNode(null, null));
        }
        return root;
    }

    private void collectAllContainedWIs(IModule.IStructureNode node, Set<IWorkItem> wis) {
        wis.add(node.getWorkItem());
        for (IModule.IStructureNode child : node.getChildren()) {
            collectAllContainedWIs(child, wis);
        }
    }

    public ILinkRoleOpt getStructureLinkRole() {
        return (ILinkRoleOpt)getValue("structureLinkRole");
    }

    private IModule.IStructureNode getStructureNodeOfWI(ModulePageParser.State state) {
        if (state == null) {
            return null;
        }
        return getStructureNodeOfWI(state.projectId, state.id);
    }

    @Nullable
    private IModule.IStructureNode getStructureNodeOfWI(String projectId, @Nullable String id) {
        if (id == null) {
            return null;
        }

        if (workItemNodeMap == null) {
            workItemNodeMap = new ModuleReferenceCache<IModule.IStructureNode>(this.getProjectId());
            final IModule.IStructureNode rootNode = getRootNode();
            rootNode.accept(new IModule.IStructureNode.IVisitor() {
                @Override
                public boolean visit(IModule.IStructureNode node) {
                    IWorkItem workItem = node.getWorkItem();

                    if (node != rootNode) {
                        putIntoWorkItemNodeMap(workItem, node);
                    }
                    return true;
                }
            });
        }
        return workItemNodeMap.get(projectId, id);
    }

    @Nullable
    public IModule.IStructureNode getStructureNodeOfWI(@Nullable IWorkItem workitem) {
        if (workitem == null) {
            return null;
        }
        // Looks up by the work item's context name and local object name.
        return getStructureNodeOfWI(workitem.getContextId().getContextName(), workitem.getLocalId().getObjectName());
    }

    public IWorkItem getWorkItem(String id) {
        IModule.IStructureNode node = getStructureNodeOfWI(null, id);
        // External work items are not returned by this overload, only by getWorkItem(projectId,
        // id).
        return node != null && !node.isExternal() ? node.getWorkItem() : null;
    }

    @Override
    public IWorkItem getWorkItem(String projectId, String id) {
        IModule.IStructureNode node = getStructureNodeOfWI(projectId, id);
        return node != null ? node.getWorkItem() : null;
    }

    IModule.IStructureNode createStructureNode(IModule.IStructureNode parent, IWorkItem workitem) {
        // The default updates the HTML and reparses it.
        return createStructureNode(parent, workitem, false, true, true);
    }

    private IModule.IStructureNode createStructureNode(IModule.IStructureNode parent, IWorkItem workitem, boolean isExternal, boolean updateHomePage, boolean restructureNodes) {
        // The node is created as a "ModuleStructureNode" struct owned by this module; the external
        // flag is stored only for a node with a work item. Without a parent the node stays
        // detached, which is how the root is made.
        IModule.IStructureNode node = (IModule.IStructureNode)getDataSvc().createStructureForTypeId(this, "ModuleStructureNode", new HashMap<String, Object>());
        if (workitem != null) {
            node.setValue("workItem", workitem);
            node.setValue("external", isExternal);
        }
        if (parent != null) {
            StructureNodeStruct sparent = (StructureNodeStruct)parent;
            sparent.addChild(node, updateHomePage, true, restructureNodes);
        }
        return node;
    }

    public void removeWorkItem(@NotNull IWorkItem item) {
        // Deletes the work item only when it belongs to this module; otherwise only its reference
        // is removed.
        if (!equals(item.getModule())) {
            removeWorkItem(item, false, true);
        } else {
            removeWorkItem(item, true, true);
        }
    }

    private Set<IWorkItem> removeWorkItem(IWorkItem item, boolean delete, boolean updateHomePage) {
        Set<IWorkItem> otherWIs = new HashSet<IWorkItem>();
        // Null and unresolvable work items are ignored. The returned set holds the parent's and
        // children's work items touched by the removal.
        if (item == null || item.isUnresolvable()) {
            return otherWIs;
        }
        if (updateHomePage) {
            updateHomePageForRemovedWI(item, otherWIs);
        }
        if (delete) {
            deleteRemovedWorkItem(item);
        }
        return otherWIs;
    }

    protected void updateHomePageForRemovedWI(IWorkItem item, Set<IWorkItem> otherWIs) {
        // The node's children are appended to its parent, the node is detached, and for documents
        // the item markup is removed. The removal is applied to the content captured on entry,
        // that result replaces the content set by the addChild calls, and the reparse rebuilds the
        // tree from it.
        boolean isDocument = !isOldStyleModule();
        Text originalHomePageContent = isDocument ? getHomePageContent() : null;
        IModule.IStructureNode node = getStructureNodeOfWI(item);

        if (node == null) {
            return;
        }
        IModule.IStructureNode parent = node.getParent();
        // The root contributes null here; moveOutWithReport drops it.
        otherWIs.add(parent.getWorkItem());

        List<IModule.IStructureNode> children = new ArrayList<IModule.IStructureNode>(node.getChildren());
        for (IModule.IStructureNode child : children) {
            otherWIs.add(child.getWorkItem());
            parent.addChild(child);
        }
        ((StructureNodeStruct)node).removeFromParent();
        if (isDocument) {
            Text homePageContent = ModulePageModifier.removeItem(originalHomePageContent, item, this);
            setHomePageContent(homePageContent);
        }
    }

    protected void deleteRemovedWorkItem(IWorkItem item) {
        // A persisted but unresolved work item gets a synthetic data object with a computed
        // location so delete can reach its files. A layouter location p/q/r/f becomes p/q/<id>/f
        // under the project location.
        if (!item.isResolved() && item.isPersisted()) {
            SubterraURI wiuri = item.getUri();
            IDocumentPersistenceModule dpm = trackerService.getDocumentsManager().getDocumentPersistenceModule();
            IDocumentLayouter layouter = dpm.getDocumentLayouter();
            IObjectResolver resolver = dpm.getPersistenceEngine().getObjectResolver();
            IDataObject dao = new DataObject(wiuri, getDataSvc().getPrototype("WorkItem").getUri());
            dao.setValue("project", getProject().getUri());
            dao.setValue("module", getUri());
            ILocation loc = layouter.getLocationForNewObject(layouter.getDocumentStorageForNewObject(dao), dao);

            String wiid = resolver.getObjectIdForSubterraURI(wiuri).getLocalId().getObjectName();
            String last = loc.getLastComponent();
            loc = getProject().getLocation().append(loc.getParentLocation().getParentLocation().append(wiid).append(last));
            dao.setValue("location", loc);
            ((PObject)item).setDao(dao);
        }
        item.delete();
    }

    public void delete() {
        // The persistence policy check runs before any change. Referring derived and branched
        // modules are cleared, every non-external work item is deleted without touching the HTML,
        // then the module object and its folder are removed.
        getDataSvc().getPersistencePolicy().checkCanDeleteInstance(this);

        updateReferringModules(null);
        final Set<IWorkItem> wis = new LinkedHashSet<IWorkItem>();
        getRootNode().accept(new IModule.IStructureNode.IVisitor() {
            public boolean visit(IModule.IStructureNode node) {
                if (!node.isExternal()) { // external work items are not deleted
                    wis.add(node.getWorkItem());
                }
                return true;
            }
        });
        IRepositoryService repoService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        ILocation loc = (ILocation)getValue("location");
        IRepositoryConnection con = repoService.getConnection(loc);

        // The location cache context, primed with a recursive listing, serves the many location
        // lookups of the deletions below.
        try (LocationCacheContext context = new LocationCacheContext(null, false);) {
            // Preloads the sub-locations into the location cache.
            con.getSubLocations(loc.getParentLocation(), true);

            for (IWorkItem wi : wis) {
                removeWorkItem(wi, true, false);
            }
            getDataSvc().delete(this);
            con.delete(loc.getParentLocation());
        }
    }

    private void updateReferringModules(IModule source) {
        updateDerivedModules(source);
        updateBranchedModules(source);
    }

    private void updateDerivedModules(IModule source) {
        // Each resolvable derived module is pointed at source. One pinned to a revision gets
        // source's versioned instance at that revision, and a null source clears the link. Each
        // derived module is saved.
        IPObjectList derivedModules = getDerivedModules();
        int s = derivedModules.size();
        for (int i = 0; i < s; i++) {
            IModule derived = (IModule)derivedModules.get(i);
            if (!derived.isUnresolvable()) {
                IModule newDerivedFrom = source;
                String derivedFromRevision = derived.getDerivedFrom().getRevision();
                if (derivedFromRevision != null && source != null) {
                    newDerivedFrom = (IModule)getDataSvc().getVersionedInstance(source.getObjectId(), derivedFromRevision);
                }
                derived.setDerivedFrom(newDerivedFrom);
                derived.save();
            }
        }
    }

    private void updateBranchedModules(IModule source) {
        // Same retargeting as updateDerivedModules, for modules branched from this one.
        IPObjectList branchedModules = getBranchedModules();
        int s = branchedModules.size();
        for (int i = 0; i < s; i++) {
            IModule branched = (IModule)branchedModules.get(i);
            if (!branched.isUnresolvable()) {
                IModule newBranchedFrom = source;
                String branchedFromRevision = branched.getBranchedFrom().getRevision();
                if (branchedFromRevision != null && source != null) {
                    newBranchedFrom = (IModule)getDataSvc().getVersionedInstance(source.getObjectId(), branchedFromRevision);
                }
                branched.setBranchedFrom(newBranchedFrom);
                branched.save();
            }
        }

    }

    public void moveIn(Collection<IWorkItem> wis) {
        moveIn(wis, (String)null);
    }

    public void moveIn(Collection<IWorkItem> wis, String sort) {
        moveInWithReport(wis, sort);
    }

    /**
     * Moves work items and their linked child subtrees into this document. The whole reachable set
     * is collected first so extra structure parents can be relinked; each input item is prepared
     * and snapshotted as a SimpleNode; only snapshots not contained in another are copied; source
     * modules are saved once; children are sorted if asked.
     */
    public IModule.IMoveReport moveInWithReport(Collection<IWorkItem> wis, String sort) {
        MoveReport report = new MoveReport();
        List<IModule.IStructureNode> movedRoots = new ArrayList<IModule.IStructureNode>(wis.size());
        IDocumentsManager docMan = trackerService.getDocumentsManager();
        ILinkRoleOpt targetLinkRole = getStructureLinkRole();

        Set<IWorkItem> allWIs = new LinkedHashSet<IWorkItem>();
        collectAllWisInTree(wis, targetLinkRole, getAllowedWITypes(), docMan, allWIs);
        // Only one parent link of the structure role inside the moved set is kept per work item;
        // this may commit the running transaction.
        fixMultipleParents(allWIs, targetLinkRole);
        
        // Rebuilt below from the snapshots and used for sorting.
        allWIs = new HashSet<IWorkItem>();
        Set<IWorkItem> allChildren = new HashSet<IWorkItem>();
        List<SimpleNode> rootNodes = new ArrayList<SimpleNode>(wis.size());
        ILocation newLocRoot = ((ILocation)getValue("location")).getParentLocation().append("workitems");

        IRepositoryService repoService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        IRepositoryConnection con = repoService.getConnection(newLocRoot);
        // The document's "workitems" folder is created if missing, since work item folders are
        // moved into it.
        if (!con.exists(newLocRoot)) {
            con.makeFolders(newLocRoot);
        }
        // One instance per source module URI, so all edits to a source module pile up on one
        // object that is saved once.
        HashMap<SubterraURI, IModule> moduleMap = new LinkedHashMap<>();
        for (IWorkItem wi : wis) {
            IModule srcModule = null;
            IModule wiModule = wi.getModule();
            if (wiModule != null) {
                if (!moduleMap.containsKey(wiModule.getUri())) {
                    moduleMap.put(wiModule.getUri(), wiModule);
                }
                srcModule = moduleMap.get(wiModule.getUri());
            }

            // Descriptions are cleaned for documents before anything else.
            if (!isOldStyleModule()) {
                wi.setDescription(HTMLCleaner.cleanWiDesc(wi.getDescription(), true));
                wi.save();
            }

            // Items already in this module are dropped without being reported.
            if (equals(srcModule)) {
                wi.forget();
                continue;
            }

            if (srcModule != null) {
                //copy attachments
                IPObjectList attachments = wi.getAllAttachmentsContainedByDescription();
                Map<IAttachmentId, IAttachmentId> attIdMap = new HashMap<>();
                for (Object object : attachments) {
                    if (object instanceof ModuleAttachment) {
                        ModuleAttachment attachment = (ModuleAttachment) object;
                        Attachment newAtt = (Attachment)wi.createAttachment(attachment.getFileName(), attachment.getTitle(), null);
                        ModuleAttachment.copyToWIAttachment(attachment, newAtt);
                        newAtt.save();
                        attIdMap.put(attachment.getAttachmentId(), newAtt.getAttachmentId());
                    }
                }
                if (wi.getDescription() != null) {
                    wi.setDescription(WorkItemUtils.updateAttachmentReferences(wi.getDescription(), attIdMap));
                }
                wi.save();
            }

            // Forgotten so the next read sees the saved state.
            wi.forget();

            // Document objects are not moved and are reported as skipped.
            if (docMan.isDocumentObject(wi)) {
                report.skippedWorkItems.add(wi);
                continue;
            }

            SimpleNode srcNode = null;
            if (srcModule != null) {
                IModule.IStructureNode sn = srcModule.getStructureNodeOfWI(wi);
                if (sn != null) {
                    srcNode = new SimpleNode(sn, srcModule);	
                } else {
                    // A node missing from an old-style source is only logged, so that item is not
                    // moved; a document source falls back to the link-built snapshot.
                    if (srcModule.isOldStyleModule()) {
                        log.error("DPP-10483: Cannot get structure node of WI '" + wi.getId() + "' from module " + srcModule);
                    } else {
                        srcNode = new SimpleNode(wi, targetLinkRole, getAllowedWITypes(), docMan, report);
                    }
                }
            } else {
                srcNode = new SimpleNode(wi, targetLinkRole, getAllowedWITypes(), docMan, report);
            }

            if (srcNode != null) {
                rootNodes.add(srcNode);
                // allChildren gets every snapshot member except the snapshot's own root.
                Set<IWorkItem> allWIsOfNode = new HashSet<IWorkItem>(srcNode.getAllWIs());
                allWIs.addAll(allWIsOfNode);
                allWIsOfNode.remove(wi);
                allChildren.addAll(allWIsOfNode);
            }
        }

        IModule.IStructureNode root = getRootNode();

        // The REUSE context is open across all moves and source saves.
        try (ModuleReuseDeleteContext moduleReuseDeleteContext = new ModuleReuseDeleteContext(ModuleReuseDeleteContext.ModuleAction.REUSE);) {
            Set<IModule> modulesToSave = new HashSet<IModule>();
            Set<ILocation> alreadyMoved = new HashSet<ILocation>();
            for (SimpleNode srcNode : rootNodes) {
                // A root that is also a child in another snapshot is moved with that subtree
                // instead: when B links as a child of A and both are moved, only A is copied and B
                // comes along.
                if (!allChildren.contains(srcNode.getWorkItem())) {
                    setNotOnlyCommentsChanged();
                    IModule.IStructureNode movedRoot = copyStructure(targetLinkRole, srcNode, root, newLocRoot, con, alreadyMoved);
                    movedRoots.add(movedRoot);
                    modulesToSave.add(srcNode.getSrcModule());
                    // Saved after each root so the next root's links resolve against the stored
                    // tree.
                    save(false);
                }
            }
            // Link-built snapshots have no source module.
            modulesToSave.remove(null);
            for (IModule mod : modulesToSave) {
                mod.save();
            }
        }

        // Children moved along that were not requested.
        report.additionalMovedWorkItems.addAll(allChildren);
        report.additionalMovedWorkItems.removeAll(wis);
        if (sort != null) {
            sortChildren(allWIs, movedRoots, sort);
            save(false);
        }
        return report;
    }

    /**
     * Depth-first; children already collected are removed before recursing, so cycles end and each
     * work item is visited once.
     */
    private void collectAllWisInTree(Collection<IWorkItem> wis, ILinkRoleOpt linkRole, List<ITypeOpt> allowedWITypes, IDocumentsManager docMan, Set<IWorkItem> allWis) {
        for (IWorkItem wi : wis) {
            allWis.add(wi);
            Set<IWorkItem> children = getChildren(wi, linkRole, allowedWITypes, docMan, null);
            children.removeAll(allWis);
            allWis.addAll(children);
            collectAllWisInTree(children, linkRole, allowedWITypes, docMan, allWis);
        }
    }

    /**
     * Children are items linking back to wi with linkRole whose type is in allowedWITypes; both
     * arguments are dereferenced, so neither may be null. Document objects are left out and
     * reported when a report is given.
     */
    private static Set<IWorkItem> getChildren(IWorkItem wi, ILinkRoleOpt linkRole, List<ITypeOpt> allowedWITypes, IDocumentsManager docMan, MoveReport report) {
        Set<IWorkItem> children = new LinkedHashSet<IWorkItem>();
        Collection<ILinkedWorkItemStruct> linkedChildren = new ArrayList<ILinkedWorkItemStruct>(wi.getLinkedWorkItemsStructsBack());
        for (ILinkedWorkItemStruct lwis : linkedChildren) {
            if (linkRole.equals(lwis.getLinkRole())) {
                IWorkItem linked = lwis.getLinkedItem();
                if (allowedWITypes.contains(linked.getType())) {
                    if (docMan.isDocumentObject(linked)) {
                        if (report != null) {
                            report.skippedChildWorkItems.add(linked);
                        }
                    } else {
                        children.add(linked);
                    }
                }
            }
        }
        return children;
    }

    private void fixMultipleParents(Set<IWorkItem> allWis, ILinkRoleOpt targetLinkRole) {
        // every further parent link of the structure role is changed to a substitute link role
        ILinkRoleOpt subst = null;
        for (IWorkItem wi : allWis) {
            Collection<ILinkedWorkItemStruct> linkedParents = new ArrayList<ILinkedWorkItemStruct>(wi.getLinkedWorkItemsStructsDirect());
            boolean parentFound = false;
            for (ILinkedWorkItemStruct parentLink : linkedParents) {
                ILinkRoleOpt role = parentLink.getLinkRole();
                IWorkItem linkedItem = parentLink.getLinkedItem();
                if (!role.equals(targetLinkRole) || !allWis.contains(linkedItem)) {
                    continue;
                }
                if (parentFound) {
                    // The substitute role is looked up once; when none exists the extra links are
                    // left unchanged.
                    if (subst == null) {
                        subst = getSubstLinkRole(role);
                    }
                    if (subst == null) {
                        continue;
                    }
                    wi.removeLinkedItem(linkedItem, role);
                    wi.addLinkedItem(linkedItem, subst, null, parentLink.isSuspect());
                    String title = Localization.getString("dialog.moveWorkItems.label.wiLinkChangedDuringMoveComment", new String[]{linkedItem.getId(), subst.getName(), getModuleName()});
                    IComment comment = wi.createComment(Text.plain(""), title, null);
                    comment.save();
                    wi.save();
                } else {
                    parentFound = true;
                }
            }
        }
        // After any relinking, an open transaction is committed and a new one begun, so the
        // changed links are stored before the move.
        if (subst != null) {
            ITransactionService txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
            if (txService.txExists()) {
                try {
                    txService.commitTx();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                txService.beginTx();
            }
        }
    }

    private ILinkRoleOpt getSubstLinkRole(ILinkRoleOpt notThisRole) {
        // Picks the first default option other than notThisRole; failing that the "relates_to"
        // option; failing that the first option of the whole enumeration.
        ILinkRoleOpt subst = null;
        IEnumeration linkTypes = getDataSvc().getEnumerationForEnumId(TypeFactory.getInstance().getEnumType(notThisRole.getEnumId()), getContextId());
        ILinkRoleOpt relatesTo = null;
        List<ILinkRoleOpt> allOptions = linkTypes.getAllOptions();
        for (ILinkRoleOpt type : allOptions) {
            if (notThisRole.equals(type)) {
                continue;
            }
            if (type.isDefault()) {
                subst = type;
                break;
            }
            if ("relates_to".equals(type.getId())) {
                relatesTo = type;
            }
        }
        if (subst == null) {
            if (relatesTo != null) {
                subst = relatesTo;
            } else {
                subst = CollectionsUtil.getFirst(allOptions);
            }
        }
        return subst;
    }

    private void sortChildren(Collection<IWorkItem> wis, Collection<IModule.IStructureNode> rootNodes, String sort) {
        // Sorting is by the search order of the given work items. Each node's children are
        // re-appended in that order through addChild, which rewrites and reparses the HTML for
        // each child.
        List<IWorkItem> sorted = sortWorkItems(wis, sort);
        final Comparator<IModule.IStructureNode> comparator = new SortComparator(sorted);
        IModule.IStructureNode.IVisitor visitor = new IModule.IStructureNode.IVisitor() {
            @Override
            public boolean visit(IModule.IStructureNode t) {
                List<IModule.IStructureNode> children = new ArrayList<IModule.IStructureNode>(t.getChildren());
                Collections.sort(children, comparator);
                for (IModule.IStructureNode child : children) {
                    t.addChild(child);
                }
                return true;
            }
        };
        for (IModule.IStructureNode node : rootNodes) {
            node.accept(visitor);
        }
    }

    private List<IWorkItem> sortWorkItems(Collection<IWorkItem> wis, String sort) {
        List<IWorkItem> result = new ArrayList<IWorkItem>();
        // A single item is returned as is. Several give a query such as id:("P/1" OR "P/2") run
        // with the sort string, and none gives an empty list.
        if (wis.size() == 1) {
            result.add(wis.iterator().next());
        } else if (wis.size() > 1) {
            StringBuilder builder = new StringBuilder(wis.size() * 30);
            builder.append("id:(");
            boolean first = true;
            for (IWorkItem wi : wis) {
                if (first) {
                    first = false;
                } else {
                    builder.append(" OR ");
                }
                builder.append('"');
                builder.append(wi.getContextId().getContextName());
                builder.append('/');
                builder.append(wi.getLocalId().getObjectName());
                builder.append('"');
            }
            builder.append(')');
            result.addAll(getDataSvc().searchInstances("WorkItem", builder.toString(), sort));
        } else {
            return result;
        }
        return result;
    }

    private IModule.IStructureNode copyStructure(ILinkRoleOpt targetLinkRole, SimpleNode srcParent, IModule.IStructureNode targetParent, ILocation newLocRoot, IRepositoryConnection con, Set<ILocation> alreadyMoved) {
        // Moves one snapshot node and its subtree: the item's markup is removed from a document
        // source, links are adjusted, its folder is moved into this document once, and a node is
        // created under the chosen parent.
        ILinkRoleOpt srcLinkRole = srcParent.getSrcLinkRole();
        IWorkItem wi = srcParent.getWorkItem();
        IModule srcModule = srcParent.srcModule;

        if (srcModule != null && !srcModule.isOldStyleModule()) {
            Text homePageContent = ModulePageModifier.removeItem((Text)srcModule.getValue("homePageContent"), wi, this);
            srcModule.setValue("homePageContent", (Object)homePageContent);
        }

        Iterator i = wi.getLinkedWorkItemsStructsDirect().iterator();
        while (i.hasNext()) {
            ILinkedWorkItemStruct lwis = (ILinkedWorkItemStruct)i.next();
            IWorkItem linked = lwis.getLinkedItem();
            ILinkRoleOpt role = lwis.getLinkRole();
            // A structure-role link to an item already in this tree makes that node the parent,
            // the last such link winning; a structure-role link to anything else is dropped, as is
            // any link of the source module's role.
            if (equals(role, targetLinkRole)) {
                IModule.IStructureNode potentialParent = getStructureNodeOfWI(linked);
                if (potentialParent != null) {
                    targetParent = potentialParent;
                } else {
                    i.remove();
                }
            } else if (role.equals(srcLinkRole)) {
                i.remove();
            }
        }
        wi.save();
        ILocation loc = wi.getLocation().getParentLocation();
        final IModule.IStructureNode targetChild;
        // A folder moved earlier is not moved again; the existing node is reused instead.
        if (!alreadyMoved.contains(loc)) {
            con.move(loc, newLocRoot.append(loc.getLastComponent()), false);
            alreadyMoved.add(loc);
            targetChild = createStructureNode(targetParent, wi);
        } else {
            targetChild = getStructureNodeOfWI(wi);
        }

        for (SimpleNode srcChild : srcParent.getChildren()) {
            copyStructure(targetLinkRole, srcChild, targetChild, newLocRoot, con, alreadyMoved);
        }
        // The snapshot's source node is detached after its children have been copied.
        srcParent.removeFromParent();
        return targetChild;
    }

    private boolean equals(ILinkRoleOpt role1, ILinkRoleOpt role2) {
        // Compares enumeration id and option id rather than the option objects.
        if (role1.getEnumId().equals(role2.getEnumId())) {
            if (role1.getId().equals(role2.getId())) {
                return true;
            }
        }
        return false;
    }

    private void collectChildren(IModule.IStructureNode node, Set<IWorkItem> wis) {
        // The node's own work item is included.
        wis.add(node.getWorkItem());
        for (IModule.IStructureNode child : node.getChildren()) {
            collectChildren(child, wis);
        }
    }

    public void moveOut(Collection<IWorkItem> wis) {
        moveOutWithReport(wis);
    }

    /**
     * Moves work items of this module and their subtrees out of the document. Items of other
     * modules are reported as skipped. For each moved item, attachments are copied, the reference
     * is removed without deleting, a project-level location is computed by the layouter and its
     * folder moved there; the module is saved at the end.
     */
    public IModule.IMoveReport moveOutWithReport(Collection<IWorkItem> wis) {
        MoveReport report = new MoveReport();
        Set<IWorkItem> wisToMove = new HashSet<IWorkItem>();
        for (IWorkItem wi : wis) {
            IModule module = wi.getModule();
            // The module is read before forgetting, so later reads reload the work item.
            wi.forget();
            if (!equals(module)) {
                report.skippedWorkItems.add(wi);
            } else {
                wisToMove.add(wi);
                IModule.IStructureNode node = getStructureNodeOfWI(wi);
                if (node != null) {
                    collectChildren(node, wisToMove);
                }
            }
        }
        // Drops the root's null work item added by collectChildren.
        wisToMove.remove(null);
        report.additionalMovedWorkItems.addAll(wisToMove);
        report.additionalMovedWorkItems.removeAll(wis);
        if (!wisToMove.isEmpty()) {
            setNotOnlyCommentsChanged();
        }
        Set<IWorkItem> alreadyMovedWIs = new HashSet<IWorkItem>();
        for (IWorkItem wi : wisToMove) {
            if (alreadyMovedWIs.add(wi)) {
                // Subtree members that belong to another module, such as external items, stay
                // where they are.
                if (!equals(wi.getModule())) {
                    continue;
                }
                IDataObject daowi = ((PObject)wi).getData();
                daowi.setValue(WI_KEY_SERIALIZE_LWIS, true);
                wi.markChanged();
                if (equals(wi.getModule())) {
                    //copy attachments
                    IPObjectList attachments = wi.getAllAttachmentsContainedByDescription();
                    Map<IAttachmentId, IAttachmentId> attIdMap = new HashMap<>();
                    for (Object object : attachments) {
                        if (object instanceof ModuleAttachment) {
                            ModuleAttachment attachment = (ModuleAttachment) object;
                            // copy
                            Attachment newAtt = (Attachment)wi.createAttachment(attachment.getFileName(), attachment.getTitle(), null);
                            ModuleAttachment.copyToWIAttachment(attachment, newAtt);
                            newAtt.save();
                            attIdMap.put(attachment.getAttachmentId(), newAtt.getAttachmentId());
                        }
                    }
                    if (wi.getDescription() != null) {
                        // Marking more than a comment change keeps the description update out of
                        // the comments-only path.
                        if (wi instanceof WorkItem) {
                            ((WorkItem)wi).setNotOnlyCommentsChanged();
                        }
                        wi.setDescription(WorkItemUtils.updateAttachmentReferences(wi.getDescription(), attIdMap));
                    }
                }
                wi.save();
                // Removes the node and its markup but keeps the work item.
                Set<IWorkItem> otherWIs = removeWorkItem(wi, false, true);
                otherWIs.remove(null);
                IDocumentsManager docman = trackerService.getDocumentsManager();
                ILocation wiLoc = wi.getLocation();
                IDocumentLayouter layouter = docman.getDocumentPersistenceModule().getDocumentLayouter();
                IDocumentStorage docstor = docman.getDocumentStorage(wiLoc);
                IDataObject dao = ((PObject)wi).getData();
                // Clearing location and module makes the layouter compute a location outside the
                // document.
                dao.setValue("location", null);
                dao.setValue("module", null);
                ILocation newLoc = layouter.getLocationForNewObject(docstor, dao);
                // The work item path is built two levels above the layouter's suggestion.
                newLoc = XMLStructuredDocument.createWIPath(newLoc.getParentLocation().getParentLocation(), wi.getLocalId().getObjectName());
                ILocation projectLoc = getProject().getLocation();
                newLoc = projectLoc.append(newLoc);
                IRepositoryService repoService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
                IRepositoryConnection con = repoService.getConnection(newLoc);
                if (!con.exists(newLoc.getParentLocation())) {
                    con.makeFolders(newLoc.getParentLocation());
                }
                con.move(wiLoc.getParentLocation(), newLoc, false);
            }
        }
        // A full save, so dirty nodes' work items are saved too.
        save();
        return report;
    }

    public IModule getDerivedFrom() {
        return (IModule) getValue("derivedFrom");
    }

    public void setDerivedFrom(IModule source) {
        setValue("derivedFrom", source);
    }

    public Collection<String> getDerivedFields() {
        return (Collection<String>) getValue("derivedFields");
    }

    public void setDerivedFields(Collection<String> fields) {
        // Refills the existing collection in place; passing that same collection would clear it
        // before copying.
        getDerivedFields().clear();
        getDerivedFields().addAll(fields);
    }

    public ILinkRoleOpt getDerivedFromLinkRole() {
        return (ILinkRoleOpt) getValue("derivedFromLinkRole");
    }

    public void setDerivedFromLinkRole(ILinkRoleOpt role) {
        setValue("derivedFromLinkRole", role);
    }

    public void updateDerivedModuleWith(@Nullable String revision, @Nullable Set<String> convertedCopiedCustomFields, boolean autoSuspect) {
        // Copied custom fields converted by the command are added to the caller's set when one is
        // given.
        UpdateDerivedModuleCommand command = UpdateDerivedModuleCommand.create().toRevision(revision).withAutoSuspect(autoSuspect).forModule(this);
        command.execute();

        if (convertedCopiedCustomFields != null) {
            convertedCopiedCustomFields.addAll(command.getConvertedCopiedCustomFields());
        }
    }

    public boolean usesOutlineNumbering() {
        return Boolean.TRUE.equals(getValue("usesOutlineNumbering"));
    }

    public void setUsesOutlineNumbering(boolean uses) {
        setValue("usesOutlineNumbering", uses);
        // Turning numbering off also drops its definition.
        if (!uses) {
            setValue("outlineNumbering", null);
        }
    }

    /**
     * A definition created when none is stored; it attaches itself to the module on its first
     * change.
     */
    private OutlineNumberingDefStruct detachedOutlineNumbering;

    @NotNull
    public IOutlineNumberingDef getOutlineNumbering() {
        // Never null: callers may read a prefix or set one without first checking whether a
        // definition is stored.
        IOutlineNumberingDef outlineNumbering = (IOutlineNumberingDef)getValue("outlineNumbering");
        if (outlineNumbering == null) {
            if (detachedOutlineNumbering == null) {
                detachedOutlineNumbering = (OutlineNumberingDefStruct)createStructureForKey("outlineNumbering");
                detachedOutlineNumbering.attachWhenModified();
            }
            outlineNumbering = detachedOutlineNumbering;
        }
        return outlineNumbering;
    }

    @Nullable
    public String getOutlineNumberingPrefix() {
        // An empty string when no prefix is set.
        return getOutlineNumbering().getPrefix();
    }

    public void setOutlineNumberingPrefix(String prefix) {
        // Setting a prefix also turns numbering on.
        setUsesOutlineNumbering(true);
        getOutlineNumbering().setPrefix(prefix);
    }

    public String getOutlineNumberOfWorkitem(IWorkItem wi) {
        IModule.IStructureNode node = getStructureNodeOfWI(wi);
        return node != null ? node.getOutlineNumber() : null;
    }

    private void assignOutlineNumbers(final IModule.IStructureNode root, final boolean markDirtyNodesAsChanged) {
        // Run as the system user because numbering writes struct values and may save work items.
        getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<Object>() {
            public Object run() {
                assignOutlineNumbersImpl(root, markDirtyNodesAsChanged);
                return null;
            }
        });
    }

    private void assignOutlineNumbersImpl(IModule.IStructureNode root, boolean markDirtyNodesAsChanged) {
        // A non-empty prefix gets a dash, so "REQ" gives "REQ-". The root's number is this prefix
        // and never null, which is what getRootNode checks. Documents number their children
        // without the prefix; old-style modules use it.
        String prefix = getOutlineNumberingPrefix();
        if (prefix != null && prefix.length() > 0) {
            prefix += "-";
        }
        ((StructureNodeStruct)root).setOutlineNumber(prefix);
        prefix = this.isOldStyleModule() ? prefix : ""; //first heading has no prefix (not even '-')
        assignOutlineNumbersImpl((StructureNodeStruct)root, prefix, new ArrayList<ListItemNumber>(), new ArrayList<ListItemNumber>(), 0, markDirtyNodesAsChanged);
    }

    /**
     * headingHolder and wiHolder are shared one-element lists used as mutable references across
     * the recursion. A heading replaces the current heading number and clears the work item
     * numbering, so numbering restarts under each heading with level 0. A work item gets prefix,
     * heading number and a dash, then its own number; its children go one level deeper.
     */
    private void assignOutlineNumbersImpl(StructureNodeStruct parent, String ouPrefix, List<ListItemNumber> headingHolder, List<ListItemNumber> wiHolder, int wiLevel, boolean markDirtyNodesAsChanged) {
        if (markDirtyNodesAsChanged && !parent.isExternal()) {
            markWiChanged(parent);
        }
        List<IModule.IStructureNode> children = parent.getChildren();
        for (IModule.IStructureNode child : children) {
            StructureNodeStruct childNode = (StructureNodeStruct)child;
            // A value of 1 is not numbered; its children are numbered as if they were its
            // parent's.
            if (childNode.headingNumber == 1) {
                assignOutlineNumbersImpl(childNode, ouPrefix, headingHolder, wiHolder, wiLevel, markDirtyNodesAsChanged);
            } else if (childNode.headingNumber > 1) {
                // Example: headingNumber 3 gives level 1 and headingNumber 2 gives level 0.
                int headingLevel = childNode.headingNumber - 2;

                ListItemNumber headingNumber = CollectionsUtil.getFirst(headingHolder);
                if (headingNumber == null) {
                    headingNumber = ListItemNumber.fromStartingLevel(headingLevel);
                } else {
                    headingNumber = headingNumber.createNext(headingLevel);
                }
                childNode.setOutlineNumber(headingNumber.toString());
                headingHolder.clear();
                headingHolder.add(headingNumber);
                wiHolder.clear();
                assignOutlineNumbersImpl(childNode, ouPrefix, headingHolder, wiHolder, 0, markDirtyNodesAsChanged);
            } else {
                ListItemNumber headingNumber = CollectionsUtil.getFirst(headingHolder);
                ListItemNumber wiNumber = CollectionsUtil.getFirst(wiHolder);
                if (wiNumber == null) {
                    wiNumber = ListItemNumber.fromStartingLevel(wiLevel);
                } else {
                    wiNumber = wiNumber.createNext(wiLevel);
                }
                // Heading number h and work item number w give "h-w"; without a heading only w is
                // used.
                String hnum = (headingNumber != null) ? headingNumber.toString() + "-" : "";
                childNode.setOutlineNumber(ouPrefix + hnum + wiNumber.toString());
                wiHolder.clear();
                wiHolder.add(wiNumber);
                assignOutlineNumbersImpl(childNode, ouPrefix, headingHolder, wiHolder, wiLevel + 1, markDirtyNodesAsChanged);
            }
        }
    }

    private void markWiChanged(IModule.IStructureNode node) {
        // Only dirty nodes are handled. An unmodified work item is forgotten and reloaded so the
        // outline number change is applied to fresh data.
        if (((StructureNodeStruct)node).dirty) {
            IWorkItem wi = node.getWorkItem();
            if (wi != null) {
                if (!wi.isModified()) {
                    wi.forget(); // change of outline numbers can be corrected for unmodified work items
                }
                wi.resolve();
                // An unresolvable work item returns here, so its node stays dirty.
                if (wi.isUnresolvable()) {
                    return; // Ignore unresolvable nodes.
                }
                wi.markChanged();

                try {
                    getDataSvc().save(wi);
                } catch (WrapperException e) {
                    // Resource conflicts are logged at debug level and ignored so one work item
                    // cannot stop the save; any other failure is rethrown.
                    ResourceConflictException rce = ExceptionUtils.findException(e, ResourceConflictException.class); 
                    if (rce == null) {
                        throw e; // Not a resource conflict. Throw it.
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("IDataService.save(IPObject) threw exception: " + e.getLocalizedMessage(), e);
                    }
                    // Just log exception. One work item conflict should not stop whole document saving.
                }
            }
            ((StructureNodeStruct)node).dirty = false;
        }
    }

    @Override
    public void save() {
        save(true);
    }

    public void save(boolean markDirtyNodesAsChanged) {
        // An unmodified module counts as a comments-only change with no comments, so the save runs
        // in the comments-only context unless another state is already set.
        if (!isModified()) {
            setWereOnlyCommentsChanged(Collections.<IModuleComment>emptySet());
        }
        IModule.IStructureNode root = getRootNodeInternal();
        // Numbers are assigned before the save so numbering changes are stored with it.
        assignOutlineNumbers(root, markDirtyNodesAsChanged);
        try {
            // The signatures saver is created before the save and run after it.
            WorkflowSignaturesSaver signaturesSaver = new WorkflowSignaturesSaver(this);
            if (Boolean.TRUE.equals(wereOnlyCommentsChanged)) { // Optimize comments addition.
                try (WereOnlyCommentsChangedContext context = new WereOnlyCommentsChangedContext(changedComments);) {
                    super.save();
                }
            } else {
                super.save();
            }
            signaturesSaver.save();
        } finally {
            // The state is cleared even when the save fails, so the next change starts from null.
            wereOnlyCommentsChanged = null;
            changedComments = null;
        }
    }
    
    @Override
    protected void disposeStructures() {
        // Drops the comment-tracking state along with the structures.
        wereOnlyCommentsChanged = null;
        changedComments = null;
        newComments = null;
        super.disposeStructures();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void forget() {
        super.forget();
        // The caches are dropped so they are rebuilt from the reloaded data.
        workItemNodeMap = null;
        commentsMap = null;
    }

    /**
     * A rendering layout struct; its properties are a list of key/value structs searched linearly,
     * and the first matching key wins.
     */
    public static class ModuleRenderingLayout extends Structure implements IModule.IRenderingLayoutStruct {

        public ModuleRenderingLayout(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
            super(pobject, prototype, readOnly, data);
        }

        public String getLabel() {
            return (String)getValue("label");
        }

        public String getLayouter() {
            return (String)getValue("layouter");
        }

        public String getType() {
            return (String)getValue("type");
        }

        public void setLabel(String label) {
            setValue("label", label);
        }

        public void setLayouter(String layouter) {
            setValue("layouter", layouter);
        }

        public void setType(String type) {
            setValue("type", type);
        }

        @SuppressWarnings("unchecked")
        public void removeProperty(String key) {
            Collection data = (Collection)getValue("properties");
            Iterator iter = data.iterator();
            while (iter.hasNext()) {
                IStructure struct = (IStructure)iter.next();
                if (key.equals(struct.getValue("key"))) {
                    iter.remove(); 
                    return;
                }
            }
        }

        @SuppressWarnings("unchecked")
        public void setProperty(String key, String value) {
            Collection data = (Collection)getValue("properties");
            Iterator iter = data.iterator();
            while (iter.hasNext()) {
                IStructure struct = (IStructure)iter.next();
                if (key.equals(struct.getValue("key"))) {
                    struct.setValue("value", value);
                    return;
                }
            }
            IStructure struct = getPObject().createStructureForKey("renderingLayouts.LIST.properties.LIST");
            struct.setValue("key", key);
            struct.setValue("value", value);
            data.add(struct);
        }

        @SuppressWarnings("unchecked")
        public String getProperty(String key) {
            Collection data = (Collection)getValue("properties");
            Iterator iter = data.iterator();
            while (iter.hasNext()) {
                IStructure struct = (IStructure)iter.next();
                if (key.equals(struct.getValue("key"))) {
                    return (String)struct.getValue("value");
                }
            }
            return null;
        }
    }

    public List<IModule.IRenderingLayoutStruct> getRenderingLayouts() {
        return (List<IModule.IRenderingLayoutStruct>)getValue("renderingLayouts");
    }

    @Nullable
    public String getHeadingSidebarFields() {
        return (String)getValue("headingSidebarFields");
    }

    /**
     * Fallback used when a work item's layout index is outside the layout list: the "default"
     * layouter, and null for every other value.
     */
    protected static final IModulePageLayouter.IRenderingLayout DEFAULT_LAYOUT = new IModulePageLayouter.IRenderingLayout() {

        public String getLabel() {
            return null;
        }

        public String getLayouter() {
            return "default";
        }

        public String getType() {
            return null;
        }

        public String getProperty(String key) {
            return null;
        }
    };

    public Text renderHomePageContent(String target, String userAgent, String query) {
        // The user agent and the current document id are not used by these overloads.
        return renderHomePageContentImpl(target, query, null);
    }

    @Override
    public Text renderHomePageContent(String target, String userAgent, String query, String language) {
        return renderHomePageContentImpl(target, query, language);
    }
    public Text renderHomePageContent(String target, String userAgent, String query, ILocalId currentDocumentId) {
        return renderHomePageContentImpl(target, query, null);
    }

    private Text renderHomePageContentImpl(String target, String query, String language) {
        // Old-style content is returned unchanged; documents are rendered through the shared
        // renderer for the given target, query and language.
        Text content = getHomePageContent();
        if (isOldStyleModule()) {
            return content;
        } else {
            String rendered = documentRenderer.renderFromModule(this, new ModuleRenderParams(target, query, language));
                return new Text("text/html", rendered);
            }
    }

    public Set<IWorkItem> filterWorkItems(String query) {
        // A blank or null query yields null rather than an empty set. Otherwise each match and all
        // its ancestors are returned; matches outside the tree add nothing.
        if (query != null && !query.trim().isEmpty()) {
            final Set<IWorkItem> result = new LinkedHashSet<IWorkItem>();
            Collection<IWorkItem> matchingWIs = getWorkItemsMatchingFilter(query);
            for (IWorkItem wi : matchingWIs) {
                IModule.IStructureNode structureNode = getStructureNodeOfWI(wi);
                addIDAndParentIDs(structureNode, result);
            }
            return result;
        }
        return null;
    }

    private void addIDAndParentIDs(IModule.IStructureNode structureNode, Set<IWorkItem> result) {
        // Stops at the root, whose work item is null.
        if (structureNode == null || structureNode.getWorkItem() == null) {
            return;
        }
        result.add(structureNode.getWorkItem());
        addIDAndParentIDs(structureNode.getParent(), result);
    }

    @SuppressWarnings("unchecked")
    protected Collection<IWorkItem> getWorkItemsMatchingFilter(String query) {
        // The caller's query is ANDed with the module's work item query, taken at the location
        // without revision.
        final IModuleManager mm = trackerService.getModuleManager();
        String moduleQuery = mm.getModuleWorkItemsQuery(getProject(), getModuleLocation().removeRevision());
        String fullQuery = "(" + query + ") AND (" + moduleQuery + ")";
        return trackerService.queryWorkItems(fullQuery, "id");
    }

    /**
     * Replaces each comment span with an image whose tooltip is the comment text. The text is
     * HTML-escaped, newlines become &#13;, and it is quoted so that $ and \ are not read as group
     * references.
     */
    public String handleDocumentComments(String html, String userAgent) {
        // Old-style pages are returned unchanged.
        if (isOldStyleModule()) {
            return html;
        }

        // DOTALL lets a comment span cross line breaks here.
        Pattern patern = Pattern.compile(PATTERN_FIND_COMMENT, Pattern.DOTALL);
        Matcher commentMatcher = patern.matcher(html);

        StringBuffer sb = new StringBuffer();
        // The icon alignment depends on the browser detected from the user agent.
        String verticalAlign = ModuleUtils.isIE(userAgent) ? "vertical-align:middle;" : "vertical-align:bottom;";
        while (commentMatcher.find()) {
            String escapedCommentText = EscapeChars.forHTMLTag(getCommentTextFor(commentMatcher.group(1)), true);
            escapedCommentText = Matcher.quoteReplacement(escapedCommentText.replaceAll("\n", "&#13;"));
            // "$1" is left unquoted, so appendReplacement puts the matched comment id into the
            // image id.
            commentMatcher.appendReplacement(sb, createCommentImageString("$1", escapedCommentText, verticalAlign));
        }
        commentMatcher.appendTail(sb);

        return sb.toString();
    }

    private static String createCommentImageString(String id, String escapedCommentText, String verticalAlign) {
        // The id, escaped text and alignment are placed into the image markup unchanged.
        StringBuilder builder = new StringBuilder();
        builder.append("<img id=\"").append("cydevia-comment:").append(id).append(
                "\" contentEditable=\"false\" oncontrolselect=\"return false;\" src=\"/cydevia/ria/images/control/comment.png\" title=\"").append(escapedCommentText).append(
                        "\" name=\"cydevia-comment\" style=\"").append(verticalAlign).append("cursor:pointer !important;\">");
        return builder.toString();
    }

    @SuppressWarnings("deprecation")
    private String getCommentTextFor(String id) {
        if (getComments() != null) {
            for (Object object : getComments()) {
                IModuleComment comment = (IModuleComment)object;
                if (comment != null && comment.getId().equals(id)) {
                    Text text = comment.getText();
                    if (text != null) {
                            return text.convertToPlainText().getContent();
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    @NotNull
    public IModuleAttachment createAttachment(@NotNull String fileName, @Nullable String title, @Nullable InputStream data) {
        // The file name is used as the attachment id.

        IModuleAttachment attachment = (IModuleAttachment)getDataSvc().createInstance("ModuleAttachment");
        // Nothing is saved here, and the content stream, which may be null, is stored as a value.
        attachment.setValue("project", getProject());
        attachment.setValue("author", getTrackerService().getProjectsService().getCurrentUser());
        attachment.setValue("content", data);
        attachment.setValue("fileName", fileName);
        attachment.setValue("title", title);
        attachment.setValue("module", this);
        attachment.setValue("id", fileName);
        return attachment;        
    }

    @Override
    @Nullable
    public IModuleAttachment getAttachment(@NotNull String fileName) {
        // A null name yields null despite the annotation.
        if (fileName == null) {
            return null;
        }
        IPObjectList attachments = getAttachments();
        for (Iterator iter = attachments.iterator(); iter.hasNext();) {
            IModuleAttachment attachment = (IModuleAttachment)iter.next();
            // Matches on the local object name, which createAttachment sets to the file name.
            String attachmentId = attachment.getObjectId().getLocalId().getObjectName();
            if (fileName.equals(attachmentId)) { 
                return attachment;
            }
        }
        return null;
    }

    @Override
    @NotNull
    public IPObjectList<IModuleAttachment> getAttachments() {
        return (IPObjectList<IModuleAttachment>)getValue("attachments");
    }

    @Override
    public void deleteAttachment(@NotNull IModuleAttachment attachment) {
        // Removed from the module's list before the object is deleted.
        getAttachments().remove(attachment);
        getDataSvc().delete(attachment);
    }

    @Override
    public IModuleComment createComment(Text text) {
        // Remembered in newComments and the map reset, so getCommentById can find the comment once
        // it is persisted.
        IModuleComment comment = getCommentsManager().createComment(text);
        if (newComments == null) {
            newComments = new ArrayList<IModuleComment>();
        }
        newComments.add(comment);
        commentsMap = null;
        return comment;
    }

    @Override
    public IPObjectList getComments() {
        return (IPObjectList<IModuleComment>) getValue("comments");
    }
    
    @NotNull
    private ICommentsManager<IModuleComment> getCommentsManager() {
        // Created on first use and kept for this instance.
        if (commentsManager == null) {
            commentsManager = new CommentsManager<IModuleComment>(this, "ModuleComment");
        }
        return commentsManager;
    }
    
    @Override
    public IPObjectList getRootComments() {
        return getCommentsManager().getRootComments();
    }

    @Override
    public IPObjectList getRootComments(boolean includeResolved) {
        return getCommentsManager().getRootComments(includeResolved);
    }
    
    @Override
    public ITypeOpt getHeadingWorkItemType() {
        // Looked up for this module's project on every call.
        return getTrackerService().getModuleManager().getHeadingType(getProject());
    }

    public void removeComment(IModuleComment comment) {
        // Child comments are removed first, depth-first, then the comment is unlinked from its
        // parent, which is saved.
        IPObjectList childComments = comment.getChildComments(); 
        if (childComments != null && !childComments.isEmpty()) {
            for (Object object : childComments) {
                IModuleComment childComment = (IModuleComment)object;
                removeComment(childComment);
            }
        }

        IModuleComment parentComment = comment.getParentComment();
        if (parentComment != null) {
            if (parentComment.getChildComments() != null) {
                parentComment.getChildComments().remove(comment);
                parentComment.save();
            }
        }

        // Removal and deletion run in the comments-only context for the recorded comments.
        try (WereOnlyCommentsChangedContext context = new WereOnlyCommentsChangedContext(changedComments);) {
            getComments().remove(comment);
            getDataSvc().delete(comment);
        } // null cleanup below will be done by save
        commentsMap = null;
    }

    @Override
    public List<String[]> getHomePageContentParts() {
        // Old-style modules and documents without content give an empty list.
        if (!isOldStyleModule()) {
            Text home = getHomePageContent();
            if (home != null) {
                return ModuleUtils.getContentParts(home);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public boolean checkConflictInParts(Set<String> partIds, Set<String> addedPartIds, Set<String> modifiedPartIds, Set<String> removedPartIds, IModule revisionModule) {
        Collection<String[]> contentParts = getHomePageContentParts();
        Collection<String[]> revisionContentParts = revisionModule.getHomePageContentParts();
        // The label is "folder/name", used in conflict messages.
        String moduleLabel = getModuleFolder() + '/' + getModuleName();
        ModulePartsConflictDetector checker = new ModulePartsConflictDetector(partIds, addedPartIds, modifiedPartIds, removedPartIds, revisionContentParts, contentParts, moduleLabel);
        boolean hasConflict = checker.getResult();
        return hasConflict;
    }

    @Override
    public Map<String, String> mergeContentParts(Set<String> partIds, Map<String, String> addedParts, Map<String, String> modifiedParts, Set<String> removedPartIds) {
        // The merged HTML gets a trailing newline and is stored. The tree is reparsed only when
        // added or removed parts contain work item element ids or a duplicate work item was
        // dropped; the ids assigned by the merge are returned.
        ModulePartsMerger merger = new ModulePartsMerger(partIds, addedParts, modifiedParts, removedPartIds, getHomePageContentParts(), getProjectId(), getModuleFolder() + '/' + getModuleName());
        String html = merger.getResult();
        if (html != null && !html.endsWith("\n")) {
            html += "\n";
        }
        boolean addingOrRemovingWIs = ModulePartsMerger.containsSomeWIElementIds(addedParts.keySet()) ||
                ModulePartsMerger.containsSomeWIElementIds(removedPartIds) ||
                merger.duplicateWIWasRemoved();
        this.setHomePageContent(Text.html(html), addingOrRemovingWIs);
        return merger.getAssignedIds();
    }

    /**
     * Module comparisons fill only the work item and custom field categories; the others are
     * always null.
     */
    static class Diff implements IBaselineDiff {
        private final ITypeInfo wiDiff;
        @Nullable
        private ITypeInfo customFieldsDiff;

        protected Diff(ITypeInfo wiDiff, @Nullable ITypeInfo customFieldsDiff) {
            this.wiDiff = wiDiff;
            this.customFieldsDiff = customFieldsDiff;
        }

        @Nullable
        public ITypeInfo getCategoryDiff() {
            return null;
        }

        @Nullable
        public ITypeInfo getTimePointDiff() {
            return null;
        }

        @Nullable
        public ITypeInfo getPlanDiff() {
            return null;
        }

        @Nullable
        public ITypeInfo getWorkItemDiff() {
            return wiDiff;
        }

        @Nullable
        public ITypeInfo getCustomFieldsDiff() {
            return customFieldsDiff;
        }

    }

    public IBaselineDiff compareRevisions(String olderRevision, String newerRevision) {
        return compareWith(this, olderRevision, newerRevision, null, null);
    }

    public IBaselineDiff compareWith(IModule module, String revision1, String revision2, String query1, String query2) {
        // Both sides are loaded at their revisions; each side's work items, headings and
        // unresolvable ones left out, are keyed by local id and limited by its query when one is
        // given.
        IModule first = (IModule)getDataSvc().getVersionedInstance(getUri(), revision1);
        IModule second = (IModule)getDataSvc().getVersionedInstance(module.getUri(), revision2);
        Map<String, IWorkItem> firstWIs = wiListToMap(first, revision1, query1);
        Map<String, IWorkItem> secondWIs =wiListToMap(second, revision2, query2);
        WorkItemsDiffBuilder wiDiff = new WorkItemsDiffBuilder(firstWIs, secondWIs);
        return wiDiff.getDiff(getDataSvc().getDiffManager());
    }

    @Override
    @NotNull
    public IModificationDiff compareFields(@Nullable String revision1, @Nullable String revision2) {
        return compareFieldsWith(this, revision1, revision2);
    }

    @Override
    @NotNull
    public IModificationDiff compareFieldsWith(@NotNull final IModule module, @Nullable String revision1, @Nullable String revision2) {
        // The diff follows the fixed module field order followed by the valid custom fields of the
        // other module.
        IModule first = (IModule)getDataSvc().getVersionedInstance(getUri(), revision1);
        IModule second = (IModule)getDataSvc().getVersionedInstance(module.getUri(), revision2);

        final IDiffManager diffManager = getDataSvc().getDiffManager();
        String[] fieldOrder = IModule.FIELD_ORDER;
        Collection<String> customFieldIds = getDataSvc().getCustomFieldsService().getValidCustomFieldIds(module);
        if (!customFieldIds.isEmpty()) {
            List<String> fieldOrderList = new ArrayList<>(fieldOrder.length + customFieldIds.size());
            Collections.addAll(fieldOrderList, fieldOrder);
            fieldOrderList.addAll(customFieldIds);
            fieldOrder = fieldOrderList.toArray(new String[fieldOrderList.size()]);
        }
        IFieldDiff[] fieldsDiff = diffManager.generateDiff(first, second, IModule.DIFF_IGNORED_FIELDS, fieldOrder);
        return new ModificationDiff(first, fieldsDiff);
    }

    @Override
    @Deprecated
    @NotNull
    public IBaselineDiff compareCustomFields(@Nullable String revision1, @Nullable String revision2) {
        return compareCustomFieldsWith(this, revision1, revision2);
    }

    @Override
    @Deprecated
    @NotNull
    public IBaselineDiff compareCustomFieldsWith(@NotNull final IModule module, @Nullable String revision1, @Nullable String revision2) {
        // The full field diff is filtered to fields listed as custom on either side; the result
        // holds one modification diff, or none when no custom field differs.
        IModule first = (IModule)getDataSvc().getVersionedInstance(getUri(), revision1);
        IModule second = (IModule)getDataSvc().getVersionedInstance(module.getUri(), revision2);

        IDiffManager diffManager = getDataSvc().getDiffManager();
        IFieldDiff[] allFieldsDiffs = diffManager.generateDiff(first, second, IModule.DIFF_IGNORED_FIELDS);
        LinkedList<IFieldDiff> customFieldsDiffs = new LinkedList<IFieldDiff>();
        HashSet<String> customFields = new HashSet<String>(first.getCustomFieldsList());
        customFields.addAll(second.getCustomFieldsList());
        for (IFieldDiff fieldDiff : allFieldsDiffs) {
            if (customFields.contains(fieldDiff.getFieldName())) {
                customFieldsDiffs.add(fieldDiff);
            }
        }
        IFieldDiff[] deltas = customFieldsDiffs.toArray(new IFieldDiff[customFieldsDiffs.size()]);
        IModificationDiff modificationDiff = new ModificationDiff(first, deltas);
        return new Diff(null, new TypeInfo(Collections.<IWorkItem>emptySet(), Collections.<IWorkItem>emptySet(), customFieldsDiffs.size() > 0 ? Collections.singleton(modificationDiff) : Collections.<IModificationDiff>emptySet()));
    }

    @SuppressWarnings("unchecked")
    private Map<String, IWorkItem> wiListToMap(IModule module, String revision, String query) {
        // Example: ids 12 and 13 with query "status:open" give "id:(12 OR 13) AND (status:open)".
        // Values come from the versioned map, so a search hit whose id is not in it is stored with
        // a null value.
        Map<String, IWorkItem> result = new LinkedHashMap<String, IWorkItem>();
        String orQuery = "";
        for (IWorkItem wi : module.getAllWorkItems()) {
            if (wi.isUnresolvable() || module.getHeadingWorkItemType().equals(wi.getType())) {
                continue;
            }
            if (!orQuery.isEmpty()) {
                orQuery += " OR ";
            }
            String objectName = wi.getLocalId().getObjectName();
            orQuery += objectName;
            result.put(objectName, (IWorkItem) getDataSvc().getVersionedInstance(wi.getUri(), revision));
        }
        if ((query != null) && (!query.isEmpty())) {
            String fullQuery = "id:(" + orQuery + ") AND (" + query + ")";
            IPObjectList limited = getDataSvc().searchInstances("WorkItem", fullQuery, null);
            Map<String, IWorkItem> limitedResult = new LinkedHashMap<String, IWorkItem>();
            for (Iterator iterator = limited.iterator(); iterator.hasNext();) {
                IWorkItem workItem = (IWorkItem) iterator.next();
                String objectName = workItem.getLocalId().getObjectName();
                IWorkItem wi = result.get(objectName);
                limitedResult.put(objectName, wi);
            }
            return limitedResult;
        }
        return result;
    }

    @Override
    public boolean isAutoSuspect() {
        // Unset counts as false.
        Boolean value = (Boolean) getValue("autoSuspect");
        return value == null ? false : value;
    }

    @Override
    public void setAutoSuspect(boolean autoSuspect) {
        setValue("autoSuspect", autoSuspect);
    }

    @Override
    public IModule.IRenderingLayoutStruct addRenderingLayout(String label, String type, String layouter) {
        // Appended at the end; its position is the layout index used by work item markup.
        IModule.IRenderingLayoutStruct layout = (IModule.IRenderingLayoutStruct)createStructureForKey("renderingLayouts.LIST");
        layout.setLabel(label);
        layout.setType(type);
        layout.setLayouter(layouter);
        getRenderingLayouts().add(layout);
        return layout;
    }

    public void move(String newModuleFolder, String newModuleName) {
        // Requires the manage-document permission. A null folder or name keeps the current one;
        // when source and target match nothing happens. Referring modules are pointed at the
        // instance under the new id before the folder is moved.
        if (!can.manageDocument()) {
            throw new ManageDocumentPermission(this).denied(getDataSvc().getSecurityService().getCurrentUser(), null, getContextId());
        }
        
        String currentModuleFolder = getModuleFolder();
        String currentModuleName = getModuleName();

        if (newModuleFolder == null) {
            newModuleFolder = currentModuleFolder;
        }
        if (newModuleName == null) {
            newModuleName = currentModuleName;
        }

        final ILocation projectLocation = getProject().getLocation();
        // The old or new modules directory layout is taken from the current absolute location so
        // the target uses the same one.
        final boolean oldOrNew = getModuleAbsoluteLocation().containsComponentSequence(CydeviaProperties.MODULES_DIR_NEW.getComponents());
        ILocation source = ModuleManager.getModuleAbsoluteLocation(projectLocation, currentModuleFolder, currentModuleName, oldOrNew);
        ILocation target = ModuleManager.getModuleAbsoluteLocation(projectLocation, newModuleFolder, newModuleName, oldOrNew);

        if (source.equals(target)) {
            return;
        }

        IObjectId newoid = ObjectId.getCrossContextObjectId(getContextId(), LocalId.getLocalIdWithContainer("Module", LocalId.getLocalId("moduleFolder", newModuleFolder), newModuleName));
        IModule newModule = (IModule) getDataSvc().getInstance(newoid);

        updateReferringModules(newModule);
        IRepositoryService rs = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        IRepositoryConnection con = rs.getConnection(source);
        con.makeFolders(target.getParentLocation());
        con.move(source, target, false);
    }

    public static String getUniqueId(IObjectId moduleObjectId) {
        // Example: project P, no folder and module Req give "P//Req".
        ILocalId localId = moduleObjectId.getLocalId();
        String projectId = moduleObjectId.getContextId().getContextName();
        String moduleId = moduleObjectId.getLocalId().getObjectName();
        String space = localId.getContainerId() != null ? localId.getContainerId().getObjectName() : "";
        return projectId + "/" + space + "/" + moduleId;
    }

    public IPObjectList getDerivedModules() {
        // Modules whose derivedFrom id equals this module's unique id.
        String derivedQuery = "derivedFrom.id:\"" + getUniqueId(getObjectId()) + "\"";
        IPObjectList derivedModules = getDataSvc().searchInstances("Module", derivedQuery, null);
        return derivedModules;
    }

    public IPObjectList getBranchedModules() {
        String branchedQuery = "branchedFrom.id:\"" + getUniqueId(getObjectId()) + "\"";
        IPObjectList derivedModules = getDataSvc().searchInstances("Module", branchedQuery, null);
        return derivedModules;
    }

    public List<IModuleComment> findCommentsReferencingWorkItem(IWorkItem workItem) {
        // Created on first use and reused.
        if (finder == null) {
            finder = new ModuleReferencedCommentsFinder(this);
        }
        return finder.findCommentIdsFor(workItem);
    }

    @Override
    public void setBranchedFrom(IModule value) {
        setValue("branchedFrom", (Object)value);
    }

    @Override
    public void setVariant(@Nullable IWorkItem variant) {
        setValue("variant", (Object)variant);
    }

    @Override
    @Nullable
    public IWorkItem getVariant() {
        return (IWorkItem)getValue("variant");
    }

    @Override
    public IModule getBranchedFrom() {
        return (IModule) getValue("branchedFrom");
    }

    @Override
    public void setBranchedWithQuery(String value) {
        setValue("branchedWithQuery", (Object)value);
    }

    @Override
    public String getBranchedWithQuery() {
        return (String) getValue("branchedWithQuery");
    }

    @Override
    public void unreference(@NotNull IWorkItem workItem) {
        // Removes the reference and markup but keeps the work item.
        removeWorkItem(workItem, false, true);
    }

    @Override
    @NotNull
    public IDocumentPermissions can() {
        return this.can;
    }
    
    @NotNull
    public IDocumentWorkflowSignaturesManager getWorkflowSignaturesManager() {
        // A new manager on each call.
        return new DocumentWorkflowSignaturesManager(this);
    }

    @Override
    @NotNull
    public SignaturesMode getSignaturesMode() {
        return SignaturesMode.ON;
    }

    @Override
    @Nullable
    public String getTitle() {
        return (String) getValue("title");
    }

    @Override
    @NotNull
    public List<IDocumentWorkflowSignature> getWorkflowSignatures() {
        return super.getWorkflowSignatures();
    }

    @Override
    public void setTitle(@Nullable String title) {
        setValue("title", title);
    }

    @Override
    @Nullable
    public IWorkItem updateTitleHeading(@Nullable String title) {
        // Null title and derived documents change nothing. The first heading-title part decides: a
        // part without a work item or element id has its first h1 text replaced in the HTML; a
        // part whose work item is a modifiable heading has its title set and saved and is
        // returned.
        if (title == null || getDerivedFrom() != null) {
            return null;
        }
        Text homePageContent = getHomePageContent();
        if (homePageContent == null) {
            return null;
        }
        String convertedHomePageContent = homePageContent.convertToHTML().getContent();
        List<ModulePagePart> parts = ModuleUtils.getContentPartsNew(convertedHomePageContent, getProjectId());
        for (ModulePagePart part : parts) {
            if (part.isHeadingTitle()) {
                IWorkItem workItem = getWorkItem(part.getWorkItemId());
                if (workItem == null) {
                    if (part.getElementId() == null) {
                        StringBuffer sb = new StringBuffer(convertedHomePageContent);
                        Pattern pattern = Pattern.compile("(<h1.*?>)(.*?)(</h1>)", Pattern.CASE_INSENSITIVE);
                        // The title is HTML-escaped and quoted, so a title such as "Cost $5" is
                        // inserted literally and not read as a group reference.
                        String replaced = pattern.matcher(part.getElementHtml()).replaceFirst("$1" + Matcher.quoteReplacement(EscapeChars.forHTMLTag(title)) + "$3");
                        sb.replace(part.getBegin(), part.getEnd(), replaced);
                        setHomePageContent(new Text(homePageContent.getType(), sb.toString()));
                        return null;
                    }
                } else {
                    if (checkHeadingModifiable(workItem)) {
                        workItem.setTitle(title);
                        workItem.save();
                        return workItem;
                    }
                }
            }
        }
        return null;
    }

    private boolean checkHeadingModifiable(@NotNull IWorkItem workItem) {
        // The item must be resolvable, of the heading type, and modifiable by the current user.
        return !workItem.isUnresolvable()
                && ObjectUtils.equalsWithNull(workItem.getType(), getHeadingWorkItemType())
                && workItem.can().modify();
    }
    
    @Override
    @NotNull
    public String getTitleOrName() {
        // Unresolvable modules and modules without a title use the module name.
        if (isUnresolvable()) {
            return getModuleName();
        } else {
            String title = getTitle();
            if (title == null) {
                return getModuleName();
            } else {
                return title;
            }
        }
    }

    @Override
    @NotNull
    public String getTitleWithSpace() {
        return getSpaceTitlePrefix() + getTitleOrName();
    }

    @NotNull
    private String getSpaceTitlePrefix() {
        // The folder's title is used only when the module is outside the default folder.
        if (!ObjectUtils.emptyString(getSpacePrefix())) {
            return getFolder().getTitleOrName() + " / ";
        }
        return "";
    }
    
    @Override
    protected void fillFieldDefaultValue(@NotNull String key) {
        // No default value is filled for derivedFromLinkRole.
        if ("derivedFromLinkRole".equals(key)) {
            return;
        }
        super.fillFieldDefaultValue(key);
    }

    @Override
    @NotNull
    public IFolder getFolder() {
        return trackerService.getFolderManager().getFolder(getProjectId(), getModuleFolder());
    }

    @Override
    @NotNull
    public IModuleHomePageBuilder buildHomePage() {
        return new ModuleHomePageBuilder(this);
    }
    
    @Override
    @NotNull
    public String getWorkItemsQuery() {
        return getTrackerService().getModuleManager().getModuleWorkItemsQuery(getProject(), getModuleLocation());
    }
    
    @Override
    @NotNull
    public String getRelativePath() {
        // A temporary id gives an empty string; otherwise "folder/name".
        ILocalId id = getObjectId().getLocalId();
        return id.isTemporary() ? "" : id.getContainerId().getObjectName() + '/' + id.getObjectName();
    }
    
}
