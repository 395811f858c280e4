/*
 * Renders a table of a test run's workflow signatures. Each non-obsolete workflow signature whose
 * target status resolves gets a header row and then one row per individual signature. The header
 * row shows the status icon, the status label and a link to the run at the transition revision,
 * dated by that revision's creation. Each signature row shows a verdict icon, the signer and role,
 * the verdict label and the verdict time. With no test run, or when nothing was rendered, the
 * table holds a single localized no-signatures row. The inner renderer reads the outer testRun,
 * transaction and context.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.signatures.Signature;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignature;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class TestRunSignaturesWidgetRenderer extends AbstractTestRunWidgetRenderer {

    private static final String noSignaturesClassName = "cydevia-TestRunSignaturesWidget-noSignatures";

    public TestRunSignaturesWidgetRenderer(RichPageWidgetCommonContext context) {
        super(context);
    }

    @Override
    protected void render(@NotNull final HtmlFragmentBuilder builder) {
        HtmlTagBuilder content = builder.tag().table();
        content.attributes().className("cydevia-TestRunSignaturesWidget-table");
        // Stays false unless at least one workflow signature wrote its rows; this flag decides
        // whether the fallback message appears.
        boolean rendered = false;

        // test run can be null
        if (null != testRun) {
            // All signature rows are appended into the same table, so the headers and the detail
            // rows share one column layout.
            rendered = renderSignaturesContent(content.append());
        }

        if (!rendered) {
            HtmlTagBuilder span =
                    content.append().tag().tr().append().tag().td().append().tag().span();
            span.attributes().className(noSignaturesClassName);
            span.append().text(localization.getString(
                    "richpages.widget.testrun.signatures.noSignatures"));
        }
    }

    /**
     * Skips signatures whose state option id is "obsolete", and signatures whose target status
     * cannot be resolved. It returns true once any signature has been rendered.
     */
    private boolean renderSignaturesContent(@NotNull HtmlContentBuilder builder) {
        boolean rendered = false;
        for (WorkflowSignature signature : testRun.fields().workflowSignatures()) {
            String signatureState = signature.fields().signatureState().optionIdIfCan();
            // obsolete signatures are not rendered
            if (null != signatureState && signatureState.equals("obsolete")) {
                continue;
            }
            EnumOption status = signature.fields().targetStatus().getIfCan();
            if (null != status) {
                new TestRunSignatureRenderer(signature, status).render(builder);
                rendered = true;
            }
        }
        return rendered;
    }

    /**
     * Holds one workflow signature with its resolved status. Its constructor loads the transition
     * revision at once, so the revision date is ready before any rows are written.
     */
    private final class TestRunSignatureRenderer  {

        private static final String headerClassName = "cydevia-TestRunSignaturesWidget-tableHeader";
        private static final String statusImageClassName = "cydevia-TestRunSignaturesWidget-statusImage";
        private static final String imageCellClassName = "cydevia-TestRunSignaturesWidget-imageCell";
        private static final String imageClassName = "cydevia-TestRunSignaturesWidget-image";
        private static final String userCellClassName = "cydevia-TestRunSignaturesWidget-userCell";
        private static final String signerRoleClassName = "cydevia-TestRunSignaturesWidget-signerRole";
        private static final String verdictCellClassName = "cydevia-TestRunSignaturesWidget-verdictCell";
        private static final String dateCellClassName = "cydevia-TestRunSignaturesWidget-dateCell";
        private static final String linkClassName = "cydevia-TestRunSignaturesWidget-link";

        @NotNull private final EnumOption status;
        @NotNull private final String revisionId;
        @NotNull private final String workflowChangeDate;
        @NotNull private WorkflowSignature workflowSignature;

        private TestRunSignatureRenderer(@NotNull WorkflowSignature workflowSignature,
                                 @NotNull EnumOption status) {
            this.workflowSignature = workflowSignature;
            this.status = status;
            // The transition revision id serves twice: to load the revision for its date, and to
            // build the link to the run at that revision.
            this.revisionId = workflowSignature.fields().transitionRevision().getIfCan();
            Revision revision = transaction.revisions().getBy().id(revisionId);
            this.workflowChangeDate = revision.fields().created().asString();
        }

        /**
         * Writes the header row first and then one detail row per individual signature, all into
         * the caller's table.
         */
        private void render(@NotNull HtmlContentBuilder builder) {
            this.renderHeader(builder.tag().tr().append());
            for (Signature signature : workflowSignature.fields().signatures()) {
                this.renderDetailRow(signature, builder.tag().tr().append());
            }
        }

        private void renderHeader(@NotNull HtmlContentBuilder builder) {
            HtmlTagBuilder header = builder.tag().td();
            // The colspan of 4 matches the four cells of each detail row: icon, user, verdict and
            // date.
            header.attributes().colspan("4").className(headerClassName);
            HtmlTagBuilder img = header.append().tag().img();
            img.attributes().src(status.fields().iconURL().link()).
                    className(statusImageClassName);
            header.append().tag().b().append().text(status.label());
            header.append().nbsp();
            this.renderRevisionLink(header.append());
        }

        private void renderRevisionLink(@NotNull HtmlContentBuilder builder) {
            HtmlTagBuilder link = builder.tag().a();
            // The reference is pinned to the transition revision, so the link opens the run as it
            // was at the signing transition.
            TestRunReference testRunReference = testRun.getReferenceToCurrent().getWithRevision(revisionId);
            link.attributes().href(testRunReference.createLink(context.sharedContext()));
            HtmlTagBuilder span = link.append().tag().span();
            span.attributes().className(linkClassName);
            // The date is wrapped in parentheses, giving link text of the form "(created date)".
            span.append().text(String.format("(%s)", workflowChangeDate));
        }

        private void renderDetailRow(@NotNull Signature signature, @NotNull HtmlContentBuilder builder) {
            this.renderIconCell(signature, builder);
            this.renderUserCell(signature, builder);
            this.renderVerdict(signature, builder);
            this.renderDate(signature, builder);
        }

        private void renderIconCell(@NotNull Signature signature, @NotNull HtmlContentBuilder builder) {
            HtmlTagBuilder cell = builder.tag().td();
            cell.attributes().className(imageCellClassName);
            HtmlTagBuilder img = cell.append().tag().img();
            img.attributes()
                    .src(iconLinkForVerdict(StringUtils.getNotNullTrimmed(
                            signature.fields().verdict().optionIdIfCan())))
                    .className(imageClassName);
        }

        /**
         * "signed" and "declined" map to their own icons; any other id falls back to the generic
         * verdict icon.
         */
        private HtmlLink iconLinkForVerdict(@NotNull String id) {
            if (id.equals("signed")) {
                return HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/sidebars/signatures/verdict-comment-signed.png");
            }
            else if (id.equals("declined")) {
                return HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/sidebars/signatures/verdict-comment-declined.png");
            }
            return HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/sidebars/signatures/verdict-comment.png");
        }

        private void renderUserCell(@NotNull Signature signature, @NotNull HtmlContentBuilder builder) {
            HtmlTagBuilder cell = builder.tag().td();
            cell.attributes().className(userCellClassName);
            User user = signature.fields().signedBy().get();
            // With no signer the cell stays empty but is still written, so the columns stay
            // aligned; the role is added only when it is non-empty.
            if (null != user) {
                cell.append().tag().b().append().text(user.label());
                if (!signature.fields().signerRole().get().isEmpty()) {
                    cell.append().nbsp();
                    HtmlTagBuilder span = cell.append().tag().span();
                    span.attributes().className(signerRoleClassName);
                    span.append().text(signature.fields().signerRole().get());
                }
            }
        }

        private void renderVerdict(@NotNull Signature signature, @NotNull HtmlContentBuilder builder) {
            HtmlTagBuilder cell = builder.tag().td();
            cell.attributes().className(verdictCellClassName);

            EnumOption verdict = signature.fields().verdict().get();
            // A missing verdict leaves an empty cell rather than dropping the column.
            if (verdict != null) {
                cell.append().text(verdict.label());
            }
        }

        private void renderDate(@NotNull Signature signature, @NotNull HtmlContentBuilder builder) {
            HtmlTagBuilder cell = builder.tag().td();
            cell.attributes().className(dateCellClassName);
            // The date cell always shows the verdict time as a string.
            cell.append().text(signature.fields().verdictTime().asString());
        }

    }

}
