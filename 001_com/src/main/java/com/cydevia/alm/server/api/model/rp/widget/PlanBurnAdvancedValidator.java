/*
 * Checks a plan for conditions that prevent a burn chart and writes a localized message for each
 * one found into an HTML builder. Five validators are held as anonymous fields. Each returns true
 * when it wrote a message and false otherwise, and planValidators fixes the order in which they
 * run. validateForWidget runs all of them against the plan given to the constructor and combines
 * their results. validateForMacro wraps that same output in a warning div. Messages are looked up
 * through the SharedContext localization, so the constructor must set the context before any
 * validator runs.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.server.wiki.plan.burn.PlanStatisticsCollector;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.portal.internal.server.navigation.InitDataProvider;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PlanBurnAdvancedValidator {

    @NotNull
    private final IAdvancedValidator datesExistValidator = new IAdvancedValidator<IPlan>() {

        public boolean validate(@NotNull final HtmlContentBuilder builder, @NotNull IPlan plan) {
            if (plan.getStartDate() != null && plan.getDueDate() != null) {
                return false;
            }

            String text;
            if (plan.getStartDate() == null && plan.getDueDate() == null) {
                text = localization().getString("macro.plan-burn.validation.requiredValueValidator2", new String[] { localization().getString("field.Plan.startDate.label"), localization().getString("field.Plan.dueDate.label") });
            } else {
                String fieldName = localization().getString("field.Plan.startDate.label");
                if (plan.getDueDate() == null) {
                    fieldName = localization().getString("field.Plan.dueDate.label");
                }
                text = localization().getString("macro.plan-burn.validation.requiredValueValidator1", new String[] { fieldName });
            }

            builder.text(text);

            return true;
        }
    };

    @NotNull
    private final IAdvancedValidator startDateBeforeDueDateValidator = new IAdvancedValidator<IPlan>() {

        public boolean validate(@NotNull final HtmlContentBuilder builder, @NotNull IPlan plan) {
            if (plan.getStartDate() == null || plan.getDueDate() == null) {
                return false;
            }

            Date startDate = ((DateOnly) ObjectUtils.notNull(plan.getStartDate())).getDate();
            Date dueDate = ((DateOnly) ObjectUtils.notNull(plan.getDueDate())).getDate();

            if (dueDate.before(startDate)) {
                builder.text(localization().getString("macro.plan-burn.validation.startDateAfterDueDate", new String[] { localization().getString("field.Plan.startDate.label"), localization().getString("field.Plan.dueDate.label") }));
                return true;
            }

            return false;
        }
    };

    @NotNull
    private final IAdvancedValidator startedOnValidator = new IAdvancedValidator<IPlan>() {

        public boolean validate(@NotNull final HtmlContentBuilder builder, @NotNull IPlan plan) {
            Date startedOn = plan.getStartedOn();
            if (startedOn == null) {
                return false;
            }

            if ((new Date()).before(startedOn)) {
                builder.text(localization().getString("macro.plan-burn.validation.startedOnShouldNotBeInFuture", new String[] { localization().getString("field.Plan.startedOn.label") }));

                return true;
            }

            if (plan.getStartDate() != null && plan.getDueDate() != null) {
                Date startDate = ((DateOnly) ObjectUtils.notNull(plan.getStartDate())).getDate();
                Date dueDate = ((DateOnly) ObjectUtils.notNull(plan.getDueDate())).getDate();

                startedOn = PlanStatisticsCollector.dateOnly(startedOn).getTime();

                if (startedOn.before(startDate) || dueDate.before(startedOn)) {
                    builder.text(localization().getString("macro.plan-burn.validation.startedOnShouldBeBetweenStartDueDates", new String[] { localization().getString("field.Plan.startedOn.label"), localization().getString("field.Plan.startDate.label"), localization().getString("field.Plan.dueDate.label") }));
                    return true;
                }
            }

            return false;
        }
    };

    @NotNull
    private final IAdvancedValidator planContainsWorkItemValidator = new IAdvancedValidator<IPlan>() {

        public boolean validate(@NotNull final HtmlContentBuilder builder, @NotNull IPlan plan) {
            if (plan.getItems().isEmpty()) {
                builder.text(localization().getString("macro.plan-burn.validation.planShouldContainWorkItem"));
                return true;
            }

            return false;
        }
    };

    /**
     * Returns true, and writes its message, exactly when InitDataProvider reports the history
     * creator as running.
     */
    private final IAdvancedValidator dbValidator = new IAdvancedValidator<IPlan>() {

        public boolean validate(@NotNull HtmlContentBuilder builder, @NotNull IPlan objectForValidation) {
            boolean result = InitDataProvider.isHistoryCreatorRunning();
            if (result) {
                builder.text(localization().getString("macro.plan-burn.validation.dbIsCalculating"));
            }

            return result;
        }
    };

    /**
     * This order is the order of messages in the output, and it decides where line breaks fall.
     */
    @NotNull
    private final IAdvancedValidator[] planValidators = new IAdvancedValidator[] { datesExistValidator, startDateBeforeDueDateValidator, startedOnValidator, planContainsWorkItemValidator, dbValidator };

    @NotNull
    private final IPlan plan;

    @NotNull
    private final SharedContext context;

    public PlanBurnAdvancedValidator(@NotNull SharedContext context, @NotNull IPlan plan) {
        this.context = context;
        this.plan = plan;
    }

    @NotNull
    private SharedLocalization localization() {
        return context.localization();
    }

    /**
     * Opens a div with the warning class, lets validateForWidget write into it, then closes it
     * with finished. The div is written even when no validator fails, and the return value is
     * validateForWidget's.
     */
    public boolean validateForMacro(@NotNull final HtmlBuilder builder) {
        HtmlTagBuilder div = builder.append().div();
        {
            div.attributes().className("cydevia-BurnMacro-warning");

            HtmlContentBuilder contentBuilder = div.append();
            boolean result = validateForWidget(contentBuilder);

            div.finished();

            return result;
        }
    }

    /**
     * Runs every validator in turn, and no failure stops the later ones. A br is written before a
     * validator whenever the previous one reported, so failures from the first and second
     * validators give message, br, message. The result is true if any validator reported.
     */
    public boolean validateForWidget(@NotNull final HtmlContentBuilder contentBuilder) {
        boolean result = false;
        boolean shouldAddBr = false;

        for (IAdvancedValidator validator : planValidators) {
            if (shouldAddBr) {
                contentBuilder.tag().br();
            }

            boolean currentValidation = validator.validate(contentBuilder, plan);
            shouldAddBr = currentValidation;

            result = result | currentValidation;
        }

        return result;
    }
}
