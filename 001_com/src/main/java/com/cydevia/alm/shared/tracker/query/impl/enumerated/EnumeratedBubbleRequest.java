/*
 * Describes how to obtain the model for one enumerated field by pairing a field id with a map from
 * enumeration ids to project-id sets. The base request keeps the trivial and initial models and
 * the initial query. getModelFromProvider passes the field id and the map to the provider, which
 * returns the model.
 */
package com.cydevia.alm.shared.tracker.query.impl.enumerated;

import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;

import java.util.HashSet;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumeratedBubbleRequest extends AbstractEnumeratedBubbleRequest {
    /**
     * Keeps the enumerations in insertion order; the single-enumeration constructor stores one
     * entry with an empty project set.
     */
    private LinkedHashMap<String, HashSet<String>> enumId2ProjectIds;
    private String fieldId;

    @SuppressWarnings("unused")
    private EnumeratedBubbleRequest() {

    }

    public EnumeratedBubbleRequest(@NotNull String fieldId, @NotNull String enumerationId, @NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
        super(trivialModel, initialModel, initialQuery);
        this.fieldId = fieldId;

        this.enumId2ProjectIds = new LinkedHashMap<String, HashSet<String>>();
        enumId2ProjectIds.put(enumerationId, new HashSet<String>());
    }

    public EnumeratedBubbleRequest(@NotNull String fieldId, @NotNull LinkedHashMap<String, HashSet<String>> enumId2ProjectIds, @NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
        super(trivialModel, initialModel, initialQuery);
        this.fieldId = fieldId;
        this.enumId2ProjectIds = enumId2ProjectIds;
    }

    @Override
    @NotNull
    public BubbleModelRequest myClone() {
        // Only the two models are deep-cloned; the enumeration map and the initial query are
        // shared with the original.
        return new EnumeratedBubbleRequest(fieldId, enumId2ProjectIds, (EnumeratedBubbleModel) getTrivialModel().myClone(), (EnumeratedBubbleModel) getInitialModel().myClone(), initialQuery);
    }

    @Override
    @NotNull
    protected EnumeratedBubbleModel getModelFromProvider(@NotNull BubbleModelProvider provider) {
        return provider.getEnumeratedModel(this.fieldId, this.enumId2ProjectIds);
    }
}
