/*
 * Builds the eight field accessors of one attachment: id, project, author, file name, URL, title,
 * update date and length. All of them read from the tracker object fetched once through getOldApi.
 * Lookup by name dispatches through AttachmentBaseFieldsEnum and falls back to UndefinedField for
 * names the enum does not define. The typed getters return the same instances built in the
 * constructor.
 */
package com.cydevia.alm.server.api.model.attachment;

import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyIdFieldWithPlainRender;
import com.cydevia.alm.server.api.model.fields.ProxyLongField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBase;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBaseFields;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBaseFieldsEnum;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBaseUrlField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.LongField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IAttachmentBase;

import org.jetbrains.annotations.NotNull;

public class ProxyAttachmentBaseFields extends AbstractFields implements AttachmentBaseFields{

	@NotNull
	private final ProxyIdFieldWithPlainRender id;
	@NotNull
    private final ProxyUpdatableProjectField project;
	@NotNull
    private final ProxyUserField author;
	@NotNull
    private final ProxyStringField fileName;
	@NotNull
    private final ProxyAttachmentBaseUrlField url;
	@NotNull
    private final ProxyStringField title;
	@NotNull
    private final ProxyDateField updated;
	@NotNull
    private final ProxyLongField length;
	
	protected ProxyAttachmentBaseFields(@NotNull AttachmentBase attachment, @NotNull InternalReadOnlyTransaction transaction) {
		super(AttachmentBaseFieldsEnum.values());
		
		// This is called from ProxyAttachmentBase's constructor, where attachment.fields() is
		// still null, so only getOldApi is used.
		IAttachmentBase object = attachment.getOldApi();

		// Unlike the others, the id field is keyed by the attachment's id value rather than an
		// enum name. It is also the only field that receives the wrapper as well as the tracker
		// object.
		this.id = new ProxyIdFieldWithPlainRender(ObjectUtils.notNull(object.getId()), object, attachment, transaction);
		// The remaining field ids are enum constant names; for example, the file name is read
		// under "fileName" and the size under "length".
		this.project = new ProxyUpdatableProjectField(AttachmentBaseFieldsEnum.project.name(), object, transaction);
		this.author = new ProxyUserField(AttachmentBaseFieldsEnum.author.name(), object, transaction);
		this.fileName =  new ProxyStringField(AttachmentBaseFieldsEnum.fileName.name(), object, transaction);
		// The URL field keeps the tracker object so it can pick a URL resolver by attachment kind.
		this.url =  new ProxyAttachmentBaseUrlField(AttachmentBaseFieldsEnum.url.name(), object, transaction);
		this.title =  new ProxyStringField(AttachmentBaseFieldsEnum.title.name(), object, transaction);
		this.updated =  new ProxyDateField(AttachmentBaseFieldsEnum.updated.name(), object, transaction);
		this.length =  new ProxyLongField(AttachmentBaseFieldsEnum.length.name(), object, transaction);
	}
	
	@Override
	@NotNull
	public Field get(@NotNull String id) {
		try {
			// Known names are resolved by the enum constant's get on this object. An unknown name
			// such as "size" makes valueOf throw IllegalArgumentException and yields an
			// UndefinedField with that name.
			return AttachmentBaseFieldsEnum.valueOf(id).get(this);
		} catch (IllegalArgumentException e) {
			return new UndefinedField(id);
		}
	}

	@Override
	@NotNull
	public IdField id() {
		return id;
	}

	@Override
	@NotNull
	public ProjectField project() {
		return project;
	}

	@Override
	@NotNull
	public UserField author() {
		return author;
	}

	@Override
	@NotNull
	public StringField fileName() {
		return fileName;
	}

	@Override
	@NotNull
	public AttachmentBaseUrlField url() {
		return url;
	}

	@Override
	@NotNull
	public StringField title() {
		return title;
	}

	@Override
	@NotNull
	public DateField updated() {
		return updated;
	}

	@Override
	@NotNull
	public LongField length() {
		return length;
	}
	
}
