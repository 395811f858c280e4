/*
 * Declares the contract for a tracker document. It covers the document's name, folder, title and
 * metadata, the work items it holds and where they sit in a tree of structure nodes. It also
 * covers derivation, branching, outline numbering, home page content, attachments, comments,
 * comparisons and workflow signatures. The KEY_* constants name persisted fields, which
 * FIELD_ORDER arranges in a fixed sequence and DIFF_IGNORED_FIELDS groups into an unmodifiable
 * set. Work items hang off the tree reached through getRootNode, whose IStructureNode members can
 * be visited, searched and rearranged. Home page content is either set as Text or assembled
 * through the builder from buildHomePage.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignaturesManager;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IModule extends IWorkflowObject, IFolderItem, IWithAttachments<IModuleAttachment> {

    /**
     * Eight rendering target names held as plain Strings rather than an enum, so nothing restricts
     * a String parameter to these values and checks must compare with equals.
     */
    String RENDERING_TARGET_PREVIEW = "preview";
    String RENDERING_TARGET_EDITOR = "html";
    String RENDERING_TARGET_ROUNDTRIP = "wml";
    String RENDERING_TARGET_COMPARE = "compare";
    String RENDERING_TARGET_EXPORT_PDF = "pdf";
    String RENDERING_TARGET_EXPORT_COMPARE_PDF = "comparepdf";
    String RENDERING_TARGET_PRINT = "print";
    String RENDERING_TARGET_SAVE = "save";

    String PROTO = "Module";

    /**
     * Field keys for persisted document properties; FIELD_ORDER and DIFF_IGNORED_FIELDS reference
     * these constants, so changing a value changes both groupings at once.
     */
    String KEY_MODULENAME = "moduleName";
    String KEY_LOCATION = "location";
    String KEY_MODULELOCATION = "moduleLocation";
    /**
     * Built by concatenation: KEY_MODULELOCATION_TREE is "moduleLocation.tree" and
     * KEY_MODULELOCATION_GRANDPARENT is "moduleLocation.grandparent", so editing
     * KEY_MODULELOCATION changes both.
     */
    String KEY_MODULELOCATION_TREE = KEY_MODULELOCATION + ".tree";
    String KEY_MODULELOCATION_GRANDPARENT = KEY_MODULELOCATION + ".grandparent";
    String KEY_MODULEFOLDER = "moduleFolder";
    String KEY_ALLOWEDWITYPES = "allowedWITypes";
    String KEY_STRUCTURELINKROLE = "structureLinkRole";
    String KEY_ARELINKSFROMPARENTTOCHILD = "areLinksFromParentToChild";
    String KEY_ROOTNODE = "rootNode";
    String KEY_AUTHOR = "author";
    String KEY_CREATED = "created";
    String KEY_UPDATED = "updated";
    String KEY_UPDATEDBY = "updatedBy";
    String KEY_DERIVEDFROM = "derivedFrom";
    String KEY_DERIVEDFIELDS = "derivedFields";
    String KEY_BRANCHED_FROM = "branchedFrom";
    String KEY_BRANCHED_WITH_QUERY = "branchedWithQuery";
    String KEY_DERIVEDFROMLINKROLE = "derivedFromLinkRole";
    String KEY_USESOUTLINENUMBERING = "usesOutlineNumbering";
    String KEY_OUTLINENUMBERING = "outlineNumbering";
    String KEY_HOMEPAGECONTENT = "homePageContent";
    String KEY_RENDERINGLAYOUTS = "renderingLayouts";
    String KEY_ATTACHMENTS = "attachments";
    String KEY_COMMENTS = "comments";
    /**
     * Not a field key but a prefix string, and unlike the keys around it, it appears in neither
     * FIELD_ORDER nor DIFF_IGNORED_FIELDS.
     */
    String ATTACHMENT_IMG_PREFIX = "attachment:";
    String KEY_AUTOSUSPECT = "autoSuspect";
    String KEY_TITLE = "title";
    String KEY_VARIANT = "variant";
    String KEY_HEADING_SIDEBAR_FIELDS = "headingSidebarFields";

    /**
     * Nineteen keys in a fixed sequence; "project", "type" and "status" appear as literals because
     * this interface declares no constants for them.
     */
    String[] FIELD_ORDER = new String[]{KEY_MODULENAME, KEY_MODULEFOLDER, "project", "type", KEY_AUTHOR,
            KEY_DERIVEDFROM, KEY_DERIVEDFIELDS, KEY_DERIVEDFROMLINKROLE, KEY_BRANCHED_FROM, KEY_VARIANT,
            KEY_BRANCHED_WITH_QUERY, "status", KEY_AUTOSUSPECT, KEY_USESOUTLINENUMBERING, KEY_OUTLINENUMBERING,
            KEY_ATTACHMENTS, KEY_ALLOWEDWITYPES, KEY_STRUCTURELINKROLE, KEY_ARELINKSFROMPARENTTOCHILD};
    /**
     * Ten keys wrapped in an unmodifiable view over a HashSet, so add or remove throws
     * UnsupportedOperationException and iteration order is unspecified; "moduleAbsoluteLocation"
     * and "id" are literals with no matching constant here.
     */
    Set<String> DIFF_IGNORED_FIELDS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(KEY_UPDATED, KEY_CREATED, KEY_MODULELOCATION, KEY_ROOTNODE, KEY_HOMEPAGECONTENT,
                    KEY_RENDERINGLAYOUTS, KEY_LOCATION, "moduleAbsoluteLocation", "id", KEY_HEADING_SIDEBAR_FIELDS)));

    @NotNull String ENUM_ID_TYPE = "documents/document-type";
    @NotNull String ENUM_ID_STATUS = "documents/document-status";

    /**
     * The type, layouter and label arguments match setType, setLayouter and setLabel on the
     * returned IRenderingLayoutStruct, the same struct type that getRenderingLayouts lists.
     */
    IRenderingLayoutStruct addRenderingLayout(String type, String layouter, String label);

    String getModuleName();

    /**
     * Nullable, unlike getTitleOrName, so callers reading the raw title must handle a missing one.
     */
    @Nullable
    String getTitle();

    void setTitle(@Nullable String title);

    /**
     * Both the type argument and the returned heading work item may be null, so callers must check
     * the result before use.
     */
    @Nullable
    IWorkItem updateTitleHeading(@Nullable String type);

    @NotNull
    String getTitleOrName();

    String getModuleFolder();

    String getModuleNameWithSpace();

    @NotNull
    String getRelativePath();

    @NotNull
    String getTitleWithSpace();

    IUser getAuthor();

    Date getCreated();

    Date getUpdated();

    IUser getUpdatedBy();

    ILocation getModuleLocation();

    List<ITypeOpt> getAllowedWITypes();

    ILinkRoleOpt getStructureLinkRole();

    boolean areLinksFromParentToChild();

    /**
     * Root of the structure-node tree; each node returns its work item, parent, children and
     * module, and getStructureNodeOfWI maps a work item back to its node, so the tree can be
     * walked in both directions.
     */
    IStructureNode getRootNode();

    @Override
    boolean isModified();

    @Override
    void save();

    void delete();

    List<IWorkItem> getContainedWorkItems();

    /**
     * @param query Query language query
     * @return work items matching the query
     */
    Set<IWorkItem> filterWorkItems(String query);

    /**
     * Checks if work item is contained in the module
     *
     * @param wi item to check for
     */
    boolean containsWorkItem(IWorkItem wi);

    /**
     * @return All work items of the module's current revision
     */
    List<IWorkItem> getAllWorkItems();

    /**
     * @return Work items contained inside this module's current revision but not referenced in the structure
     */
    List<IWorkItem> getUnreferencedWorkItems();

    /**
     * Create a work item with an auto generated unique ID.
     */
    @Deprecated
    IWorkItem createWorkItem();

    /**
     * Typed form of the deprecated no-argument createWorkItem; createUnreferencedWorkItem below
     * takes no type.
     */
    IWorkItem createWorkItem(String type);

    /**
     * Create a work item with an auto generated unique ID, unresolvable from the module structure
     */
    IWorkItem createUnreferencedWorkItem();

    /**
     * Removes the specified work item from the document.
     */
    void removeWorkItem(@NotNull IWorkItem workItem);

    IStructureNode getStructureNodeOfWI(IWorkItem workItem);

    /**
     * Return the workitem with the given id contained in this Module,
     * or null if there is none.
     */
    IWorkItem getWorkItem(String id);

    /**
     * Overload that narrows the lookup with a module location string next to the logical id.
     */
    IWorkItem getWorkItem(String logicalId, String moduleLocation);

    /**
     * Moves come in plain forms and WithReport forms; only the report forms return an IMoveReport,
     * with separate sets for skipped items, skipped child items and items that moved in addition
     * to those passed.
     */
    void moveIn(Collection<IWorkItem> workItems);

    void moveIn(Collection<IWorkItem> workItems, String sortBy);

    IMoveReport moveInWithReport(Collection<IWorkItem> workItems, String sortBy);

    void moveOut(Collection<IWorkItem> workItems);

    IMoveReport moveOutWithReport(Collection<IWorkItem> workItems);

    /**
     * Derivation state is the source module, a collection of derived field names and a link role;
     * getDerivedModules is the reverse lookup over modules that point back here.
     */
    void setDerivedFrom(IModule derivedFrom);

    IModule getDerivedFrom();

    Collection<String> getDerivedFields();

    void setDerivedFields(Collection<String> derivedFields);

    ILinkRoleOpt getDerivedFromLinkRole();

    void setDerivedFromLinkRole(ILinkRoleOpt linkRole);

    /**
     * Branching state is kept apart from derivation: a source module, an optional variant work
     * item and a branching query string, with getBranchedModules as the reverse lookup.
     */
    void setBranchedFrom(IModule branchedFrom);

    void setVariant(@Nullable IWorkItem variant);

    @Nullable
    IWorkItem getVariant();

    IModule getBranchedFrom();

    void setBranchedWithQuery(String query);

    String getBranchedWithQuery();

    /**
     * Outline numbering is split between this boolean flag and the IOutlineNumberingDef structure
     * holding the prefix; the prefix getter below is nullable even though the structure itself is
     * not.
     */
    boolean usesOutlineNumbering();

    void setUsesOutlineNumbering(boolean boo);

    /**
     * The returned object will never be null.
     * Use the object to get the current outline numbering prefix setting.
     */
    @NotNull
    IOutlineNumberingDef getOutlineNumbering();

    @Nullable
    String getOutlineNumberingPrefix();

    void setOutlineNumberingPrefix(String prefix);

    String getOutlineNumberOfWorkitem(IWorkItem workItem);

    boolean isOldStyleModule();

    Text getHomePageContent();

    void setHomePageContent(Text contentPart);

    List<IRenderingLayoutStruct> getRenderingLayouts();

    /**
     * The three overloads share query, content type and target type and differ only in their last
     * argument: none, a locAndRev string, or an ILocalId marking diffStart.
     */
    Text renderHomePageContent(String query, String contentType, String targetType);

    Text renderHomePageContent(String query, String contentType, String targetType, String locAndRev);

    Text renderHomePageContent(String query, String contentType, String targetType, ILocalId diffStart);

    /**
     * Attachment members from IWithAttachments carry nullness here: creating and listing return
     * non-null values, while a lookup by id may return null.
     */
    @NotNull
    @Override
    IModuleAttachment createAttachment(@NotNull String name, @Nullable String fileName,
                                       @NotNull InputStream inputStream);

    @Override
    @NotNull
    IPObjectList<IModuleAttachment> getAttachments();

    @Override
    @Nullable
    IModuleAttachment getAttachment(@NotNull String id);

    @Override
    void deleteAttachment(@NotNull IModuleAttachment attachment);

    /**
     * getComments is typed, but both getRootComments overloads return a raw IPObjectList, so
     * callers cast elements themselves; the boolean chooses whether archived comments are
     * included.
     */
    IModuleComment createComment(Text text);

    IPObjectList<IModuleComment> getComments();

    IPObjectList getRootComments();

    IPObjectList getRootComments(boolean includeArchived);

    ITypeOpt getHeadingWorkItemType();

    void removeComment(IModuleComment comment);

    List<String[]> getHomePageContentParts();

    /**
     * Takes sets of work item ids, structures to ignore, new ids and attachment regular
     * expressions plus a base module, and answers only with a boolean, so the result says whether
     * a conflict exists but not where.
     */
    boolean checkConflictInParts(Set<String> workItemIds, Set<String> structuresToIgnore,
                                 Set<String> newWorkItemIds, Set<String> addedAttachmentRegexps, IModule baseModule);

    Map<String, String> mergeContentParts(Set<String> changesWorkItemIds,
                                          Map<String, String> changesWIDiffs,
                                          Map<String, String> baseWorkItemsMap,
                                          Set<String> finalWorkItems);

    boolean isAutoSuspect();

    void setAutoSuspect(boolean autoSuspect);

    String handleDocumentComments(String oldRev, String newRev);

    /**
     * Comparisons against another revision or another module return IBaselineDiff, while
     * compareFields and compareFieldsWith below return IModificationDiff.
     */
    IBaselineDiff compareRevisions(String baseRevision, String compareRevision);

    IBaselineDiff compareWith(IModule other, String scope, String renderingType,
                              String baseWIHeader, String compareWIHeader);

    void move(String name, String folder);

    /**
     * @return Live modules declaring derivedFrom = this
     */
    IPObjectList getDerivedModules();

    /**
     * @return Live modules declaring branchedFrom = this
     */
    IPObjectList getBranchedModules();

    List<IModuleComment> findCommentsReferencingWorkItem(IWorkItem wi);

    IModuleComment getCommentById(String id);

    /**
     * Remove all references to the given work item from the module's content
     * and structure.
     */
    void unreference(@NotNull IWorkItem workItem);

    /**
     * @deprecated see {@link #compareFields}
     */
    @Deprecated
    @NotNull
    IBaselineDiff compareCustomFields(@Nullable String baselineName, @Nullable String revision);

    /**
     * @deprecated see {@link #compareFieldsWith}
     */
    @Deprecated
    @NotNull
    IBaselineDiff compareCustomFieldsWith(@NotNull IModule other, String baseRevision, String otherRevision);

    /**
     * Compares two revisions of this document.
     *
     * @param revision        name of base document revision or {@code null} for current
     * @param otherRevision   name of other document revision or {@code null} for current
     * @return                the resulting difference
     */
    @NotNull
    IModificationDiff compareFields(@Nullable String revision, @Nullable String otherRevision);

    /**
     * @see #compareFields
     */
    @NotNull
    IModificationDiff compareFieldsWith(@NotNull IModule other, @Nullable String selector,
                                        @Nullable String revision);

    /**
     * Narrows the inherited permission check to the document-specific IDocumentPermissions type.
     */
    @NotNull
    @Override
    IDocumentPermissions can();

    /*
     * Document module workflow signatures
     */
    @NotNull
    @Override
    IDocumentWorkflowSignaturesManager getWorkflowSignaturesManager();

    @NotNull
    @Override
    List<IDocumentWorkflowSignature> getWorkflowSignatures();


    /**
     * External work items have their own calls: list, add, overwrite (which returns a non-null
     * item), freeze at a named baseline and unfreeze; structure nodes expose the same notion
     * through isExternal and the "external" key.
     */
    @NotNull
    List<IWorkItem> getExternalWorkItems();

    void addExternalWorkItem(@NotNull IWorkItem workItem);

    @NotNull
    IWorkItem overwriteExternalWorkItem(@NotNull IWorkItem workItem);

    void freezeExternalWorkItem(@NotNull IWorkItem externalWorkItem, @NotNull String baseline);

    void unfreezeExternalWorkItem(@NotNull IWorkItem workItem);

    /**
     * Nullable String whose key, KEY_HEADING_SIDEBAR_FIELDS, is one of DIFF_IGNORED_FIELDS.
     */
    @Nullable
    String getHeadingSidebarFields();

    /**
     * Entry point to the IModuleHomePageBuilder chain, a structured route to home page content
     * beside setHomePageContent.
     */
    @NotNull
    IModuleHomePageBuilder buildHomePage();

    /**
     * Result of moveInWithReport and moveOutWithReport: three sets of work items, one per outcome.
     */
    interface IMoveReport {

        Set<IWorkItem> skippedWorkItems();

        Set<IWorkItem> skippedChildWorkItems();

        Set<IWorkItem> additionalMovedWorkItems();
    }

    /**
     * Rendering layout stored as a structure with id "ModuleRenderingLayout"; properties sit under
     * "properties", with "key" and "value" as entry field names, and setProperty and
     * removeProperty address them by key.
     */
    interface IRenderingLayoutStruct extends IModulePageLayouter.IRenderingLayout, IStructure {

        String STRUCTURE_ID = "ModuleRenderingLayout";
        String KEY_LABEL = "label";
        String KEY_TYPE = "type";
        String KEY_LAYOUTER = "layouter";
        String KEY_PROPERTIES = "properties";

        String KEY_PROPERTIES_KEY = "key";
        String KEY_PROPERTIES_VALUE = "value";

        void setLabel(String label);

        void setType(String type);

        void setLayouter(String layouter);

        void setProperty(String key, String value);

        void removeProperty(String key);
    }

    /**
     * Structure with id "ModuleOutlineNumberingDef" whose only field is the prefix under "prefix".
     */
    interface IOutlineNumberingDef extends IStructure {

        String STRUCTURE_ID = "ModuleOutlineNumberingDef";
        String KEY_PREFIX = "prefix";

        String getPrefix();

        void setPrefix(String prefix);
    }

    /**
     * One node of the document tree, holding a work item, a parent, ordered children, an outline
     * number, an external flag and an int layout. Children can be appended or inserted at an
     * index, and the moveNode calls reposition this node relative to another node. accept hands
     * nodes to an IVisitor, and select returns a node chosen by an ISelector.
     */
    interface IStructureNode extends IStructure {

        String STRUCTURE_ID = "ModuleStructureNode";
        String KEY_WORKITEM = "workItem";
        String KEY_CHILDREN = "children";
        String KEY_OUTLINENUMBER = "outlineNumber";
        String KEY_EXTERNAL = "external";

        IWorkItem getWorkItem();

        IStructureNode getParent();

        List<IStructureNode> getChildren();

        void addChild(IStructureNode child);

        void addChild(IStructureNode child, int index);

        void accept(IVisitor visitor);

        IStructureNode select(ISelector selector);

        String getOutlineNumber();

        boolean isExternal();

        /**
         * Layout is an int, changed through updateWorkItemLayout; IWorkItemBuilder.layout takes
         * the same int form when building a home page.
         */
        int getLayout();

        IModule getModule();

        /**
         * @param node the node after which {@code this} should be moved
         */
        void moveNodeAfter(IStructureNode node);

        /**
         * @param node the node before which {@code this} should be moved
         */
        void moveNodeBefore(IStructureNode node);

        void moveNodeAsFirstChild(IStructureNode node);

        void moveNodeAsLastChild(IStructureNode node);

        void updateWorkItemLayout(int layout);

        /**
         * Both callbacks return boolean, and the node's accept and select decide what that boolean
         * means for the traversal.
         */
        interface IVisitor {

            boolean visit(IStructureNode visitedNode);
        }

        interface ISelector {

            boolean select(IStructureNode visitedNode);
        }
    }
}
