/*
 * Copies a document into a new one. The basicDuplicator passed in creates the target and copies
 * document-level data. This class walks the source structure tree depth-first, copying each own
 * work item, or re-adopting a referenced one, under the matching new node. While it does so it
 * records old-to-new items in oldToNew and old-to-new ids in oldToNewIds. Those maps then drive
 * the rewriting of links in the home page text and between the copied items. The static members
 * copy single items, clone rendering layouts and remap links for any old-to-new map.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.alm.tracker.internal.persistence.NumId;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleDuplicator
{
    // never copy these fields between documents
    private static final Set<String> DUPLICATE_EXCLUDE_KEYS = new HashSet<String>() {{
        // Passed as the exclude set to copyTo in WiCopier. Severity and priority are still carried
        // over there, but they are read separately as the system user.
        add("author");
        add("created");
        add("module");
        add("location");
        add("location.tokenized");
        add("location.tree");
        add("priority");
        add("severity");
    }};

    private final IModule source;
    private final BasicModuleDuplicator basicDuplicator;
    private final ILinkRoleOpt linkRole;
    /**
     * Both custom-field sets are handed unchanged to copyTo for every copied item.
     */
    private final Set<String> notCopiedCustomFields; 
    private final Set<String> convertedCopiedCustomFields; 
    /**
     * Optional map owned by the caller. When non-null, it receives every old-to-new pair once item
     * links have been rewritten.
     */
    private final Map<IWorkItem, IWorkItem> modulesReuseWiMap;
    /**
     * In derive mode, a referenced (external) item aborts the copy. Also, links in linkRole are
     * stripped from each copy before it is linked back to its source.
     */
    private boolean deriveMode;

    /**
     * Keys and values are unversioned items. A referenced item maps to itself, which is how
     * updateModuleWILinks later recognises and skips it.
     */
    private final Map<IWorkItem, IWorkItem> oldToNew = new HashMap<IWorkItem, IWorkItem>();
    /**
     * Filled only for resolvable source items; used to rewrite work item references in the home
     * page text.
     */
    protected final Map<String, String> oldToNewIds = new HashMap<String, String>();
    /**
     * Id prefixes of the copied items, as parsed by NumId; only the old-style wiki link rewriter
     * reads them.
     */
    private final Set<String> prefixes = new HashSet<String>();

    private Text pageContent;
    private IModule duplicatedModule;
    private final ISecurityService securityService;

    public ModuleDuplicator(IModule source, BasicModuleDuplicator basicDuplicator, ILinkRoleOpt linkRole, Set<String> notCopiedCustomFields, Set<String> convertedCopiedCustomFields, Map<IWorkItem, IWorkItem> modulesReuseWiMap, boolean deriveMode)
    {
        securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        
        this.source = source;
        this.basicDuplicator = basicDuplicator;
        this.linkRole = linkRole;
        this.notCopiedCustomFields = notCopiedCustomFields;
        this.convertedCopiedCustomFields = convertedCopiedCustomFields;
        this.modulesReuseWiMap = modulesReuseWiMap;
        this.deriveMode = deriveMode;

        // Checks run after the fields are assigned but still before any copying starts.
        if (source == null || source.isUnresolvable())
        {
            throw new IllegalArgumentException("source is null or unresolvable.");
        }
        if (basicDuplicator == null)
        {
            throw new IllegalArgumentException("basicDuplicator is null or unresolvable.");
        }
    }

    /**
     * Returns the saved new document, and the order of steps matters. The home page text is read
     * before any work item is copied. It is rewritten only after oldToNewIds is complete. Item
     * links are remapped only after every item has its counterpart in oldToNew.
     */
    public IModule duplicate()
    {
        //copy properties
        pageContent = basicDuplicator.readHomePageContent();
        duplicatedModule = basicDuplicator.create();
        basicDuplicator.copyTypeAndResetWorkflow();
        // Saved once before items are added, and again at the end after all document-level data
        // has been set.
        duplicatedModule.save();

        //copy work items
        duplicateModuleWorkItems(source.getRootNode(), duplicatedModule.getRootNode());
        
        // New-style documents rewrite links with an updater bound to the source and the target
        // project. Old-style ones use the static variant, which also needs the collected id
        // prefixes. Both strip comment marks from the text first.
        if (!source.isOldStyleModule())
        {
            ModuleLinksUpdater updater = new ModuleLinksUpdater(source, duplicatedModule.getProject(), oldToNewIds);
            pageContent = new Text(pageContent.getType(), updater.updateLinksInWikiContent(ModuleManager.removeCommentMarks(pageContent.getContent())));
        }
        else // old-style wiki content
        {
            pageContent = new Text(pageContent.getType(), ModuleLinksUpdater.updateLinksInWikiContentOld(ModuleManager.removeCommentMarks(pageContent.getContent()), oldToNewIds, prefixes));
        }
             
        // keepRelative=true and removeOutgoing=false: links between copied items are redirected to
        // the copies, while links to items outside the copy stay as they are.
        updateModuleWILinks(oldToNew, true, false);

        duplicateCustomFields();
        basicDuplicator.copyAttachments();
        basicDuplicator.copyPdfExportConfiguration();
        // Runs only after pageContent holds the rewritten text.
        setHomePageContent();

        if (modulesReuseWiMap != null)
        {
            // Filled after link rewriting, so the caller sees the complete mapping.
            modulesReuseWiMap.putAll(oldToNew);
        }
        IWordRoundTripService roundTripService = source.getTrackerService().getWordRoundTripService();
        // Only a custom round-trip template is copied; otherwise nothing is set on the new
        // document.
        if (roundTripService.hasCustomRoundTripTemplate(source))
        {
            IWordRoundTripService.IRoundTripTemplate sourceRoundTripTemplate = roundTripService.getRoundTripTemplate(source);
            roundTripService.setRoundTripTemplate(duplicatedModule, sourceRoundTripTemplate.getContent());
        }
        basicDuplicator.copyHeadingSidebarFields(); 

        duplicatedModule.save();
        return duplicatedModule;
    }

    private void duplicateCustomFields()
    {
        // A non-null report fails the whole duplication. The report is appended after the
        // localized heading, a colon and a line break.
        String errorReport = basicDuplicator.duplicateCustomFields(duplicatedModule);
        if (errorReport != null)
        {
            throw new UserFriendlyRuntimeException(Localization.getString("dialog.reuseDocuments.message.documentCustomFieldsProblem", new String[]{source.getModuleName()}) + Localization.getString("definition.colon") + "<br/>" + errorReport);
        }
    }

    private void setHomePageContent()
    {
        // Old-style documents take the text as a UTF-8 byte stream; new-style ones take the Text
        // object directly. Java always supports UTF-8, so the catch only satisfies the checked
        // exception that getBytes declares.
        if (source.isOldStyleModule())
        {
            try
            {
                ((Module) duplicatedModule).initOldStyleWiki(new ByteArrayInputStream(pageContent.getContent().getBytes("UTF-8")));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }
        else
        {
            ((Module) duplicatedModule).initHomePageContent(pageContent); 
        }
    }
    
    /**
     * Recurses depth-first. Each child of fromNode yields a new node under toNode, and that
     * child's own children are copied beneath the new node, so the tree shape is kept. Example:
     * root→[A→[B]] becomes root'→[A'→[B']].
     */
    private void duplicateModuleWorkItems(IModule.IStructureNode fromNode, IModule.IStructureNode toNode) {
        for (IModule.IStructureNode child: fromNode.getChildren()) {
            IWorkItem childWI = child.getWorkItem();
            IModule.IStructureNode toStructureNode = null;
            
            // A referenced item is not copied. Derive mode rejects the duplication at the first
            // one found, even if earlier items were already created.
            if (child.isExternal()) {
                if(deriveMode)
                {
                    throw new UserFriendlyRuntimeException(Localization.getString("dialog.reuseModule.message.cannotDeriveDocumentWithReferredWorkItems"));
                }
                
                toStructureNode = duplicateModuleWorkItemExternal(toNode, childWI);
            } else {
                toStructureNode = duplicateModuleWorkItem(toNode, childWI);
            }
            
            duplicateModuleWorkItems(child, toStructureNode);
        }
    }

    private IModule.IStructureNode duplicateModuleWorkItemExternal(
            IModule.IStructureNode toNode, IWorkItem childWI) {
        // Mapped to itself, so updateModuleWILinks skips it later.
        addToReuseMap(childWI, childWI);
        IModule.IStructureNode toStructureNode = ((Module) duplicatedModule).adoptWorkItemImpl(toNode, childWI, true, false);
        childWI.forget();
        return toStructureNode;
    }
    
    private IModule.IStructureNode duplicateModuleWorkItem(
            IModule.IStructureNode toNode, final IWorkItem childWI) {
        // The copy is created empty in the new document and is entered in oldToNew before its
        // fields are filled.
        IWorkItem copy = ((Module) duplicatedModule).internalCreateWorkItem();
        
        addToReuseMap(childWI, copy);
        // An unresolvable source still yields a copy, which is saved and placed in the tree
        // without copied fields and never enters oldToNewIds.
        if (!childWI.isUnresolvable()) {
        	// Field copying and sticky-reference cleanup both run inside doAsSystemUser.
        	securityService.doAsSystemUser(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
            		new WiCopier(securityService).copy(childWI, copy, notCopiedCustomFields, convertedCopiedCustomFields);
                    removeStickyReferences(copy);
        			return null;
				}
            });
        } 
        
        // Linked before the save, so the link is stored with the copy's first save.
        setupLinkFromDuplicateToSourceWorkItem(copy, childWI);
        
        copy.save();

        // The copy's id is read after save. An old id whose prefix parses to null is still mapped
        // but adds no prefix.
        if (!childWI.isUnresolvable())
        {
            String oldId = childWI.getId();
            String oldPrefix = NumId.parse(oldId).getPrefix();
            oldToNewIds.put(oldId, copy.getId());
            if(oldPrefix != null)
            {
                prefixes.add(oldPrefix);
            }
        }

        IModule.IStructureNode toStructureNode = ((Module) duplicatedModule).adoptWorkItemImpl(toNode, copy, false, false);
        
        childWI.forget();
        copy.forget();
        return toStructureNode;
    }

    /**
     * Does nothing when no link role was given. In derive mode, links in that role are removed
     * from the copy first, so the link added here is its only one in that role. The link records
     * the source's data revision and is added as not suspect.
     */
    private void setupLinkFromDuplicateToSourceWorkItem(@NotNull IWorkItem duplicate, @NotNull IWorkItem source)
    {
        if (linkRole != null)
        {
            if (deriveMode)
            {
                removeLinksWithRoleId(duplicate, linkRole.getId());
            }
            duplicate.addLinkedItem(source, linkRole, source.getDataRevision(), false);
        }
    }

    private void removeLinksWithRoleId(@NotNull IWorkItem duplicate, @NotNull String roleId)
    {
        // Removal goes through the iterator of the direct link collection, so the copy's own links
        // change in place.
        Collection<ILinkedWorkItemStruct> links = duplicate.getLinkedWorkItemsStructsDirect();
        Iterator<ILinkedWorkItemStruct> iterator = links.iterator();
        while (iterator.hasNext())
        {
            ILinkedWorkItemStruct link = iterator.next();
            ILinkRoleOpt role = link.getLinkRole();
            // Links without a role are always kept.
            if (role != null && role.getId().equals(roleId))
            {
                iterator.remove();
            }
        }
    }

    private void addToReuseMap(IWorkItem oldItem, IWorkItem newItem) {
        // Both sides are unversioned so that entries made from revision-pinned items match lookups
        // by the plain item.
        oldToNew.put(unversion(oldItem), unversion(newItem));
    }

    /**
     * A persisted item with a revision is replaced by the instance for the same local id with the
     * revision removed. New items and items without a revision are returned as they are.
     */
    private IWorkItem unversion(IWorkItem workItem) {
        if (workItem.isPersisted()) {
            if (workItem.getRevision() != null) {
                ILocalId localId = workItem.getObjectId().getLocalId().removeRevision();
                IObjectId objectId = workItem.getObjectId().setLocalId(localId);
                return (IWorkItem)workItem.getDataSvc().getInstance(objectId);
            }
        }
        return workItem;
    }
    
    /**
     * Rewrites the copy's raw data so references pinned to a revision point to the head instead.
     * It then writes the data back and marks the object changed so the edit is saved.
     */
    private void removeStickyReferences(IWorkItem wi) {
        IDataObject dataObject = ((PObject)wi).getData();
        removeStickyReferences(dataObject, dataObject);
        ((PObject)wi).setDao(dataObject);
        ((PObject)wi).markChanged();
    }
    
    /**
     * Returns a value only when the caller must swap one in: a revision-free URI in place of a
     * pinned one, or a new list in place of a non-List collection. Null means the value was edited
     * in place or needs no change, so callers keep the old value. mainObj is passed along but
     * never read.
     */
    private Object removeStickyReferences(Object obj, IDataObject mainObj) {
        if (obj instanceof IDataObject) {
            IDataObject dataObj = (IDataObject)obj;
            for (String key : dataObj.getKeySet()) {
                Object value = dataObj.getValue(key);
                value = removeStickyReferences(value, mainObj);
                if (value != null) {
                    dataObj.setValue(key, value);
                }
            }
            return null;
        }
        
        else if (obj instanceof SubterraURI) {
            SubterraURI uri = (SubterraURI)obj;
            IObjectId objId = source.getDataSvc().getObjectIdForSubterraURI(uri);
            ILocalId localId = objId.getLocalId();
            // A URI without a revision falls through to the final return null and stays untouched.
            if (localId.getRevision() != null) {
                return source.getDataSvc().getSubterraURIForObjectId(objId.setLocalId(localId.removeRevision()));
            }
        }
        
        else if (obj instanceof List) {
            // Lists are edited in place through the list iterator's set.
            List list = (List)obj;
            ListIterator listIter = list.listIterator();
            while (listIter.hasNext()) {
                Object value = listIter.next();
                value = removeStickyReferences(value, mainObj);
                if (value != null) {
                    listIter.set(value);
                }
            }
            return null;
        }
        
        else if (obj instanceof Collection) {
            // Other collections cannot be set by position. A new ArrayList is built from the
            // replaced or original elements, in iteration order, and returned for the caller to
            // store.
            Collection col = (Collection)obj;
            Collection newCol = new ArrayList(col.size());
            Iterator colIter = col.iterator();
            while (colIter.hasNext()) {
                Object value = colIter.next();
                Object newValue = removeStickyReferences(value, mainObj);
                if (newValue != null) {
                    newCol.add(newValue);
                } else {
                    newCol.add(value);
                }
            }
            return newCol;
        }
        
        else if (obj instanceof Map) {
            // Only map values are rewritten, through entry.setValue; keys are left untouched.
            Map map = (Map)obj;
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                Object value = entry.getValue();
                value = removeStickyReferences(value, mainObj);
                if (value != null) {
                    entry.setValue(value);
                }
            }
            return null;
        }
        
        return null;
    }
    
    /**
     * Copies the fields of one work item into another. The no-argument constructor looks up the
     * security service from the platform itself.
     */
    public static class WiCopier
    {
        @NotNull
        private final ISecurityService securityService;

        public WiCopier()
        {
            this(PlatformContext.getPlatform().lookupService(ISecurityService.class));
        }

        public WiCopier(@NotNull ISecurityService securityService)
        {
            this.securityService = securityService;
        }

        public void copy(IWorkItem source, IWorkItem target, Set<String> notCopiedCustomFields, Set<String> convertedCopiedCustomFields)
        {
            source.copyTo(target, null, DUPLICATE_EXCLUDE_KEYS, true, notCopiedCustomFields, convertedCopiedCustomFields);
            Text description = target.getDescription(); 
            // An HTML description has its comment marks stripped; a description of any type is
            // written back after copyTo.
            if (description != null)
            {
                if (description.isHtml())
                {
                    description = new Text(description.getType(), com.cydevia.alm.tracker.internal.ModuleManager.removeCommentMarks(description.getContent()));
                }
                target.setDescription(description);
            }
            // Severity and priority are excluded from copyTo and set here instead, from values
            // read as the system user.
            target.setValue("severity", getValueWithSystemUser(source, "severity"));
            target.setValue("priority", getValueWithSystemUser(source, "priority"));
        }

        @Nullable
        private Object getValueWithSystemUser(@NotNull final IWorkItem wi, @NotNull final String key)
        {
            return securityService.doAsSystemUser(new PrivilegedAction<Object>()
            {
                @Override
                public Object run()
                {
                    return wi.getValue(key);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    public static void cloneRenderingLayouts(Module source, Module target) {

        // The raw data value is cloned with DataObjectUtils.cloneCollection rather than shared.
        // When the source has none, the target is left as is.
        Collection sourceRenderingLayoutsLow = (Collection) source.getData().getValue("renderingLayouts");
        if (sourceRenderingLayoutsLow!=null) {
            Collection targetRenderingLayoutsLow = DataObjectUtils.cloneCollection(sourceRenderingLayoutsLow);
            target.getData().setValue("renderingLayouts", targetRenderingLayoutsLow);
        }

    }
    
    /**
     * Rewrites the links of each mapped item according to the flags. A link to an item that has a
     * counterpart is handled by keepRelative: with it, the link is redirected to the counterpart;
     * without it, removeOutgoing drops the link. A link to an item with no counterpart is dropped
     * only when removeOutgoing is set. Example: A→B copied to A' and B' leaves A' linked to B;
     * since oldToNew maps B to B', the link becomes A'→B'.
     */
    public static void updateModuleWILinks(Map<IWorkItem, IWorkItem> oldToNew, boolean keepRelative, boolean removeOutgoing) {
        IModule newModule = null;
        for (IWorkItem newWorkItem : oldToNew.values()) {
            // skip unresolvable work items and referenced items, which map to themselves
            if (newWorkItem.isUnresolvable() || newWorkItem.equals(oldToNew.get(newWorkItem))) {
                continue;
            }
    
            Collection<ILinkedWorkItemStruct> links = newWorkItem.getLinkedWorkItemsStructsDirect();
            // The loop runs over a copy because links is the live collection and is changed inside
            // the loop.
            List<ILinkedWorkItemStruct> linksCopy = new ArrayList<ILinkedWorkItemStruct>(links);

            IModule module = newWorkItem.getModule();
            if (!ObjectUtils.equalsWithNull(newModule, module)) {
                newModule = module;
            }
            module = newModule;
            
            // Structure links of the item's own document are never redirected or dropped.
            ILinkRoleOpt structureLinkRole = module != null ? module.getStructureLinkRole() : null;            
            
            boolean changed = false;
            for (ILinkedWorkItemStruct link : linksCopy) {
                IWorkItem oldLinkedWI = link.getLinkedItem();
                IWorkItem newLinkedWI = oldToNew.get(oldLinkedWI);
                if (newLinkedWI != null) {
                    // True when the target maps to this very item, meaning the link points to its
                    // own source, as set up in derive mode.
                    boolean derivedFromLink = newLinkedWI.equals(newWorkItem); //link from duplicated WI to source WI (derive mode)
                    boolean targetExternal = newLinkedWI.equals(oldLinkedWI);
                    boolean structureLink = structureLinkRole != null && structureLinkRole.equals(link.getLinkRole());
                    if(!derivedFromLink && !structureLink && !targetExternal)
                    {
                        if(keepRelative)
                        {
                            links.remove(link);
                            // The redirected link keeps the role and suspect flag but drops any
                            // pinned revision.
                            newWorkItem.addLinkedItem(newLinkedWI, link.getLinkRole(), null, link.isSuspect());
                            changed = true;
                        }
                        else if(removeOutgoing)
                        {
                            links.remove(link);
                            changed = true;
                        }
                    }
                } else if (removeOutgoing) {
                    links.remove(link);
                    changed = true;
                }
            }
            
            // save only modified work items
            if (changed) {
                // Only changed items are saved; forget is called on every item visited.
                newWorkItem.save();
            }
            newWorkItem.forget();
        }
    }
}
