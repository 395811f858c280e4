/*
 * Refreshes a derived module from its source module at a chosen revision. Callers chain create(),
 * the optional toRevision and withAutoSuspect, and finally forModule, which builds the command;
 * the constructor already resolves the source version. execute takes the old-style or new-style
 * path: both copy the derived fields from linked source items into existing derived items and
 * create linked copies for source items that have no counterpart. The new-style path also rewrites
 * home-page links, layouts, attachments and heading sidebar fields, while the old-style path
 * rebuilds the structure tree. Both finish by recording the source and saving the module.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.internal.BasicModuleDuplicator;
import com.cydevia.alm.tracker.internal.ModuleDuplicator;
import com.cydevia.alm.tracker.internal.ModuleLinksUpdater;
import com.cydevia.alm.tracker.internal.ModuleManager;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.alm.tracker.internal.persistence.NumId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("nls")
class UpdateDerivedModuleCommand {
	
	@NotNull
	private final static Logger log=Logger.getLogger(UpdateDerivedModuleCommand.class);
	
	@NotNull
	private final Module module;
	/**
	 * When true, a derived item that the update changed is marked through doAutoSuspect.
	 */
	private final boolean autoSuspect;
	@NotNull
	private final IModule sourceModule;
	
	/**
	 * forModule must be the last call, because it builds the command from whatever revision and
	 * autoSuspect values were set before it.
	 */
	static class Builder {
		private Module module;
		private String revision;
		private boolean autoSuspect;

		@NotNull
		public Builder toRevision(@Nullable String revision) {
			this.revision = revision;
			return this;
		}
		
		@NotNull
		public Builder withAutoSuspect(boolean autoSuspect) {
			this.autoSuspect = autoSuspect;
			return this;
		}

		@NotNull
		public UpdateDerivedModuleCommand forModule(@NotNull Module module) {
			this.module = module;
			return new UpdateDerivedModuleCommand(this);
		}
	}

	@NotNull
	public static Builder create() {
		return new Builder();
	}

	@NotNull 
	private final Set<String> convertedCopiedCustomFields = new HashSet<>();
	@NotNull
	private final String derivedFromLinkRoleId;

	/**
	 * Used only by the old-style path: maps a source item id to the target structure node, filled
	 * before recreateStructure reads it.
	 */
	private final Map<String, IModule.IStructureNode> source_to_target = new HashMap<String, IModule.IStructureNode>();

	private UpdateDerivedModuleCommand(@NotNull Builder builder) {
		module = builder.module;
		// Must follow the module assignment, since getSourceModule reads module.
		sourceModule = getSourceModule(builder.revision);
		autoSuspect = builder.autoSuspect;
		derivedFromLinkRoleId = module.getDerivedFromLinkRole().getId();
	}
	
	@NotNull
	private IModule getSourceModule(@Nullable String revision) {
		IModule derivedFrom = module.getDerivedFrom();
		// An empty revision is treated like null, so both resolve to the current state of the
		// "default" read-only repository connection.
		String derivedFromRevision = !ObjectUtils.emptyString(revision) ? revision : null;
		if (derivedFromRevision == null) {
			IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
			derivedFromRevision = repoService.getReadOnlyConnection("default").getCurrentRepositoryState();
		}
		// The source is that revision of the module's derivedFrom, so every later
		// sourceModule.getRevision() refers to the same snapshot.
		return (IModule) module.getDataSvc().getVersionedInstance(derivedFrom.getObjectId(), derivedFromRevision);
	}

	@NotNull
	public Set<String> getConvertedCopiedCustomFields() {
		return convertedCopiedCustomFields;
	}

	public void execute()
	{
		if (module.isOldStyleModule()) {
			executeOldStyle();
		} else {
			executeNewStyle();
		}
	}

	private void executeNewStyle() {
		Map<String, String> source_to_target_new = new HashMap<String, String>();
		Set<String> prefixes = new HashSet<>();
		List<IWorkItem> list = module.getContainedWorkItems();
		for (IWorkItem wi : list) {
			IModule.IStructureNode structureNodeOfWI = module.getStructureNodeOfWI(wi);
			// A missing node is tolerated here, but an external node anywhere in the derived
			// module aborts the update before the source pass runs.
			if (structureNodeOfWI != null && structureNodeOfWI.isExternal()) {
				throw new UserFriendlyRuntimeException(Localization.getString("core.tracker.message.cannotUpdateDerivedDocumentIfParentHasReferredWorkItems"));
			}
			ILinkedWorkItemStruct linkD = getLinkToSourceItem(wi);
			// Only resolvable links are recorded; a source item left out of the map gets a fresh
			// copy in the second pass.
			if (linkD != null && !linkD.getLinkedItem().isUnresolvable()) {
				String sourceId = linkD.getLinkedItem().getId();
				source_to_target_new.put(sourceId, wi.getId());
				prefixes.add(NumId.parse(sourceId).getPrefix());
			}
			// Called even when linkD is null, in which case it changes nothing.
			updateDerivedWorkItem(wi, linkD);
			wi.forget();
		}

		List<IWorkItem> sourceWIs = sourceModule.getContainedWorkItems();
		for (IWorkItem sourceWI : sourceWIs) {
			IModule.IStructureNode structureNodeOfWI = sourceModule.getStructureNodeOfWI(sourceWI);
			if (structureNodeOfWI.isExternal()) {
				throw new UserFriendlyRuntimeException(Localization.getString("core.tracker.message.cannotUpdateDerivedDocumentIfParentHasReferredWorkItems"));
			}
			// Source items already matched are skipped, so each one maps to a single target.
			if (source_to_target_new.containsKey(sourceWI.getId())) {
				continue;
			}
			// A new item receives a full copy, a derived-from link back to the source item, and a
			// save before its id goes into the map.
			IWorkItem newItem = module.createWorkItem();
			new ModuleDuplicator.WiCopier().copy(sourceWI, newItem, null, convertedCopiedCustomFields);
			newItem.addLinkedItem(sourceWI, module.getDerivedFromLinkRole(), null, false);
			newItem.save();
			String sourceId = sourceWI.getId();
			source_to_target_new.put(sourceId, newItem.getId());
			prefixes.add(NumId.parse(sourceId).getPrefix());
		}

		Text content = sourceModule.getHomePageContent();
		// The id map lets the updater point source references at derived items: source id "A-1"
		// mapped to "A-7" makes links to A-1 in the source home page refer to A-7.
		ModuleLinksUpdater linkUpdater = new ModuleLinksUpdater(sourceModule, module.getProject(), source_to_target_new);
		String html = linkUpdater.updateLinksInWikiContent(content.getContent());
		module.setHomePageContent(new Text(content.getType(), ModuleManager.removeCommentMarks(html)));

		ModuleDuplicator.cloneRenderingLayouts((Module) sourceModule, module);

		// Records the exact source snapshot used; the final save persists the module changes.
		module.setDerivedFrom(sourceModule);

		copyAttachmentsFromSourceModule();

		BasicModuleDuplicator.copyHeadingSidebarFields(sourceModule, module);

		module.save();
	}

	private void copyAttachmentsFromSourceModule()
	{
		for (Iterator iterator = sourceModule.getAttachments().iterator(); iterator.hasNext();) {
			IAttachmentBase sourceAttachment = (IAttachmentBase) iterator.next();
			// Attachments are matched by file name: existing ones are overwritten, missing ones
			// are created, and attachments present only in the derived module are left as they
			// are.
			IModuleAttachment destAttachment = module.getAttachment(sourceAttachment.getFileName());
			if (destAttachment == null) {
				destAttachment = module.createAttachment(sourceAttachment.getFileName(), null, null);
			}
			sourceAttachment.copyTo(destAttachment, null, null, false, null, null);
			destAttachment.save();
		}

	}

	private void executeOldStyle() {
		List<IWorkItem> containedWorkitems = module.getContainedWorkItems();
		Module.StructureNodeStruct root = (Module.StructureNodeStruct) module.getRootNode();
		// The root's children are cleared, and each contained item is then attached directly under
		// the root before recreateStructure adds nodes under parents mirroring the source tree.
		root._clearChildren();

		for (IWorkItem wi : containedWorkitems) {
			IModule.IStructureNode node = module.createStructureNode(root, wi);
			root.addChild(node);
			ILinkedWorkItemStruct linkD = getLinkToSourceItem(wi);
			if (linkD != null && !linkD.getLinkedItem().isUnresolvable()) {
				source_to_target.put(linkD.getLinkedItem().getId(), node);
			}
			updateDerivedWorkItem(wi, linkD);
			wi.forget();
		}
		for (IModule.IStructureNode ch : sourceModule.getRootNode().getChildren()) {
			recreateStructure(ch, root);
		}
		
		module.setDerivedFrom(sourceModule);

		module.save();
	}

	private void recreateStructure(IModule.IStructureNode sourceNode, IModule.IStructureNode targetParent) {

		// Depth-first over the source tree: a matched node is reused; otherwise a new linked copy
		// is created and its node looked up after saving.
		IModule.IStructureNode target = source_to_target.get(sourceNode.getWorkItem().getId());
		if (target != null) {
			targetParent.addChild(target);
		} else {

			IWorkItem sourceItem = sourceNode.getWorkItem();
			IWorkItem newItem = module.createWorkItem();
			new ModuleDuplicator.WiCopier().copy(sourceItem, newItem, null, convertedCopiedCustomFields);
			newItem.addLinkedItem(sourceItem, module.getDerivedFromLinkRole(), null, false);
			newItem.save();
			target = module.getStructureNodeOfWI(newItem);
			targetParent.addChild(target);
		}
		for (IModule.IStructureNode ch : sourceNode.getChildren()) {
			recreateStructure(ch, target);
		}

	}

	private void updateDerivedWorkItem(@NotNull IWorkItem workItem, @Nullable ILinkedWorkItemStruct linkedWorkItemStruct) {

		if (linkedWorkItemStruct != null) {
			// Content is read at the source module's revision, not from the current version of the
			// linked item.
			IWorkItem source = getWorkItemInRevision(linkedWorkItemStruct.getLinkedItem(), sourceModule.getRevision());
			// Only the module's derived fields are copied; a copy of the set is passed so the
			// description check below reads the same set.
			Set<String> derivedFields = new HashSet<String>(module.getDerivedFields());
			source.copyTo(workItem, derivedFields, null, false, null, convertedCopiedCustomFields);

			if (derivedFields.contains("description")) {
				Text description = workItem.getDescription();
				// HTML descriptions have comment marks stripped after copying; plain-text
				// descriptions are left unchanged.
				if (description != null && description.isHtml()) {
					workItem.setDescription(new Text(description.getType(), ModuleManager.removeCommentMarks(description.getContent())));
				}
			}

			// Auto-suspect runs only when the copy actually modified the item.
			if (autoSuspect && workItem.isModified()) {
				workItem.doAutoSuspect();
			}
			// The link is cleared of suspicion and pinned to the source revision on every update,
			// even when no field changed.
			linkedWorkItemStruct.setSuspect(false);
			linkedWorkItemStruct.setRevision(sourceModule.getRevision());
			workItem.save();
		}
	}

	@Nullable
	private ILinkedWorkItemStruct getLinkToSourceItem(@NotNull IWorkItem workItem) {
		// The first derived-from link whose target lies in the source module wins; any other
		// derived-from links are logged and skipped.
		for (ILinkedWorkItemStruct link : workItem.getLinkedWorkItemsStructsDirect()) {
			if (link.getLinkRole() != null && derivedFromLinkRoleId.equals(link.getLinkRole().getId())) {
				if (isContainedInSourceModule(link.getLinkedItem())) {
					return link;
				}
				String workItemPath = workItem.getProjectId() + "/" + workItem.getId();
				log.warn("Ignoring 'derived from' link to invalid source item (unresolvable or not from source document): work item = " + workItemPath + ", link = " + link);
			}
		}
		return null;
	}

	private boolean isContainedInSourceModule(@Nullable IWorkItem workItem) {
		if (workItem != null) {
			workItem = getWorkItemInRevision(workItem, sourceModule.getRevision());
			if (!workItem.isUnresolvable()) {
				IModule linkedItemModule = workItem.getModule();
				// Revisions are stripped on both sides, so any version of the source module counts
				// as a match.
				if (linkedItemModule.getObjectId().removeRevision().equals(sourceModule.getObjectId().removeRevision())) {
					return true;
				}
			}
		}
		return false;
	}

	@NotNull
	private IWorkItem getWorkItemInRevision(@NotNull IWorkItem workItem, @NotNull String revision)
	{
		IObjectId objectId = workItem.getObjectId();
		// Rebuilds the object id with the given revision placed in its local id, then loads that
		// exact version.
		objectId = objectId.setLocalId(objectId.getLocalId().setRevision(revision));
		return (IWorkItem) module.getDataSvc().getInstance(objectId);
	}

}
