/*
 * Adapts a tracker attachment to the shared AttachmentBase API within one read-only transaction.
 * Its fields are built once at construction and read from the wrapped attachment. Rendering goes
 * through AttachmentBaseRendererImpl with the transaction's UI context. Permissions, forgetting
 * and the unresolvable state are delegated to the wrapped attachment, and two wrappers are equal
 * when they wrap equal attachments.
 */
package com.cydevia.alm.server.api.model.attachment;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ProxyModelObjectPermissions;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBase;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBaseFields;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IAttachmentBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyAttachmentBase implements AttachmentBase {

    @NotNull
    private final IAttachmentBase attachment;
	@NotNull
    private final InternalReadOnlyTransaction transaction;
    @NotNull
    private final ProxyAttachmentBaseFields fields;

    public ProxyAttachmentBase(@NotNull IAttachmentBase attachment, @NotNull InternalReadOnlyTransaction transaction) {
        this.attachment = attachment;
		this.transaction = transaction;
        // This passes itself before construction ends. ProxyAttachmentBaseFields calls getOldApi,
        // so attachment must already be assigned above.
        this.fields = new ProxyAttachmentBaseFields(this, transaction);
    }

    @NotNull
    @Override
    public AttachmentBaseFields fields() {
        return this.fields;
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> render() {
        return new AttachmentBaseRendererImpl(transaction.context(), this);
    }

    @NotNull
    @Override
    @GwtIncompatible
    public IAttachmentBase getOldApi() {
        return attachment;
    }

    @Override
    public boolean isUnresolvable() {
        return attachment.isUnresolvable();
    }

    @Override
    public int hashCode() {
        return this.attachment.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Null and other types are unequal, and the transaction is ignored.
        if (!(obj instanceof ProxyAttachmentBase)) {
            return false;
        } else {
            return this.attachment.equals(((ProxyAttachmentBase) obj).attachment);
        }
    }

    @Override
    public void forget() {
        this.attachment.forget();
    }

    @NotNull
    @Override
    public ModelPermissions can() {
        // A new permissions object over the wrapped attachment is created on each call.
        return new ProxyModelObjectPermissions<>(attachment);
    }
}
