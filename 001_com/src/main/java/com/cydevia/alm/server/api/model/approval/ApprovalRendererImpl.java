/*
 * Renders one approval as a decorated HTML label and uses the same text as its tooltip. The text
 * is the approving user's label, the localized colon, a space and the status option's label.
 */
package com.cydevia.alm.server.api.model.approval;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.approval.Approval;
import com.cydevia.alm.shared.api.model.approval.ApprovalRenderer;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;

import org.jetbrains.annotations.NotNull;

public class ApprovalRendererImpl extends ModelObjectRenderer<ApprovalRenderer> implements ApprovalRenderer {

    @NotNull
    private final Approval approval;

    public ApprovalRendererImpl(@NotNull UiContext context, @NotNull Approval approval) {
        super(context, null);
        this.approval = approval;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();
        User user = approval.fields().user().getIfCan();
        EnumOption approvalStatus = approval.fields().status().getIfCan();
        // Both values must be present. If either is null, the label builder has already been
        // created but gets no text and no tooltip. For a user labelled U with status S, the text
        // is U, the localized colon, a space, then S.
        if (user != null && approvalStatus != null) {
            String text = user.label() + this.context.localization()
                    .getString("definition.colon") + " " + approvalStatus.label();
            labelBuilder.append().text(text);
            labelBuilder.tooltip(text);
        }
    }
}
