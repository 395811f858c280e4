/*
 * Holds the per-render state for document rich text next to a wrapped RichTextRenderingContext,
 * mostly which work item is being rendered and how, plus comment-resolution, language, query and
 * version settings. Two setters push data into the wrapped context: setFieldRenderer hands the
 * context to the renderer, and setPersistContext copies the persist context's transaction. The
 * scope and reference setters cross-check each other after every change. The references collector
 * lives exactly as long as the instance.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.DleReferencesCollector;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleRichTextRenderingContext {
	@NotNull
	private RichTextRenderingContext context;
	@NotNull
	final DleReferencesCollector referencesCollector = new DleReferencesCollector();
	@Nullable
	private Integer currentWorkItemlayoutIndex;
	@Nullable
	private String currentWorkItemReferenceType;
	@Nullable
	private WorkItemReference currentWorkItemReference;
	@Nullable 
	private Scope currentWorkItemScope;
	@Nullable
	private FieldRichTextRenderer renderer;
	
	@Nullable
	private DlePersistContext persistContext;
	@Nullable
	private StrictMap<String, Boolean> resolvedComments;
	@Nullable
	private String language;
	private boolean resolvedCommentMarksExcluded;
	private String query;

	private boolean oldVersionOfDocument;
	
	/**
	 * Package-private, so instances are built only inside this package, always around an existing
	 * rendering context.
	 */
	DleRichTextRenderingContext(@NotNull RichTextRenderingContext richTextRenderingContext) {
		this.context = richTextRenderingContext;
	}
	
	@Nullable
	public FieldRichTextRenderer getFieldRenderer() {
		return renderer;
	}
	
	@NotNull
	public DleRichTextRenderingContext setFieldRenderer(@Nullable FieldRichTextRenderer renderer) {
		this.renderer = renderer;
		if (renderer != null) {
			renderer.setRichTextRenderingContext(context);
		}
		return this;
	}
	
	@NotNull
	public UserDefinedFieldsProvider userFieldsProvider() {
		// Builds a new provider over the wrapped context on each call rather than caching one.
		return new UserDefinedFieldsProvider(this.context);
	}
	
	public void setCurrentWorkItemLayoutIndex(@Nullable Integer layout) {
		currentWorkItemlayoutIndex = layout;
	}
	
	@Nullable
	public Integer getCurrentWorkItemLayoutIndex() {
		return currentWorkItemlayoutIndex;
	}
	
	@Nullable
	public String getCurrentWorkItemReferenceType() {
		return currentWorkItemReferenceType;
	}
	
	public void setCurrentWorkItemReferenceType(@Nullable String type) {
		this.currentWorkItemReferenceType = type;
	}
	
	@Nullable
	public WorkItemReference getCurrentWorkItemReference() {
		return currentWorkItemReference;
	}
	
	public void setCurrentWorkItemReference(@Nullable WorkItemReference value) {
		currentWorkItemReference = value;
		checkScopeConsistency();
	}
	
	/**
	 * Passes when either the scope or the reference is null, or when the reference's scope equals
	 * the scope; otherwise it throws. Both setters store the value first and check afterwards. So
	 * for a context in scope A, moving to a reference in scope B throws whichever side is set
	 * first: set one side to null, set the other, then set the first again.
	 */
	private void checkScopeConsistency() {
		WorkItemReference ref = currentWorkItemReference;
		if (currentWorkItemScope == null || ref == null || currentWorkItemScope.equals(ref.scope())) {
			return;
		}
		throw new IllegalStateException("Non cosistence scope definition: currentWorkItemScope = " + currentWorkItemScope + "; currentWorkItemReference scope = " + ref.scope());
	}
	
	public void setCurrentWorkItemScope(@Nullable Scope value) {
		currentWorkItemScope = value;
		checkScopeConsistency();
	}
	
	@Nullable
	public Scope getCurrentWorkItemScope() {
		return currentWorkItemScope;
	}

	/**
	 * A null persist context clears the field but leaves the transaction already copied into the
	 * wrapped context in place.
	 */
	public void setPersistContext(@Nullable DlePersistContext pContext) {
		this.persistContext = pContext;
		if (pContext != null) {
			this.context.setTransaction(pContext.getTransaction());
		}
	}

	@Nullable
	public DlePersistContext getPersistContext() {
		return persistContext;
	}
	
	@NotNull
	public DleRichTextRenderingContext setResolvedComments(@Nullable StrictMap<String, Boolean> resolvedComments) {
		this.resolvedComments = resolvedComments;
		return this;
	}
	
	/**
	 * Ignored until a map is given through setResolvedComments; writes go straight into that
	 * caller-supplied map.
	 */
	public void setCommentStatus(@NotNull String commentId, boolean status) {
		if (resolvedComments == null) {
			return;
		}
		resolvedComments.put(commentId, status);
	}
	
	@Nullable
	public Boolean getCommentStatus(@NotNull String commentId) {
		// Null means either that no map is set or that the id has no entry, and callers cannot
		// tell the two apart.
		return resolvedComments != null ? resolvedComments.get(commentId) : null;
	}
	
	public void setLanguage(@Nullable String language) {
		this.language = language;
	}
	
	@Nullable
	public String getLanguage() {
		return this.language;
	}
	
	public void setResolvedCommentMarksExcluded(boolean resolvedCommentMarksExcluded) {
		this.resolvedCommentMarksExcluded = resolvedCommentMarksExcluded;
	}
	
	public boolean areResolvedCommentMarksExcluded() {
		return resolvedCommentMarksExcluded;
	}

	public void setQuery(@Nullable String query) {
		this.query = query;
	}

	@Nullable
	public String getQuery() {
		return query;
	}

	@NotNull
	public DleRichTextRenderingContext setOldVersionOfDocument(boolean oldVersionOfDocument) {
		this.oldVersionOfDocument = oldVersionOfDocument;
		return this;
	}
	
	public boolean isOldVersionOfDocument() {
		return oldVersionOfDocument;
	}
	
	@NotNull
	public DleReferencesCollector getReferencesCollector() {
		return referencesCollector;
	}
}
