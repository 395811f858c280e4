/*
 * Extends the public document model with internal operations: layout resolution, conflict checks
 * that append findings to a save report, outline numbering, type and status, origin documents,
 * custom field saving, signature and workflow data, and comment lookup. Several older members are
 * deprecated. The updatable subtype adds the matching setters and saving.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import com.cydevia.alm.shared.api.model.attachment.internal.InternalWithAttachments;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentAttachmentReference;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignature;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedWorkflowSignature;
import com.cydevia.alm.shared.api.model.signatures.internal.WorkflowSignatureState;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.workflow.internal.SharedWorkflowTransition;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.persist.DleSaveReport;
import com.cydevia.alm.shared.widget.item.SharedEnumOptionImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.portal.js.editors.richtext.sidebar.UnreferencedItemDescriptor;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalDocument extends Document, InternalWithAttachments<DocumentAttachmentReference> {

	@Deprecated
	@Nullable
	String getHomePageContentHtml();

	@NotNull
	WorkItemLayoutResolver getLayoutResolver();

	@Deprecated
	@NotNull
	ArrayList<JSField> getAvailableFields();

	@NotNull
	@Deprecated
	Set<String> getTestStepsFieldIds();

	@Deprecated
	LinkedHashMap<String, JSWorkItem> getWITemplates(@Nullable String typeId);

	/**
	 * The three check methods return nothing and report problems by adding them to the passed
	 * DleSaveReport, so the caller reads the report afterwards.
	 */
	@Deprecated
	void checkConflictsInWorkItems(@NotNull JSModuleHomeSaveData data, @NotNull DleSaveReport report);

	/**
	 * Checks a single work item given by reference and an integer revision, unlike the previous
	 * method, which takes the whole save data.
	 */
	@Deprecated
	void checkMergeableConflictsInWorkItem(@NotNull WorkItemReference workItemReference, int currentRevision, @NotNull DleSaveReport report);

	/**
	 * Compares the new attachment list with a previous document state, so callers must supply the
	 * earlier Document.
	 */
	@Deprecated
	void checkConflictsInAttachments(@NotNull List<JSAttachment> newAttachments, @NotNull Document previousDocument, @NotNull DleSaveReport report);

	@Deprecated
	void handleUnreferencedWorkItems(List<UnreferencedItemDescriptor> unreferencedItemDescriptors);

	boolean isAutosuspectOn();

	/**
	 * Outline numbering is a flag plus a prefix, and the prefix getter may return null.
	 */
	boolean isOutlineNumberEnabled();

	@Nullable
	String getOutlineNumberPrefix();

	@NotNull
	String getAuthorName();

	@NotNull
	String getTitleOrName();

	@NotNull
	String getName();

	/**
	 * getType and getStatus may return null; areDocumentTypesUsed is a separate flag.
	 */
	boolean areDocumentTypesUsed();

	@Nullable
	SharedItemImplWithId getType();

	@Nullable
	SharedItemImplWithId getStatus();

	@NotNull
	String getUpdatedBy();

	@NotNull
	String getUpdatedDiff();

	@Nullable
	Date getUpdated();

	@NotNull
	String getLocation();

	/**
	 * Either origin document may be null.
	 */
	@Nullable
	Document getDerivedFrom();

	@Nullable
	Document getBranchedFrom();

	/**
	 * Wraps the document as a SharedDocumentItem, the item type whose equality goes by reference
	 * alone.
	 */
	@NotNull
	SharedDocumentItem asSharedItem();

	@Nullable
	String getBranchedWithQuery();

	/**
	 * For internal use. Checks if document has a non-custom roundtrip template.
	 */
	boolean hasNonCustomRoundTripTemplate();

	/**
	 * For internal use. Checks if document has custom roundtrip.
	 */
	boolean hasCustomRoundTripTemplate();

	/**
	 * For internal use. Checks if the document is an old-style module.
	 */
	boolean isOldStyleModule();

	@Nullable
	String checkQuery(@Nullable String query);

	@NotNull
	LanguagesDefinition getLanguagesDefinition();

	@NotNull
	IJSUIObject getInstanceForFields();

	void saveCustomFields(@NotNull Map<String, Object> fieldIdToValue);

	@Nullable
	String getCannotUseReqIfReason(boolean forExport);

	@NotNull
	List<SharedEnumOptionImpl> getSignatureVerdicts();

	/**
	 * Computes the state of one workflow signature from its id and a list of signatures supplied
	 * by the caller.
	 */
	@NotNull
	WorkflowSignatureState getWorkflowSignatureState(@NotNull String signatureId, @NotNull List<SharedSignature> signatures);

	@NotNull
	List<SharedWorkflowSignature> getWorkflowSignatures();

	@NotNull
	Collection<SharedWorkflowTransition> getTransitions();

	@NotNull
	Set<String> getAvailableActionIds();

	@NotNull
	List<SharedItemImplWithId> getWorkflowStatuses();

	/**
	 * Comments form trees: this returns only the roots, and each DocumentComment then yields its
	 * children, parent and root.
	 */
	@NotNull
	ImmutableStrictList<DocumentComment> getRootComments();

	/**
	 * Returns an empty list rather than null when nothing matches, as the non-null annotation
	 * requires.
	 */
	@NotNull
	ImmutableStrictList<DocumentComment> findCommentsReferencingWorkItem(@NotNull WorkItemReference workItemReference);

	/**
	 * Returns null when no comment has the given id.
	 */
	@Nullable
	DocumentComment getCommentById(@NotNull String id);

	@Nullable
	WorkItem getVariant();

	int getVisibleWorkItemsCount(boolean baseline);
}
