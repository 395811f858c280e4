/*
 * Renders a workflow signature as HTML inside a padded div. The div holds a title table with the
 * signature state's icon and name followed by the signature label. It then holds a table with one
 * row per verdict, in the fixed order signed, declined, invited. Each row shows the verdict option
 * in its color, followed by a comma-separated list of the signatures whose verdict equals that
 * row's option. Each row's option is looked up with byId on the verdict enumeration passed to the
 * constructor.
 */
package com.cydevia.alm.server.api.model.signatures;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.signatures.Signature;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignature;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignatureRenderer;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class WorkflowSignatureRendererImpl extends ModelObjectRenderer<WorkflowSignatureRenderer> implements WorkflowSignatureRenderer {

    @NotNull
    private final WorkflowSignature workflowSignature;
    @NotNull
    private final Enumeration verdictEnumeration;

    public WorkflowSignatureRendererImpl(@NotNull UiContext context, @NotNull WorkflowSignature workflowSignature, @NotNull Enumeration verdictEnumeration) {
        // No second argument is given to the base renderer; the inherited context is still used to
        // localize the colon after each verdict.
        super(context, null);
        this.workflowSignature = workflowSignature;
        this.verdictEnumeration = verdictEnumeration;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {

        HtmlTagBuilder container = builder.tag().div();
        container.attributes().style("padding-bottom: 10px;");
        // Rebinding builder to the div's content makes the title and the table nest inside the div
        // rather than follow it.
        builder = container.append();

        renderTitle(builder);
        renderSignaturesTable(builder);
    }

    private void renderTitle(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder tableBuilder = builder.tag().table();
        builder = tableBuilder.append().tag().tr().append();
        HtmlTagBuilder cellBuilder = builder.tag().td();
        cellBuilder.attributes().style("vertical-align: middle; font-weight: bold; font-size: 13px;");

        // The state may be unset; then no icon is drawn and the text is the label alone, e.g.
        // label Review gives "Review", while state Open gives "Open - Review".
        EnumOption state = workflowSignature.fields().signatureState().getIfCan();
        String stateIcon = state == null ? null : state.fields().iconURL().getIfCan();
        // An icon is written only for a non-empty URL, and a non-breaking space then separates it
        // from the text.
        if (!ObjectUtils.emptyString(stateIcon)) {
            HtmlTagBuilder iconBuilder = cellBuilder.append().tag().img();
            iconBuilder.attributes().style("vertical-align: middle;").height("20").width("20").src(HtmlLinkFactory.fromEncodedRelativeUrl(stateIcon));
            cellBuilder.append().nbsp();
        }

        HtmlTagBuilder spanBuilder = cellBuilder.append().tag().span();
        spanBuilder.append().text((state == null ? "" : state.fields().name().getIfCan() + " - ")
                + workflowSignature.label());
    }

    private void renderSignaturesTable(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder tableBuilder = builder.tag().table();
        builder = tableBuilder.append();
        // Every one of these rows is rendered even when no signature matches it, leaving its users
        // cell empty.
        for (String verdictId : new String[] {"signed", "declined", "invited"}) {
            // Each pass wraps the field's signatures in a new list for the row method to iterate.
            StrictList<Signature> signatures = new StrictListImpl<Signature>(workflowSignature.fields().signatures());
            renderSignaturesRow(verdictEnumeration.byId(verdictId), signatures, builder);
        }
    }

    private void renderSignaturesRow(@NotNull EnumOption rowVerdict, @NotNull StrictList<Signature> signatures, @NotNull HtmlContentBuilder builder) {

        builder = builder.tag().tr().append();

        HtmlTagBuilder verdictCell = builder.tag().td();
        String color = rowVerdict.fields().color().getIfCan();
        // A missing or empty color adds no color rule, so the style then starts with the vertical
        // alignment.
        color = (ObjectUtils.emptyString(color) ? "" : "color: " + color + "; ");
        verdictCell.attributes().style(color + "vertical-align: top; font-weight: bold;");
        rowVerdict.render().withColor().withIcon(false).htmlTo(verdictCell.append());
        verdictCell.append().text(context.localization().getString("definition.colon"));
        HtmlTagBuilder usersCell = builder.tag().td();
        HtmlContentBuilder usersCellBuilder = usersCell.append();

        // The first flag controls the separator: only signers after the first match in this row
        // get a leading comma.
        boolean first = true;
        for (Signature signature : signatures) {
            EnumOption verdict = signature.fields().verdict().getIfCan();
            // Signatures without a verdict appear in no row; every other signature appears only in
            // the row whose option equals its verdict.
            if (verdict == null || !verdict.equals(rowVerdict)) {
                continue;
            }

            renderSigner(signature, first, usersCellBuilder);
            first = false;
        }
    }

    /**
     * Writes ", " before all but the first signer, so three matches A, B and C render as "A, B,
     * C".
     */
    private void renderSigner(@NotNull Signature signature, boolean first, @NotNull HtmlContentBuilder builder) {
        if (!first) {
            builder.text(", ");
        }
        signature.render().htmlTo(builder);
    }
}
