/*
 * Builds the whole set of typed field wrappers for one document over its tracker module, each
 * named after a DocumentFieldsEnum constant, and hands them out through typed accessors and
 * through a lookup by string id. That lookup sends built-in names to the matching enum constant
 * and treats every other id as a custom field of the base class. All wrappers read the same module
 * in the same transaction given to the constructor. A few are tailored: title renders the document
 * without its space, homePageContent is given the attachments field, and comments take their root
 * comments from the module. Several accessors return read-only field types even where the wrapper
 * class could write.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.api.model.comment.ProxyCommentBaseTreeField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionsField;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyFieldReferencesField;
import com.cydevia.alm.server.api.model.fields.ProxyFieldsWithCustomFields;
import com.cydevia.alm.server.api.model.fields.ProxyLocationField;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.server.api.model.space.ProxySpaceField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBasesTreeField;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentField;
import com.cydevia.alm.shared.api.model.document.DocumentFieldsEnum;
import com.cydevia.alm.shared.api.model.document.DocumentWorkflowSignaturesField;
import com.cydevia.alm.shared.api.model.document.UpdatableDocumentFields;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionsField;
import com.cydevia.alm.shared.api.model.eo.UpdatableEnumOptionField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldReferencesField;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.space.SpaceField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.platform.persistence.model.IPObjectList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Package-private and final, so instances are created only from this package, with one instance
 * per document and transaction.
 */
final class ProxyDocumentFields extends ProxyFieldsWithCustomFields<IModule> implements UpdatableDocumentFields {

	@NotNull
	private final ProxyUpdatableProjectField project;

	@NotNull
	private final ProxyEnumOptionField type;

	@NotNull
	private final ProxyEnumOptionField status;

	/**
	 * Exposed only as a read-only StringField, while title below is handed out as an updatable
	 * one.
	 */
	@NotNull
	private final ProxyStringField moduleName;

	@NotNull
	private final ProxyStringField title;

	@NotNull
	private final ProxyUserField author;

	@NotNull
	private final ProxyDateField created;

	@NotNull
	private final ProxyDateField updated;

	@NotNull
	private final ProxyUserField updatedBy;

	/**
	 * Both derivedFrom and branchedFrom use ProxyDocumentField, so selecting a reference on them
	 * stores the resolved Document.
	 */
	@NotNull
	private final ProxyDocumentField derivedFrom;

	@NotNull
	private final ProxyEnumOptionField derivedFromLinkRole;

	@NotNull
	private final ProxyFieldReferencesField derivedFields;

	@NotNull
	private final ProxyDocumentField branchedFrom;

	@NotNull
	private final ProxyStringField branchedWithQuery;

	@NotNull
	private final ProxyBooleanField usesOutlineNumbering;

	@NotNull
	private final ProxyRichTextField homePageContent;

	@NotNull
	private final ProxyAttachmentBasesField attachments;

	/**
	 * Typed with IModule and CommentBase, and built in the constructor as an anonymous subclass
	 * that supplies root comments.
	 */
	@NotNull
	private final ProxyCommentBaseTreeField<IModule, CommentBase> comments;

	@NotNull
	private final ProxyBooleanField autoSuspect;

	@NotNull
	private final ProxyBooleanField areLinksFromParentToChild;

	@NotNull
	private final ProxyEnumOptionField structureLinkRole;

	@NotNull
	private final ProxyEnumOptionsField allowedWITypes;

	@NotNull
	private final ProxySpaceField moduleFolder;

	/**
	 * moduleLocation and location are separate wrappers of the same type, bound to two different
	 * enum names on the same module.
	 */
	@NotNull
	private final ProxyLocationField moduleLocation;

	@NotNull
	private final ProxyLocationField location;

	@NotNull
	private final ProxyDocumentWorkflowSignaturesField workflowSignatures;

	ProxyDocumentFields(@NotNull final Document document, @NotNull InternalReadOnlyTransaction transaction) {
		// The base class receives every enum constant and the module. The module is then read
		// again into a local so each wrapper below is bound to it.
		super(DocumentFieldsEnum.values(), document.getOldApi(), transaction);
		IModule module = document.getOldApi();
		project = new ProxyUpdatableProjectField(DocumentFieldsEnum.project.name(), module, transaction);
		moduleName = new ProxyStringField(DocumentFieldsEnum.moduleName.name(), module, transaction);
		// Title is the only string field whose rendering is replaced: it renders the whole
		// document with withSpace(false) rather than the raw field value.
		title = new ProxyStringField(DocumentFieldsEnum.title.name(), module, transaction) {
			@Override
			@NotNull
			protected Renderer renderImpl() {
				return document.render().withSpace(false);
			}
		};
		type = new ProxyEnumOptionField(DocumentFieldsEnum.type.name(), module, module, transaction);
		status = new ProxyEnumOptionField(DocumentFieldsEnum.status.name(), module, module, transaction);
		author = new ProxyUserField(DocumentFieldsEnum.author.name(), module, transaction);
		created = new ProxyDateField(DocumentFieldsEnum.created.name(), module, transaction);
		updated = new ProxyDateField(DocumentFieldsEnum.updated.name(), module, transaction);
		updatedBy = new ProxyUserField(DocumentFieldsEnum.updatedBy.name(), module, transaction);
		derivedFrom = new ProxyDocumentField(DocumentFieldsEnum.derivedFrom.name(), module, transaction);
		derivedFromLinkRole = new ProxyEnumOptionField(DocumentFieldsEnum.derivedFromLinkRole.name(), module, module, transaction);
		// derivedFields refers to field definitions of the WorkItem prototype, not to document
		// fields.
		derivedFields = new ProxyFieldReferencesField(DocumentFieldsEnum.derivedFields.name(), module, PrototypeEnum.WorkItem, transaction);
		branchedFrom = new ProxyDocumentField(DocumentFieldsEnum.branchedFrom.name(), module, transaction);
		branchedWithQuery = new ProxyStringField(DocumentFieldsEnum.branchedWithQuery.name(), module, transaction);
		usesOutlineNumbering = new ProxyBooleanField(DocumentFieldsEnum.usesOutlineNumbering.name(), module, transaction);
		// Attachments is created first because homePageContent is given this instance; moving it
		// after that line would not compile, since the final field would not yet be assigned.
		attachments = new ProxyAttachmentBasesField(DocumentFieldsEnum.attachments.name(), module, transaction);
		homePageContent = new ProxyRichTextField(DocumentFieldsEnum.homePageContent.name(), module, transaction, attachments);
		autoSuspect = new ProxyBooleanField(DocumentFieldsEnum.autoSuspect.name(), module, transaction);
		areLinksFromParentToChild = new ProxyBooleanField(DocumentFieldsEnum.areLinksFromParentToChild.name(), module, transaction);
		structureLinkRole = new ProxyEnumOptionField(DocumentFieldsEnum.structureLinkRole.name(), module, module, transaction);
		allowedWITypes = new ProxyEnumOptionsField(DocumentFieldsEnum.allowedWITypes.name(), module, transaction);
		moduleFolder = new ProxySpaceField(DocumentFieldsEnum.moduleFolder.name(), module, transaction);
		moduleLocation = new ProxyLocationField(DocumentFieldsEnum.moduleLocation.name(), module, transaction);
		location = new ProxyLocationField(DocumentFieldsEnum.location.name(), module, transaction);
		workflowSignatures = new ProxyDocumentWorkflowSignaturesField(DocumentFieldsEnum.workflowSignatures.name(), module, transaction);
		// Built on the base class's pObject instead of the local module. Its getRootComments
		// override reads root comments from that same pObject, so the tree starts from the
		// document's top-level comments.
		comments = new ProxyCommentBaseTreeField<IModule, CommentBase>(DocumentFieldsEnum.comments.name(), pObject, transaction) {
			@NotNull
			@Override
			protected <U extends ICommentBase> IPObjectList<U> getRootComments() {
				return ProxyDocumentFields.this.pObject.getRootComments();
			}
		};
	}

	@NotNull
	@Override
	public Field get(@NotNull String id) {
		// Names in DocumentFieldsEnum go to that constant's get with this object. valueOf throws
		// IllegalArgumentException for any other id, which becomes a custom-field lookup, for
		// example an id "myCustom". The catch also covers an IllegalArgumentException thrown
		// inside get(this), which then becomes a custom-field lookup too.
		try {
			return DocumentFieldsEnum.valueOf(id).get(this);
		} catch (IllegalArgumentException e) {
			return getCustomField(id);
		}
	}

	@Nullable
	@Override
	protected ProxyAttachmentBasesField getAttachmentsField() {
		return attachments;
	}

	@NotNull
	@Override
	public ProjectField project() {
		return project;
	}

	@NotNull
	@Override
	public StringField moduleName() {
		// Returned as a plain StringField, so callers of this interface get no setter for the
		// module name.
		return moduleName;
	}

	@NotNull
	@Override
	public UpdatableStringField title() {
		// Returned as updatable, unlike moduleName, and carries the custom rendering set up in the
		// constructor.
		return title;
	}

	@NotNull
	@Override
	public UpdatableEnumOptionField type() {
		return type;
	}

	@NotNull
	@Override
	public UpdatableEnumOptionField status() {
		return status;
	}

	@NotNull
	@Override
	public UserField author() {
		return author;
	}

	@NotNull
	@Override
	public DateField created() {
		return created;
	}

	@NotNull
	@Override
	public DateField updated() {
		return updated;
	}

	@NotNull
	@Override
	public UserField updatedBy() {
		return updatedBy;
	}

	@NotNull
	@Override
	public DocumentField derivedFrom() {
		return derivedFrom;
	}

	@NotNull
	@Override
	public EnumOptionField derivedFromLinkRole() {
		return derivedFromLinkRole;
	}

	@NotNull
	@Override
	public FieldReferencesField derivedFields() {
		return derivedFields;
	}

	@NotNull
	@Override
	public DocumentField branchedFrom() {
		return branchedFrom;
	}

	@NotNull
	@Override
	public StringField branchedWithQuery() {
		// The branching query is exposed read-only through StringField.
		return branchedWithQuery;
	}

	@NotNull
	@Override
	public UpdatableBooleanField usesOutlineNumbering() {
		return usesOutlineNumbering;
	}

	@NotNull
	@Override
	public UpdatableRichTextField homePageContent() {
		// Returned as an updatable rich-text field; it was built with the attachments field, so
		// its content is tied to the same document attachments.
		return homePageContent;
	}

	@Override
	@NotNull
	public AttachmentBasesField attachments() {
		return attachments;
	}

	@Override
	@NotNull
	public CommentBasesTreeField<CommentBase> comments() {
		return comments;
	}

	@NotNull
	@Override
	public UpdatableBooleanField autoSuspect() {
		return autoSuspect;
	}

	@Override
	@NotNull
	public BooleanField areLinksFromParentToChild() {
		// Exposed as a read-only BooleanField, while autoSuspect and usesOutlineNumbering are
		// returned as updatable.
		return areLinksFromParentToChild;
	}

	@NotNull
	@Override
	public UpdatableEnumOptionField structureLinkRole() {
		return structureLinkRole;
	}

	@NotNull
	@Override
	public EnumOptionsField allowedWITypes() {
		// Returned as a read-only multi-option field.
		return allowedWITypes;
	}

	@NotNull
	@Override
	public SpaceField moduleFolder() {
		return moduleFolder;
	}

	@NotNull
	@Override
	public LocationField moduleLocation() {
		return moduleLocation;
	}

	@NotNull
	@Override
	public LocationField location() {
		return location;
	}

	@NotNull
	@Override
	public DocumentWorkflowSignaturesField workflowSignatures() {
		// The signatures wrapper is bound to the module like the other fields and is returned as
		// the document-specific signatures field type.
		return workflowSignatures;
	}
}
