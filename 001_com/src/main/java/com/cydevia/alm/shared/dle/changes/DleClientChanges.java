/*
 * Compares a document's original server state with its current server state and with the edits a
 * client reports, detects conflicts, and merges client edits into the current document. The
 * constructor diffs original and current parts by id into server-side added, removed and changed
 * sets. check stores the client's part order and its added, removed and changed parts, reports
 * hard or soft structural conflicts to the persist context's report, and renumbers clashing added
 * ids. merge then applies client removals and three-way merges, reorders parts to the client
 * order, inserts added parts, fixes work item levels, runs post-processors and returns the
 * document rendered as save HTML. check or configure must run before merge, since the client-side
 * fields stay null until then.
 */
package com.cydevia.alm.shared.dle.changes;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.document.ServerPartsImpl;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocument;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.PartVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This class keeps changes between client document structure and actual data structure. 
 * Merging information is also detected and stored.
 */
public class DleClientChanges implements IsSerializable{

    /**
     * Supplies the transaction, the report that receives conflict notices, and the original
     * document used for work item field checks.
     */
    @NotNull private final DlePersistContext persistContext;

    @NotNull private final ServerRichTextDocument original;

    /**
     * The server's latest state and the document that merge changes in place; it is compared to
     * original by reference, so passing the same instance skips server diffing and leaves the
     * server sets empty.
     */
    @NotNull private final ServerRichTextDocument current;

    @NotNull private final ServerRichTextDocument.Parts originalParts;

    /**
     * Not final because merge reloads it from the current document after each structural step, so
     * later lookups see removals, reordering and insertions.
     */
    @NotNull private ServerRichTextDocument.Parts currentParts;
    
    /**
     * Client part ids in client document order; removeInvalidAddedParts may swap in a copy holding
     * regenerated ids.
     */
    private ImmutableStrictList<String> clientPartsId;

    private ServerRichTextDocument.Parts addedOnClient;

    private ServerRichTextDocument.Parts removedOnClient;

    private ServerRichTextDocument.Parts changedOnClient;

    /**
     * Filled by calculateServerChanges with the parts, keyed by id, that the server added, removed
     * or changed relative to original.
     */
    private final ServerPartsImpl addedOnServer           = new ServerPartsImpl();
    private final ServerPartsImpl removedOnServer         = new ServerPartsImpl();
    private final ServerPartsImpl changedOnServer         = new ServerPartsImpl();
    
    /**
     * True only when the client neither added nor removed parts, kept the original id order, and
     * changed nothing but work item content in each changed part.
     */
    private boolean onlyContentOfWorkItemsChanged;

    /**
     * Maps the client-side id of each added part to the id the current document gave it on
     * insertion; empty until merge runs.
     */
    @NotNull
    private final HashMap<String, String> addedPartIdMapping = new HashMap<>();

    /***
     * @param original - original state
     */
    public DleClientChanges(
            @NotNull final DlePersistContext persistContext,
            @NotNull final ServerRichTextDocument original,
            @NotNull final ServerRichTextDocument current) {
        this.persistContext = persistContext;
        this.original = original;
        this.current = current;
        originalParts = original.getParts();
        currentParts = current.getParts();

        if (current != original )
            calculateServerChanges();
    }

    /**
     * Keeps only the ids present in both lists, each in its own list's order, and compares the two
     * sequences, so insertions and deletions alone never count. Before [a,b,c] and after [b,a,d]
     * reduce to [a,b] and [b,a], giving true; before [a,b,c] and after [a,c,x] both reduce to
     * [a,c], giving false.
     */
    private boolean checkExistingPartsReordered(@NotNull final ImmutableStrictList<String> partIdsBefore, @NotNull final ImmutableStrictList<String> partIdsAfter) {
        final Set<String> before = new LinkedHashSet<>(partIdsBefore.toArrayList());
        final Set<String> after = new LinkedHashSet<>(partIdsAfter.toArrayList());

        before.retainAll(after);
        after.retainAll(before);

        return !new ArrayList<>(before).equals(new ArrayList<>(after));
    }

    /**
     * A part found by id in both documents goes to changedOnServer when isSame says the versions
     * differ, and a part found only in original goes to removedOnServer. Current parts matched in
     * the first pass are collected so the second pass can treat every other current part as added.
     */
    private void calculateServerChanges() {
        final Set<DlePart> currentPartsExistInOriginal = new HashSet<>();
        final RichTextMergeContext mergeContext = createMergeContext();
        for (DlePart originalPart: originalParts.values()) {
            final DlePart currentPart = currentParts.get(originalPart.getId());
            if (currentPart != null) {
                currentPartsExistInOriginal.add(currentPart);
                if (!originalPart.isSame(mergeContext, currentPart)) {
                    changedOnServer.put(currentPart);
                }
            } else {
                removedOnServer.put(originalPart);
            }
        }
        for (DlePart currentPart: currentParts.values()) {
            if (!currentPartsExistInOriginal.contains(currentPart)) {
                addedOnServer.put(currentPart);
            }
        }
    }

    /**
     * Builds a fresh SAVE-target context for the current document and wires the transaction's
     * field renderer and the persist context into its dle settings; the transaction must be an
     * InternalReadOnlyTransaction or the cast fails.
     */
    @NotNull
    private RichTextRenderingContext createRenderingContext() {
        final UiContext uiContext = ((InternalReadOnlyTransaction) persistContext.getTransaction()).context();
        final FieldRichTextRenderer renderer = persistContext.getTransaction().documents()
                .createFieldRichTextRenderer();
        final RichTextRenderingContext renderingContext = new RichTextRenderingContext(uiContext, RichTextRenderTarget.SAVE)
                .setMainObjectReference(current.getDocumentReference());

        renderingContext.dle().setFieldRenderer(renderer);
        renderingContext.dle().setPersistContext(persistContext);

        return renderingContext;
    }

    @NotNull
    private RichTextMergeContext createMergeContext() {
        // Each of the three merge roles gets its own rendering context instead of sharing one
        // instance.
        return new RichTextMergeContext(
                createRenderingContext(),
                createRenderingContext(),
                createRenderingContext());
    }
 
    
    /**
     * Merging Class.
     */
    private class Merger {
        @NotNull
        private ServerRichTextDocument currentServerDocument;

        public Merger(@NotNull final ServerRichTextDocument current) {
            currentServerDocument = current;
        }
        /**
         * Client-added parts already inserted by this merge, keyed by client id. currentParts is
         * not reloaded during the insertion loop, so findPreviousPart uses this map to anchor a
         * later added part after an earlier one.
         */
        private HashMap<String,DlePart> addedNewToServer = new HashMap<String,DlePart>();
        
        /**
         * Removals run first so deleted parts are gone before reordering. Changed parts are merged
         * from their original, client and server versions, and are skipped when the server or the
         * original lacks the id. Client order is then imposed on the surviving parts, so each
         * added part is inserted after a neighbour that is already in client order.
         */
        public void merge(@NotNull final RichTextMergeContext mergeContext,  PartVisitor...postProcessors) {

            for (String id : removedOnClient.ids()) {
                final DlePart serverPart = currentParts.get(id);
                if (serverPart != null) {
                    currentServerDocument.remove(serverPart);
                }
            }

            for (DlePart clientPart: changedOnClient.values()) {
                final DlePart originalPart = originalParts.get(clientPart.getId());
                final DlePart serverPart = currentParts.get(clientPart.getId());
                if (serverPart != null && originalPart != null) {
                    serverPart.merge(mergeContext, originalPart, clientPart);
                }
            }

            reorderElements();

            for (DlePart clientPart : addedOnClient.values()) {
                final String id = clientPart.getId();
                final DlePart serverPart = findPreviousPart(clientPart);
                final String newId = currentServerDocument.add(clientPart, serverPart);
                addedPartIdMapping.put(id, newId);
                addedNewToServer.put(id,clientPart);
            }

            fixWILevel();
            
            postProcess(postProcessors);
        }

        /**
         * Each visitor sees each final part: parts in currentParts order, and for each part the
         * visitors in argument order.
         */
        private void postProcess(PartVisitor...postProcessors) {
            currentParts = currentServerDocument.getParts();
            for (DlePart part : currentParts.values()) {
                for (PartVisitor visitor : postProcessors) {
                    visitor.visit(part);
                }
            }
        }
        /**
         * The leading chain comes first, then, for each client id still on the server in client
         * order, that part's chain. Example: server [s1,a,s2,b] with client order [b,a] gives
         * chains null to [s1], a to [a,s2], b to [b], and the result [s1,b,a,s2]. Client ids not
         * on the server are skipped here and handled by the insertion loop.
         */
        private void reorderElements() {
            currentParts = currentServerDocument.getParts();
            final Map<DlePart, List<DlePart>> chains = getReordableChains();
            final StrictList<DlePart> reorderedContent = new StrictListImpl<DlePart>();

            reorderedContent.addAll(chains.get(null));

            for (String id : clientPartsId) {
                final DlePart richTextPart = currentParts.get(id);
                if (richTextPart != null) {
                    reorderedContent.addAll(chains.get(richTextPart));
                }
            }

            currentServerDocument.replaceContent(reorderedContent);
            currentParts = currentServerDocument.getParts();
        }

        /**
         * Splits the current parts into runs, each starting at a part whose id the client knows,
         * so server-only parts move together with the part before them. The null key always exists
         * and holds the parts before the first client-known part, possibly none. The LinkedHashMap
         * keeps server order.
         */
        public Map<DlePart, List<DlePart>> getReordableChains() {
            final HashSet<String> clientIds = new HashSet<>(clientPartsId.toArrayList());
            final Map<DlePart, List<DlePart>> chains = new LinkedHashMap<DlePart, List<DlePart>>();
            List<DlePart> currentChain = new ArrayList<DlePart>();

            chains.put(null, currentChain);

            for (DlePart currentPart : currentParts.values()) {
                if (clientIds.contains(currentPart.getId())) {
                    currentChain = new ArrayList<>();
                    chains.put(currentPart, currentChain);
                }

                currentChain.add(currentPart);
            }
            return chains;
        }

        private void fixWILevel() {
            // Reloads the map so that parts inserted by the add loop get their levels fixed too.
            currentParts = currentServerDocument.getParts();
            DleClientChanges.fixWILevel(currentParts.values());
        }

        /**
         * Walks client ids backwards from the added part's position and returns the first one that
         * is on the server as of the last reload, or that this merge already inserted. It returns
         * null at position 0, when nothing earlier matches, or when the id is absent and indexOf
         * gives -1.
         */
        private DlePart findPreviousPart(@NotNull final DlePart clientPart) {
            final String id = clientPart.getId();
            int pos = clientPartsId.indexOf(id);
            while (pos > 0) {
                pos--;
                final String previousId = clientPartsId.get(pos);
                final DlePart result = currentParts.get(previousId);
                if (result != null) {
                    return result;
                }

                DlePart result2 = addedNewToServer.get(previousId);
                if(result2 != null)
                    return result2; 

            }
            return null;
        }
    }

    /***
     * Check if there are any conflict that we must indicate to the client.
     */
    public void check(
            @NotNull final ImmutableStrictList<String> clientPartsId,
            @NotNull final ServerRichTextDocument.Parts added,
            @NotNull final ServerRichTextDocument.Parts removed,
            @NotNull final ServerRichTextDocument.Parts changed
        ) {

        configure(
            clientPartsId,
            added,
            removed,
            changed
        );

        // Server-side comparison happens only when original and current are distinct objects.
        if (current != original ) {
            calculateServerChanges();
            onlyContentOfWorkItemsChanged = (
                    added.isEmpty()
                    && removed.isEmpty()
                    && (originalParts.ids().equals(clientPartsId) && checkOnlyContentOfWorkItemsChanged())
                  );
            // Unless the client made only in-place work item content edits, any server-side
            // reorder of parts both versions share is a hard conflict, reported with false, and
            // check stops.
            if (!onlyContentOfWorkItemsChanged) {
                if (checkExistingPartsReordered(originalParts.ids(), currentParts.ids())) {
                    persistContext.getReport().structuralConflictDetected(false);
                    return;
                }
            }
        }

        // An added part whose id already exists on the server ends check with a hard conflict if
        // it is a work item or heading whose id handler says it is not new; other colliding parts
        // get fresh ids instead.
        if (removeInvalidAddedParts()) {
            persistContext.getReport().structuralConflictDetected(false);
            return;
        }

        // Soft conflicts, reported with true, cover a part the client removed that the server
        // changed, or the reverse case. Parts changed on both sides that cannot be merged are hard
        // conflicts. All three checks run even after one reports.
        checkOnSoftConflict(removedOnClient, changedOnServer);
        checkOnSoftConflict(changedOnClient, removedOnServer);
        checkOnStructuralConflict(changedOnClient, changedOnServer);

        checkWorkItemFieldConflicts();
    }

    
    /**
     * Gives true for an empty changed set, and false once a changed part has no original
     * counterpart or changed more than work item content.
     */
    private boolean checkOnlyContentOfWorkItemsChanged() {
        for (DlePart clientPart : changedOnClient.values()) {
            final DlePart originalPart = originalParts.get(clientPart.getId());
            if (originalPart == null) {
                return false;
            }
            if(!clientPart.isOnlyContentOfWorkItemChanged(originalPart)) {
                return false;
                
            }
        }
        
        return true;
    }

    /**
     * For each client-changed work item or heading part, the original document checks the
     * referenced work item in the part's layout for mergeable field conflicts and records them in
     * the report.
     */
    private void checkWorkItemFieldConflicts() {
        for (DlePart part : changedOnClient.values()) {
            if (part instanceof WorkItemOrHeadingPart) {
                final WorkItemOrHeadingPart workItemPart = (WorkItemOrHeadingPart) part;
                final WorkItemReference workItemReference = workItemPart.getIdHandler().getWorkItemReference();
                final int layout = workItemPart.getIdHandler().getLayout();
                persistContext.getOriginalDocument().checkMergeableConflictsInWorkItem(
                        workItemReference,
                        layout,
                        persistContext.getReport());
            }
        }
    }

    /**
     * Stores the given references as they are; check calls this first, and merge depends on it
     * having run.
     */
    public void configure(@NotNull final ImmutableStrictList<String> clientPartsId, @NotNull final ServerRichTextDocument.Parts added, @NotNull final ServerRichTextDocument.Parts removed, @NotNull final ServerRichTextDocument.Parts changed) {
        this.clientPartsId = clientPartsId;
        addedOnClient = added;
        removedOnClient = removed;
        changedOnClient = changed;
    }

    /**
     * Example: client ids [p1,p2] where added p2 is a plain part whose id the server already has;
     * p2 gets a new id from current's generator and the list becomes [p1, new id], so later steps
     * treat it as a new part. A true return leaves clientPartsId unreplaced.
     */
    private boolean removeInvalidAddedParts() {
        final ArrayList<String> clientIdsList = clientPartsId.toArrayList();

        for (DlePart newPart : addedOnClient.values()) {
            final String id = newPart.getId();
            if (currentParts.has(id)) {
                if (newPart instanceof WorkItemOrHeadingPart) {
                    final WorkItemOrHeadingPart wiHeadingPart = (WorkItemOrHeadingPart) newPart;
                    if (!wiHeadingPart.getIdHandler().isNew()) {
                        return true;
                    }
                } else {
                    newPart.generateNewId(current.getIdGenerator());
                    clientIdsList.set(clientIdsList.indexOf(id), newPart.getId());
                }
            }
        }
        clientPartsId = new StrictListImpl<>(clientIdsList).toImmutable();
        return false;
    }

    /**
     * Matching is by id only; the first overlap reports one soft conflict and ends the scan.
     */
    private void checkOnSoftConflict(@NotNull final ServerRichTextDocument.Parts clientChanges, @NotNull final ServerRichTextDocument.Parts serverChanges) {
        for (DlePart clientPart : clientChanges.values()) {
            final DlePart serverPart = serverChanges.get(clientPart.getId());

            if (serverPart != null) {
                persistContext.getReport().structuralConflictDetected(true);
                return;
            }
        }
    }

    private void checkOnStructuralConflict(@NotNull final ServerRichTextDocument.Parts clientChanges, @NotNull final ServerRichTextDocument.Parts serverChanges) {
        // This merge context also gets the persist context before isMergeable is asked; parts
        // missing from original are skipped.
        final RichTextMergeContext mergeContext = createMergeContext();

        mergeContext.setPersistContext(persistContext);

        for (DlePart clientPart : clientChanges.values()) {
            final DlePart originalPart = originalParts.get(clientPart.getId());
            final DlePart serverPart = serverChanges.get(clientPart.getId());

            if (serverPart != null && originalPart != null && !clientPart.isMergeable(mergeContext, originalPart, serverPart)) {
                persistContext.getReport().structuralConflictDetected(false);
            }
        }
    }

    /**
     * Changes current in place, then renders the whole current document through a DLE save HTML
     * builder with a fresh rendering context and returns that markup.
     */
    public String merge(PartVisitor...postProcessors) {
        new Merger(current).merge(createMergeContext(), postProcessors);

        final HtmlBuilder builder = ((InternalReadOnlyTransaction) persistContext.getTransaction()).context().createHtmlBuilderFor().dleSave();
        current.render(builder, createRenderingContext());

        return builder.toString();
    }

    /**
     * Passes each work item part the work item part before it in the same run. A heading resets
     * the run, so the first work item after a heading gets null. Other part types neither reset
     * nor update the run.
     */
    public static void fixWILevel(Iterable<DlePart> values) {

        WorkItemPart previousWiPart = null;

        for (DlePart part : values) {
            if (part instanceof WorkItemPart) {
                WorkItemPart wiPart = (WorkItemPart) part;

                wiPart.fixLevel(previousWiPart);
                previousWiPart = wiPart;

            } else if (part instanceof HeadingPart) {
                previousWiPart = null;
            }
        }
    }

    /**
     * Set only by check when original and current are distinct objects; false otherwise.
     */
    public boolean onlyContentOfWorkItemsChanged() {
        return onlyContentOfWorkItemsChanged;
    }

    /**
     * Returns the field itself, so callers see later merges' entries.
     */
    public HashMap<String, String> getAddedPartIdMapping() {
        return addedPartIdMapping;
    }

}
