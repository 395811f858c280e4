/*
 * Server-side request that gathers one object's history rows for HistoryTable and travels back to
 * the client filled in. initialize walks the object's history and then its baselines, turning each
 * revision into a HistoryTableItem. Each item's values are the revision name plus rendered HTML
 * for each field id. When no field ids were given, they are the revision log's author and date
 * instead. Items are stored in items keyed by revision, highest number first.
 */
package com.cydevia.alm.shared.rpe.history;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.DateFieldRenderer;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.picker.BaselinesRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryTableRequest implements CanBeInitializedOnServer {

    private ModelObjectReference reference;
    private String[] fieldIds;
    private String projectId;

    public static class RevisionComparator implements Comparator<String>, IsSerializable, Serializable {

        RevisionComparator() {
            // needed for gwt serialization
        }

        /**
         * Sorts revision strings by numeric value, highest first: "20" before "10". A non-numeric
         * key makes parseInt throw NumberFormatException.
         */
        @Override
        public int compare(String o1, String o2) {
            return Integer.parseInt(o2) - Integer.parseInt(o1);
        }

    }

    @NotNull
    SortedMap<String, HistoryTableItem> items = new TreeMap<String, HistoryTableItem>(new RevisionComparator());

    @SuppressWarnings("unused")
    HistoryTableRequest() {
    }

    HistoryTableRequest(@NotNull ModelObjectReference reference, @Nullable String projectId, @Nullable String[] fieldIds) {
        this.reference = reference;
        this.projectId = projectId;
        this.fieldIds = fieldIds;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        // History is collected before baselines, so a baseline entry for a revision already in
        // history replaces that history row and carries its baseline label.
        transaction.utils().executeOutsideBaseline(new RunnableWithResult<Void>() {

            @Override
            @Nullable
            public Void run() {
                collectHistory(transaction);
                collectBaselines(transaction);
                return null;
            }

        });
    }

    protected void collectHistory(@NotNull InternalReadOnlyTransaction transaction) {
        ModelObject object = reference.getFromRevision(transaction, null);
        IterableWithSize<? extends ModelObjectReference> history = object.history();
        ArrayList<? extends ModelObjectReference> list = history.toArrayList();
        ModelObjectReference nextReference = null;
        // Walks the list from last index to first, so each entry gets the one after it in the list
        // as its next reference; the last entry gets null.
        for (int i = history.size() - 1; i >= 0; i--) {
            ModelObjectReference historyReference = list.get(i);
            addHistoryItem(transaction, historyReference, nextReference, null);
            nextReference = historyReference;
        }
    }

    private void addHistoryItem(@NotNull InternalReadOnlyTransaction transaction, @NotNull ModelObjectReference historyReference, @Nullable ModelObjectReference nextReference, @Nullable BaselinesRequest.BaselineSharedItem baseline) {
        ModelObject historyObject = historyReference.get(transaction);
        HistoryTableItem item = new HistoryTableItem(historyReference, nextReference, baseline);
        // The revision name is always values[0]; HistoryTableItem turns it into the link cell.
        String revisionName = ObjectUtils.notNull(historyReference.requestedRevision());
        item.values.add(revisionName);
        if (fieldIds != null) {
            for (String fieldId : fieldIds) {
                HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().gwt();
                Renderer<? extends Renderer> renderer = historyObject.fields().get(fieldId).render();
                // The updated field is rendered as a date with time difference, or as the
                // baseline's creation date for baseline items.
                if ("updated".equals(fieldId)) {
                    renderUpdated(transaction, builder, renderer, baseline);
                } else {
                    renderer.htmlTo(builder);
                }
                item.values.add(builder.toString());
            }
        } else {
            // Showing Revision Log
            String author = "";
            String date = "";
            Revision revision = transaction.revisions().getBy().id(revisionName);
            if (!revision.isUnresolvable()) {
                HtmlFragmentBuilder builder = transaction.context()
                        .createHtmlFragmentBuilderFor().gwt();
                Renderer<? extends Renderer> renderer = revision.fields().author().render();
                renderer.htmlTo(builder);
                author = builder.toString();

                builder = transaction.context().createHtmlFragmentBuilderFor().gwt();
                renderer = revision.fields().created().render();
                renderUpdated(transaction, builder, renderer, baseline);

                date = builder.toString();
            }
            item.values.add(author);
            item.values.add(date);
        }
        items.put(ObjectUtils.notNull(item.reference.requestedRevision()), item);
    }

    private void renderUpdated(@NotNull InternalReadOnlyTransaction transaction, @NotNull HtmlFragmentBuilder builder, @NotNull Renderer<? extends Renderer> renderer, @Nullable BaselinesRequest.BaselineSharedItem baseline) {
        // For a baseline item, the given renderer is replaced by the creation date of the
        // baseline's revision.
        if (baseline != null) {
            Revision revision = transaction.revisions().getBy().id(baseline.getRevision());
            renderer = revision.fields().created().render();
        }
        // Only date renderers write output; any other renderer leaves the builder untouched.
        if (renderer instanceof DateFieldRenderer) {
            ((DateFieldRenderer) renderer).withTimeDifference().htmlTo(builder);
        }
    }

    @GwtIncompatible
    protected void collectBaselines(@NotNull InternalReadOnlyTransaction transaction) {
        // Baselines are listed by a BaselinesRequest run inside this same transaction.
        BaselinesRequest baselinesRequest = new BaselinesRequest(reference, projectId);
        baselinesRequest.initialize(transaction);
        List<BaselinesRequest.BaselineSharedItem> baselines = baselinesRequest.getItems();
        for (BaselinesRequest.BaselineSharedItem baseline : baselines) {
            // Each baseline row uses the object as it was at the baseline's revision, with no next
            // reference, so its highlight checks only the lower bound.
            ModelObjectReference baselineReference = reference.getFromRevision(transaction, baseline.getRevision()).getReference();
            addHistoryItem(transaction, baselineReference, null, baseline);
        }
    }
}
