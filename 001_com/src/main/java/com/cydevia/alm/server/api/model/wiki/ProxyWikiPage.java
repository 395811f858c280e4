/*
 * Wraps a legacy wiki page behind the public wiki page API, and shares one transaction with its
 * fields object, its renderer and its attachment references. Most public methods first call
 * checkNotFinished on that transaction, so using the wrapper after the transaction ends fails
 * there. The same instance also serves as its own updatable view, with save and delete forwarded
 * straight to the legacy object. References are built from the page's project id, space id and
 * page name. Revision details come from a revision handler, or are left null for a reference to
 * the current version.
 */
package com.cydevia.alm.server.api.model.wiki;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.wiki.UpdatableWikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiAttachmentReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPageFields;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageRenderer;
import com.cydevia.alm.shared.api.model.wiki.internal.InternalWikiPage;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWikiPageAttachment;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ProxyWikiPage extends ProxyModelObject<WikiPage, WikiPageReference, IWikiPage> implements
		UpdatableWikiPage, InternalWikiPage {

	private final @NotNull ProxyWikiPageFields fields;

	public ProxyWikiPage(@NotNull IWikiPage wikiPage,
			@NotNull InternalReadOnlyTransaction transaction) {
		super(wikiPage, transaction);
		// The fields object is created once per page, and every fields() call returns that same
		// instance.
		fields = new ProxyWikiPageFields(this, transaction);
	}

	@Override
	protected @NotNull WikiPage createModelObject(@NotNull IWikiPage wikiPage) {
		return new ProxyWikiPage(wikiPage, transaction);
	}

	@Override
	protected @NotNull WikiPageReference getReferenceImpl() {
		// The requested and actual revisions both come from the handler for the wrapped object, so
		// a historical page yields a reference that points at that revision.
		final PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(
				object, ServerUiContext.getInstance());
		return new WikiPageReference(new SpaceReference(
				object.getProjectId(), object.getSpaceId()),
				object.getPageName(), revisionHandler.getRequestedRevision(),
				revisionHandler.getActualRevision());
	}

	@Override
	public @NotNull WikiPageReference getReferenceToCurrent() {
		transaction.checkNotFinished();
		// Both revision slots are null, which sets this reference apart from the revision-bearing
		// one built by getReferenceImpl.
		return new WikiPageReference(new SpaceReference(
				object.getProjectId(), object.getSpaceId()),
				object.getPageName(), null, null);
	}

	@Override
	public @NotNull UpdatableWikiPage getUpdatable(
			@NotNull WriteTransaction transaction) {
		// The check runs on the wrapper's own transaction, and the method returns this same
		// instance as the updatable view.
		this.transaction.checkNotFinished();
		return this;
	}

	@Override
	public void save() {
		transaction.checkNotFinished();
		object.save();
	}

	@Override
	public void delete() {
		transaction.checkNotFinished();
		object.delete();
	}

	@Override
	public @NotNull WikiPageFields fields() {
		transaction.checkNotFinished();
		return fields;
	}

	@Override
	public @NotNull WikiPageRenderer render() {
		transaction.checkNotFinished();
		return new WikiPageRendererImpl(transaction.context(), this);
	}

	@Override
	public @NotNull Space space() {
		// The space is resolved from this page's reference within the same transaction; this
		// method has no finished check of its own.
		return getReference().spaceReference().get(transaction);
	}

	@Override
	public @NotNull String label() {
		transaction.checkNotFinished();
		final String title = fields().title().getIfCan();
		// The label falls back to the page name when the title is blank after trimming, so a title
		// of "   " yields the reference name.
		return StringUtils.isEmptyTrimmed(title) ? getReference().name()
				: title;
	}

	@Override
	public @NotNull List<WikiAttachmentReference> getAttachments() {
		transaction.checkNotFinished();
		final IPObjectList attachments = object.getAttachments();
		// A null attachment list from the legacy page becomes an empty list.
		if (attachments == null) {
			return Collections.emptyList();
		}
		// Each element is cast to IWikiPageAttachment and paired with this page's reference; the
		// raw List cast turns the stream result into the declared element type.
		return (List) attachments.stream()
				.map(x -> new WikiAttachmentReference(getReference(),
						((IWikiPageAttachment) x).getId()))
				.collect(Collectors.toList());
	}
}
