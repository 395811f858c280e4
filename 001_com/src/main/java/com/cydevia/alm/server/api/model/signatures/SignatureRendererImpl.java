/*
 * Renders one signature as an HTML div holding the signer's label. A title tooltip tells when the
 * signature was signed or declined. Nothing is written unless both the signer and the verdict can
 * be read.
 */
package com.cydevia.alm.server.api.model.signatures;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.signatures.Signature;
import com.cydevia.alm.shared.api.model.signatures.SignatureRenderer;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class SignatureRendererImpl extends ModelObjectRenderer<SignatureRenderer> implements SignatureRenderer {

    @NotNull
    private final Signature signature;

    public SignatureRendererImpl(@NotNull UiContext context, @NotNull Signature signature) {
        super(context, null);
        this.signature = signature;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        User signedBy = signature.fields().signedBy().getIfCan();
        EnumOption verdict = signature.fields().verdict().getIfCan();
        // If either value is missing, nothing is written at all, not even an empty div.
        if (signedBy != null && verdict != null) {
            HtmlTagBuilder div = builder.tag().div();
            String signerRole = signature.fields().signerRole().getIfCan();
            // When emptyString reports the role as empty, the label is just the signer's label.
            // Otherwise the localised signerLabel message is filled with the signer label and the
            // role, in that order.
            String label = ObjectUtils.emptyString(signerRole)
                    ? signedBy.label()
                    : Localization.getString("signatures.workflowSignatures.signerLabel",
                            new String[] { signedBy.label(), signerRole });
            div.append().text(label);
            String tooltip = null;
            Date time = signature.fields().verdictTime().getIfCan();
            // A tooltip is added only when the verdict time is known and the verdict id is exactly
            // "signed" or "declined". Any other verdict id leaves the div without a title
            // attribute, even when a time is present.
            if (time != null) {
                String timeFormatted = context.localization().formatDateAndTime(time);
                String verdictId = verdict.id();
                if (verdictId.equals("signed")) {
                    tooltip = Localization.getString("signatures.workflowSignatures.signerTooltip.signed", new String[] { timeFormatted });
                } else if (verdictId.equals("declined")) {
                    tooltip = Localization.getString("signatures.workflowSignatures.signerTooltip.declined", new String[] { timeFormatted });
                }
            }
            if (tooltip != null) {
                div.attributes().title(tooltip);
            }
        }
    }
}
