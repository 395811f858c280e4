/*
 * Saves and loads the work items behind a document (module) that is edited as rich-text HTML. On
 * save, updateWorkItemsAndHeadings first strips the linked-work-item values out of the sent
 * headings and work items. It then creates or updates headings before ordinary items, building a
 * map from each sent ID to its stored ID. That map is used to rewrite link targets and, through
 * updateReferencesToNewWis, the macro element IDs in the HTML. Other static methods remove, move
 * or delete items, copy module attachments found in image URLs, build JS objects for editing,
 * inserting or changing type, and mark read-only items, all through services held in static
 * fields.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.server.api.model.wi.ReadOnlyFieldsImpl;
import com.cydevia.alm.shared.api.model.wi.internal.ReadOnlyFields;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.internal.url.WorkItemUrlResolver;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.server.transformer.WorkflowObjectTransformer;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.editors.richtext.sidebar.UnreferencedItemDescriptor;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleHandlerWorkItems {

    /**
     * Type ID given to newly created headings and matched by removeDeletedHeadings when it looks
     * for headings to remove.
     */
    public static final String HEADING = "heading";

    /**
     * Looked up once, when the class loads; every work item lookup, tracker project, auto-suspect
     * setting and persistence policy in this class goes through it.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
            .lookupService(ITrackerService.class);
    /**
     * Read only by getNoEditFields, to find the test steps custom field for a project and type.
     */
    private static ITestManagementService testManagementService = new TestManagementServiceAccessor()
            .getTestingService();

    /**
     * Each element ID is parsed as wiki macro parameters, and IDs that don't parse are skipped.
     * Replacements are applied one after another to the running result, so each later element ID
     * is searched for in text that earlier steps have already rewritten. newIds is expected to
     * come from updateWorkItemsAndHeadings.
     */
    public static String updateReferencesToNewWis(final String html, Collection<String> elementIds,
            Map<JSObjectId, JSObjectId> newIds, String moduleProjectId) {
        String result = html;
        for (String elementId : elementIds) {
            Map<String, String> params = WikiEditHelper.parseParamsFromId(elementId);
            if (params != null) {
                WikiMacro macro = new WikiMacro(params);
                result = updateReferencesToNewWis2(result, newIds, elementId, macro, moduleProjectId);
            }
        }
        return result;
    }

    /**
     * Only a module-workitem macro whose new parameter is exactly "1" is rewritten; other macros
     * return the text unchanged. The sent id is qualified with the module's project to form the
     * key into newIds. Example: a macro with id=4 and new=1, where (project, 4) maps to (project,
     * WI-12), becomes a macro with id=WI-12 and no new parameter, and every occurrence of the old
     * element ID string is replaced by the new one.
     */
    private static String updateReferencesToNewWis2(String result, Map<JSObjectId, JSObjectId> newIds,
            String elementId, WikiMacro macro, String moduleProjectId) {
        if ("module-workitem".equals(macro.getName())) {
            Map<String, String> namedParams = macro.parseParametersAsNamed();
            boolean isNew = "1".equals(namedParams.get("new"));
            if (isNew) {
                String id = namedParams.get("id");
                JSObjectId objectId = new JSObjectId(moduleProjectId, id);
                // A LinkedHashMap copy keeps the original parameter order in the rebuilt macro,
                // while leaving the parsed map unchanged.
                LinkedHashMap<String, String> newNamedParams = new LinkedHashMap<String, String>();
                newNamedParams.putAll(namedParams);
                // replace old ID with new ID
                newNamedParams.put("id", newIds.get(objectId).getId());
                // remove parameter 'new'
                newNamedParams.remove("new");
                WikiMacro newMacro = new WikiMacro(macro.getName(), newNamedParams);
                String newElementId = WikiEditHelper.createIDStr("macro", newMacro.createParamsMap());
                result = JSSharedUtil.replaceAllSimple(result, elementId, newElementId);
            }
        }
        return result;
    }

    /**
     * Updates work items which are referenced by macros in HTML.
     * 
     * @param data
     *            data object from ModuleHome JS
     * @param module
     *            current module
     * @param addedComments
     *            newly added comments
     * @param addedAttachments
     *            newly added attachments
     *            
     * @return mapping between Work Item IDs sent from ModuleHome JS and created Work Items. Various scenarios: 
     * 1. Work Item from the list continues to exist with same ID
     * <pre>
     * originalId --> originalId
     * </pre>
     * 2. Work Item from the list doesn't exist and was created in current save 
     * <pre>
     * originalId --> {newId, projectId}
     * </pre>
     * (this ID is used to update references in html (see
     * {@link #updateReferencesToNewWis(String, Collection, Map, String)}).
     */
    public static Map<JSObjectId, JSObjectId> updateWorkItemsAndHeadings(JSModuleHomeSaveData data, IModule module,
            Map<String, IModuleComment> addedComments, Map<String, IModuleAttachment> addedAttachments) {
        // type stays null when the module allows no types; createWorkItem can still take a type
        // from a rendering layout.
        ITypeOpt type = null;
        if (!module.getAllowedWITypes().isEmpty()) {
            // use the first allowed type as default work item type
            type = module.getAllowedWITypes().get(0);
        }

        // Links must be held back because a link may name an item that only gets its stored ID
        // during this save. extractLinks removes the linkedWorkItems values from the sent objects,
        // so the update passes below don't apply them, and updateLinkedWIs applies them once every
        // new ID is known.
        Map<JSObjectId, JSWorkItem> wisWithLinksToUpdateLater = extractLinks(data.headings);
        wisWithLinksToUpdateLater.putAll(extractLinks(data.workItems));

        // Headings are handled first (headings = true), then ordinary work items, and both results
        // are merged into one map; a key present in both keeps the work item pass's value.
        Map<JSObjectId, JSObjectId> newIds = ModuleHandlerWorkItems.updateWorkItems(data, module, true, type,
                addedComments, addedAttachments);
        newIds.putAll(ModuleHandlerWorkItems.updateWorkItems(data, module, false, type, addedComments,
                addedAttachments));
        // Runs after both passes so that newIds covers every item created in this save.
        updateLinkedWIs(wisWithLinksToUpdateLater, newIds, module);
        return newIds;
    }

    /**
     * Updates linked Work Items under passed Work Items, replacing IDs of newly created Work Items.
     */
    private static void updateLinkedWIs(Map<JSObjectId, JSWorkItem> wis, Map<JSObjectId, JSObjectId> newIds,
    		IModule module) {
        // Each held-back links object is handled in two steps. First, every entered link ID that
        // is a key in newIds is replaced by its new ID; a key mapped to null clears the entered
        // ID. Second, the stored item for the owner's ID receives only these links through its
        // transformer and is saved. Owners missing from newIds, not found in the module or
        // unresolvable are skipped.
        if (wis == null || wis.isEmpty()) {
            return;
        }

        for (Map.Entry<JSObjectId, JSWorkItem> entry : wis.entrySet()) {
            JSWorkItem wi = entry.getValue();
            Collection<JSLinkedWorkItem> links = (Collection<JSLinkedWorkItem>) wi
                    .getValue("linkedWorkItems");
            if (links == null || links.isEmpty()) {
                continue;
            }
            for (JSLinkedWorkItem linkedWorkItem : links) {
                String enteredWIID = linkedWorkItem.enteredWIID;
                if (enteredWIID != null) {
                    // Entered IDs are normalized strings that may leave out the project; the
                    // module's project is used as the default so they match the keys of newIds.
                    JSObjectId objectId = JSObjectId.createFromNormalizedString(module.getProjectId(), enteredWIID);
                    if (newIds.containsKey(objectId)) {
                        // replace with new id
                        JSObjectId newId = newIds.get(objectId);
                        linkedWorkItem.enteredWIID = newId != null ? newId.toNormalizedString(module.getProjectId())
                                : null;
                    }
                }
            }
            // The key is the ID as sent by the editor; for an item created in this save, newIds
            // maps it to a different, stored ID.
            JSObjectId id = entry.getKey();
            JSObjectId persistentId = newIds.get(id);
            if (persistentId != null) {
            	IWorkItem workItem = module.getWorkItem(persistentId.getProjectId(),persistentId.getId());
        		if(workItem != null && ! workItem.isUnresolvable()) {
        				IJSObjectTransformer transformer = (IJSObjectTransformer) workItem.adapt(IJSObjectTransformer.class);
        				transformer.updateFromJS(wi);
        				workItem.save();
        		}
			}        
        }
    }

    /**
     * Result keeps input order and holds, for each sent item whose field list contains
     * linkedWorkItems, a minimal copy with the item's URI and those links. removeValue also takes
     * the links out of the sent item itself, so this mutates the save data. Items with no field
     * list are skipped.
     */
    private static Map<JSObjectId, JSWorkItem> extractLinks(final LinkedHashMap<JSObjectId, JSWorkItem> headings) {
        Map<JSObjectId, JSWorkItem> result = new LinkedHashMap<JSObjectId, JSWorkItem>();
        for (Map.Entry<JSObjectId, JSWorkItem> entry : headings.entrySet()) {
            JSObjectId id = entry.getKey();
            JSWorkItem wi = entry.getValue();
            if (wi.getFieldIds() != null && wi.getFieldIds().contains("linkedWorkItems")) {
                JSWorkItem workItemCopy = new JSWorkItem(wi.getUri(), null);
                workItemCopy.setValue("linkedWorkItems",
                        wi.removeValue("linkedWorkItems"));
                result.put(id, workItemCopy);
            }
        }
        return result;
    }

    /**
     * Updates or creates work Items.
     */
    private static Map<JSObjectId, JSObjectId> updateWorkItems(final JSModuleHomeSaveData data,
            final IModule module, final boolean headings, final ITypeOpt type,
            final Map<String, IModuleComment> addedComments, final Map<String, IModuleAttachment> addedAttachments) {
        // For each sent object, the editor element ID is looked up in data.wiElementIDs. If it
        // parses as macro parameters, the macro is passed on; otherwise null is passed, and
        // updateWorkItems2 then treats the object as an existing item.
        Map<JSObjectId, JSObjectId> result = new LinkedHashMap<JSObjectId, JSObjectId>();

        LinkedHashMap<JSObjectId, JSWorkItem> objects = headings ? data.headings : data.workItems;

        for (Map.Entry<JSObjectId, JSWorkItem> entry : objects.entrySet()) {
            JSObjectId id = entry.getKey();
            String elementId = data.wiElementIDs.get(id);
            Map<String, String> params = WikiEditHelper.parseParamsFromId(elementId);
            if (params != null) {
                WikiMacro macro = new WikiMacro(params);
                updateWorkItems2(data, result, module, id, macro, entry.getValue(), headings, type, addedComments,
                        addedAttachments);
            }
            else {
                updateWorkItems2(data, result, module, id, null, entry.getValue(), headings, type, addedComments,
                        addedAttachments);
            }
        }
        return result;
    }

	/**
	 * True only when the item's element ID parses as a module-workitem macro whose new parameter
	 * is exactly "1"; a missing element ID, another macro or any other value gives false.
	 */
	public static boolean isNewWI(final JSObjectId id, final Map<JSObjectId, String> wiElementIDs) {
		String elementId = wiElementIDs.get(id);
		Map<String, String> params = WikiEditHelper.parseParamsFromId(elementId);
		if (params != null) {
			WikiMacro macro = new WikiMacro(params);
			if ("module-workitem".equals(macro.getName())) {
				Map<String, String> namedParams = macro.parseParametersAsNamed();
				return "1".equals(namedParams.get("new"));
			}
		}
		return false;
	}
    
    /**
     * Chooses between creating and updating. A module-workitem macro marked new creates a work
     * item, and the sent ID is mapped to the stored ID. Every other case, including a null macro,
     * maps the ID to itself and updates the existing item.
     */
    private static void updateWorkItems2(final JSModuleHomeSaveData data, Map<JSObjectId, JSObjectId> result,
            final IModule module, final JSObjectId id, WikiMacro macro, JSWorkItem jsWI, final boolean headings,
            final ITypeOpt type, final Map<String, IModuleComment> addedComments,
            final Map<String, IModuleAttachment> addedAttachments) {
        if (macro != null && "module-workitem".equals(macro.getName())) {
            Map<String, String> namedParams = macro.parseParametersAsNamed();
            boolean isNew = "1".equals(namedParams.get("new"));
            if (isNew) {
                String layoutStr = namedParams.get("layout");
                // Falls back to layout 0 when the layout parameter is missing or not a number
                // (Integer.parseInt throws NumberFormatException for null as well), so
                // createWorkItem then tries the first rendering layout.
                int layoutNumber = 0;
                try {
                    layoutNumber = Integer.parseInt(layoutStr);
                }
                catch (NumberFormatException e) {
                    // ignore
                }
                result.put(
                        id,
                        createWorkItem(data, module, jsWI, id, headings, type, layoutNumber, addedComments,
                                addedAttachments));
            }
            else {
                result.put(id, id);
                // update work item
                updateWorkItem(data.getWorkItem(id, module), id, jsWI, module, addedComments, addedAttachments);
            }
        }
        else {
            result.put(id, id);
            // update work item
            updateWorkItem(data.getWorkItem(id, module), id, jsWI, module, addedComments, addedAttachments);
        }
    }

    /**
     * A title missing from the JS data is filled in from the stored title, so the JS object
     * carries it into the later updateFromJS call; a sent title is written to the item. The text
     * argument is not read.
     */
    private static void updateTitle(final IWorkItem workItem, final Text text, final JSWorkItem jsWI) {
        String title = jsWI.getTitle();
        String origTitle = workItem.getTitle();
        if (origTitle != null && title == null) {
            jsWI.setTitle(origTitle);
        }
        if (title != null) {
            workItem.setTitle(title);
        }
    }

    /**
     * Missing or unresolvable items are ignored. Otherwise the steps run in this order: drop
     * no-edit field values, rewrite comment IDs in the description, fill in or apply the title,
     * apply the remaining JS values with the newly added attachments, handle suspect flags, and
     * save.
     */
    private static void updateWorkItem(@Nullable IWorkItem workItem, final JSObjectId id, final JSWorkItem jsWI,
            IModule module, Map<String, IModuleComment> addedComments, Map<String, IModuleAttachment> addedAttachments) {
        if (workItem == null || workItem.isUnresolvable()) {
            return;
        }
        removeNotEditFieldsDuringTypeChange(jsWI, id.getProjectId());
        //text == null means that no description HTML was sent or it was empty
        Text text = convertDescription(jsWI, module, addedComments);

        updateTitle(workItem, text, jsWI);

        IJSObjectTransformer transformer = (IJSObjectTransformer) workItem.adapt(IJSObjectTransformer.class);
        jsWI.addedModuleAttachments = addedAttachments;
        transformer.updateFromJS(jsWI);
        // A value set on the module itself wins; only when autoSuspect is unset does the tracker
        // setting for the module's context decide. doSuspectDerivedItems runs either way.
        boolean setSuspect = module.getValue("autoSuspect") != null ?
                module.isAutoSuspect() :
                trackerService.isAutoSuspectOn(module.getContextId());
        if (setSuspect) {
            workItem.doAutoSuspect();
        }
        workItem.doSuspectDerivedItems();
        workItem.save();
    }

    /**
     * Removes values of fields that must not be edited for the Work Item's type.
     * 
     * @param jsWI
     * @param projectId
     * 
     * @see #getNoEditFields(String, String)
     */
    private static void removeNotEditFieldsDuringTypeChange(@NotNull JSWorkItem jsWI, @NotNull String projectId) {
        // Runs only when a type is sent, and uses the sent type, which may differ from the stored
        // one after a type change in the editor.
        if (jsWI.getType() != null) {
            List<String> noEditFields = getNoEditFields(projectId, jsWI.getType().getId());
            for (String fieldId : noEditFields) {
                jsWI.removeValue(fieldId);
            }
        }
    }

    /**
     * Null IDs are skipped. Each item is resolved first and removed from the module only if it
     * resolves.
     */
    public static void deleteWorkItems(IModule module, LinkedHashSet<JSObjectId> deleteWIIds) {
        if (deleteWIIds == null || deleteWIIds.isEmpty()) {
            return;
        }
        for (JSObjectId objectId : deleteWIIds) {
            if (objectId != null) {
                IWorkItem workItem = trackerService.getWorkItem(objectId.getProjectId(), objectId.getId());
                workItem.resolve();
                if (!workItem.isUnresolvable()) {
                    module.removeWorkItem(workItem);
                }
            }
        }
    }

    /**
     * Headings get the heading type. Other items take the type of rendering layout layoutNumber
     * when that index is in range and the layout has a type; otherwise the passed default is used.
     * Example: layoutNumber 3 with two layouts keeps the default type. Then the description, title
     * and JS values are applied, both the item and the module are saved, and the stored ID is
     * returned.
     */
    public static JSObjectId createWorkItem(JSModuleHomeSaveData data, IModule module, final JSWorkItem jsWI,
            JSObjectId id, final boolean headings, ITypeOpt type, int layoutNumber,
            Map<String, IModuleComment> addedComments, Map<String, IModuleAttachment> addedAttachments) {

        IWorkItem workItem = module.createWorkItem();
        if (headings) {
            workItem.setEnumerationValue("type", HEADING);
        }
        else {
            List<IModule.IRenderingLayoutStruct> layouts = module.getRenderingLayouts();
            if (layoutNumber >= 0 && layoutNumber < layouts.size()) {
                String layoutType = layouts.get(layoutNumber).getType();
                if (layoutType != null) {
                    ITrackerProject trackerProject = trackerService.getTrackerProject(module.getProject());
                    IEnumeration workItemTypeEnum = trackerProject.getWorkItemTypeEnum();
                    // The layout's type ID is wrapped as an option of the project's work item type
                    // enumeration.
                    type = (ITypeOpt) workItemTypeEnum.wrapOption(layoutType);
                }
            }
            // set default type of WI
            workItem.setType(type);
        }

        Text text = convertDescription(jsWI, module, addedComments);

        // here: update work item from JS
        updateTitle(workItem, text, jsWI);

        IJSObjectTransformer transformer = (IJSObjectTransformer) workItem.adapt(IJSObjectTransformer.class);
        jsWI.addedModuleAttachments = addedAttachments;
        transformer.updateFromJS(jsWI);
        workItem.save();
        module.save();

        // This is the new ID that updateReferencesToNewWis and updateLinkedWIs use in place of the
        // editor's ID.
        return JSObjectId.fromIds(workItem.getProjectId(), workItem.getId());
    }

    /**
     * Rewrites image URLs in a copied item's description. URLs of attachments of the original item
     * are pointed at the copy, with copiedAttachments giving the new attachment name. When an
     * original module is given, URLs of its attachments cause a copy into the target module under
     * a free name, and a failed copy yields null for that URL. Any other URL is kept as it is.
     */
    public static String getUpdatedDescriptionForBranchedItem(final String descriptionHtml,
            final IWorkItem originalItem, final IWorkItem workItem, final IModule originalModule, final IModule module,
            final Map<String, IModuleAttachment> addedAttachments, final Map<String, String> copiedAttachments) {

        // Names are only gathered when an original module is given, since only then can module
        // attachments be copied. Both the attachments just added and those already on the target
        // module count as taken.
        final Set<String> existingAttachmentFileNames = new HashSet<String>();
        if (originalModule != null) {
            if (addedAttachments != null) {
                // just added attachments
                for (IModuleAttachment addedAttachment : addedAttachments.values()) {
                    existingAttachmentFileNames.add(addedAttachment.getFileName());
                }
            }
            // pre-existing attachments
            for (Object element : module.getAttachments()) {
                IModuleAttachment attachment = (IModuleAttachment) element;
                existingAttachmentFileNames.add(attachment.getFileName());
            }
        }

        return HTMLHelper.transformImgUrls(descriptionHtml, new HTMLHelper.IUrlTransformer() {

            @Override
            public String transformImageUrl(String url) {
                // pass 1: check work item as a source
                WorkItemUrlResolver.AttachmentInfo wiInfo = WorkItemUrlResolver.readAttachmentInfo(url);
                if (wiInfo != null && wiInfo.belongsTo(originalItem)) {
                    return WorkItemUrlResolver.getAttachmentURL(workItem,
                            copiedAttachments.get(wiInfo.attachment), null, false);
                }

                if (originalModule != null) {
                    // pass 1': check original module as a source
                    ModuleUrlResolver.AttachmentInfo moduleInfo = ModuleUrlResolver.readAttachmentInfo(url);
                    if (moduleInfo != null && moduleInfo.belongsTo(originalModule)) {
                        // attachment name exists in original attachments?
                        String attachment = copyModuleAttachment(moduleInfo.attachment, originalModule,
                                module, existingAttachmentFileNames);
                        if (attachment != null) {
                            return ModuleUrlResolver.getAttachmentURL(module.getProjectId(), module.getLocalId(),
                                    attachment, null, false);
                        }
                        else {
                            return null;
                        }
                    }
                }

                return url;
            }

            @Override
            public String transformImageName(String url) {
                return null;
            }
        });

    }

    /**
     * Returns null when the source module has no attachment of that name. On a name clash, a -2,
     * -3 and so on suffix is tried before the extension. Example: with img.png and img-2.png
     * taken, the copy is stored as img-3.png. The returned value is the stored file name.
     */
    protected static String copyModuleAttachment(final String srcAttachmentName, IModule srcModule, IModule destModule,
            Set<String> existingFileNames) {
        IModuleAttachment srcAttachment = srcModule.getAttachment(srcAttachmentName);
        if (srcAttachment != null) {
            String destAttachmentName = srcAttachmentName;

            // parse parts of the attachment name
            String fileNameBase = FileHelper.removeExtension(srcAttachmentName);
            String fileNameExt = FileHelper.getExtension(srcAttachmentName);
            int idx = 2;

            // look for free attachment name in destination module
            while (existingFileNames.contains(destAttachmentName)) {
                destAttachmentName = fileNameBase + "-" + (idx++) + "." + fileNameExt;
            }

            // copy
            IModuleAttachment destAttachment = destModule.createAttachment(destAttachmentName,
                    srcAttachment.getTitle(), srcAttachment.getDataStream());
            destAttachment.save();
            return destAttachment.getFileName();
        }
        return null;
    }

    /**
     * Returns null when description is not among the sent fields, or when its value is null; in
     * the null case the value is replaced by empty HTML text. Otherwise the comment IDs in the
     * HTML are updated through ModuleHandlerComments using addedComments. The result is stored
     * back as HTML and returned.
     */
    private static Text convertDescription(JSWorkItem jsWI, IModule module, Map<String, IModuleComment> addedComments) {
        if (!jsWI.getFieldIds().contains("description")) {
            return null;
        }
        JSText description = (JSText) jsWI.getValue("description");
        if (description == null) {
            jsWI.setValue("description", new JSText("", true, false));
            return null;
        }
        String updateCommentIds = ModuleHandlerComments
                .updateCommentIds(description.getText(), addedComments);
        Text text = new Text("text/html", updateCommentIds);
        jsWI.setValue("description", new JSText(text.getContent(),
                true, false));
        return text;
    }

    /**
     * Gets unreferenced <code> JSWorkItem</code>.
     */
    public static List<JSWorkItem> getUnreferencedWIs(IScope scope, String revision) {
        return getModuleWorkItems(scope, revision, false);
    }

    public static List<JSWorkItem> getAllModuleWIs(IScope scope, String revision) {
        return getModuleWorkItems(scope, revision, true);
    }

    /**
     * Loads the module for the scope and revision, then takes all of its items or only the
     * unreferenced ones. Unresolvable items are kept without a type check. Resolved headings are
     * dropped, and so are items whose structure node is external. The rest are turned into JS
     * objects in one call, and only the fully loaded ones are returned.
     */
    private static List<JSWorkItem> getModuleWorkItems(IScope scope, String revision, boolean allWIs) {
        List<JSWorkItem> result = new LinkedList<JSWorkItem>();
        IModule module = ModulesDataProvider.getModule(scope, revision);
        List<IWorkItem> inactiveWorkItemsAndHeadings;
        if (allWIs) {
            inactiveWorkItemsAndHeadings = module.getAllWorkItems();
        }
        else {
            inactiveWorkItemsAndHeadings = module.getUnreferencedWorkItems();
        }
        List<IWorkItem> inactiveWorkItems = new ArrayList<IWorkItem>();
        ITypeOpt headingType = module.getHeadingWorkItemType();
        for (IWorkItem item : inactiveWorkItemsAndHeadings) {
            if (item.isUnresolvable()) {
                inactiveWorkItems.add(item);
            }
            else if (!headingType.equals(item.getType())) {
                // remove headings
                IModule.IStructureNode node = module.getStructureNodeOfWI(item);
                if (node != null && node.isExternal()) {
                    // skip items of external documents
                    continue;
                }
                inactiveWorkItems.add(item);
            }
        }

        // transform the work items to their JS form
        JSUIOTableData transformInstances = PObjectTableDataProvider.transformInstances(inactiveWorkItems,
                "WorkItem", null, null, -1, true, scope, null);

        for (IJSUIObject object : transformInstances.fullLoadedItems) {
            result.add((JSWorkItem) object);
        }
        return result;
    }

    /**
     * Each descriptor is handled by the first case that applies: removed, then move to a path,
     * then move out. All move-to items go to one target, the path of the first descriptor that has
     * one, and later paths are ignored. Both moves run as single batch calls after the loop; a
     * null list does nothing.
     */
    public static void handleUnreferencedWorkItems(IModule module, List<UnreferencedItemDescriptor> unreferencedWIs)
            throws URISyntaxException {
        if (unreferencedWIs == null) {
            return;
        }
        Set<String> moveToURIs = new HashSet<String>();
        Set<String> moveOutURIs = new HashSet<String>();
        String modulePath = null;

        for (UnreferencedItemDescriptor unreferencedItem : unreferencedWIs) {
            if (unreferencedItem.isRemoved()) {
                SubterraURI subterraURI = SubterraURI.getSubterraURI(unreferencedItem.getUri());
                IWorkItem item = trackerService.getWorkItem(subterraURI);
                module.removeWorkItem(item);
            }
            else if (unreferencedItem.getMoveToPath() != null) {
                moveToURIs.add(unreferencedItem.getUri());
                if (modulePath == null) {
                    modulePath = unreferencedItem.getMoveToPath();
                }
            }
            else if (unreferencedItem.isMoveOut()) {
                moveOutURIs.add(unreferencedItem.getUri());
            }
        }
        if (!moveToURIs.isEmpty()) {
            ModulesDataProvider.moveToModule(moveToURIs,
                    new DSPathScope(module.getProject().getId(), modulePath, false, false), null);
        }
        if (!moveOutURIs.isEmpty()) {
            ModulesDataProvider.moveOutOfModule(moveOutURIs);
        }
    }

    /**
     * For editing, the head item is loaded. An unresolvable item yields a placeholder holding only
     * the project and ID; otherwise it is transformed without the no-edit fields. For read-only
     * use, the item is loaded at the revision, and when a revision is given, its head
     * external-linking values come from a second load at head.
     */
    public static JSWorkItem loadWorkItemForEdit(JSObjectId id, String uiRole, IScope scope, String revision,
            boolean readOnly) {
        if (!readOnly) {
            IWorkItem workItem = trackerService.getWorkItem(id.getProjectId(), id.getId());
            if (workItem.isUnresolvable()) {
                JSWorkItem emptyWI = new JSWorkItem();
                emptyWI.projectId = id.getProjectId();
                emptyWI.setId(id.getId());
                return emptyWI;
            }
            String typeId = workItem.getType() != null ? workItem.getType().getId() : null;
            List<String> noEditFields = getNoEditFields(workItem.getProjectId(), typeId);
            JSWorkItem wi = (JSWorkItem) PObjectDataProvider.transformInstance(workItem, null, false, noEditFields,
                    null, false, true, uiRole);
            // Passing the same object makes the head fields equal its own external linking values.
            copyExternalLinkingModulesToHead(wi, wi);
            return wi;
        }

        JSWorkItem wi = WorkItemDataProvider.loadWorkitemByID(id.getProjectId(), id.getId(), revision, null, true,
                uiRole);
        copyExternalLinkingModulesToHead(wi, wi);
        if (!StringUtils.isEmptyTrimmed(revision)) {
            JSWorkItem headWI = WorkItemDataProvider
                    .loadWorkitemByID(id.getProjectId(), id.getId(), null, null, true, uiRole);
            copyExternalLinkingModulesToHead(wi, headWI);
        }
        return wi;
    }

    /**
     * Builds the editor data an item would have with the type of rendering layout layout, which
     * must be a valid index. A snapshot is taken under the current type, handleTypeChange applies
     * the new type and reports whether the workflow status was reset, and the item is transformed
     * again without the new type's no-edit fields. Status is made read-only, incompatible custom
     * fields are cleared, and custom values are converted from the snapshot.
     */
    public static JSWorkItem loadEditorDataForTypeChange(@NotNull JSObjectId id, int layout, String uiRole) {
        IWorkItem instance = trackerService.getWorkItem(id.getProjectId(), id.getId());
        IModule module = instance.getModule();
        String wiType = module.getRenderingLayouts().get(layout).getType();
        JSEnumOption type = null;

        for (ITypeOpt typeOpt : module.getAllowedWITypes()) {
            if (StringUtils.areEqual(typeOpt.getId(), wiType)) {
                type = AbstractTransformer.transformEnumValueToJS(typeOpt);
                break;
            }
        }
        String typeId = instance.getType() != null ? instance.getType().getId() : null;
        List<String> noEditFields = getNoEditFields(instance.getProjectId(), typeId);
        // Taken before handleTypeChange so that it holds the values under the old type, which
        // convertCustomFields reads below.
        JSWorkItem oldInstance = (JSWorkItem) PObjectDataProvider.transformInstance(instance, null, false, noEditFields,
                null, false, true, uiRole);
        boolean statusChanged = WorkItemDataProvider.handleTypeChange(instance, type);
        List<String> noEditFieldsTransformed = getNoEditFields(instance.getProjectId(), type.getId());
        JSWorkItem transformed = (JSWorkItem) PObjectDataProvider.transformInstance(instance, null, false,
                noEditFieldsTransformed, null, false, true, uiRole);
        transformed.typeChangeResetedWF = statusChanged;

        IWorkflowAction action = instance.getInitialAction();
        transformed.setInitialWorkflowActionOperations(
                action != null ? WorkflowObjectTransformer.getWorkflowActionOperations(action) : null);
        transformed.setReadOnly("status");
        transformed.clearIncompatibleCustomFields();

        WorkItemDataProvider.convertCustomFields(transformed, oldInstance, transformed.getCustomFieldIds());
        copyExternalLinkingModulesToHead(transformed, transformed);
        return transformed;
    }

    /**
     * Returns a new list holding ModuleWikiHandler.EDIT_NO_FIELDS plus the test steps custom field
     * for the project and type when one exists, so callers can change it freely.
     */
    @NotNull
    public static List<String> getNoEditFields(String projectId, String type) {
        ArrayList<String> noEditFields = new ArrayList<String>(ModuleWikiHandler.EDIT_NO_FIELDS);
        ICustomField testStepsField = testManagementService.getTestStepsCustomField(projectId, type);
        if (testStepsField != null) {
            noEditFields.add(testStepsField.getId());
        }
        return noEditFields;
    }

    /**
     * Copies the external linking modules and their revision from wiToCopy into the head fields of
     * wi.
     */
    private static void copyExternalLinkingModulesToHead(JSWorkItem wi, JSWorkItem wiToCopy) {
        wi.externalLinkingModulesHead = wiToCopy.externalLinkingModules;
        wi.externalLinkingModulesWIRevisionHead = wiToCopy.externalLinkingModulesWIRevision;
    }

    /**
     * Returns null when the clipboard text holds no recognisable work item ID; the scope's project
     * is used when the text names none.
     */
    public static JSWorkItem getWorkItemFromClipboard(String clipboard, IScope scope) {
        JSRevisionObjectId objectId = JSSharedUtil.tryGetWorkItemIdFromText(clipboard, scope.getProjectId());
        if (objectId == null) {
            return null;
        }
        return getWorkItemForInserting(objectId.getId(), objectId.getProjectId(), objectId.getRevision());
    }

    /**
     * Returns the item as a JS object with its values replaced by rendered values, or null when it
     * is not found or unresolvable.
     */
    public static JSWorkItem getWorkItemForInserting(String workItemId, String projectId, String revision) {
        IWorkItem workItem = getWorkItemForLinking(workItemId, projectId, revision);
        if (workItem != null && !workItem.isUnresolvable()) {
            WorkitemTransformer tr = new WorkitemTransformer(workItem);
            JSWorkItem jsWI = (JSWorkItem) tr.transformToJS(null, false, null, null, false, true, null);
            AbstractTransformer.replaceWithRenderedValues(jsWI, null, false, false, true, false);
            return jsWI;
        }
        return null;
    }

    /**
     * Returns null for an empty ID or project, and when the lookup fails with a URISyntaxException
     * anywhere in its cause chain; any other runtime exception is rethrown. With a revision, the
     * versioned instance at that revision is returned instead of the head item.
     */
    private static IWorkItem getWorkItemForLinking(String wiId, String projectId, String revision) {
        if (ObjectUtils.emptyString(wiId) || ObjectUtils.emptyString(projectId)) {
            return null;
        }
        IWorkItem workItem;
        try {
            workItem = trackerService.getWorkItem(projectId, wiId);
        } catch (RuntimeException e) {
            if (ExceptionUtils.findException(e, URISyntaxException.class) != null) {
                return null;
            }
            throw e;
        }
        if (revision != null) {
            workItem = (IWorkItem) trackerService.getDataService().getVersionedInstance(workItem.getUri(), revision);
        }
        return workItem;
    }

    /**
     * Walks the module's structure tree inside a read-only transaction context and collects each
     * heading item whose object name is not in referencedIds. The removals run only after that
     * context is closed. SneakyThrows lets checked exceptions, such as one from closing the
     * context, pass without being declared.
     */
    @SneakyThrows
    public static void removeDeletedHeadings(final IModule module, final Collection<String> referencedIds) {
        final List<IWorkItem> toDelete = new ArrayList<IWorkItem>();
        try (InternalROTxContext c = new InternalROTxContext()) {
            module.getRootNode().accept(new IModule.IStructureNode.IVisitor() {
                @Override
                public boolean visit(IModule.IStructureNode node) {
                    IWorkItem workItem = node.getWorkItem();
                    if (workItem != null && workItem.getType() != null
                            && HEADING.equals(workItem.getType().getId())) {
                        final String objectName = workItem.getLocalId().getObjectName();
                        if (!referencedIds.contains(objectName)) {
                            toDelete.add(workItem);
                        }
                    }
                    return true;
                }
            });
        }
        if (toDelete.size() > 0) {
            for (IWorkItem wi : toDelete) {
                module.removeWorkItem(wi);
            }
        }
    }

    /**
     * Puts four fresh sets on data and sorts each contained item into them. Items that have a
     * revision, or that can't be read, are read-only. Readable items in an external node, or that
     * can't be modified, are read-only and also commentable if commenting is allowed. Other
     * resolved items are marked when their title or description isn't editable (commentable again
     * if allowed), and separately when their test steps are read-only.
     */
    public static void fillReadOnlyWIs(JSModuleHomeData data, IModule module, String uiRole) {
        data.wisWithReadOnlyTitleOrDescription = new LinkedHashSet<JSObjectId>();
        data.wisWithReadOnlyTestSteps = new LinkedHashSet<JSObjectId>();
        data.readOnlyWis = new LinkedHashSet<JSObjectId>();
        data.readOnlyCommentableWis = new LinkedHashSet<JSObjectId>();

        IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();

        List<IWorkItem> workItems = module.getContainedWorkItems();
        for (IWorkItem wi : workItems) {
            JSObjectId objectId = JSObjectId.fromIds(wi.getProjectId(), wi.getId());
            if (wi.getRevision() == null && persistencePolicy.canReadInstance(wi)) {
                IModule.IStructureNode structureNode = module.getStructureNodeOfWI(wi);
                if (structureNode.isExternal() || !persistencePolicy.canModifyInstance(wi)) {
                    data.readOnlyWis.add(objectId);
                    if (wi.can().comment()) {
                        data.readOnlyCommentableWis.add(objectId);
                    }
                }
                else if (!wi.isUnresolvable()) {
                    ReadOnlyFields readOnlyFields = new ReadOnlyFieldsImpl(wi, uiRole);
                    if (!readOnlyFields.isFieldEditable("title")
                            || !readOnlyFields.isFieldEditable("description")) {
                        data.wisWithReadOnlyTitleOrDescription.add(objectId);
                        if (wi.can().comment()) {
                            data.readOnlyCommentableWis.add(objectId);
                        }
                    }
                    if (readOnlyFields.hasReadOnlyTestSteps()) {
                        data.wisWithReadOnlyTestSteps.add(objectId);
                    }
                }
            }
            else {
                data.readOnlyWis.add(objectId);
            }
            wi.forget();
        }
    }

}
