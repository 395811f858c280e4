/*
 * Renders the change of a collection field that holds workflow signatures as an HTML table of
 * before and after pairs. Removed and added signatures from a JSFieldDiff are matched by ID into
 * WorkflowSignatureChange pairs, and obsolete ones are dropped. The pairs are sorted through
 * SignatureChangeComparator, and each is written as a row with the old signature on the left and
 * the new one on the right. Each side is drawn by SignatureRenderer, which uses the UI context
 * captured at construction to build a titled block listing signers under signed, declined and
 * invited. canBeUsed decides whether a diff qualifies for this rendering.
 */
package com.cydevia.portal.server.renderers;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturesHistoryRenderer {

    /**
     * Orders changes by the signature each represents in three tiers. Obsolete signatures without
     * a revision go last, done signatures and obsolete ones with a revision come before them, and
     * all others come first. Within the first and second tiers, higher revisions come first, and a
     * signature without a revision follows those that have one.
     */
    private static class SignatureChangeComparator implements Comparator<WorkflowSignatureChange> {
        
        @Override
        public int compare(WorkflowSignatureChange o1, WorkflowSignatureChange o2) {
            IWorkflowSignature signature1 = o1.getSignatureForCompare();
            IWorkflowSignature signature2 = o2.getSignatureForCompare();
            // Each check returns null when it cannot decide, so the next, weaker rule is tried; a
            // non-null value is the final result.
            Integer obsolete = checkObsolete(signature1, signature2);
            if (obsolete != null) {
                return obsolete;
            }
            Integer obsoleteDone = checkObsoleteDone(signature1, signature2);
            if (obsoleteDone != null) {
                return (int)obsoleteDone;
            }
            Integer revisionCheck = checkRevision(signature1, signature2);
            if (revisionCheck != null) {
                return (int)revisionCheck;
            }
            IStatusOpt thisStatus = signature1.getTargetStatus();
            IStatusOpt otherStatus = signature2.getTargetStatus();
            if (thisStatus != null && otherStatus != null) {
                // For the same tier and revision, a higher status sequence number sorts first:
                // sequences 3 and 1 give 1 - 3 = -2, putting 3 before 1.
                return otherStatus.getSequenceNumber() - thisStatus.getSequenceNumber();
            }
            // Without both target statuses the pair counts as equal.
            return 0;
        }

        private @Nullable Integer checkObsolete(@NotNull IWorkflowSignature thisSignature, @NotNull IWorkflowSignature otherSignature) {
            // Obsolete signatures without a revision go after everything else; two of them are
            // ordered by ID.
            if (isObsoleteNoRevision(thisSignature)) {
                return isObsoleteNoRevision(otherSignature) ? compareIds(thisSignature, otherSignature) : 1;
            } else if (isObsoleteNoRevision(otherSignature)) {
                return -1;
            }
            return null;
        }

        /**
         * Runs after checkObsolete, so done signatures and obsolete ones with a revision sort
         * after active ones but still before obsolete ones without a revision.
         */
        private @Nullable Integer checkObsoleteDone(@NotNull IWorkflowSignature thisSignature, @NotNull IWorkflowSignature otherSignature) {
            String thisRevision = thisSignature.getTransitionRevision();
            String otherRevision = otherSignature.getTransitionRevision();
            if (isObsoleteDoneWithRevision(thisSignature)) {
                if (isObsoleteDoneWithRevision(otherSignature)) {
                    // A done signature may have no revision; then the one with a revision sorts
                    // first, and two without one fall back to the signature comparison.
                    if (thisRevision == null || otherRevision == null) {
                        return checkRevision(thisSignature, otherSignature);
                    }
                    // Both revisions are non-null here; equal revisions fall back to
                    // compareSignatures.
                    int revisionCompare = compareRevisions(ObjectUtils.notNull(thisRevision), ObjectUtils.notNull(otherRevision));
                    return revisionCompare != 0 ? revisionCompare : compareSignatures(thisSignature, otherSignature);
                } 
                return 1;
             
            } else if (isObsoleteDoneWithRevision(otherSignature)) {
                return -1;
            }
            return null;
        }

        /**
         * A signature with a revision sorts before one without, and two without are ordered by
         * compareSignatures. Equal revisions return null, so compare moves on to the status
         * sequence.
         */
        private @Nullable Integer checkRevision(@NotNull IWorkflowSignature thisSignature, @NotNull IWorkflowSignature otherSignature) {
            String thisRevision = thisSignature.getTransitionRevision();
            String otherRevision = otherSignature.getTransitionRevision();
            if (thisRevision == null) {
                return otherRevision == null ? compareSignatures(thisSignature, otherSignature) : 1;
            } else if (otherRevision == null) {
                return -1;
            } else if (!thisRevision.equals(otherRevision)) {
                return compareRevisions(thisRevision, otherRevision);
            }
            return null;
        }

        private int compareRevisions(@NotNull String thisRevision, @NotNull String otherRevision) {
            // Gives descending numeric order: revisions "12" and "5" give 5 - 12 = -7, so 12 sorts
            // first. Revisions must parse as int, or NumberFormatException is thrown.
            return Integer.parseInt(otherRevision) - Integer.parseInt(thisRevision);
        }

        private boolean isObsoleteNoRevision(@NotNull IWorkflowSignature signature) {
            if ("obsolete".equals(signature.getSignatureState().getId()) && signature.getTransitionRevision() == null) {
                return true;
            } else {
                return false;
            }
        }

        private boolean isObsoleteDoneWithRevision(@NotNull IWorkflowSignature signature) {
            // True for state id "done" whatever the revision, and for "obsolete" only with a
            // revision, so it never overlaps isObsoleteNoRevision.
            if (("obsolete".equals(signature.getSignatureState().getId()) && signature.getTransitionRevision() != null) || "done".equals(signature.getSignatureState().getId())) {
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * Orders alphabetically by target status name, and by signature ID when either status is
         * missing.
         */
        private int compareSignatures(@NotNull IWorkflowSignature thisSignature, @NotNull IWorkflowSignature otherSignature) {
            IStatusOpt thisStatus = thisSignature.getTargetStatus();
            IStatusOpt otherStatus = otherSignature.getTargetStatus();
            if (thisStatus != null && otherStatus != null) {
                return compareNames(thisStatus, otherStatus);
            } else {
                return compareIds(thisSignature, otherSignature);
            }
        }

        private int compareNames(@NotNull IStatusOpt thisStatus, @NotNull IStatusOpt otherStatus) {
            return StringUtils.getNotNull(thisStatus.getName()).compareTo(StringUtils.getNotNull(otherStatus.getName()));
        }

        private int compareIds(@NotNull IWorkflowSignature thisSignature, @NotNull IWorkflowSignature otherSignature) {
            return StringUtils.getNotNull(thisSignature.getId()).compareTo(StringUtils.getNotNull(otherSignature.getId()));
        }

    }

    /**
     * Pairs one signature's state before and after the change. Either side may be null for an
     * added or removed signature, but not both. Natural ordering delegates to
     * SignatureChangeComparator.
     */
    public class WorkflowSignatureChange implements Comparable<WorkflowSignatureChange>{
        
        public final IWorkflowSignature before;
        public final IWorkflowSignature after;
        
        public WorkflowSignatureChange(@Nullable IWorkflowSignature before, @Nullable IWorkflowSignature after) {
            if (before == null && after == null) {
                throw new IllegalArgumentException("both before and after are null");
            }
            this.before = before;
            this.after = after;
        }

        @Override
        public int compareTo(WorkflowSignatureChange other) {
            // A new comparator is created on each call; it holds no fields, so the result is the
            // same as reusing one.
            return new SignatureChangeComparator().compare(this, other);
        }
        
        public @NotNull IWorkflowSignature getSignatureForCompare() {
            // The after side wins, so a signature present on both sides is ordered by its new
            // state.
            return after != null ? after : before;
        }
        
        public void renderDiff(@NotNull IHTMLBuilder builder) {
            builder.appendElementStart("tr", null, null, null);
            // Before goes in the left column and after in the right, each half the width.
            renderDiffCell(builder, before);
            renderDiffCell(builder, after);
            builder.appendElementEnd("tr");
        }

        private void renderDiffCell(@NotNull IHTMLBuilder builder, @Nullable IWorkflowSignature signature) {
            builder.appendElementStart("td", null, null, "style=\"width:50%; vertical-align:top;\"");
            // A missing side still emits an empty cell, so both columns stay aligned.
            if (signature != null) {
                builder.appendHTML(new SignatureRenderer(signature).render());
            }
            builder.appendElementEnd("td");
        }
        
    }

    /**
     * UI context captured when the renderer is created; SignatureRenderer uses it for fragment
     * builders and date formatting.
     */
    @NotNull
    private final UiContext context;

    public SignaturesHistoryRenderer() {
        super();
        this.context = ServerUiContext.getInstance();
    }

    /**
     * @return {@code true} if the added or removed collections contain workflow signatures
     */
    boolean canBeUsed(@NotNull JSFieldDiff diff) {
        // Only collection diffs qualify. One workflow signature on either side is enough, and null
        // added or removed lists are skipped.
        if (!diff.isCollection()) {
            return false;
        }
        if (diff.getAdded() != null) {
            for (Object item : diff.getAdded()) {
                if (item instanceof IWorkflowSignature) {
                    return true;
                }
            }
        }
        if (diff.getRemoved() != null) {
            for (Object item : diff.getRemoved()) {
                if (item instanceof IWorkflowSignature) {
                    return true;
                }
            }
        }
        return false;
    }
    
    void appendDiffCellContent(@NotNull IHTMLBuilder builder, @NotNull JSFieldDiff diff) {
        // Full-width table holding one row per change, in sorted order; with no changes the table
        // is empty.
        builder.appendElementStart("table", null, null, "style=\"width: 100%;\"");
        for (WorkflowSignatureChange change : getChanges(diff)) {
            change.renderDiff(builder);
        }
        builder.appendElementEnd("table");
    }

    @NotNull
    private List<WorkflowSignatureChange> getChanges(@NotNull JSFieldDiff diff) {
        List<WorkflowSignatureChange> result = new ArrayList<WorkflowSignatureChange>();
        // Added items are the after state and removed items the before state. An ID on both sides
        // forms one modified pair, and an ID on one side forms an added or removed entry.
        Map<String, IWorkflowSignature> contextsAfter = getContextMap(diff.getAdded());
        Map<String, IWorkflowSignature> contextsBefore = getContextMap(diff.getRemoved());
        Set<String> ids = new HashSet<String>();
        ids.addAll(contextsBefore.keySet());
        ids.addAll(contextsAfter.keySet());
        
        for (String id : ids) {
            IWorkflowSignature before = contextsBefore.get(id);
            IWorkflowSignature after = contextsAfter.get(id);
            
            // Obsolete signatures are hidden: an obsolete side becomes null, and when both sides
            // are null the ID is skipped. Skipping it also keeps the WorkflowSignatureChange
            // constructor from throwing.
            before = setNullIfObsolete(before);
            after = setNullIfObsolete(after);
            if (after == null && before == null) {
                continue;
            }
            result.add(new WorkflowSignatureChange(before, after));
        }
        // HashSet iteration order is arbitrary, so sorting alone sets the displayed order.
        Collections.sort(result);
        return result;
    }

    private @Nullable IWorkflowSignature setNullIfObsolete(@Nullable IWorkflowSignature signature) {
        if (signature != null && signature.getSignatureState().isObsolete()) {
            signature = null;
        }
        return signature;
    }

    private @NotNull Map<String, IWorkflowSignature> getContextMap(@Nullable Collection<IWorkflowSignature> contexts) {
        Map<String, IWorkflowSignature> result = new HashMap<String, IWorkflowSignature>();
        if (contexts != null) {
            for (IWorkflowSignature context : contexts) {
                // Unresolvable signatures are left out; if two items share an ID, the later one
                // replaces the earlier.
                if (!context.isUnresolvable()) {
                    result.put(context.getId(), context);
                }
            }
        }
        return result;
    }

    /**
     * Builds the HTML block for one workflow signature: a title with state icon, state name and
     * label, then a table of signers grouped by verdict.
     */
    private class SignatureRenderer {
        
        @NotNull
        private final IWorkflowSignature wfSignature;
        
        public SignatureRenderer(@NotNull IWorkflowSignature signature) {
            wfSignature = signature;
        }
        
        private @NotNull String render() {
            
            // Builds a notifications fragment from the outer context and wraps the title and
            // signer table in a padded div. The fragment's text is returned.
            HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().notifications();
            HtmlTagBuilder container = builder.tag().div();
            container.attributes().style("padding-bottom: 10px;");
            
            HtmlContentBuilder contentBuilder = container.append();
            renderTitle(contentBuilder);
            renderSignaturesTable(contentBuilder);
            
            return builder.toString();
        }

        private void renderTitle(@NotNull HtmlContentBuilder builder) {
            
            HtmlTagBuilder tableBuilder = builder.tag().table();
            
            builder = tableBuilder.append().tag().tr().append();
            HtmlTagBuilder cellBuilder = builder.tag().td();
            
            cellBuilder.attributes().style("vertical-align: middle; font-weight: bold; font-size: 13px;");
            
            ISignatureStateOpt state = wfSignature.getSignatureState();
            String stateIcon = (String)state.getProperty("iconURL");
            // The icon is drawn only when the state defines a non-empty iconURL property, at 20 by
            // 20, followed by a non-breaking space before the text.
            if (!ObjectUtils.emptyString(stateIcon)) {
                HtmlTagBuilder img = cellBuilder.append().tag().img();
                img.attributes().style("vertical-align: middle;").height("20").width("20").src(HtmlLinkFactory.fromEncodedRelativeUrl(stateIcon));
                cellBuilder.append().nbsp();
            }
            
            HtmlTagBuilder spanBuilder = cellBuilder.append().tag().span();
            // Title text is the state name and the signature label joined by " - ".
            spanBuilder.append().text(wfSignature.getSignatureState().getName() + " - "  + wfSignature.getLabel());
        }

        private void renderSignaturesTable(@NotNull HtmlContentBuilder builder) {
            HtmlTagBuilder tableBuilder = builder.tag().table();

            List<ISignature> signatures = Collections.emptyList();
            builder = tableBuilder.append();
            // Rows always appear in this fixed order, one per verdict, even when a verdict has no
            // signers. Each ID is wrapped as an option of the project's verdict enumeration.
            for (String verdictId : new String[] { "signed", "declined", "invited" }) {
                signatures = wfSignature.getSignatures();
                IEnumeration<ISignatureVerdictOpt> verdictEnum = wfSignature.getWorkflowObject().getProject().getSignatureVerdictEnum();
                renderSignaturesRow(verdictEnum.wrapOption(verdictId), signatures, builder);
            }
        }

        private void renderSignaturesRow(@NotNull ISignatureVerdictOpt rowVerdict, @NotNull List<ISignature> signatures, @NotNull HtmlContentBuilder builder) {
            builder = builder.tag().tr().append();
            
            HtmlTagBuilder verdictCell = builder.tag().td();
            String color = (String)rowVerdict.getProperty("color");
            // A non-empty color property becomes a CSS prefix: "red" gives "color: red;
            // vertical-align: top; font-weight: bold;".
            color = ObjectUtils.emptyString(color) ? "" : "color: " + color + "; ";
            verdictCell.attributes().style(color + "vertical-align: top; font-weight: bold;");
            verdictCell.append().text(rowVerdict.getName() + ":");
            
            
            HtmlTagBuilder usersCell = builder.tag().td();
            HtmlContentBuilder usersCellBuilder = usersCell.append();
            // Only signatures whose verdict equals this row's verdict are listed, so each signer
            // appears under one row at most.
            for (ISignature signature : signatures) {
                ISignatureVerdictOpt verdict = signature.getVerdict();
                if (verdict != null && verdict.equals(rowVerdict)) {
                    renderSigner(signature, usersCellBuilder);
                }
            }
        }

        private void renderSigner(@NotNull ISignature signature, @NotNull HtmlContentBuilder builder) {
            IUser signedBy = signature.getSignedBy();
            ISignatureVerdictOpt verdict = signature.getVerdict();
            // Signatures without a signer or a verdict produce no entry.
            if (signedBy == null || verdict == null) {
                return;
            }
            HtmlTagBuilder div = builder.tag().div();
            String signerRole = signature.getSignerRole();
            String label;
            // With a signer role, the label comes from a localized pattern filled with the
            // signer's label and role; otherwise it is the signer's label alone.
            if (ObjectUtils.emptyString(signerRole)) {
                label = signedBy.getLabel();
            } else {
                label = Localization.getString("signatures.workflowSignatures.signerLabel", new String [] { signedBy.getLabel(), signerRole });
            }
            div.append().text(label);
            
            String tooltip = null;
            Date time = signature.getVerdictTime();
            // A tooltip with the formatted verdict time is set only for signed and declined
            // verdicts that have a time; invited signers get none.
            if (time != null) {
                String timeFormatted = context.localization().formatDateAndTime(time);
                String verdictId = verdict.getId();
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
