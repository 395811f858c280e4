/*
 * Describes a prototype's "template" field as an enum-like bubble that lists templates. create
 * picks the descriptor type by scope: a plain GenericFieldDescriptor outside a project, a
 * TemplateFieldDescriptor inside one. Either way the descriptor gets the TemplateBubbleRequest id,
 * a non-custom flag and the localized label. The stored prototype is passed on to the request and
 * to the provider's template lookup.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.plan.TemplateBubbleRequest;
import com.cydevia.portal.shared.navigation.IScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemplateFieldDescriptor extends AbstractEnumLikeFieldDescriptor {
    /**
     * The prototype name, used both for the template lookup and for building the request.
     */
    @NotNull
    private final String prototype;

    public TemplateFieldDescriptor(@NotNull String prototype) {
        this.prototype = prototype;
    }

    @NotNull
    public static FieldDescriptor create(@NotNull String prototype, @NotNull UiContext context, @NotNull IScope scope) {
        FieldDescriptor descriptor;
        // With no project id in the scope, the field falls back to a generic descriptor with
        // any/none support off.
        if (scope.getProjectId() == null) {
            descriptor = new GenericFieldDescriptor(false);
        } else {
            descriptor = new TemplateFieldDescriptor(prototype);
        }
        descriptor.setFieldId(TemplateBubbleRequest.ID);
        descriptor.setCustom(false);
        descriptor.setFieldLabel(context.localization().getFieldLabel(prototype, "template"));
        return descriptor;
    }

    @NotNull
    @Override
    protected AbstractEnumeratedBubbleRequest createRequest(@NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
        return new TemplateBubbleRequest(prototype, trivialModel, initialModel, initialQuery);
    }

    @NotNull
    @Override
    protected EnumeratedBubbleModel getInitialModel(@NotNull BubbleQueryContext context) {
        // The choices shown are the provider's templates for this prototype.
        return new BubbleModelProviderImpl(context).getTemplates(prototype);
    }
}
