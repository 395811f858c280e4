/*
 * Builds the list of baselines that can be offered for an object. A client creates the request
 * with an object reference and a project id. Then initialize(), which is GWT-incompatible and runs
 * with a read-only transaction, searches that project's baselines. It keeps only those whose
 * revision has a creation date and in which the referenced object exists. Each kept baseline
 * becomes a list-box item labelled with a localized string of name, revision and date, and
 * getItems returns the list.
 */
package com.cydevia.alm.shared.widget.input.picker;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.baseline.Baseline;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BaselinesRequest implements CanBeInitializedOnServer {
    /**
     * Null until initialize has run.
     */
    private List<BaselineSharedItem> items;
    private ModelObjectReference objectReference;
    private String projectId;

    /**
     * Leaves all fields null; code outside the class has to use the public constructor.
     */
    private BaselinesRequest() {
        super();
    }

    public BaselinesRequest(@NotNull ModelObjectReference reference, @NotNull String projectId) {
        objectReference = reference;
        this.projectId = projectId;
    }

    /**
     * List entry that carries a baseline's revision and name; the title passed in becomes the
     * item's label.
     */
    public static class BaselineSharedItem extends SharedItemImpl<BaselineSharedItem> implements ListBoxItem {
        private String revision;
        private String name;

        private BaselineSharedItem() {
            super();
        }

        public BaselineSharedItem(@NotNull String revision, @NotNull String name, @NotNull String title) {
            super(title);
            this.revision = revision;
            this.name = name;
        }

        @NotNull
        public String getName() {
            return name;
        }

        @NotNull
        public String getRevision() {
            return revision;
        }

        @Override
        @NotNull
        public SharedWidget<?> getUiProxy(@NotNull UiContext ctx) {
            // Shows the inherited label both as the visible text and as the tooltip.
            return ctx.create().simple().label(label).setTitle(label)
                    .setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-BaselineSharedItem");//$NON-NLS
        }
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        items = new ArrayList<BaselinesRequest.BaselineSharedItem>();
        String query = "";
        // The only search condition is the project; the sort string is passed unchanged to
        // searchBaseline.
        query = "project.id:" + projectId;
        for (Baseline baseline : transaction.baselines().searchBaseline(query, "~baseRevision.created.1", -1)) {
            // The baseline's id is used as a revision id and looked up among the revisions.
            String revisionId = baseline.fields().id().get();
            final Revision rev = transaction.revisions().getBy().id(revisionId);
            final Date created = rev.fields().created().get();
            // The creation date is checked first, so the existence check runs only for dated
            // revisions.
            if (created != null && referenceExistsInRevision(transaction, revisionId)) {
                SharedLocalization localization = transaction.context().localization();
                String name = StringUtils.getNotNullTrimmed(baseline.fields().name().get());
                // Arguments to the localized label, in order: trimmed baseline name, revision id,
                // formatted creation date and time.
                String title = localization.getString("form.plan.compare.baselineLabel", new String[] {
                        name, revisionId, localization.formatDateAndTime(created) });
                items.add(new BaselineSharedItem(revisionId, name, title));
            }
        }
    }

    /**
     * Dispatches on the type of the stored reference and checks that plans, test runs, rich pages
     * or users exist at the given revision. Any other reference type throws
     * UnsupportedOperationException, which ends initialize.
     */
    private boolean referenceExistsInRevision(@NotNull InternalReadOnlyTransaction transaction, @NotNull String revision) {
        ModelObjectReference referenceInRevision = objectReference.getWithRevision(revision);
        boolean exists = !objectReference.getCurrent(transaction).isUnresolvable();
        if (objectReference instanceof PlanReference) {
            exists = transaction.plans().exists().reference((PlanReference) referenceInRevision);
        } else if (objectReference instanceof TestRunReference) {
            exists = transaction.testRuns().exists().reference((TestRunReference) referenceInRevision);
        } else if (objectReference instanceof RichPageReference) {
            exists = transaction.richPages().exists().reference((RichPageReference) referenceInRevision);
        } else if (objectReference instanceof UserReference) {
            exists = transaction.users().exists().reference((UserReference) referenceInRevision);
        } else {
            throw new UnsupportedOperationException("object reference '" + referenceInRevision + "' is not supported");
        }
        return exists;
    }

    @NotNull
    public List<BaselineSharedItem> getItems() {
        return items;
    }

}
