/*
 * State behind the document work items compare and merge view, passed between client and server.
 * Server-side initialize loads both documents, matches their work items and fills the lazy loader,
 * merge nodes and merged part orders. The client then builds the view once through getUiProxy and
 * turns the user's merge node selections into a save request. The callbacks, view and sidebar flag
 * are transient, so they are not part of the serialized state.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.internal.Optimizations;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemsCompareOther implements CanBeInitializedOnServer, HasUiProxy {
	
	/**
	 * Replaced during initialize by the references of the loaded documents, which
	 * createSaveRequest then uses.
	 */
	private DocumentReference leftReference;
	private DocumentReference rightReference;
	private boolean leftFromHead;
	private boolean rightFromHead;
	@Nullable
	public String leftQuery;
	@Nullable
	public String rightQuery;
	@Nullable
	public String leftInfo;
	@Nullable
	public String rightInfo;
	public boolean forMerge;
	/**
	 * Set only by initializeOutside, from the comparator.
	 */
	DleWorkItemsCompareLazyLoader lazyLoader;
	@NotNull
	StrictMap<String, DleWIsMergeNode> mergeNodes = new StrictMapImpl<String, DleWIsMergeNode>();
	@NotNull
	StrictList<String> leftMergedPartsOrder = new StrictListImpl<String>();
	@NotNull
	StrictList<String> rightMergedPartsOrder = new StrictListImpl<String>();
	@Nullable
	public transient Runnable refreshCallback;
	@Nullable
	private transient Runnable parametersChangedCallback;
	
	private transient DleWorkItemsCompareOtherView view;
	transient boolean sidebarOpened;
	
	public DleWorkItemsCompareOther(@NotNull final DocumentReference leftReference, boolean leftFromHead,
			@NotNull final DocumentReference rightReference, boolean rightFromHead) {
		this.leftReference = leftReference;
		this.leftFromHead = leftFromHead;
		this.rightReference = rightReference;
		this.rightFromHead = rightFromHead;
	}
	
	@SuppressWarnings("unused")
	private DleWorkItemsCompareOther() {}

	@Override
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		// The view is created once per instance, and the parameters callback is passed only at
		// that moment. A callback set with setParametersCallback after the first getUiProxy call
		// does not reach the existing view.
		if (view == null) {
			view = new DleWorkItemsCompareOtherView(this, context);
			view.setParametersChangedCallback(parametersChangedCallback);
		}
		return view.splitPanel;
	}
	
	/**
	 * Requires getUiProxy to have run first, since view is assigned only there.
	 */
	public boolean handleClick(@NotNull String uid, @Nullable Element element) {
		return view.handleClick(uid, element);
	}
	
	@Override
	@GwtIncompatible
	public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
		logRpcCall(transaction);
		// The work runs in two nested wrappers: the optimization settings wrap an outside-baseline
		// execution, and initializeOutside runs inside both.
		transaction.utils().executeWithOptimizations(Optimizations.ALL_EXCEPT_ATTACHMENT_NAME, new RunnableWithResult<Void>() {
			
			@Override
			@Nullable
			public Void run() {
				transaction.utils().executeOutsideBaseline(new RunnableWithResult<Void>() {
					
					@Override
					@Nullable
					public Void run() {
						initializeOutside(transaction);
						return null;
					}
				});
				return null;
			}
		});
	}
	
	private void logRpcCall(@NotNull final InternalReadOnlyTransaction transaction) {
		// The operation name depends on forMerge. The object name joins the left reference, left
		// query, right reference and right query with semicolons, with the queries passed through
		// StringUtils.getNotNull.
		String operation = forMerge ? "Open Document Merge View " : "Open Document Work Items Compare View";
		String object = StringUtils.join(";", leftReference.toString(), StringUtils.getNotNull(leftQuery), rightReference.toString(),
				StringUtils.getNotNull(rightQuery));
		transaction.utils().rpcDetails().setOperationName(operation).setObjectName(object);
	}
	
	@GwtIncompatible
	private void initializeOutside(@NotNull InternalReadOnlyTransaction transaction) {
		transaction.documents().setCacheSize(4);
		final InternalDocument leftDocument = (InternalDocument) leftReference.get(transaction);
		final InternalDocument rightDocument = (InternalDocument) rightReference.get(transaction);
		// The references are swapped for those of the loaded documents before the matchers are
		// built, so later save requests point at the same documents that were compared.
		leftReference = leftDocument.getReference();
		rightReference = rightDocument.getReference();
		final DleWorkitemsMatcher left = new DleWorkitemsMatcher(leftDocument, leftQuery, transaction);
		final DleWorkitemsMatcher right = new DleWorkitemsMatcher(rightDocument, rightQuery, transaction);
		DleWorkItemsComparator comparator = new DleWorkItemsComparator(transaction, left, right, true);
		// The loader, merge nodes and both part orders all come from the same comparator, and the
		// merge nodes also depend on the two head flags.
		lazyLoader = comparator.loader();
		mergeNodes = comparator.mergeNodes(leftFromHead, rightFromHead);
		leftMergedPartsOrder = comparator.leftMergedPartsOrder;
		rightMergedPartsOrder = comparator.rightMergedPartsOrder;
	}
	
	@NotNull
	DleWIsMergeSaveRequest createSaveRequest() {
		// The request is built from the two references and part orders. Then every merge node's
		// selected action is collected into it.
		DleWIsMergeSaveRequest result = new DleWIsMergeSaveRequest(leftReference, rightReference, leftMergedPartsOrder, rightMergedPartsOrder);
		result.collectSelectedActions(mergeNodes.values());
		return result;
	}
	
	public boolean areThereUnsavedChanges() {
		// Any merge node with a selected action counts as an unsaved change. With no merge nodes,
		// the result is false.
		for (DleWIsMergeNode node : mergeNodes.values()) {
			if (node.getSelectedAction() != null) return true;
		}
		return false;
	}

	public boolean isSidebarOpened() {
		return sidebarOpened;
	}
	
	/**
	 * Does nothing until getUiProxy has created the view, and the same holds for openSidebar.
	 */
	public void closeSidebar() {
		if (view != null) view.openSidebar(false);
	}
	
	public void openSidebar() {
		if (view != null) view.openSidebar(true);
	}
	
	public void setParametersCallback(@Nullable Runnable parametersChangedCallback) {
		this.parametersChangedCallback = parametersChangedCallback;
	}
	
}
