/*
 * Holds the difference between two attachment fields, computed once in the constructor by diffing
 * the raw values both fields store under their ids. Only the fields' own values are compared, not
 * the module attachments that getChangedAttachments also considers. Removed attachments render on
 * the left and added ones on the right, one per line.
 */
package com.cydevia.alm.server.api.model.attachment;

import com.cydevia.alm.server.api.model.fields.FieldDifferencesBase;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.internal.diff.AttachmentsDiffGenerator;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ProxyAttachmentBasesFieldDifferences extends FieldDifferencesBase<ProxyAttachmentBasesField> {

    @NotNull
    private final InternalReadOnlyTransaction transaction;
    /**
     * Null when the generator reports no difference; every method below treats null as an empty
     * comparison.
     */
    private final IFieldDiff differences;

    public ProxyAttachmentBasesFieldDifferences(@NotNull ProxyAttachmentBasesField leftField, @NotNull ProxyAttachmentBasesField rightField,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(leftField, rightField);
        this.transaction = transaction;
        Collection<IAttachmentBase> leftValue = (Collection<IAttachmentBase>) leftField.getObject().getValue(leftField.id());
        Collection<IAttachmentBase> rigthValue = (Collection<IAttachmentBase>) rightField.getObject().getValue(rightField.id());
        // The diff is computed eagerly, so isEmpty and both render methods reuse it instead of
        // diffing again.
        differences = (new AttachmentsDiffGenerator()).generateDiff(leftField.id(), leftValue, rigthValue);

    }

    @Override
    public boolean isEmpty() {
        // Emptiness depends only on whether a diff object was produced, not on the sizes of its
        // added or removed lists.
        if (differences == null) {
            return true;
        }
        return false;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    @NotNull
    public Renderer<? extends Renderer> renderLeft() {
        if (differences == null) {
            // Without differences, both sides render as empty rather than listing any attachments.
            return new EmptyRenderer(transaction.context());
        }
        // Removed attachments are wrapped as API attachments and shown one per line.
        return new RendererOfIterableImpl(transaction.context(), new ProxyAttachmentBasesWrapper(
                differences.getRemoved(), transaction)).withNewLineSeparator();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    @NotNull
    public Renderer<? extends Renderer> renderRight() {
        if (differences == null) {
            return new EmptyRenderer(transaction.context());
        }
        // The right side mirrors renderLeft but lists the added attachments.
        return new RendererOfIterableImpl(transaction.context(), new ProxyAttachmentBasesWrapper(
                differences.getAdded(), transaction)).withNewLineSeparator();
    }
}
