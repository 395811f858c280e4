/*
 * Builds the bubble models for an enumerated query field: a trivial model passed in, an initial
 * model that falls back to the trivial one, and a full model that subclasses fetch from a
 * BubbleModelProvider. Both the initial and the full model are fed through initiliaze, which
 * applies the stored LuceneQueryPart either as individual selected values or as an any/none state.
 * The initial model is shaped once in the constructor, so setInitialQuery only affects models
 * built later through getFullModel.
 */
package com.cydevia.alm.shared.tracker.query.impl.enumerated;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractEnumeratedBubbleRequest implements BubbleModelRequest {
    /**
     * Template model whose custom flag is copied onto every full model built by getFullModel.
     */
    private EnumeratedBubbleModel trivialModel;
    private EnumeratedBubbleModel initialModel;

    protected LuceneQueryPart initialQuery;

    protected AbstractEnumeratedBubbleRequest() {
    }

    public AbstractEnumeratedBubbleRequest(@NotNull final EnumeratedBubbleModel trivialModel, @Nullable final EnumeratedBubbleModel initialModel, @Nullable final LuceneQueryPart initialQuery) {
        this.trivialModel = trivialModel;
        // With no initial model the trivial instance itself is used, so getInitialModel and
        // getTrivialModel return the same object and a change through one shows through the other.
        this.initialModel = initialModel != null ? initialModel : trivialModel;
        this.initialQuery = initialQuery;
        initiliaze(this.initialModel);
    }

    @Override
    @NotNull
    public BubbleModel getInitialModel() {
        return initialModel;
    }

    @Override
    @NotNull
    public BubbleModel getFullModel(@NotNull final BubbleModelProvider provider) {
        final EnumeratedBubbleModel fullModel = getModelFromProvider(provider);
        // The custom flag is forced to the trivial model's value, whatever the provider returned.
        fullModel.setCustom(trivialModel.isCustom());
        initiliaze(fullModel);
        return fullModel;
    }

    @NotNull
    protected abstract EnumeratedBubbleModel getModelFromProvider(@NotNull BubbleModelProvider provider);

    public boolean isInitialQueryValid() {
        if (initialQuery == null) {
            return true;
        }
        return true;
    }

    protected void initiliaze(@NotNull final EnumeratedBubbleModel model) {
        if (initialQuery == null) {
            return;
        }
        // A part without the has-value flag lists concrete values: each is offered to trySelect
        // and the part's negation becomes the model's not state. A part with the flag only asks
        // whether the field has any value, so a negative one yields model.none() and a positive
        // one model.any().
        if (!initialQuery.isHasValue()) {

            final ImmutableStrictList<String> values = initialQuery.getValues();

            for (String value : values) {
                model.trySelect(value);
            }

            model.not(initialQuery.isNegative());

            return;
        }
        if (initialQuery.isNegative()) {
            model.none();
        } else {
            model.any();
        }
    }

    @Override
    public void setInitialQuery(@Nullable final LuceneQueryPart initialQuery) {
        this.initialQuery = initialQuery;
    }

    @Override
    @NotNull
    public BubbleModel getTrivialModel() {
        return trivialModel;
    }

    /**
     * Reads the selected items of the initial model, not of a full model, and collects their
     * values in selection order.
     */
    public StrictListImpl<String> getListOfIds() {
        final EnumeratedBubbleModel parsedEmptyModel = (EnumeratedBubbleModel) getInitialModel();
        final StrictListImpl<String> ids = new StrictListImpl<String>();
        for (EnumeratedBubleItem item : parsedEmptyModel.getSelectedItems()) {
            ids.add(item.getValue());
        }
        return ids;
    }

}
