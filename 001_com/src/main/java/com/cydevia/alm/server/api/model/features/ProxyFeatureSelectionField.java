/*
 * Exposes the feature selection stored on a work item as a read-only field whose items are built
 * once, in the constructor. The constructor finds the value key for the item's context and type
 * and reads that value. It keeps only entries that have both a linked feature and a selection
 * type, wraps each one in a ProxyFeatureSelectionItem, and freezes the list. Each public accessor
 * first calls the transaction's checkNotFinished. Emptiness is judged from the frozen list, and
 * rendering throws UnsupportedOperationException.
 */
package com.cydevia.alm.server.api.model.features;

import com.cydevia.alm.server.api.model.fields.ProxyField;
import com.cydevia.alm.server.api.model.fields.ProxyReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.features.FeatureSelectionField;
import com.cydevia.alm.shared.api.model.features.FeatureSelectionItem;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.internal.FeatureSelectionUtils;
import com.cydevia.alm.tracker.internal.model.FeatureSelection;
import com.cydevia.alm.tracker.model.IFeatureSelectionItem;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public class ProxyFeatureSelectionField extends ProxyField<IWorkItem> implements FeatureSelectionField {

    @NotNull
    private final ReadOnlyStrictList<FeatureSelectionItem> selections;

    public ProxyFeatureSelectionField(
            @NotNull String id,
            @NotNull IWorkItem object,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
        StrictList<FeatureSelectionItem> selections = new StrictListImpl<>();
        String featureSelectionId = FeatureSelectionUtils.getFeatureSelectionKey(object.getContextId(), object.getType());
        // When there is no key for this context and type, nothing is read and the field stays
        // empty. The cast expects the stored value to be a FeatureSelection.
        FeatureSelection fs = featureSelectionId != null ? (FeatureSelection) object.getValue(featureSelectionId) : null;
        if (fs != null) {
            for (IFeatureSelectionItem item : fs.getSelections()) {
                // Entries missing either part are skipped, so every wrapped structure has a
                // non-null linked feature when it reaches ProxyFeatureSelectionItemFields.
                if (item.getLinkedFeature() != null && item.getSelectionType() != null) {
                    selections.add(new ProxyFeatureSelectionItem(object, item, transaction));
                }
            }
        }
        // The list is frozen here, so selections() keeps returning the contents found at
        // construction even if the work item's value changes later.
        this.selections = selections.toImmutable();
    }

    @NotNull
    @Override
    public ReadOnlyFieldStateAnalyzer is() {
        transaction.checkNotFinished();
        // Only empty() is overridden; it answers from the frozen selections rather than from the
        // raw work item value.
        return new ProxyReadOnlyFieldStateAnalyzer(id, object) {
            @Override
            public boolean empty() {
                return ProxyFeatureSelectionField.this.selections.isEmpty();
            }
        };
    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        transaction.checkNotFinished();
        // The transaction check runs before the throw, so calling this after the transaction has
        // finished fails on that check first.
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public IterableWithSize<FeatureSelectionItem> selections() {
        transaction.checkNotFinished();
        return selections;
    }

}
