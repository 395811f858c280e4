/*
 * Runs a non-modal find-and-replace dialog over a DleModel document: it builds the input grid and
 * buttons, turns typing, focus and button clicks into searches, and selects the chosen match in
 * the document. Searches go through a lazy executor or a 50 timeout into findAndSelectImpl. That
 * method collects matches from the part holding the current selection, picks one relative to the
 * selection according to the Action, and falls back to neighbouring parts. It then scrolls to the
 * match and selects it. The chosen match is kept in rangeHolder for replace(), while replaceAll()
 * hands the texts to one command and reports counts in a second dialog. Button states depend on IE
 * or IE11, on page and match editability, and on replace availability, and every widget exists
 * only after createDialog, which show() runs first.
 */
package com.cydevia.alm.shared.dle.findandreplace;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.findandreplace.manager.TextOccurrence;
import com.cydevia.alm.shared.dle.findandreplace.manager.TextRange;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.parts.fnr.RangeHolder;
import com.cydevia.alm.shared.util.LazyExecutor;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleFindAndReplaceDialog {
    @NotNull
    protected UiContext context;
    /**
     * Read on every search and by replaceAll; its change and focus handlers are the entry points
     * for searches started by typing.
     */
    protected SharedInput findTextBox;
    protected SharedInput replaceTextBox;
    @NotNull
    protected final DleModel model;
    protected SharedDialog dialog;
    protected SharedGrid inputGrid;
    protected SharedButton buttonPrevious;
    protected SharedButton buttonNext;
    protected SharedButton buttonReplace;
    protected SharedButton buttonReplaceAll;
    protected SharedCheckbox checkboxMatchCase;
    protected SharedLabel searchProgress;
    /**
     * The match most recently selected by findAndSelectImpl and the one replace() rewrites;
     * createDialog clears it, and it is set again only when a search finds a valid index.
     */
    protected RangeHolder rangeHolder;
    protected boolean focusByMe = false; //Used to ignore the focus event of the find text box if the focus was set by this dialog itself.
    @NotNull
    protected SharedDockLayoutPanel referenceWidget;
    @NotNull
    protected LazyExecutor lazyFindExecutor;
    /**
     * Last find text that started a search from the change handler, so a change event with an
     * unchanged value does not search again; createDialog resets it so a new dialog never compares
     * against a value typed into an earlier one.
     */
    protected String lastSearchedValue = null;
    /**
     * Mirrors what the widgets currently show; createDialog sets it to true because a freshly
     * built dialog shows the replace row, buttons and the find-and-replace title.
     */
    protected boolean replaceAvailable;

    /**
     * The UI context is taken from the model. The lazy executor gets 300 when GWT.isClient() is
     * true and -1 otherwise, and it always runs a WRITE search, the same kind used after a
     * replace.
     */
    public DleFindAndReplaceDialog(@NotNull DleModel model, @NotNull SharedDockLayoutPanel referenceWidget) {
        this.model = model;
        this.referenceWidget = referenceWidget;
        this.context = model.getUiContext();
        lazyFindExecutor = new LazyExecutor(GWT.isClient() ? 300 : -1, context, new Runnable() {
            public void run() {
                findAndSelect(Action.WRITE);
            }
        });
    }

    /**
     * Builds and shows a new dialog only when none exists or the old one is detached; an attached
     * dialog keeps its state and is only refocused. setReplaceAvailable must come after
     * createDialog because it touches the replace widgets and buttons.
     */
    public void show(boolean replaceAvailable) {
        if (this.dialog == null || !this.dialog.isAttached()) {
            createDialog();
            this.dialog.show(referenceWidget);
        }

        findTextBox.setFocusLater();
        setReplaceAvailable(replaceAvailable);
        onShow();
    }

    /**
     * onHide runs even when no dialog was ever created.
     */
    public void close() {
        if (this.dialog != null) {
            this.dialog.close();
        }

        onHide();
    }

    public void onShow() { // for subclasses
    }

    public void onHide() { // for subclasses
    }

    public void reset() { // for subclasses
    }

    /**
     * Resets the per-dialog state before building widgets, so a dialog rebuilt after detaching
     * starts with no match and no remembered search. The input grid is built before the buttons
     * and added to the container last.
     */
    protected void createDialog() {
        focusByMe = false;
        rangeHolder = null;
        lastSearchedValue = null;
        replaceAvailable = true;
        final SharedPanel container = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-DleFindAndReplaceDialog-Container");
        this.dialog = context.create().composite().dialog()
                .setResizeable(false)
                .setModal(false)
                .title(context.localization().getString("dialog.findAndReplace.title.findAndReplace"))
                .addContentContainerStyle("cydevia-DleFindAndReplaceDialog-DialogContainer")
                .setWidth(550)
                .setContent(container);
        // Closing from the dialog's own controls also reaches onHide, not only close().
        this.dialog.setCloseHandler(new SharedEventHandler() {
            public void handle(@Nullable SharedEvent event) {
                onHide();
            }
        });

        createInputGrid();
        createButtonsGrid();
        addInputGrid(container);
    }

    protected void addInputGrid(@NotNull SharedPanel container) {
        container.add(inputGrid);
    }

    /**
     * Three rows by two columns: find label and box in row 0, replace label and box in row 1, and
     * the match-case and progress grid in row 2, column 1, with cell (2,0) left empty.
     */
    protected void createInputGrid() {
        inputGrid = context.create().composite().grid().resize(3, 2).setStylePrimaryName("cydevia-DleFindAndReplaceDialog-InputGrid");
        createFindGridRow();
        createReplaceGridRow();
        createMatchCaseAndSearchProgressGridRow();
    }

    protected void createFindGridRow() {
        getFindLabelCell().setWidget(context.create().simple().label(context.localization().getString("dialog.findAndReplace.label.find")));
        getFindTextBoxCell().setWidget(createFindTextBox());
    }

    @NotNull
    protected SharedWidget<?> createFindTextBox() {
        findTextBox = context.create().input().plain().setStylePrimaryName("cydevia-DleFindAndReplaceDialog-TextBox").ensureDebugId("cydevia-DleFindAndReplaceDialog-TextBox-Find");
        // Only a real change of value starts a search. For example, typing "ab" after a search for
        // "ab" leaves lastSearchedValue equal and nothing runs.
        findTextBox.setChangeHandler(new SharedEventHandler() {
            public void handle(@Nullable SharedEvent event) {
                if (!StringUtils.areEqual(lastSearchedValue, findTextBox.getValue())) {
                    lastSearchedValue = findTextBox.getValue();
                    handleFind();
                }
            }
        });
        // A focus that the dialog caused itself (focusByMe set) is consumed here by clearing the
        // flag; any other focus starts a search from wherever the document selection now is.
        findTextBox.addFocusHandler(new SharedEventHandler() {
            public void handle(@Nullable SharedEvent e) {
                if (!focusByMe) {
                    handleFind();
                } else {
                    focusByMe = false;
                }
            }
        });
        return findTextBox;
    }

    /**
     * Cancels the pending lazy search and schedules it again, so change and focus events all pass
     * through the single executor built in the constructor.
     */
    protected void handleFind() {
        lazyFindExecutor.cancel();
        lazyFindExecutor.lazyExecute();
    }

    protected void createReplaceGridRow() {
        getReplaceLabelCell().setWidget(context.create().simple().label(context.localization().getString("dialog.findAndReplace.label.replaceWith")));
        replaceTextBox = context.create().input().plain().setStylePrimaryName("cydevia-DleFindAndReplaceDialog-TextBox").ensureDebugId("cydevia-DleFindAndReplaceDialog-TextBox-Replace");
        getReplaceTextBoxCell().setWidget(replaceTextBox);
    }

    /**
     * One row, three cells: the match-case checkbox with its label, an empty separator cell styled
     * by class, and the searching label.
     */
    protected void createMatchCaseAndSearchProgressGridRow() {
        SharedGrid containerGrid = context.create().composite().grid().resize(1, 3).setStylePrimaryName("cydevia-DleFindAndReplaceDialog-ContainerGrid");

        SharedPanel checkboxContainer = context.create().composite().horizontalPanel();
        checkboxMatchCase = context.create().button().checkbox().ensureDebugId("find-match-case");
        checkboxContainer.add(checkboxMatchCase);
        checkboxContainer.add(context.create().simple().label(context.localization().getString("dialog.findAndReplace.label.matchCase")));
        containerGrid.getCell(0, 0).setWidget(checkboxContainer);

        containerGrid.getCell(0, 1).setStylePrimaryName("cydevia-DleFindAndReplaceDialog-Separator");

        searchProgress = context.create().simple().label(context.localization().getString("dialog.findAndReplace.label.searching")).ensureDebugId("searching-progress");
        containerGrid.getCell(0, 2).setWidget(searchProgress);

        getCheckBoxAndSearchGrid().setWidget(containerGrid);
        // searchProgress was assigned just above, so the label can be hidden here until a search
        // runs.
        showSearchProgress(false);
    }

    protected void showSearchProgress(boolean show) {
        searchProgress.setVisible(show);
    }

    /**
     * Creation order fixes the button layout: Replace and Replace All, a separator of 40, then
     * Previous and Next.
     */
    protected void createButtonsGrid() {
        createReplaceButton();
        createReplaceAllButton();
        this.dialog.addButtonSeparator(40);
        createPreviousButton();
        createNextButton();
    }

    protected void createReplaceButton() {
        buttonReplace = dialog.addButton(context.localization().getString("dialog.findAndReplace.button.replace"), false)
                .addStyleName("cydevia-DleFindAndReplaceDialog-FirstLeftButton").addClickHandler(new SharedEventHandler() {
                    public void handle(@Nullable SharedEvent event) {
                        replace();
                    }
                }).ensureDebugId("replace-button");
        // Replace starts disabled because no match exists yet; updateReplaceButtonsState enables
        // it once a match is selected.
        buttonReplace.setEnabled(false);
    }

    protected void createReplaceAllButton() {
        buttonReplaceAll = dialog.addButton(context.localization().getString("dialog.findAndReplace.button.replaceAll"), false)
                .addStyleName("cydevia-DleFindAndReplaceDialog-Button").addClickHandler(new SharedEventHandler() {
                    public void handle(@Nullable SharedEvent event) {
                        replaceAll();
                    }
                }).ensureDebugId("replaceAll-button");
        final BrowserType browserType = this.context.browserType();
        // Starts enabled only on IE or IE11 and only when the page is editable; on other browsers
        // it waits for a found match.
        buttonReplaceAll.setEnabled(model.isPageEditable() ? browserType.isIE() || browserType.isIE11() : false);
    }

    protected void createPreviousButton() {
        buttonPrevious = dialog.addButton(context.localization().getString("dialog.findAndReplace.button.previous"), false)
                .addStyleName("cydevia-DleFindAndReplaceDialog-Button").addClickHandler(new SharedEventHandler() {
                    public void handle(@Nullable SharedEvent event) {
                        findAndSelect(Action.PREVIOUS);
                    }
                }).ensureDebugId("find-prev-button");
        final BrowserType browserType = this.context.browserType();
        // On IE or IE11 the navigation buttons start enabled and stay so; elsewhere they wait
        // until a search finds a match.
        buttonPrevious.setEnabled(browserType.isIE() || browserType.isIE11());
    }

    protected void createNextButton() {
        buttonNext = dialog.addButton(context.localization().getString("dialog.findAndReplace.button.next"), false)
                .addStyleName("cydevia-DleFindAndReplaceDialog-Button").addClickHandler(new SharedEventHandler() {
                    public void handle(@Nullable SharedEvent event) {
                        findAndSelect(Action.NEXT);
                    }
                }).ensureDebugId("find-next-button");
        final BrowserType browserType = this.context.browserType();
        buttonNext.setEnabled(browserType.isIE() || browserType.isIE11());
    }

    /**
     * The search runs inside a scheduled timeout of 50 rather than inline. The progress label is
     * shown before scheduling and hidden in the same timeout once findAndSelectImpl returns.
     */
    protected void findAndSelect(@NotNull final Action action) {
        showSearchProgress(true);
        context.browserProxy().scheduleTimeout(50, new Runnable() {
            public void run() {
                findAndSelectImpl(action);
                showSearchProgress(false);
            }
        });
    }

    /**
     * Everything touching the document runs inside the model's find-and-replace context. An empty
     * find text or no match disables the buttons and collapses the selection to a cursor.
     * Otherwise the index is chosen from the current part, and on -1 the helper searches following
     * parts (NEXT, WRITE) or preceding parts (PREVIOUS) with the same list. A DELETE search that
     * gets -1 tries no other part.
     */
    protected void findAndSelectImpl(final Action action) {
        final String text = findTextBox.getValue();
        // Filled while the IE pre-fix runs inside the context and handed to the post-fix after the
        // context call returns.
        final StrictListImpl<HtmlNodeReference<HtmlElement, DleEventContext>> changedElementsRefIE = new StrictListImpl<HtmlNodeReference<HtmlElement, DleEventContext>>();
        model.executeInContext().forFindAndReplace(new RunnableInContext<DleEventContext>() {
            public void run(@NotNull DleEventContext docContext) {
                if (!text.isEmpty()) {
                    final StrictListImpl<RangeHolder> ranges = findRanges(docContext, text, action);
                    if (ranges.isEmpty()) {
                        disableAllButtons();
                        changeCurrentRangeToCursor(docContext);
                        return;
                    } else {
                        int rangeHolderIndex = getRangeHolderIndex(docContext, ranges, action);
                        if (rangeHolderIndex == -1) {
                            if (action == Action.NEXT || action == Action.WRITE) {
                                rangeHolderIndex = DleFindAndReplaceHelper.tryFindRangesInNextParts(text, checkboxMatchCase.getValue(), docContext, ranges);
                            } else if (action == Action.PREVIOUS) {
                                rangeHolderIndex = DleFindAndReplaceHelper.tryFindRangesInPreviousParts(text, checkboxMatchCase.getValue(), docContext, ranges);
                            }
                        }
                        // Guards against both -1 and an index past the list, in which case no
                        // match is selected and the buttons keep their state.
                        if (rangeHolderIndex < ranges.size() && rangeHolderIndex != -1) {
                            rangeHolder = ranges.get(rangeHolderIndex);
                            final BrowserType browserType = context.browserType();
                            // On IE or IE11, a WRITE search only updates buttons and rangeHolder
                            // without moving the selection; the selection is moved there only for
                            // Next and Previous clicks. Other browsers always move it.
                            if (!(browserType.isIE() || browserType.isIE11()) || isIEAndActionNextOrPrevious(action)) {
                                DleFindAndReplaceHelper.applyIEContentEditablePreFix(changedElementsRefIE, docContext, rangeHolder);
                                // Reaching this line assumes the stored reference can be restored
                                // in this context; ObjectUtils.notNull is applied to the restored
                                // range.
                                HtmlRange range = ObjectUtils.notNull(rangeHolder.getRangeReference().getRange(docContext));
                                // The scroll target is the nearest element above the match start;
                                // if there is none, the selection is still set but nothing
                                // scrolls.
                                HtmlElement containerElement = DleFindAndReplaceHelper.findNearestAncestorElement(range.getStart().getContainer());
                                if (containerElement != null) {
                                    docContext.scrollToElement(containerElement, true);
                                }
                                docContext.setHtmlRange(range);
                            }
                            updateMoveButtonsState(rangeHolderIndex);
                            // Replace is allowed only when both the part and the match itself are
                            // editable; the range count still lets Replace All be enabled for a
                            // non-editable match.
                            updateReplaceButtonsState(rangeHolder.getPart().isEditable() && rangeHolder.isEditable(), ranges.size());
                        }
                    }
                } else {
                    disableAllButtons();
                    changeCurrentRangeToCursor(docContext);
                }
            }

            // True only on IE or IE11 and only for NEXT or PREVIOUS; every other browser or action
            // gives false.
            private boolean isIEAndActionNextOrPrevious(Action action) {
                final BrowserType browserType = context.browserType();
                if (!(browserType.isIE() || browserType.isIE11()) || (action != Action.NEXT && action != Action.PREVIOUS)) {
                    return false;
                }
                return true;
            }
        });

        DleFindAndReplaceHelper.applyIEContentEditablePostFix(changedElementsRefIE, model);
    }

    /**
     * Collapses a highlighted selection, such as a previous match, with collapse(true), so a
     * failed search leaves a cursor instead of a stale highlight. A selection that is already a
     * cursor or has no range is left as it is.
     */
    protected void changeCurrentRangeToCursor(@NotNull DleEventContext docContext) {
        boolean isCursor = docContext.getSelection().isOnlyCursor();
        if (!isCursor) {
            HtmlRange currentRange = docContext.getSelection().getRange();
            if (currentRange != null) {
                HtmlRange collapsedRange = currentRange.collapse(true);
                docContext.setHtmlRange(collapsedRange);
            }
        }
        fixSelectionWhenIE();
    }

    protected void fixSelectionWhenIE() {
        final BrowserType browserType = this.context.browserType();
        if (browserType.isIE() || browserType.isIE11()) {
            focusByMe = true; //The following focus event must not start a new find.
            findTextBox.setFocusLater();
        }
    }

    /**
     * Picks a match relative to the current selection. WRITE and DELETE take the first range
     * starting at or after the selection start, NEXT takes the first range ending after the
     * selection end, and PREVIOUS takes the last range ending before it. It returns -1 when there
     * is no selection, when any range cannot be restored, or when no range fits. Example: ranges
     * ending at positions 5, 12 and 20 with the selection ending at 12 give NEXT index 2 and
     * PREVIOUS index 0.
     */
    protected static int getRangeHolderIndex(@NotNull DleEventContext docContext, @NotNull StrictList<RangeHolder> ranges, @NotNull Action action) {
        HtmlRange selectionRange = docContext.getSelection().getRange();
        if (selectionRange != null) {
            HtmlRangePoint selectionStart = selectionRange.getStart();
            HtmlRangePoint selectionEnd = selectionRange.getEnd();
            // Stays -1 when the very first range already ends at or after the selection end, which
            // sends PREVIOUS searches to the preceding parts.
            int previousIndex = -1;

            for (int index = 0; index < ranges.size(); index++) {
                RangeHolder holder = ranges.get(index);
                HtmlRange restorredRange = holder.getRangeReference().getRange(docContext);
                if (restorredRange == null) {
                    // One unrestorable range aborts the whole scan rather than being skipped, so
                    // the caller falls back to the neighbouring-part search.
                    return -1;
                } else {
                    HtmlRangePoint rangeStart = restorredRange.getStart();
                    HtmlRangePoint rangeEnd = restorredRange.getEnd();
                    switch (action) {
                        case WRITE:
                        case DELETE:
                            if (rangeStart.equals(selectionStart) || rangeStart.isAfter(selectionStart)) {
                                return index;
                            }
                            break;
                        case NEXT:
                            if (rangeEnd.isAfter(selectionEnd)) {
                                return index;
                            }
                            break;
                        // Ranges are assumed to be in document order: the loop remembers the last
                        // range ending before the selection and returns it at the first range that
                        // does not. If every range ends before the selection, the loop finishes
                        // and the last index is returned.
                        case PREVIOUS:
                            if (rangeEnd.isBefore(selectionEnd)) {
                                previousIndex = index;
                            } else {
                                return previousIndex;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            return previousIndex;
        } else {
            return -1;
        }
    }

    /**
     * Depends on rangeHolder having been set by a search; the Replace button is enabled only after
     * one. The occurrence is identified by the part element's id plus the stored range reference
     * and its editability.
     */
    protected void replace() {
        String elementId = rangeHolder.getPart().getElement().getId();
        TextRange textRange = new TextRange(rangeHolder.getRangeReference(), rangeHolder.isEditable());
        TextOccurrence textOccurrence = new TextOccurrence(elementId, textRange);
        // The hybrid command gets a WRITE search as its callback, and a NEXT search is also
        // scheduled straight after the command is submitted.
        model.getCommandStack().executeHybridCommand(new DleFindAndReplaceHelper.DleReplaceCommand(textOccurrence, replaceTextBox.getValue(), new Runnable() {
            public void run() {
                findAndSelect(Action.WRITE);
            }
        }));
        findAndSelect(Action.NEXT);
    }

    /**
     * All values are read from the widgets at click time and passed to one command. Its callback
     * disables every button and shows the found and replaced counts instead of reselecting a
     * match.
     */
    protected void replaceAll() {
        final String searchText = findTextBox.getValue();
        final boolean matchCase = checkboxMatchCase.getValue();
        final String replaceText = replaceTextBox.getValue();
        model.getCommandStack().executeCommand(new DleFindAndReplaceHelper.DleReplaceAllCommand(searchText, matchCase, replaceText, true, new DleFindAndReplaceHelper.ReplaceAllCallback() {
            public void callback(int textOccured, int textReplaced) {
                disableAllButtons();
                showReplaceAllInfoDialog(textOccured, textReplaced);
            }
        }));
    }

    @NotNull
    protected StrictListImpl<RangeHolder> findRanges(@NotNull DleEventContext docContext, @NotNull String text, @NotNull Action action) {
        HtmlRange range = docContext.getSelection().getRange();
        StrictListImpl<RangeHolder> ranges = new StrictListImpl<RangeHolder>();
        if (range != null) {
            DlePart part = docContext.getParts().getPartFor(range.getStart().getContainer());
            if (part != null) {
                ImmutableStrictList<RangeHolder> foundRanges;
                if (action == Action.PREVIOUS) {
                    foundRanges = DleFindAndReplaceHelper.findRangesInSomePreviousPart(docContext, text, checkboxMatchCase.getValue(), part, part);
                } else {
                    foundRanges = DleFindAndReplaceHelper.findRangesInSomeNextPart(docContext, text, checkboxMatchCase.getValue(), part, part);
                }
                ranges.addAll(foundRanges);
            }

        }

        return ranges;
    }

    /**
     * The plural message is used only for more than one occurrence, so counts of 0 and 1 both use
     * the singular text. Both numbers are wrapped in bold tags, so the message goes into an HTML
     * label.
     */
    protected void showReplaceAllInfoDialog(int foundCount, int replacedCount) {
        String message = foundCount > 1 ? context.localization().getString("dialog.findAndReplace.message.replaceAllResultPlural", "<b>" + foundCount + "</b>", "<b>" + replacedCount + "</b>")
                : context.localization().getString("dialog.findAndReplace.message.replaceAllResultSingular", "<b>" + foundCount + "</b>", "<b>" + replacedCount + "</b>");
        SharedDialog replacingResultsDialog = context.create().composite().dialog()
                .title(context.localization().getString("dialog.findAndReplace.title.replaceAllResults"))
                .setContent(context.create().simple().htmlLabel(message).ensureDebugId("replaceAllResults-result"))
                .setResizeable(false);
        replacingResultsDialog.addButton(context.localization().getString("dialog.findAndReplace.button.ok"), true).ensureDebugId("replaceAllResults-ok");
        // The result dialog is shown against this find dialog, not the reference widget.
        replacingResultsDialog.show(this.dialog);
    }

    /**
     * Only ever enables; on browsers other than IE, disabling Next and Previous happens in
     * disableAllButtons. A negative index leaves them unchanged.
     */
    protected void updateMoveButtonsState(int rangeHolderIndex) {
        if (rangeHolderIndex > -1) {
            buttonNext.setEnabled(true);
            buttonPrevious.setEnabled(true);
        }
    }

    /**
     * On an editable page: an editable match enables both replace buttons when the find text is
     * not empty. A non-editable match keeps Replace off and enables Replace All when any range was
     * found. IE or IE11 then forces Replace All on. A page that is not editable turns both off.
     */
    protected void updateReplaceButtonsState(boolean editable, int rangesCount) {
        if (model.isPageEditable()) {
            if (editable) {
                final boolean empty = findTextBox.getValue().isEmpty();
                buttonReplace.setEnabled(!empty);
                buttonReplaceAll.setEnabled(!empty);
            } else {
                buttonReplaceAll.setEnabled(rangesCount > 0);
                buttonReplace.setEnabled(false);
            }
            final BrowserType browserType = context.browserType();
            if (browserType.isIE() || browserType.isIE11()) {
                buttonReplaceAll.setEnabled(true);
            }
        } else {
            buttonReplace.setEnabled(false);
            buttonReplaceAll.setEnabled(false);
        }
    }

    /**
     * Leaves Next and Previous enabled on IE or IE11, and Replace All enabled there too when the
     * page is editable; Replace is always turned off.
     */
    protected void disableAllButtons() {
        final BrowserType browserType = context.browserType();
        boolean ie = browserType.isIE() || browserType.isIE11();
        buttonNext.setEnabled(ie);
        buttonPrevious.setEnabled(ie);
        buttonReplaceAll.setEnabled(model.isPageEditable() ? ie : false);
        buttonReplace.setEnabled(false);
    }

    /**
     * Each cell getter reapplies its style name on every call, so callers may use the getters
     * repeatedly without losing styling.
     */
    @NotNull
    protected SharedGridCell getFindLabelCell() {
        return inputGrid.getCell(0, 0).setStylePrimaryName("cydevia-DleFindAndReplaceDialog-InputLabelCell");
    }

    @NotNull
    protected SharedGridCell getFindTextBoxCell() {
        return inputGrid.getCell(0, 1).setStylePrimaryName("cydevia-DleFindAndReplaceDialog-InputTextBoxCell");
    }

    @NotNull
    protected SharedGridCell getReplaceLabelCell() {
        return inputGrid.getCell(1, 0).setStylePrimaryName("cydevia-DleFindAndReplaceDialog-InputLabelCell");
    }

    @NotNull
    protected SharedGridCell getReplaceTextBoxCell() {
        return inputGrid.getCell(1, 1).setStylePrimaryName("cydevia-DleFindAndReplaceDialog-InputTextBoxCell");
    }

    protected SharedGridCell getCheckBoxAndSearchGrid() {
        return inputGrid.getCell(2, 1).setStylePrimaryName("cydevia-DleFindAndReplaceDialog-InputTextBoxCell");
    }

    /**
     * Widgets are touched only when the flag actually changes. A fresh dialog starts at true, so
     * show(true) changes nothing and show(false) hides the replace row and buttons and switches
     * the title to find.
     */
    protected void setReplaceAvailable(boolean replaceAvailable) {
        if (this.replaceAvailable != replaceAvailable) {
            this.replaceAvailable = replaceAvailable;
            applyReplaceAvailable(replaceAvailable);
        }
    }

    /**
     * The replace row's cells and text box are hidden, and the dialog title is switched between
     * the find-and-replace and find-only texts.
     */
    private void applyReplaceAvailable(boolean replaceAvailable) {
        getReplaceLabelCell().setVisible(replaceAvailable);
        getReplaceTextBoxCell().setVisible(replaceAvailable);
        replaceTextBox.setVisible(replaceAvailable);
        //buttons are hidden by css visibility, not by display
        if (replaceAvailable) {
            buttonReplace.setStyleProperty("visibility", "visible");
            buttonReplaceAll.setStyleProperty("visibility", "visible");
        } else {
            buttonReplace.setStyleProperty("visibility", "hidden");
            buttonReplaceAll.setStyleProperty("visibility", "hidden");
        }
        if (replaceAvailable) {
            this.dialog.title(context.localization().getString("dialog.findAndReplace.title.findAndReplace"));
        } else {
            this.dialog.title(context.localization().getString("dialog.findAndReplace.title.find"));
        }
    }

    /**
     * WRITE is used by typing, focus and post-replace searches; NEXT and PREVIOUS come from the
     * navigation buttons. DELETE follows the WRITE rule in getRangeHolderIndex.
     */
    protected static enum Action {
        WRITE, DELETE, NEXT, PREVIOUS, MATCH_CASE;

        /**
         * True only for WRITE and DELETE.
         */
        protected boolean isEdit() {
            return (this == Action.WRITE || this == Action.DELETE);
        }
    }
}
