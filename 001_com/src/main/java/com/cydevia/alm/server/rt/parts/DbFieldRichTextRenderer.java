/*
 * Wraps another field renderer and answers work item questions (resolvability, label, type icon,
 * title) from the database state of the document revision the rendering context names. Calls must
 * come in this order: setRichTextRenderingContext, then initialize, then any work item method.
 * initialize reads the stored context and builds the selector that all the work item methods read
 * through. Only title and type are requested unless a subclass widens getDbWorkItemFields.
 * renderTitle hands an empty title to the wrapped renderer.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.server.api.transaction.DbReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.DbWorkItemSelector;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.DbReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.document.DelegatingFieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.portal.shared.DefaultIconProvider;

import org.jetbrains.annotations.NotNull;

public class DbFieldRichTextRenderer extends DelegatingFieldRichTextRenderer {

	@NotNull
	private final ReadOnlyTransaction transaction;
	
	private DbWorkItemSelector dbWorkItemSelector;

	/**
	 * Set by initialize to the document as of the context's current revision; subclasses read it
	 * from there.
	 */
	protected InternalDocument documentWithRevision;
	
	protected RichTextRenderingContext context;

	public DbFieldRichTextRenderer(@NotNull final ReadOnlyTransaction transaction, @NotNull FieldRichTextRenderer delegate) {
		super(delegate);
		this.transaction = transaction;
	}

	@Override
	public void setRichTextRenderingContext(@NotNull RichTextRenderingContext context) {
		// The context is stored before being passed on, because initialize needs it later to find
		// the document and revision.
		this.context = context;
		super.setRichTextRenderingContext(context);
	}
	
	@Override
	public void initialize() {
		// The context must carry a document reference, since everything this renderer resolves
		// belongs to that document.
		final DocumentReference documentReference = ObjectUtils.notNull(context.getDocumentReference());
		// Loads the document at the revision being rendered, so work items are taken as they were
		// in that revision, not as they are now.
		documentWithRevision = (InternalDocument) documentReference.getFromRevision(transaction, context.getCurrentDocumentRevision());
		// The cast requires the given transaction to be an InternalReadOnlyTransaction.
		final DbReadOnlyTransaction dbTransaction = new DbReadOnlyTransactionImpl((InternalReadOnlyTransaction) transaction);
		// The selector is limited to work items of that document revision and loads only the
		// fields listed by getDbWorkItemFields.
		this.dbWorkItemSelector = dbTransaction.workItems().getBy().document(documentWithRevision).fields(getDbWorkItemFields());
	}

	@NotNull 
	protected WorkItemFieldsEnum[] getDbWorkItemFields() {
		return new WorkItemFieldsEnum[]{WorkItemFieldsEnum.title, WorkItemFieldsEnum.type};
	}

	@NotNull 
	protected WorkItem getWorkItem(@NotNull final WorkItemReference reference) {
		// Every work item question goes through this one selector, so initialize must have run
		// first.
		return dbWorkItemSelector.reference(reference);
	}

	@Override
	public boolean isUnresolvable(@NotNull final WorkItemReference workItemReference) {
		final WorkItem dbWorkItem = getWorkItem(workItemReference);
		return dbWorkItem.isUnresolvable();
	}

	@Override
	@NotNull
	public String getWorkItemLabel(@NotNull final WorkItemReference workItemReference) {
		final WorkItem dbWorkItem = getWorkItem(workItemReference);
		return dbWorkItem.fields().title().getIfCan();
	}

	@Override
	@NotNull
	public HtmlLink getWorkItemTypeIconLink(@NotNull final WorkItemReference workItemReference) {
		final WorkItem dbWorkItem = getWorkItem(workItemReference);
		final EnumOption enumOption = dbWorkItem.fields().type().getIfCan();
		// A null type or a type without an icon URL falls back to the default "type" icon.
		String enumIconUrl = null;
		if (enumOption != null) {
			enumIconUrl = enumOption.fields().iconURL().getIfCan(); 
		}
		if (enumIconUrl == null) {
			enumIconUrl = DefaultIconProvider.getDefaultIcon("type");
		}
		// The URL is treated as already encoded, both for a type's own icon and for the default.
		return ObjectUtils.notNull(HtmlLinkFactory.fromEncodedUrl(enumIconUrl));
	}

	@Override
	public boolean renderTitle(@NotNull HtmlContentBuilder builder, @NotNull WorkItemReference workItemReference, boolean withNA) {
		WorkItem dbWorkItem = getWorkItem(workItemReference);
		final String value = dbWorkItem.fields().title().getIfCan();
		// An empty title is left to the wrapped renderer, which may print a placeholder depending
		// on withNA.
		if (value.isEmpty()) {
			return super.renderTitle(builder, workItemReference, withNA);
		}
		// A title that is present is written as text, and true reports that something was
		// rendered.
		builder.text(value);
		return true;
	}

}
