/*
 * Runs find-and-replace over a DleModel by handing the search, the moves and the replacements to a
 * DleLazyFindAndReplaceHandler. The handler reports back through a callback that enables or
 * disables the inputs and buttons, writes the occurrence count into a label beside the find box
 * and shows a percentage progress label. The handler's init and done calls follow the dialog's
 * show and hide. A page-wide key-down preview handler is registered and removed over the same
 * span. Search actions go through startSearch, which passes the find text, the match-case flag and
 * a Runnable to the handler.
 */
package com.cydevia.alm.shared.dle.findandreplace;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedHtmlPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleLazyFindAndReplaceDialog extends DleFindAndReplaceDialog {

    /**
     * Records whether init and key registration are in effect, so that onShow and onHide each run
     * their set-up or tear-down once per show/hide cycle.
     */
    private boolean dialogShown = false;

    @NotNull
    private DleLazyFindAndReplaceHandler findAndReplaceHandler;

    private SharedHtmlPanel findTextBoxPanel;

    private SharedLabel foundOccurrences;

    @Nullable
    private HandlerRegistration nativePreviewHandler;

    public DleLazyFindAndReplaceDialog(@NotNull DleModel dleModel, @NotNull SharedDockLayoutPanel panel) {
        super(dleModel, panel);
        // Routes handler state changes to the dialog's controls; search progress always passes
        // replaceAll false, so it shows the searching text rather than the replacing text.
        findAndReplaceHandler = new DleLazyFindAndReplaceHandler(new DleModelFacadeImpl(dleModel), new DleLazyFindAndReplaceHandler.DialogCallback() {
            @Override
            public void inputStateChanged(boolean input) {
                enableInputs(input);
            }

            @Override
            public void buttonStateChanged(boolean move, boolean replace, boolean replaceAll) {
                enableButtons(move, replace, replaceAll);
            }

            @Override
            public void foundOccurrencesChanged(int occurrenceIndex, int numberOfOccurrences) {
                updateFoundOccurrences(occurrenceIndex, numberOfOccurrences);
            }

            @Override
            public void searchProgressChanged(int percentageCompleted) {
                updateProgressInfo(percentageCompleted, false);
            }
        });
    }

    @Override
    public void onShow() {
        super.onShow();
        // Without this guard a repeated onShow would register a second preview handler, and every
        // key-down would then reach the handler twice.
        if (!dialogShown) {
            findAndReplaceHandler.init();
            registerNativePreviewHandler();
            dialogShown = true;
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        if (dialogShown) {
            findAndReplaceHandler.done();
            unregisterNativePreviewHandler();
            dialogShown = false;
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Cancels any running search before restoring the controls; resetDialog does nothing while
        // the dialog is absent or detached.
        findAndReplaceHandler.cancelSearch();
        resetDialog();
    }

    @Override
    @NotNull
    protected SharedWidget<?> createFindTextBox() {
        // The superclass result is not returned; the caller gets a panel that holds findTextBox
        // and the occurrences label together.
        super.createFindTextBox();

        findTextBoxPanel = context.create().composite().htmlPanel("");
        findTextBoxPanel.setStylePrimaryName("cydevia-DleFindAndReplaceDialog-TextBoxPanel");

        findTextBox.setStylePrimaryName("cydevia-DleFindAndReplaceDialog-TextBox-absolute");

        findTextBoxPanel.add(findTextBox);

        foundOccurrences = context.create().simple().label("");
        foundOccurrences.setStylePrimaryName("cydevia-DleFindAndReplaceDialog-FoundOccurrences");
        findTextBoxPanel.add(foundOccurrences);

        return findTextBoxPanel;
    }

    /**
     * The right padding equals the label's rendered width; for example, a 60-pixel-wide label
     * gives a padding of 60 with the PX unit suffix appended.
     */
    private void adjustFindTextBoxPadding() {
        int paddingRight = foundOccurrences.getOffsetWidth();
        findTextBox.setStyleProperty("paddingRight", paddingRight + Unit.PX.getType());
    }

    @Override
    protected void createMatchCaseAndSearchProgressGridRow() {
        super.createMatchCaseAndSearchProgressGridRow();
        // Toggling match case runs a new search with the new setting instead of moving within the
        // old results.
        checkboxMatchCase.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                findAndSelect(Action.MATCH_CASE);
            }
        });
    }

    @Override
    protected void createButtonsGrid() {
        super.createButtonsGrid();
        // Every button starts disabled, and the handler's buttonStateChanged callback enables them
        // later.
        enableButtons(false, false, false);
    }

    private void resetDialog() {
        if (dialog == null) {
            return;
        }
        if (!dialog.isAttached()) {
            return;
        }
        enableInputs(true);
        enableButtons(false, false, false);
        // A negative count clears the occurrence label, and a percentage of 100 hides the progress
        // label, so the dialog returns to its idle look.
        updateFoundOccurrences(-1, -1);
        updateProgressInfo(100, false);
    }

    @Override
    protected void findAndSelect(@NotNull Action action) {
        // Actions are ignored unless the dialog exists and is attached to the page.
        if (dialog == null) {
            return;
        }
        if (!dialog.isAttached()) {
            return;
        }
        switch (action) {
        case NEXT:
            // NEXT and PREVIOUS move within the current results without starting a new search.
            findAndReplaceHandler.moveNext(false);
            break;
        case PREVIOUS:
            findAndReplaceHandler.movePrevious(false);
            break;
        case MATCH_CASE:
            startSearch(new Runnable() {
                @Override
                public void run() {
                    findAndReplaceHandler.moveNext(true);
                }
            });
            break;
        default:
            // Every other action starts a new search. Under IE or IE11 the continuation only calls
            // updateStateForIE; in other browsers it moves to the next match.
            startSearch(new Runnable() {
                @Override
                public void run() {
                    BrowserType browserType = context.browserType();
                    boolean ie = browserType.isIE() || browserType.isIE11();
                    if (ie) {
                        findAndReplaceHandler.updateStateForIE();
                    } else {
                        findAndReplaceHandler.moveNext(true);
                    }
                }
            });
            break;
        }
    }

    private void startSearch(@NotNull Runnable action) {
        String searchText = findTextBox.getValue();
        boolean matchCase = checkboxMatchCase.getValue();
        findAndReplaceHandler.startSearch(searchText, matchCase, action);
    }

    @Override
    protected void replace() {
        String replaceText = replaceTextBox.getValue();
        findAndReplaceHandler.replace(replaceText);
    }

    @Override
    protected void replaceAll() {
        String replaceText = replaceTextBox.getValue();
        // Replace-all progress uses the replacing text, and when the run ends a summary of the
        // found and replaced counts is shown.
        findAndReplaceHandler.replaceAll(replaceText, new DleLazyFindAndReplaceHandler.ReplaceAllCallbackEx() {
            @Override
            public void progressChanged(int percentageCompleted) {
                updateProgressInfo(percentageCompleted, true);
            }

            @Override
            public void replaceAllFinished(int foundOccurrences, int replacedOccurrences) {
                showReplaceAllInfoDialog(foundOccurrences, replacedOccurrences);
            }
        });
    }

    private void enableInputs(boolean enable) {
        findTextBox.setEnabled(enable);
        replaceTextBox.setEnabled(enable);
        checkboxMatchCase.setEnabled(enable);
    }

    private void enableButtons(boolean move, boolean replace, boolean replaceAll) {
        buttonNext.setEnabled(move);
        buttonPrevious.setEnabled(move);
        buttonReplace.setEnabled(replace);
        buttonReplaceAll.setEnabled(replaceAll);
    }

    private void updateFoundOccurrences(int occurrenceIndex, int numberOfOccurrences) {
        // The index is zero-based. For example, (-1, 5) shows the foundOccurrences text with 5,
        // and (2, 5) shows the foundOccurrence text with 3 and 5. Any negative count empties the
        // label.
        if (numberOfOccurrences < 0) {
            foundOccurrences.setLabel("");
        } else {
            if (occurrenceIndex < 0) {
                foundOccurrences.setLabel(context.localization().getString("dialog.findAndReplace.label.foundOccurrences", numberOfOccurrences));
            } else {
                foundOccurrences.setLabel(context.localization().getString("dialog.findAndReplace.label.foundOccurrence", occurrenceIndex + 1, numberOfOccurrences));
            }
        }
        // The label's width changes with its text, so the padding is recomputed after every
        // update.
        adjustFindTextBoxPadding();
    }

    private void updateProgressInfo(int percentageCompleted, boolean replaceAll) {
        // Only exactly 100 hides the label; any other value, including one above 100, shows it.
        // For example, 40 with replaceAll true shows the replacing text with 40.
        boolean progressVisible = percentageCompleted != 100;
        if (progressVisible) {
            String progressText;
            if (!replaceAll) {
                progressText = context.localization().getString("dialog.findAndReplace.label.searchingPercentage", percentageCompleted);
            } else {
                progressText = context.localization().getString("dialog.findAndReplace.label.replacingPercentage", percentageCompleted);
            }
            searchProgress.setLabel(progressText);
        }
        searchProgress.setVisible(progressVisible);
    }

    private void registerNativePreviewHandler() {
        // The preview sees native events anywhere in the page, not only inside the dialog, and it
        // forwards only key-down events, wrapped as ClientEvent.
        nativePreviewHandler = Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
            @Override
            public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
                if (event.getTypeInt() == Event.ONKEYDOWN) {
                    findAndReplaceHandler.handleKeyDown(new ClientEvent(event.getNativeEvent()));
                }
            }
        });
    }

    private void unregisterNativePreviewHandler() {
        // The field is still null if the dialog has never been shown.
        if (nativePreviewHandler != null) {
            nativePreviewHandler.removeHandler();
        }
    }
}
