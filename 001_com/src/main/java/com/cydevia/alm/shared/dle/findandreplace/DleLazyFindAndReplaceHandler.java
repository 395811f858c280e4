/*
 * Runs a find-and-replace dialog over a document whose parts may not be loaded yet. A search runs
 * two chains of batches at once: a server chain that asks the lazy find service for occurrence
 * counts in parts, and a client chain that runs each loaded part's find helper to get exact text
 * ranges. Both chains feed one shared TextOccurrencesManager, and the pending dialog action runs
 * only when both finished flags are true. Move, replace and replace all go through executeAction,
 * which first repeats the search whenever the document is marked as changed. Placeholder parts are
 * loaded before an occurrence in them is selected. Replace all loads the unloaded parts that have
 * occurrences, batch by batch, before it runs a single replace-all command; init must be called
 * before use and done afterwards.
 */
package com.cydevia.alm.shared.dle.findandreplace;

import com.google.gwt.core.client.JsArray;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.input.MutationRecord;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.findandreplace.manager.DocumentParts;
import com.cydevia.alm.shared.dle.findandreplace.manager.DocumentPartsImpl;
import com.cydevia.alm.shared.dle.findandreplace.manager.RangeContext;
import com.cydevia.alm.shared.dle.findandreplace.manager.RangeContextImpl;
import com.cydevia.alm.shared.dle.findandreplace.manager.TextOccurrence;
import com.cydevia.alm.shared.dle.findandreplace.manager.TextOccurrenceIndex;
import com.cydevia.alm.shared.dle.findandreplace.manager.TextOccurrencesManager;
import com.cydevia.alm.shared.dle.findandreplace.manager.TextRange;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadService;
import com.cydevia.alm.shared.dle.lazyload.DleLazyWorkItems;
import com.cydevia.alm.shared.dle.lazyload.DleScrollPosition;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.LazyWorkItems;
import com.cydevia.alm.shared.dle.toolbar.PartImagesHelper;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.fnr.RangeHolder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.DomMutationHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for Find and Replace logic for the Lazy Mode.
 */
public class DleLazyFindAndReplaceHandler {
    /**
     * Callback for dialog controls modifications.
     */
    public interface DialogCallback {
        /**
         * Change state of the input control in the dialog.
         * 
         * @param enabled whether the control should be enabled
         */
        void inputStateChanged(boolean enabled);
        /**
         * Change state of the dialog buttons.
         * 
         * @param move whether 'move next' and 'move previous' should be enabled
         * @param replace whether 'replace' and 'replace next' should be enabled
         * @param replaceAll whether 'replace all' should be enabled
         */
        void buttonStateChanged(boolean move, boolean replace, boolean replaceAll);
        /**
         * Change occurrence index.
         * 
         * @param occurrenceIndex the occurrence index
         * @param numberOfOccurrences the number of all occurrences
         */
        void foundOccurrencesChanged(int occurrenceIndex, int numberOfOccurrences);
        /**
         * Change search progress.
         * 
         * @param percentageCompleted the search progress as a percentage
         */
        void searchProgressChanged(int percentageCompleted);
    }

    /**
     * Extended callback for Replace All operation.
     */
    public interface ReplaceAllCallbackEx {
        /**
         * Report the replace progress.
         * 
         * @param percentageCompleted the progress as a percentage
         */
        void progressChanged(int percentageCompleted);
        /**
         * Callback for Replace All operation.
         * 
         * @param textOccurred the number of occurred item
         * @param textReplaced the number of replaced item
         */
        void replaceAllFinished(int textOccurred, int textReplaced);
    }

    /**
     * Gives access to execution contexts, the lazy load and find services, the command stack and
     * UI scheduling; it is set only in the constructor.
     */
    @NotNull
    private DleModelFacade model;

    /**
     * Receives every dialog update: input and button states, occurrence index and count, and
     * search progress.
     */
    @NotNull
    private DialogCallback callback;

    /**
     * Shared by both search chains and every navigation step; it holds the parts, their occurrence
     * counts and ranges, and the current occurrence index, and cancelSearch clears it.
     */
    @NotNull
    private final TextOccurrencesManager occurrencesManager;

    /**
     * An empty value means no search is active; the lazy load listener then skips work and the
     * dialog shows -1 as the occurrence count.
     */
    @NotNull
    private String searchText = "";

    /**
     * Identifies the running search together with searchText; stale server and client results
     * compare both values before they are used.
     */
    private boolean matchCase;
    /**
     * True when the client chain has ended or no search runs; cancelSearch sets it back to true so
     * that a queued client task drops its batch.
     */
    private boolean clientSearchFinished = true;
    /**
     * True when the server chain has ended or no search runs; a server reply that arrives while
     * this is true is ignored.
     */
    private boolean serverSearchFinished = true;
    /**
     * False only while replace all is in progress; cancelSearch sets it to true, which stops a
     * running replace all at its next check.
     */
    private boolean replaceAllFinished = true;

    /**
     * Holds the result of registering the DOM mutation handler; when false, edits cannot be
     * observed, so fireSearchFinished marks the document as changed after every action.
     */
    private boolean changeInDocumentSupported;
    /**
     * Set by DOM mutations, by replacements and by a finished replace all; cleared only after the
     * part list has been rebuilt from the document.
     */
    private boolean changeInDocument;

    /**
     * Lazy loading service listener.
     */
    private DleLazyLoadService.LazyLoadListener lazyLoadListener = new DleLazyLoadService.LazyLoadListener() {
        @Override
        public void workItemsLoaded(@NotNull final LazyWorkItems lazyWorkItems) {
            // Work items can arrive from any load, including scrolling and this handler's own
            // requests, so the ranges of each newly loaded item are recomputed for the current
            // search.
            model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
                @Override
                public void run(@NotNull DleEventContext context) {
                    // With no search active there are no ranges to compute.
                    if (searchText.isEmpty()) {
                        return;
                    }

                    for (String workItemId : lazyWorkItems.getLoaded().keySet()) {
                        updateTextRanges(context, workItemId);
                    }
                }
            });
        }
    };

    /**
     * DOM mutation handler.
     */
    private DomMutationHandler domMutationHandler = new DomMutationHandler() {
        @Override
        public void onChange(@NotNull JsArray<MutationRecord> mutations) {
            // This only records the change; the new search starts at the next executeAction, so
            // many mutations in a row cost one refresh.
            changeInDocument = true;
        }
    };

    /**
     * Initialize a new instance.
     * 
     * @param model the facade for access to functionalities of Dle Page Model
     * @param callback the callback for updating of dialog controls
     */
    public DleLazyFindAndReplaceHandler(@NotNull DleModelFacade model, @NotNull DialogCallback callback) {
        this.model = model;
        this.callback = callback;
        // The manager belongs to this handler and lives as long as it does; only cancelSearch
        // empties it.
        occurrencesManager = new TextOccurrencesManager();
    }

    /**
     * Initialize the instance.
     */
    public void init() {
        model.getLazyLoadService().addListener(lazyLoadListener);
        // The return value tells whether DOM mutations can be tracked; isChangeInDocument and
        // fireSearchFinished depend on it.
        changeInDocumentSupported = model.getArea().getHandlers().addDomMutationHandler(domMutationHandler);
    }

    /**
     * Destroy the instance and clean up.
     */
    public void done() {
        // After both handlers are removed, cancelSearch sets the finished flags, so server replies
        // and client tasks that are still in flight discard their results.
        model.getArea().getHandlers().removeDomMutationHandler(domMutationHandler);
        model.getLazyLoadService().removeListener(lazyLoadListener);
        cancelSearch();
    }

    /**
     * Cancel the search.
     */
    public void cancelSearch() {
        // Dropping all parts and occurrences forces the next search to rebuild them from the
        // document.
        occurrencesManager.clear();

        searchText = "";

        // Resetting the three flags to true is what cancels the work: the server callback, the
        // client task and the replace all loader each check their flag and stop.
        clientSearchFinished = true;
        serverSearchFinished = true;
        replaceAllFinished = true;
    }

    /**
     * Start a new search for the specified text and executes an action.
     * 
     * @param searchText the new search text
     * @param matchCase whether the search is case sensitive
     * @param action the action that will be executed
     */
    public void startSearch(@NotNull String searchText, boolean matchCase, @NotNull Runnable action) {
        // For the same text and case no new search starts. If that search is still running, this
        // call returns without running its action; only the action passed when the search began
        // runs at its end.
        if (this.searchText.equals(searchText) && this.matchCase == matchCase) {
            if (serverSearchFinished && clientSearchFinished) {
                executeAction(action);
            }
            return;
        }

        // The old search is cancelled before the new values are set, so its in-flight batches see
        // finished flags and changed text.
        cancelSearch();

        this.searchText = searchText;
        this.matchCase = matchCase;

        updateSearchAndExecuteAction(action);
    }

    private void updateSearchAndExecuteAction(@NotNull final Runnable action) {
        // An empty search text reports 100 percent and -1 for index and count, then runs the
        // action without searching.
        if (searchText.isEmpty()) {
            // In the case where there is no text to search do not do any search and make a finished update
            callback.searchProgressChanged(100);
            callback.foundOccurrencesChanged(-1, -1);
            fireSearchFinished(action);
            return;
        }

        // It will prepare search and create a list with all TextRanges from all DLE parts
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                DocumentParts documentParts = new DocumentPartsImpl(context.getParts());
                occurrencesManager.updatePartsFromDocument(documentParts);

                changeInDocument = false;
            }
        });

        // The buttons stay disabled until the search finishes and the action updates the dialog
        // state.
        callback.buttonStateChanged(false, false, false);

        // Both flags must be false before either chain starts, because each chain, when it ends,
        // runs the action only if the other chain has already ended.
        serverSearchFinished = false;
        clientSearchFinished = false;

        // The server call is asynchronous and the client batches run as deferred tasks, so the two
        // chains proceed side by side.
        searchOnServer(action);
        searchOnClient(action);
    }

    /**
     * Move to the next occurrence.
     * 
     * @param fromSelection <code>true</code> if the occurrence should be searched according to an existing selection
     */
    public void moveNext(final boolean fromSelection) {
        // executeAction refreshes the occurrences first if the document changed, so the move works
        // on current ranges.
        executeAction(new Runnable() {
            @Override
            public void run() {
                moveInternal(fromSelection, true);
            }
        });
    }

    /**
     * Move to the previous occurrence.
     * 
     * @param fromSelection <code>true</code> if the occurrence should be searched according to an existing selection
     */
    public void movePrevious(final boolean fromSelection) {
        executeAction(new Runnable() {
            @Override
            public void run() {
                moveInternal(fromSelection, false);
            }
        });
    }

    /**
     * Reset the occurrence state shown in the dialog (used for IE).
     */
    public void updateStateForIE() {
        // Passing -1 and a non-editable occurrence clears the index shown and disables replace.
        updateDialogState(false, -1);
    }

    private boolean isChangeInDocument() {
        if (changeInDocumentSupported) {
            // Process all pending DOM mutations so the change can be correctly detected
            model.getArea().getHandlers().handleDomMutationRecords();
        }
        return changeInDocument;
    }

    private void executeAction(@NotNull final Runnable action) {
        // Because the new search passes the same action along, the action runs only after both
        // chains have finished.
        if (isChangeInDocument()) {
            updateSearchAndExecuteAction(action);
        } else {
            fireSearchFinished(action);
        }
    }

    private void fireSearchFinished(@NotNull Runnable action) {
        // Without mutation tracking an edit cannot be seen, so the next action always searches
        // again.
        if (!changeInDocumentSupported) {
            changeInDocument = true;
        }
        action.run();
    }

    private void moveInternal(final boolean fromSelection, final boolean next) {
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                // Find current selection, prepare a structure for working with TextRanges
                RangeContext rangeContext = new RangeContextImpl(context);

                TextOccurrenceIndex occurrenceIndex = null;
                if (fromSelection) {
                    // With fromSelection the search starts from the user's current selection;
                    // otherwise the manager picks the nearest occurrence from the range context.
                    occurrenceIndex = occurrencesManager.findNearestOccurrenceFromSelection(rangeContext, next);
                } else {
                    occurrenceIndex = occurrencesManager.findNearestOccurrence(rangeContext, next);
                }

                TextOccurrence occurrence = occurrencesManager.getOccurence(occurrenceIndex);
                // When there is no occurrence, the selection is collapsed and the dialog shows
                // index -1 with all buttons disabled.
                if (occurrenceIndex == null || occurrence == null) {
                    unselectCurrentOccurrence(context);
                    updateDialogState(false, -1);

                    return;
                }

                DlePart part = ObjectUtils.notNull(context.getPartForElementId(occurrence.getElementId()));
                // A placeholder part has no loaded content to select, so the part is loaded and
                // then the whole move is tried again through executeAction, which searches again
                // if the load changed the document.
                if (part.isPlaceholder()) {
                    loadPartAndExecuteAction(part, new Runnable() {
                        @Override
                        public void run() {
                            moveInternal(fromSelection, next);
                        }
                    });
                    return;
                }

                // The current index is set before selecting, because a delayed retry in
                // scheduleSelectAndFocusOccurrence compares its occurrence with the current one.
                occurrencesManager.setCurrentIndex(occurrenceIndex);
                selectAndFocusOccurrence(context, occurrence);

                // Replace is offered only when both the part and the range of the occurrence are
                // editable.
                boolean editable = part.isEditable() && ObjectUtils.notNull(occurrence.getTextRange()).isEditable();
                updateDialogState(editable, occurrencesManager.getIndexValue(occurrenceIndex));
            }
        });
    }

    private void loadPartAndExecuteAction(@NotNull DlePart part, @NotNull final Runnable action) {
        // The index is captured at request time so that the load callback can skip the action if
        // the user moved to another occurrence in the meantime.
        final TextOccurrenceIndex currentIndex = occurrencesManager.getCurrentIndex();
        model.getLazyLoadService().loadWorkItem(part.getElement(), new RPCCallback<DleLazyWorkItems>() {
            @Override
            public void callback(DleLazyWorkItems result) {
                if (!occurrencesManager.getCurrentIndex().equals(currentIndex)) {
                    // If the current occurrence changed in the meantime
                    return;
                }

                // The loaded work items are shown in the document before the action runs.
                result.showInDle();

                executeAction(action);
            }
        });
    }

    private void unselectCurrentOccurrence(@NotNull DleEventContext context) {
        HtmlRange selectedRange = context.getSelection().getRange();
        if (selectedRange != null) {
            // Collapsing the range to its start removes the highlight but leaves the caret in
            // place.
            context.setHtmlRange(new HtmlRange(selectedRange.getStart(), selectedRange.getStart()));
        }
    }

    private void selectAndFocusOccurrence(@NotNull DleEventContext context, @NotNull TextOccurrence textOccurrence) {
        PartImagesHelper helper = new PartImagesHelper(textOccurrence.getElementId());
        // Selection and scrolling wait until all images of the part are loaded; a retry is
        // scheduled instead.
        if (!helper.isAllLoaded(context)) {
            // If the part images have not been loaded yet try it again later
            scheduleSelectAndFocusOccurrence(textOccurrence);
            return;
        }

        TextRange textRange = ObjectUtils.notNull(textOccurrence.getTextRange());
        // The range is resolved from its stored reference against the current context; when it is
        // null, the selection is set to null and no scrolling happens.
        HtmlRange range = textRange.getRangeReference().getRange(context);
        context.setHtmlRange(range);
        if (range != null) {
            context.scrollToRangePoint(range.getStart(), true);

            // Send the position in the document to the model and load the work items around it
            DleScrollPosition requestedPosition = new DleScrollPosition(context, textOccurrence.getElementId());
            model.getLazyLoadHandler().requestPosition(requestedPosition);
            model.getLazyLoadHandler().loadWorkItems(context);
        }
    }

    private void scheduleSelectAndFocusOccurrence(@NotNull final TextOccurrence occurrence) {
        // The retry runs after 100 ms and calls selectAndFocusOccurrence again, which can schedule
        // another retry. This repeats until the images are loaded or the current occurrence
        // changes.
        model.getUiContext().browserProxy().scheduleTimeout(100, new Runnable() {
            @Override
            public void run() {
                if (!occurrence.equals(occurrencesManager.getCurrentOccurence())) {
                    // If the current occurrence changed in the meantime
                    return;
                }

                model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext context) {
                        selectAndFocusOccurrence(context, occurrence);
                    }
                });
            }
        });
    }

    private void searchOnServer(@NotNull final Runnable action) {
        // Progress is reported at the start of every batch, including the last call, so the dialog
        // reaches its final percentage.
        updateSearchProgress();

        // Asks for up to 100 part ids for the server chain; an empty list means the chain has
        // ended.
        List<String> batchToSearch = occurrencesManager.getPartIdsToSearch(true, 100);
        if (batchToSearch.isEmpty()) {
            serverSearchFinished = true;
            if (clientSearchFinished) {
                executeAction(action);
            }
            return;
        }

        model.getLazyFindService().findInWorkItems(searchText, matchCase, batchToSearch, new RPCCallback<LazyWorkItemsFind>() {
            @Override
            public void callback(LazyWorkItemsFind result) {
                // The reply carries the text and case it was made for, so replies from an older or
                // cancelled search are dropped.
                if (!result.getSearchText().equals(searchText) || result.isMatchCase() != matchCase || serverSearchFinished) {
                    // If the search has been canceled the results will be ignored
                    return;
                }

                StrictMap<String, Integer> foundOccurrences = result.getFoundOccurrences();
                for (Map.Entry<String, Integer> entry : foundOccurrences.entrySet()) {
                    // The server gives a count per part id, and the manager stores it as that
                    // part's number of occurrences.
                    occurrencesManager.updateNumberOfOccurrences(entry.getKey(), entry.getValue());
                }

                // Asks for the next batch, so the chain goes on until no ids are left.
                searchOnServer(action);
            }
        });
    }

    private void searchOnClient(@NotNull final Runnable action) {
        updateSearchProgress();

        // Client batches also hold up to 100 part ids; here each part's loaded content is searched
        // directly.
        final List<String> batchToSearch = occurrencesManager.getPartIdsToSearch(false, 100);
        if (batchToSearch.isEmpty()) {
            clientSearchFinished = true;
            if (serverSearchFinished) {
                executeAction(action);
            }
            return;
        }

        // The text and case are captured now because the task runs later, after the fields may
        // have been changed by a new search.
        final String oldSearchText = searchText;
        final boolean oldMatchCase = matchCase;

        model.getUiContext().browserProxy().createTask(new Runnable() {
            @Override
            public void run() {
                if (!oldSearchText.equals(searchText) || oldMatchCase != matchCase || clientSearchFinished) {
                    // If the search has been canceled the results will be ignored
                    return;
                }

                model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext context) {
                        for (String elementId : batchToSearch) {
                            updateTextRanges(context, elementId);
                        }

                        // Schedules the next batch only after this batch's ranges are stored.
                        searchOnClient(action);
                    }
                });
            }
        }).scheduleDeferred();
    }

    private void updateSearchProgress() {
        int totalCount = occurrencesManager.getPartCount();
        int percentageCompleted;
        if (totalCount != 0) {
            int completedCount = occurrencesManager.getPartCount(true);
            // Integer division truncates; for example, 100 of 250 parts give 40, and 2 of 3 parts
            // give 66.
            percentageCompleted = completedCount * 100 / totalCount;
        } else {
            percentageCompleted = 100;
        }
        callback.searchProgressChanged(percentageCompleted);

        TextOccurrenceIndex currentIndex = occurrencesManager.getCurrentIndex();
        int indexValue = occurrencesManager.getIndexValue(currentIndex);
        // While no search is active the count is -1, the same value the empty-search path reports.
        int numberOfOccurrences = searchText.isEmpty() ? -1 : occurrencesManager.getNumberOfOccurrences();
        callback.foundOccurrencesChanged(indexValue, numberOfOccurrences);
    }

    private void updateDialogState(boolean occurrenceEditable, int occurrenceIndex) {
        int numberOfOccurrences = searchText.isEmpty() ? -1 : occurrencesManager.getNumberOfOccurrences();
        callback.foundOccurrencesChanged(occurrenceIndex, numberOfOccurrences);

        boolean canFind;
        boolean canReplace;
        boolean canReplaceAll;
        // Zero occurrences and the -1 of an empty search both disable every button.
        if (numberOfOccurrences <= 0) {
            // In the case where there is no occurrence to replace make all buttons disabled, no matter there is search text or not
            canFind = false;
            canReplace = false;
            canReplaceAll = false;
        } else {
            canFind = numberOfOccurrences > 0;
            // Replace needs both an editable page and an editable current occurrence; replace all
            // needs only an editable page.
            canReplace = model.isPageEditable() && occurrenceEditable;
            canReplaceAll = model.isPageEditable() && numberOfOccurrences > 0;
        }
        callback.buttonStateChanged(canFind, canReplace, canReplaceAll);
    }

    private void updateTextRanges(@NotNull DleEventContext context, @NotNull String elementId) {
        List<TextRange> textRanges;

        DlePart part = context.getPartForElementId(elementId);
        if (part != null) {
            ImmutableStrictList<RangeHolder> foundRanges = part.getFindAndReplaceHelper().find(searchText, matchCase, context);
            textRanges = rangeHoldersToTextRanges(foundRanges.asList());
        } else {
            // A missing part stores an empty list, which clears any ranges kept for that id.
            textRanges = Collections.emptyList();
        }

        occurrencesManager.updateTextRanges(elementId, textRanges);
    }

    @NotNull
    private static List<TextRange> rangeHoldersToTextRanges(@NotNull List<RangeHolder> rangeHolders) {
        List<TextRange> textRanges = new ArrayList<TextRange>(rangeHolders.size());
        for (RangeHolder rangeHolder : rangeHolders) {
            // Only the range reference and the editable flag are kept from each holder.
            textRanges.add(new TextRange(rangeHolder.getRangeReference(), rangeHolder.isEditable()));
        }
        return textRanges;
    }

    /**
     * Replace current occurrence and search for the next one.
     * 
     * @param replaceText the occurrence will be replaced by this replacement
     */
    public void replace(@NotNull final String replaceText) {
        executeAction(new Runnable() {
            @Override
            public void run() {
                replaceIfOccurrenceSelected(replaceText);
            }
        });
    }

    private void replaceIfOccurrenceSelected(@NotNull final String replaceText) {
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                TextOccurrence occurrence = occurrencesManager.getCurrentOccurence();
                // The occurrence is replaced only if the selection still equals its range exactly;
                // otherwise nothing is replaced, but the move to the next occurrence still
                // happens.
                if (occurrence != null && isOccurenceSelected(occurrence, context)) {
                    model.getCommandStack().executeHybridCommand(
                            new DleFindAndReplaceHelper.DleReplaceCommand(occurrence, replaceText, null));

                    // Marks the document as changed, so the moveNext below searches again before
                    // it selects the next occurrence.
                    changeInDocument = true;
                }

                // After a replacement has been done move to the next occurrence according an existing selection
                moveNext(true);
            }
        });
    }

    private static boolean isOccurenceSelected(@NotNull TextOccurrence occurrence, @NotNull DleEventContext context) {
        HtmlRange selectedRange = context.getSelection().getRange();
        if (selectedRange != null) {
            TextRange textRange = occurrence.getTextRange();
            if (textRange != null) {
                // Compares the live selection with the occurrence's range as resolved in the
                // current context.
                return selectedRange.equals(textRange.getRangeReference().getRange(context));
            }
        }
        return false;
    }

    /**
     * Replace all occurrences and make a final search for them.
     * 
     * @param replaceText the occurrences will be replaced by this replacement
     * @param replaceAllCallback the callback for replace all operation
     */
    public void replaceAll(@NotNull final String replaceText, @NotNull final ReplaceAllCallbackEx replaceAllCallback) {
        // The flag is cleared before executeAction, so a cancelSearch during the preceding search
        // stops the operation at the check inside the action.
        replaceAllFinished = false;

        executeAction(new Runnable() {
            @Override
            public void run() {
                if (replaceAllFinished) {
                    // Replace All operation has been canceled in the meantime
                    return;
                }

                callback.inputStateChanged(false);
                callback.buttonStateChanged(false, false, false);

                // Saves the scroll position and collapses the selection; the position is restored
                // once the replacement is done.
                final DleScrollPosition requestedPosition = backupPosition();
                // The count of unloaded parts that have occurrences at the start is the baseline
                // for progress.
                final int initialUnloadedCount = occurrencesManager.getPartCountWithOccurrences(true);

                replaceAllInternal(replaceText, replaceAllCallback, initialUnloadedCount, requestedPosition);
            }
        });
    }

    private void replaceAllInternal(@NotNull final String replaceText, @NotNull final ReplaceAllCallbackEx replaceAllCallback,
            final int initialUnloadedCount, @NotNull final DleScrollPosition requestedPosition) {
        updateReplaceAllProgress(replaceAllCallback, initialUnloadedCount);

        // A tenth of the initially unloaded parts, kept between 10 and 100
        int batchSize = Math.min(Math.max(initialUnloadedCount / 10, 10), 100);
        final List<String> batchToLoad = occurrencesManager.getPartIdsWithOccurrences(true, batchSize);
        // When no unloaded part with occurrences remains, one replace-all command runs over the
        // whole document and the dialog input is enabled again.
        if (batchToLoad.isEmpty()) {
            executeReplaceAll(replaceText, replaceAllCallback, requestedPosition);

            callback.inputStateChanged(true);
            replaceAllFinished = true;
            return;
        }

        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                StrictList<HtmlElement> elementToLoad = new StrictListImpl<HtmlElement>();
                for (String elementId : batchToLoad) {
                    DlePart part = context.getPartForElementId(elementId);
                    if (part != null) {
                        elementToLoad.add(part.getElement());
                    }
                }

                // Each loaded batch is shown and then this method calls itself again, so progress
                // goes up until the batch list is empty.
                model.getLazyLoadService().loadWorkItems(elementToLoad, new RPCCallback<DleLazyWorkItems>() {
                    @Override
                    public void callback(DleLazyWorkItems result) {
                        if (replaceAllFinished) {
                            // Replace All operation has been canceled in the meantime
                            callback.inputStateChanged(true);
                            return;
                        }

                        // The saved position is passed so that showing the new items keeps the
                        // view at the saved point.
                        result.showInDle(requestedPosition);

                        replaceAllInternal(replaceText, replaceAllCallback, initialUnloadedCount, requestedPosition);
                    }
                });
            }
        });
    }

    private void executeReplaceAll(@NotNull String replaceText, @NotNull final ReplaceAllCallbackEx replaceAllCallback,
            @NotNull final DleScrollPosition requestedPosition) {
        // All replacements go through the command stack as one command, while a single replace
        // uses executeHybridCommand.
        model.getCommandStack().executeCommand(
                new DleFindAndReplaceHelper.DleReplaceAllCommand(searchText, matchCase, replaceText, true,
                        new DleFindAndReplaceHelper.ReplaceAllCallback() {
                            @Override
                            public void callback(int textOccured, int textReplaced) {
                                // After the command reports its counts, the view goes back to the
                                // saved position and the document is marked as changed, so
                                // moveNext(true) searches again before it selects.
                                restorePosition(requestedPosition);

                                changeInDocument = true;
                                moveNext(true);

                                replaceAllCallback.replaceAllFinished(textOccured, textReplaced);
                            }
                        }));
    }

    private void updateReplaceAllProgress(@NotNull ReplaceAllCallbackEx callback, int initialUnloadedCount) {
        int percentageCompleted;
        if (initialUnloadedCount != 0) {
            int unloadedCount = occurrencesManager.getPartCountWithOccurrences(true);
            // For example, with 40 parts at the start and 10 still unloaded, progress is (40 - 10)
            // * 100 / 40 = 75.
            percentageCompleted = (initialUnloadedCount - unloadedCount) * 100 / initialUnloadedCount;
        } else {
            percentageCompleted = 100;
        }
        callback.progressChanged(percentageCompleted);
    }

    @NotNull
    private DleScrollPosition backupPosition() {
        // A one-element array lets the runnable hand the position back, since captured locals must
        // be final; the value is read right after forEventWithoutSelection returns.
        final DleScrollPosition[] backupPosition = new DleScrollPosition[1];

        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                backupPosition[0] = new DleScrollPosition(context);
                unselectCurrentOccurrence(context);
            }
        });

        return backupPosition[0];
    }

    private void restorePosition(@NotNull final DleScrollPosition requestedPosition) {
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                // Requests the saved position and loads the work items around it, the same way
                // selectAndFocusOccurrence requests an occurrence's position.
                model.getLazyLoadHandler().requestPosition(requestedPosition);
                model.getLazyLoadHandler().loadWorkItems(context);
            }
        });
    }

    public void handleKeyDown(@NotNull ClientEvent browserEvent) {
        // Only the find and find-and-replace shortcuts are passed to the model; every other key is
        // ignored here.
        if (Shortcuts.find.is(browserEvent)) {
            model.handleShortcut(browserEvent);
        }
        if (Shortcuts.findReplace.is(browserEvent)) {
            model.handleShortcut(browserEvent);
        }
    }
}
