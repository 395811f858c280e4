/*
 * Wraps a legacy plan (IPlan) behind the shared plan API and answers each call from that wrapped
 * object and the read-only transaction given at construction. Most public methods first call
 * checkNotFinished, so they fail once the transaction has ended. isCustomFieldBasedCalculation,
 * getWikiContentHtml, removeWiki, getPdfExportProperties, hashCode and equals do not check it
 * themselves. All field access goes through one ProxyPlanFields instance built in the constructor.
 * The nested helper decides whether the home page text comes from the plan, from its template, or
 * from the default plan page reader.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.PlanRenderer;
import com.cydevia.alm.shared.api.model.plan.PlanStatistics;
import com.cydevia.alm.shared.api.model.plan.PlanUtils;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlan;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlanFields;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlanWorkItems;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.tracker.internal.ObjectWithWikiPersistence;
import com.cydevia.alm.tracker.internal.PlanEnumFactory;
import com.cydevia.alm.tracker.internal.exporter.ExportDataFactory;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.tracker.internal.model.WorkItemsDiffBuilder;
import com.cydevia.alm.tracker.model.IBaselineDiff;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.web.internal.server.BaselinesDataProvider;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyPlan extends ProxyModelObject<Plan, PlanReference, IPlan> implements InternalPlan, UpdatablePlan {

    /**
     * Built once per proxy, so every call to fields() returns the same wrappers over the same
     * legacy object.
     */
    @NotNull
    private final ProxyPlanFields fields;

    public ProxyPlan(@NotNull IPlan plan, @NotNull InternalReadOnlyTransaction transaction) {
        super(plan, transaction);
        // Passing this proxy lets derived fields call back into it: the name field uses render()
        // and the work fields use statistics().
        this.fields = new ProxyPlanFields(this, transaction);
    }

    @Override
    @NotNull
    protected Plan createModelObject(@NotNull IPlan object) {
        // Each legacy plan reached from this one gets a new proxy bound to this proxy's
        // transaction.
        return new ProxyPlan(object, transaction);
    }

    @NotNull
    public IPlan getIPlan() {
        return getOldApi();
    }

    @Override
    @NotNull
    protected PlanReference getReferenceImpl() {
        // The reference records both the requested and the actual revision, as worked out by
        // PObjectRevisionHandler from the object and the transaction context.
        PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(object, transaction.context());
        return new PlanReference(object.getProjectId(), object.getId(), revisionHandler.getRequestedRevision(), revisionHandler.getActualRevision());
    }

    @Override
    @NotNull
    public PlanReference getReferenceToCurrent() {
        transaction.checkNotFinished();
        // Both revisions are null, so this reference names the plan by project and id only, with
        // no revision attached.
        return new PlanReference(object.getProjectId(), object.getId(), null, null);
    }

    @Override
    @NotNull
    public UpdatablePlan getUpdatable(@NotNull WriteTransaction transaction) {
        // No new object is created: this proxy serves as its own updatable view, and only its own
        // transaction is checked.
        this.transaction.checkNotFinished();
        return this;
    }

    @Override
    @NotNull
    public UpdatablePlanFields fields() {
        transaction.checkNotFinished();
        return fields;
    }

    @Override
    public void save() {
        transaction.checkNotFinished();
        object.save();
    }

    @Override
    public void delete() {
        transaction.checkNotFinished();
        object.delete();
    }

    @NotNull
    @Override
    public String label() {
        transaction.checkNotFinished();
        return object.getLabel();
    }

    /**
     * Builds the parent labels added by PlanEnumFactory, then the label, the id in parentheses
     * and, when set, the due date in a second pair of parentheses. For example, label "Sprint 3"
     * with id "s3" and no due date ends in "Sprint 3 (s3)". It does no transaction check itself;
     * asSharedItem has already done one.
     */
    @NotNull
    private String getTooltip() {
        final StringBuilder result = new StringBuilder();
        PlanEnumFactory.addParentLabel(object.getParent(), result);
        result.append(object.getLabel());
        result.append(" (");
        result.append(object.getId());
        result.append(")");
        DateOnly dueDate = object.getDueDate();
        if (dueDate != null) {
            result.append(" (").append(dueDate.toString()).append(")");
        }
        return result.toString();
    }

    @NotNull
    @Override
    public String decorationColor() {
        transaction.checkNotFinished();
        return object.getDecorationColor();
    }

    @NotNull
    @Override
    public UpdatablePlanWorkItems items() {
        transaction.checkNotFinished();
        // A new work-item view is created on every call, over the same legacy object and
        // transaction.
        return new ProxyPlanWorkItems(object, transaction);
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // instanceof is also false for null, so equals(null) returns false.
        if (!(obj instanceof ProxyPlan)) {
            return false;
        }
        // Equality and hashCode both come from the wrapped object, so two proxies over equal
        // legacy plans are equal whatever their transactions.
        return object.equals(((ProxyPlan) obj).object);
    }

    @NotNull
    @Override
    public PlanStatistics statistics() {
        transaction.checkNotFinished();
        // Wraps whatever the legacy object reports at the time of the call.
        return new PlanStatisticsImpl(object.getStatistics());
    }

    @NotNull
    @Override
    public SharedPlanItem asSharedItem() {
        transaction.checkNotFinished();
        // An unresolvable plan is sent with the id of its current reference in place of a label,
        // and no due date, color, finished flag or tooltip is set.
        if (isUnresolvable()) {
            return new SharedPlanItem(getReference(), getReferenceToCurrent().id()).setUnresolvable(true);
        } else {
            // A resolvable plan carries its label, due date text, color, finished flag from
            // utils() and the tooltip built above.
            final SharedPlanItem result = new SharedPlanItem(getReference(), label())
                    .setDueDate(fields.dueDate().asString()).setColor(decorationColor()).setIsFinished(utils().isFinished()).setTooltip(getTooltip());
            return result;
        }
    }

    @Override
    public void copyFromTemplate(@NotNull Plan template) {
        transaction.checkNotFinished();
        // The template is cast to ProxyPlan, so any other Plan implementation raises
        // ClassCastException here.
        object.copyFromTemplate(((ProxyPlan) template).object);
    }

    @NotNull
    @Override
    public IterableWithSize<Plan> children() {
        transaction.checkNotFinished();
        return ProxyPlans.wrapPlans(object.getChildren(), transaction);
    }

    @Override
    public String toString() {
        // This goes through getReferenceToCurrent, so toString also fails once the transaction has
        // finished.
        return new StringBuilder("Plan: ").append(getReferenceToCurrent().toPath()).toString();
    }

    @Nullable
    @Override
    public Long calculateRevision() {
        transaction.checkNotFinished();
        // The cast requires the wrapped object to be the tracker's concrete Plan class.
        return ((com.cydevia.alm.tracker.internal.model.Plan) object).calculateRevision();
    }

    @Nullable
    @Override
    public String compareWorkItems(@NotNull Plan secondPlan) {
        transaction.checkNotFinished();
        // Diffs the resolvable items of both plans using this plan's diff manager; the second plan
        // must be a ProxyPlan.
        IBaselineDiff diff = new WorkItemsDiffBuilder(object.getResolvableItems(), ((ProxyPlan) secondPlan).object.getResolvableItems()).getDiff(
                object.getDataSvc().getDiffManager());
        // Each side of the HTML comparison is labelled with that plan's requested revision.
        return BaselinesDataProvider.getCompareHTML(diff.getWorkItemDiff(),
                getReference().requestedRevision(), secondPlan.getReference().requestedRevision(), false);
    }

    @NotNull
    @Override
    public PlanRenderer render() {
        transaction.checkNotFinished();
        return new PlanRendererImpl(transaction.context(), this);
    }

    @NotNull
    @Override
    public PlanUtils utils() {
        transaction.checkNotFinished();
        return new ProxyPlanUtils(this, object, transaction);
    }


    @Override
    public boolean isCustomFieldBasedCalculation() {
        return ((com.cydevia.alm.tracker.internal.model.Plan) getOldApi()).isCustomFieldBasedCalculation();
    }

    @Nullable
    @Override
    public String getWikiContentHtml() {
        final Text wikiContent = object.getWikiContent();
        // A plan without wiki content yields null, not an empty string.
        return wikiContent != null ? wikiContent.convertToHTML().getContent() : null;
    }

    @Override
    public void removeWiki() {
        new ObjectWithWikiPersistence(object).removeWiki();
    }

    @NotNull
    @Override
    public ExportProperties getPdfExportProperties() {
        return new ExportProperties(ExportDataFactory.getData(object));
    }

    @NotNull
    @Override
    public String getPageHtml() {
        // Each page method builds a new helper; it holds only the plan, so no state carries over
        // between calls.
        return new PlanHomePageHelper(this).getPageHtml();
    }

    @Override
    public void setPageHtml(@Nullable String html) {
        new PlanHomePageHelper(this).setPageHtml(html);
    }

    @Override
    public boolean isPageFromTemplate() {
        return new PlanHomePageHelper(this).isPageFromTemplate();
    }

    @Override
    public boolean canEditTemplate() {
        return new PlanHomePageHelper(this).canEditTemplate();
    }

    @Nullable
    @Override
    public ModelObjectReference getTemplateReference() {
        return new PlanHomePageHelper(this).getTemplateReference();
    }

    /**
     * Uses only the shared Plan API, so it works on any Plan, not just proxies.
     */
    public static class PlanHomePageHelper {

        private final Plan plan;

        public PlanHomePageHelper(@NotNull Plan plan) {
            this.plan = plan;
        }

        @NotNull
        public String getPageHtml() {
            // A missing or unresolvable template falls back to the default plan page from
            // RichPageTemplateReader.forPlans(). Otherwise the template's stored home page HTML is
            // used instead of the plan's own.
            if (isPageFromTemplate()) {
                final Plan template = plan.fields().template().get();
                if (template == null || template.isUnresolvable()) {
                    return RichPageTemplateReader.forPlans().read();
                }
                return template.fields().homePageContent().persistedHtml();
            }
            return plan.fields().homePageContent().persistedHtml();
        }

        public boolean isPageFromTemplate() {
            // True only when the plan is not itself a template and useReportFromTemplate is set.
            // For example, isTemplate false with the flag true gives true, while isTemplate true
            // gives false whatever the flag says.
            if (!plan.fields().isTemplate().getIfCan() && plan.fields().useReportFromTemplate().getIfCan()) {
                return true;
            }
            return false;
        }

        public void setPageHtml(@Nullable String html) {
            ((UpdatableRichTextField) plan.fields().homePageContent()).setPersistedHtml(html);
            // Storing the plan's own HTML detaches it from the template: clearing the flag makes
            // later getPageHtml calls return the stored HTML instead of the template's.
            if (isPageFromTemplate()) {
                ((UpdatableBooleanField) plan.fields().useReportFromTemplate()).set(false);
            }
        }

        /**
         * True only when the page comes from the template, the template is non-null, and its
         * can().modify() allows editing.
         */
        public boolean canEditTemplate() {
            if (isPageFromTemplate()) {
                final Plan template = plan.fields().template().get();
                if (template != null && ((ModelObject) template).can().modify()) {
                    return true;
                }
                return false;
            }
            return false;
        }

        @Nullable
        public ModelObjectReference getTemplateReference() {
            // Unlike getPageHtml, this uses getIfCan and returns the template's reference even
            // when the page does not come from the template.
            final Plan template = plan.fields().template().getIfCan();
            return template != null ? template.getReference() : null;
        }
    }
}
