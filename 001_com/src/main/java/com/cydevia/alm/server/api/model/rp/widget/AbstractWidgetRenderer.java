/*
 * Base for rich-page widget renderers. It keeps the context together with that context's
 * transaction and localization. It holds one warning message, which render returns as warning HTML
 * in place of the content when it was set before render. The helpers resolve a plan parameter,
 * tell whether a historical revision is being viewed, and look up entries in the "advanced"
 * parameter group.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class AbstractWidgetRenderer {

    @NotNull protected final RichPageWidgetCommonContext context;
    @NotNull protected final SharedLocalization localization;
    @NotNull protected final ReadOnlyTransaction transaction;

    /**
     * Only the latest message is kept, because each reportWarning overwrites the one before.
     */
    private String warningMessage;

    public AbstractWidgetRenderer(@NotNull final RichPageWidgetCommonContext context){
        this.context = context;
        this.transaction = context.transaction();
        this.localization = context.localization();
    }

    protected void reportWarning(@NotNull final String message){
        this.warningMessage = message;
    }

    protected boolean hasWarning(){
        return this.warningMessage!=null;
    }

    @NotNull
	public String render(){
		HtmlFragmentBuilder result = context.createHtmlFragmentBuilder();

        // Checked before render(result) runs, so a warning reported during render(result) itself
        // does not replace the output of this call.
        if(this.warningMessage!=null){
            return context.renderWarning(this.warningMessage);
        }

        render(result);
		return result.toString();
	}

	/**
	 * The default renders nothing, so subclasses override this to produce content.
	 */
	protected void render(@NotNull final HtmlFragmentBuilder result) {
	}

	@Nullable
	protected InternalPlan getPlan(@NotNull final ObjectSelectorParameter planParam, final boolean required){
		Plan plan = (Plan) planParam.value();

		if (required && plan == null) {
            this.reportWarning(this.localization.getString("richpages.widget.plan.validation.planUndefined", planParam.label()));
		    return null;
		}
	    if (plan != null && plan.isUnresolvable()) {
            this.reportWarning(this.localization.getString("richpages.widget.plan.validation.planInvalid", planParam.label()));
	        return null;
        }
		if (plan != null && !plan.can().read()) {
            this.reportWarning(this.localization.getString("richpages.widget.plan.validation.planPremission", planParam.label()));
			return null;
		}

		return (InternalPlan) plan;
	}

	/**
	 * Historical when the object was requested at a specific revision or the transaction is bound
	 * to a baseline revision.
	 */
	protected boolean isHistory(@Nullable final ModelObject planWithRevision){
	    if(planWithRevision!=null && planWithRevision.getReference().requestedRevision()!=null){
	        return true;
        }
        if(this.transaction.context().baselineRevision() != null) {
            return true;
        }

        return false;
    }

    @Nullable
    protected <T extends RichPageParameter> T advancedParameter(@NotNull String paramId){
        // All advanced settings live in the composite stored under "advanced", so it is cast
        // before the child is looked up by id.
        CompositeParameter advancedParameterGroup = (CompositeParameter) context.parameter("advanced");
        return advancedParameterGroup.get(paramId);
    }
}
