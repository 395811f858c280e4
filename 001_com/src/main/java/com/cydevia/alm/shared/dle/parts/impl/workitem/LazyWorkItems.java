/*
 * Renders, on the server, the placeholder work items of one document at a given revision.
 * initialize opens a DocumentLazyLoadContext for that revision and renders each placeholder
 * through one shared DocumentRenderer. It then replaces the loaded map with the html, keyed by
 * placeholder id. For each id it also stores the work item's permissions and, when the item is
 * resolvable, its attachments, both keyed by work item reference. The getters return the live
 * maps, which are empty before initialize.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.dle.DleReferencesCollector;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.lazyload.PlaceholderInfo;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.platform.persistence.internal.DocumentLazyLoadContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LazyWorkItems implements CanBeInitializedOnServer {
	
	/**
	 * documentReference, currentDocumentRevision and workItemsToLoad are set only by the public
	 * constructor and are all read by initialize.
	 */
	private DocumentReference documentReference;
	private String currentDocumentRevision;
	private StrictList<PlaceholderInfo> workItemsToLoad;
	
	/**
	 * Maps placeholder id to rendered html. initialize replaces this map as a whole instead of
	 * adding to it.
	 */
	@NotNull
	private StrictMap<String, String> loaded = new StrictMapImpl<>();
	
	/**
	 * Keyed by the current reference of each work item (getCurrent), as built in
	 * updateWorkItemPermissions.
	 */
	@NotNull
	private StrictMap<WorkItemReference, DlePermissions> permissions = new StrictMapImpl<>();
	
	/**
	 * Keyed by the reference built directly from the id, without getCurrent, and filled only for
	 * resolvable work items.
	 */
	@NotNull
	private StrictMap<WorkItemReference, List<JSAttachment>> attachments = new StrictMapImpl<>();
	
	@NotNull
	public StrictMap<String, String> getLoaded() {
		return loaded;
	}
	
	@NotNull
	public StrictMap<WorkItemReference, DlePermissions> getPermissions() {
		return permissions;
	}
	
	@NotNull
	public StrictMap<WorkItemReference, List<JSAttachment>> getAttachments() {
		return attachments;
	}
	
	/**
	 * Leaves the reference, revision and placeholder list null, so initialize needs these set
	 * before it runs on an instance built this way.
	 */
	@SuppressWarnings("unused")
	private LazyWorkItems() {
	}
	
	public LazyWorkItems(final @NotNull DocumentReference documentReference, final @NotNull String currentDocumentRevision,
			final @NotNull StrictList<PlaceholderInfo> workItemsToLoad) {
		this.documentReference = documentReference;
		this.currentDocumentRevision = currentDocumentRevision;
		this.workItemsToLoad = workItemsToLoad;
	}
	
	@GwtIncompatible
	@Override
	public void initialize(final @NotNull InternalReadOnlyTransaction current) {
		// The lazy-load context stays open for all the rendering and is closed when the block
		// ends, even if loading throws. The variable itself is not read inside.
		try (DocumentLazyLoadContext lazyLoadContext = new DocumentLazyLoadContext(currentDocumentRevision)) {
			loaded = loadWorkItems(current);
		}
	}
	
	@GwtIncompatible
	@NotNull
	private StrictMap<String, String> loadWorkItems(final @NotNull InternalReadOnlyTransaction current) {
		StrictMap<String, String> loaded = new StrictMapImpl<>();
		
		// The document is read at the stored revision, not its head, so every placeholder renders
		// against that same revision.
		InternalDocument document = (InternalDocument) documentReference.getFromRevision(current, currentDocumentRevision);
		DocumentRenderer documentRenderer = new DocumentRenderer(document);
		
		for (PlaceholderInfo workItem : workItemsToLoad) {
			
			// The rendering context is shared across iterations, so each placeholder's list number
			// must be set before its render; otherwise the previous item's number would carry
			// over.
			documentRenderer.getRenderingContext().setCurrentListNumber(workItem.getListNumber());
			// The renderer receives one empty div that carries the placeholder id, and its output
			// is stored under that id.
			String workItemHtml = documentRenderer.render("<div id='" + workItem.getId() + "'></div>");
			
			loaded.put(workItem.getId(), workItemHtml);
			updateWorkItemPermissions(current, document, workItem.getId());
			updateWorkItemAttachments(current, workItem.getId());
		}
		
		return loaded;
	}
	
	@GwtIncompatible
	private void updateWorkItemPermissions(final @NotNull InternalReadOnlyTransaction current, final @NotNull InternalDocument document, final @NotNull String id) {
		// The id is resolved within the document's project. An external work item is added to an
		// otherwise empty references collector before permissions are set up for this single item.
		DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(id, documentReference.projectId());
		WorkItemReference workItemRef = idHandler.getWorkItemReference().getCurrent();
		InternalWorkItem workItem = (InternalWorkItem) workItemRef.get(current);
		
		DleReferencesCollector referencesCollector = new DleReferencesCollector();
		if (idHandler.isExternal()) {
			referencesCollector.addExternalWorkItem(workItemRef);
		}
		
		DlePermissions dlePermissions = new DlePermissions();
		dlePermissions.initializeForOneWorkItem(current, document, referencesCollector, workItem);
		
		permissions.put(workItemRef, dlePermissions);
	}
	
	@GwtIncompatible
	private void updateWorkItemAttachments(final @NotNull InternalReadOnlyTransaction current, final @NotNull String id) {
		DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(id, documentReference.projectId());
		WorkItemReference workItemRef = idHandler.getWorkItemReference();
		InternalWorkItem workItem = (InternalWorkItem) workItemRef.get(current);
		
		// Unresolvable work items get no entry, so callers of getAttachments must allow for a
		// missing key.
		if (!workItem.isUnresolvable()) {
			attachments.put(workItemRef, workItem.getAttachments());
		}
	}
	
}
