/*
 * Wraps one feature selection entry of a variant work item as a FeatureSelectionItem. All of its
 * data sits in a ProxyFeatureSelectionItemFields built once in the constructor, and every fields()
 * call returns that same instance.
 */
package com.cydevia.alm.server.api.model.features;

import com.cydevia.alm.shared.api.model.features.FeatureSelectionItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IFeatureSelectionItem;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public class ProxyFeatureSelectionItem implements FeatureSelectionItem {

    @NotNull
    private final ProxyFeatureSelectionItemFields fields;

    /**
     * The variant, the entry and the transaction are passed through unchanged to the fields
     * object.
     */
    public ProxyFeatureSelectionItem(@NotNull IWorkItem variant, @NotNull IFeatureSelectionItem item, @NotNull InternalReadOnlyTransaction transaction) {
        this.fields = new ProxyFeatureSelectionItemFields(variant, item, transaction);
    }

    @NotNull
    @Override
    public ProxyFeatureSelectionItemFields fields() {
        return fields;
    }

}
