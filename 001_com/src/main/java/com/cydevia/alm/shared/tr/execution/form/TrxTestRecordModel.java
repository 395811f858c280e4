/*
 * Represents one test record of a test run in the execution form, shared between server and
 * client. The client creates it with a run reference and a record id. The server's initialize
 * fills in the checker, title and verdict selector, or sets a reason why the record cannot be
 * read. Back on the client the TrxFormModel connects itself, and getUiProxy builds the toolbar,
 * title and verdict widgets. Saving and starting go back through the connected form model, which
 * replaces this instance with a new one returned by the server.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.tr.execution.table.TestRecordId;
import com.cydevia.alm.shared.tracker.signatures.SecureActionsDialog;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public final class TrxTestRecordModel implements HasUiProxy, CanBeInitializedOnServer {

    private TestRunReference testRunReference;
    private TestRecordId testRecordId;
    /**
     * VIEW shows the record; start produces a model in EXECUTE mode. The toolbar enables start
     * only in VIEW.
     */
    private Mode mode;
    private TrxTestRecordChecker checker;
    private TrxFormToolbarModel formToolbarModel;
    private TrxTitleModel titleModel;
    private TrxVerdictSelectorModel verdictSelectorModel;
    private TrxFormModel formModel;
    /**
     * When set, the model shows only this message instead of the form.
     */
    private String cannotReadReason;

    private transient TrxTestRecordView view;
    private transient UiContext context;

    enum Mode {
        VIEW, EXECUTE,
    }

    @SuppressWarnings("unused")
    private TrxTestRecordModel() {
        // GWT serialization
    }

    TrxTestRecordModel(@NotNull TestRunReference testRunReference, @NotNull TestRecordId testRecordId) {
        this(testRunReference, testRecordId, Mode.VIEW);
    }

    /**
     * The child models are created here so they exist before server initialization and travel with
     * this model.
     */
    TrxTestRecordModel(@NotNull TestRunReference testRunReference, @NotNull TestRecordId testRecordId, @NotNull Mode mode) {
        super();
        this.testRunReference = testRunReference;
        this.testRecordId = testRecordId;
        this.mode = mode;
        verdictSelectorModel = new TrxVerdictSelectorModel(this);
        formToolbarModel = new TrxFormToolbarModel(this);
        titleModel = new TrxTitleModel();
        checker = new TrxTestRecordChecker();
    }

    @NotNull
    TestRunReference getTestRunReference() {
        return testRunReference;
    }

    @NotNull
    TestRecordId getTestRecordId() {
        return testRecordId;
    }

    @NotNull
    Mode getMode() {
        return mode;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        TestRun testRun = transaction.testRuns().getBy().reference(this.testRunReference);
        // Without read permission nothing else is initialized, and the child models stay unfilled.
        if (!testRun.can().read()) {
            cannotReadReason = transaction.context().localization().getString("security.cannotread");
            return;
        }
        String testCasePath = this.testRecordId.getTestCaseReference().toPath();
        // The record id's index is 1-based while the lookup takes a 0-based iteration, so index 1
        // selects iteration 0.
        TestRecord testRecord = testRun.fields().records().byTestCaseIteration(testCasePath, this.testRecordId.getIndex() - 1);
        if (testRecord == null) {
            // A missing record for that test case and iteration is reported through the same
            // unreadable path.
            cannotReadReason = transaction.context().localization().getString("testRunExecution.noTestRecord",
                    testRecordId.getTestCaseReference().toPath(), testRecordId.getIndex());
            return;
        }

        checker.initialize(transaction, testRun, testRecord);
        verdictSelectorModel.initialize(transaction, testRecord);
        titleModel.initialize(transaction, testRecord);
    }

    void connect(@NotNull TrxFormModel formModel) {
        this.formModel = formModel;
    }

    void updateToolbarButtons() {
        if (formToolbarModel != null) {
            formToolbarModel.updateButtons();
        }
    }

    @NotNull
    TrxFormModel formModel() {
        // The field is set only once the form model installs this instance, so a call before that
        // fails fast.
        if (formModel == null) {
            throw new IllegalStateException("not initialized yet");
        }
        return formModel;
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // An unreadable model renders a plain message label and never builds a view.
        if (cannotReadReason != null) {
            return context.create().simple().htmlLabel(cannotReadReason).setStylePrimaryName("cydevia-trx-Form-notReadableContainer");
        }
        if (view == null) {
            this.context = context;
            view = new TrxTestRecordView(this, context);
            // The buttons are refreshed once the toolbar widgets exist, because earlier calls to
            // updateButtons do nothing.
            updateToolbarButtons();
        }
        return view.getWidget();
    }

    boolean isModified() {
        return verdictSelectorModel.isModified();
    }

    public TrxTestRecordChecker checker() {
        return checker;
    }

    @NotNull
    public TrxVerdictSelectorModel verdictSelectorModel() {
        return this.verdictSelectorModel;
    }

    @NotNull
    TrxFormToolbarModel formToolbarModel() {
        return this.formToolbarModel;
    }

    @NotNull
    TrxTitleModel titleModel() {
        return this.titleModel;
    }

    void save() {
        // When the run requires signatures, saving waits for the secure actions dialog and runs
        // only from its callback, with signed set to true.
        if (checker.requiresSignature()) {
            new SecureActionsDialog(context, new Runnable() {
                @Override
                public void run() {
                    saveInternal(true);
                }
            }).show(view.getWidget());
        } else {
            saveInternal(false);
        }
    }

    private void saveInternal(boolean signed) {
        formModel.save(new TrxTestRecordSaveRequest(this, signed));
    }

    void start() {
        // Starts execution by requesting a fresh EXECUTE-mode copy of the same record from the
        // server; that copy replaces this model when it arrives.
        formModel.reload(new TrxTestRecordModel(this.testRunReference, this.testRecordId, Mode.EXECUTE));
    }

}
