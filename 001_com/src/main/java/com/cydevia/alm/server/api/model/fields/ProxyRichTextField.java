/*
 * Extends the plain-text field to keep HTML. set and setPersistedHtml store Text as HTML, and
 * persistedHtml reads it back as HTML or an empty string. render replaces the base renderImpl path
 * and returns the text's own rich-text renderer, or an empty one when the field is unreadable,
 * empty or unset. The class also supplies the container, raw stored value and optional attachments
 * field that ProxyRichTextFieldDifferences reads, and it uses that class when both sides are
 * rich-text fields.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.RichTextFieldRenderer;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyRichTextField
        extends ProxyPlainTextField
        implements UpdatableRichTextField, ProxyRichTextFieldDifferences.FieldForCompare {

    /**
     * May be null, in which case the difference calculation treats this side as having no
     * attachments field.
     */
    @Nullable
    private final ProxyAttachmentBasesField attachmentsField;

    public ProxyRichTextField(@NotNull String id, @NotNull IHasValues object,
            @NotNull InternalReadOnlyTransaction transaction,
            @Nullable ProxyAttachmentBasesField attachmentsField) {
        this(id, object, object, transaction, attachmentsField);
    }

    public ProxyRichTextField(@NotNull String id, @NotNull IHasValues object,
            @NotNull IHasValues containerObject,
            @NotNull InternalReadOnlyTransaction transaction,
            @Nullable ProxyAttachmentBasesField attachmentsField) {
        super(id, object, containerObject, transaction);
        this.attachmentsField = attachmentsField;
    }

    @Override
    public void set(@Nullable Text value) {
        transaction.checkNotFinished();
        com.cydevia.core.util.types.Text oldValue = null;
        if (value != null) {
            // Unlike the plain-text base, this keeps the incoming Text's HTML, so markup is
            // stored.
            oldValue = com.cydevia.core.util.types.Text.html(value.asHtml());
        }
        object.setValue(id, oldValue);
    }

    @Override
    @NotNull
    public String persistedHtml() {
        // Uses get rather than getIfCan, so no read-permission gating applies here; an unset field
        // gives "".
        Text text = get();
        return text != null ? text.asHtml() : "";
    }

    @Override
    public void setPersistedHtml(@Nullable String value) {
        transaction.checkNotFinished();
        // The input goes through toPersistableHtml first; when that returns null, the field is
        // cleared.
        value = StringUtils.toPersistableHtml(value);
        object.setValue(id, value == null ? null : com.cydevia.core.util.types.Text.html(value));
    }

    @Override
    protected boolean isEmpty() {
        Text text = getIfCan();
        // Whitespace-only HTML counts as empty, but markup such as "<p></p>" does not, because
        // trimming leaves tags in place.
        return text == null || text.asHtml().trim().isEmpty();
    }

    @Override
    @NotNull
    public RichTextFieldRenderer render() {
        transaction.checkNotFinished();
        Text text = getIfCan();
        // The read check comes first; is().empty() reaches isEmpty, which reads through getIfCan
        // again.
        if (!can().read() || is().empty() || text == null) {
            return new EmptyRichTextFieldRendererImpl(getUiContext());
        } else {
            return text.render();
        }
    }

    @Override
    @NotNull
    protected RichTextFieldRenderer renderImpl() {
        // render is fully overridden here, so this path isn't used by render itself, and any
        // direct call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public FieldDifferences compareWith(@NotNull Field rightField) {
        // Only a right field of this class qualifies; other right fields fall back to the
        // plain-text comparison.
        if (rightField instanceof ProxyRichTextField) {
            return new ProxyRichTextFieldDifferences(this, (ProxyRichTextField) rightField, getUiContext());
        } else {
            return super.compareWith(rightField);
        }
    }

    @Override
    @NotNull
    public IHasValues containerObject() {
        return containerObject;
    }

    @Override
    @Nullable
    public Object value() {
        // Returns the raw stored object, not a ProxyText, so the diff generator works on
        // persistence values.
        return object.getValue(id());
    }

    @Override
    @Nullable
    public ProxyAttachmentBasesField attachmentsField() {
        return attachmentsField;
    }
}
