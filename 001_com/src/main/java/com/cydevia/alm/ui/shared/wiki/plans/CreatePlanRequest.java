/*
 * Carries what is needed to create a plan: its reference, name and template flag, plus optional
 * template and parent references and a rich page flag set through setters. Callers set these
 * before sending the request. On the server, persist checks the request, records the outcome in
 * status and, only when the outcome is VALID, creates and saves the plan. Back on the client,
 * navigate reads that stored status to either refresh the plans view at the new plan's link or
 * alert a localized error. Because only persist sets status, navigate depends on persist having
 * run first.
 */
package com.cydevia.alm.ui.shared.wiki.plans;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlan;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlanFields;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreatePlanRequest implements CanBePersistedOnServer {
    /**
     * Outcome of the server-side check. persist writes it and navigate reads it.
     */
    public enum Status {
        VALID,
        PLAN_EXISTED_BEFORE,
        PARENT_MISSING,
        TEMPLATE_MISSING
    }
    
    private PlanReference reference;
    private @Nullable String name;
    private boolean isTemplate;
    private PlanReference templateReference;
    private PlanReference parentReference;
    /**
     * Stays null until persist runs, and it is the value handed back to the client.
     */
    private Status status;
    /**
     * Has an effect only when no template reference is set, because a template copy supplies the
     * page content instead.
     */
    private boolean createRichPagePlan;
    
    /**
     * The template and parent references default to null and the rich page flag to false until the
     * setters are called before persist.
     */
    public CreatePlanRequest(@NotNull PlanReference reference, @Nullable String name, boolean isTemplate) {
        this.reference = reference;
        this.name = name;
        this.isTemplate = isTemplate;
    }
    
    public void setTemplateReference(@Nullable PlanReference templateReference) {
        this.templateReference = templateReference;
    }
    
    public void setParentReference(@Nullable PlanReference parentReference) {
        this.parentReference = parentReference;
    }
    
    /**
     * GWT serialization needs a no-argument constructor to rebuild the request.
     */
    @SuppressWarnings("unused")
    private CreatePlanRequest() {
        //need for gwt
    }
    
    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        // The check comes before any write, so a non-VALID request leaves the transaction
        // untouched.
        this.status = getStatus(transaction);
        if (status == Status.VALID) {
            UpdatablePlan plan = transaction.plans().create(transaction).reference(reference);
            plan.fields().isTemplate().set(isTemplate);
            if (templateReference != null) {
                plan.copyFromTemplate(templateReference.getCurrent(transaction));
            }
            // Runs after the template copy, so the request's name, parent and rich page content
            // are written last.
            persistFields(((InternalReadOnlyTransaction) transaction).context(), plan.fields());
            // Saves only after the template copy and every field have been applied.
            plan.save();
        }
    }
    
    private void persistFields(@NotNull UiContext context, @NotNull UpdatablePlanFields fields) {
        fields.name().set(name);
        if (parentReference != null) {
            fields.parent().set().reference(parentReference.getCurrent());
        }
        // The rich page template is read only for plans created without a template.
        if (createRichPagePlan && templateReference == null) {
            //fill content without copying from template
            fields.homePageContent().setPersistedHtml(RichPageTemplateReader.forPlans().read());
        }
    }
    
    /**
     * Checks run in a fixed order and the first failure wins. For example, if the plan already
     * exists and the parent is missing, PLAN_EXISTED_BEFORE is returned.
     */
    private @NotNull Status getStatus(@NotNull WriteTransaction transaction) {
        if (transaction.plans().exists().reference(reference)) {
            return Status.PLAN_EXISTED_BEFORE;
        }
        if (this.parentReference != null && !transaction.plans().exists().reference(parentReference)) {
            return Status.PARENT_MISSING;
        }
        if (this.templateReference != null && !transaction.plans().exists().reference(templateReference)) {
            return Status.TEMPLATE_MISSING;
        }
        
        return Status.VALID;
    }
    
    /**
     * Must be called on the request returned after persist. It returns the same status so the
     * caller can react further.
     */
    public @NotNull Status navigate(@NotNull UiContext context) {
        if (status == Status.VALID) {
            Navigator.getInstance().refreshPlans(reference.createLink(context).toEncodedAnchor());
        } else {
            context.browserProxy().alert(ObjectUtils.notNull(this.getErrorMessage(context)));
        }
        return status;
    }
    
    /**
     * Each failure message is built from the id of the reference that failed the check. VALID
     * falls to default and yields null.
     */
    private @Nullable String getErrorMessage(@NotNull UiContext context) {
        switch (status) {
            case PLAN_EXISTED_BEFORE:
                return context.localization().getString(
                        "dialog.createPlan.planAlreadyExists",
                        reference.id());
            case PARENT_MISSING:
                return context.localization().getString(
                        "dialog.createPlan.parentMissing",
                        parentReference.id());
            case TEMPLATE_MISSING:
                return context.localization().getString(
                        "dialog.createPlan.templateMissing",
                        templateReference.id());
            default:
                return null;
        }
    }
    
    public @NotNull PlanReference getReference() {
        return reference;
    }

    public void setCreateRichPagePlan(boolean createRichPagePlan) {
        this.createRichPagePlan = createRichPagePlan;
    }
}
