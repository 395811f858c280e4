/*
 * Builds one proxy field per wiki page property and serves each field through a typed getter and
 * by its string id. All fields are bound to the same legacy page object and the same transaction.
 * Each field's id is the name of the matching WikiPageFieldsEnum constant, so a constant and its
 * field stay paired by name. Lookup by id resolves the constant and then asks it for its field
 * from this object. An unknown id yields an UndefinedField instead of an exception. Every field
 * object is created in the constructor, so each getter always returns the same instance.
 */
package com.cydevia.alm.server.api.model.wiki;

import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.server.api.model.space.ProxySpaceField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.space.SpaceField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPageFields;
import com.cydevia.alm.shared.api.model.wiki.WikiPageFieldsEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IWikiPage;

import org.jetbrains.annotations.NotNull;

final class ProxyWikiPageFields extends AbstractFields implements
		WikiPageFields {

	private final @NotNull ProxyUpdatableProjectField project;
	private final @NotNull ProxySpaceField spaceId;
	private final @NotNull ProxyStringField pageName;
	private final @NotNull ProxyStringField title;
	private final @NotNull ProxyUserField author;
	private final @NotNull ProxyDateField created;
	private final @NotNull ProxyDateField updated;
	private final @NotNull ProxyRichTextField homePageContent;
	private final ProxyUserField updatedBy;

	ProxyWikiPageFields(@NotNull WikiPage page,
			@NotNull InternalReadOnlyTransaction transaction) {
		// The base class receives every constant of the enum as the full set of field ids this
		// object knows.
		super(WikiPageFieldsEnum.values());

		// The legacy page is fetched once and shared by every field proxy built below.
		final IWikiPage iWikiPage = page.getOldApi();
		this.project = new ProxyUpdatableProjectField(
				WikiPageFieldsEnum.project.name(), iWikiPage, transaction);
		this.spaceId = new ProxySpaceField(WikiPageFieldsEnum.spaceId.name(),
				iWikiPage, transaction);
		this.pageName = new ProxyStringField(WikiPageFieldsEnum.pageName.name(),
				iWikiPage, transaction);
		// The title field renders through the page renderer instead of as plain text. Here
		// render() returns a WikiPageRendererImpl, and withSpace(false) keeps the space label out
		// of the rendered title.
		this.title = new ProxyStringField(WikiPageFieldsEnum.title.name(),
				iWikiPage, transaction) {
			@Override
			protected @NotNull Renderer renderImpl() {
				return page.render().withSpace(false);
			}
		};
		this.author = new ProxyUserField(WikiPageFieldsEnum.author.name(),
				iWikiPage, transaction);
		this.created = new ProxyDateField(WikiPageFieldsEnum.created.name(),
				iWikiPage, transaction);
		this.updated = new ProxyDateField(WikiPageFieldsEnum.updated.name(),
				iWikiPage, transaction);
		this.homePageContent = new ProxyRichTextField(
				WikiPageFieldsEnum.homePageContent.name(), iWikiPage, transaction,
				null);
		this.updatedBy = new ProxyUserField(WikiPageFieldsEnum.updatedBy.name(),
				iWikiPage, transaction);
	}

	/**
	 * The id must not be null, because Enum.valueOf throws NullPointerException for a null name
	 * and only IllegalArgumentException is caught.
	 */
	@Override
	public @NotNull Field get(@NotNull String id) {
		try {
			// Enum.valueOf matches constant names exactly and is case-sensitive. For example,
			// "title" resolves to the title field, while "Title" falls into the catch and returns
			// UndefinedField("Title").
			return WikiPageFieldsEnum.valueOf(id).get(this);
		} catch (final IllegalArgumentException e) {
			return new UndefinedField(id);
		}
	}

	/**
	 * These getters return the instances built in the constructor, so changes made through a field
	 * by id and through its typed getter act on the same object.
	 */
	@Override
	public @NotNull SpaceField spaceId() {
		return spaceId;
	}

	@Override
	public @NotNull StringField pageName() {
		return pageName;
	}

	@Override
	public @NotNull StringField title() {
		return title;
	}

	@Override
	public @NotNull UserField author() {
		return author;
	}

	@Override
	public @NotNull DateField created() {
		return created;
	}

	@Override
	public @NotNull DateField updated() {
		return updated;
	}

	@Override
	public @NotNull ProjectField project() {
		return project;
	}

	@Override
	public @NotNull RichTextField homePageContent() {
		return homePageContent;
	}

	@Override
	public @NotNull UserField updatedBy() {
		return updatedBy;
	}
}
