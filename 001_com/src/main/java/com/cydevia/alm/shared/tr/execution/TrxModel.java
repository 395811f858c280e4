/*
 * Root model of the test run execution screen. It owns three sub-models: the toolbar, the records
 * table and the record form, and each gets a reference back to this model. On the server,
 * initialize loads the test run and lets the toolbar render its title. On the client, getUiProxy
 * builds a single TrxView, then connects table selection to the form. The view and parent widget
 * are transient, so after transfer they are null until getUiProxy or setParentWidget sets them.
 */
package com.cydevia.alm.shared.tr.execution;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.tr.execution.form.TrxFormModel;
import com.cydevia.alm.shared.tr.execution.table.TestRecordId;
import com.cydevia.alm.shared.tr.execution.table.TrxTableModel;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrxModel implements CanBeInitializedOnServer, HasUiProxy {

    private TestRunReference testRunReference;

    private TrxToolbarModel toolbarModel;
    private TrxTableModel tableModel;
    private TrxFormModel formModel;

    /**
     * Null until the first getUiProxy call. TrxToolbarModel's click handler reaches the view
     * through view(), so it depends on this being set.
     */
    private transient TrxView view;

    private transient IHTMLJsContainerWidget parentWidget;

    private TrxModel() {
    }

    // ========================================== GETTERS/ACCESSORS (CLIENT) ===

    public TrxModel(@NotNull TestRunReference testRunReference) {
        this.testRunReference = testRunReference;

        // All three sub-models are created eagerly with this model as their owner, so getters
        // never return null on an instance built this way.
        this.toolbarModel = new TrxToolbarModel(this);
        this.tableModel = new TrxTableModel(this);
        this.formModel = new TrxFormModel(this);
    }

    @NotNull
    public TestRunReference getTestRunReference() {
        return testRunReference;
    }

    @NotNull
    public TrxToolbarModel toolbarModel() {
        return toolbarModel;
    }

    @NotNull
    public TrxTableModel tableModel() {
        return tableModel;
    }

    @NotNull
    public TrxFormModel formModel() {
        return formModel;
    }

    public TrxView view() {
        return view;
    }

    // ======================================================== LIFECYCLE ===

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Lazy and one-time: later calls return the same widget, and the selection listener is
        // never registered twice.
        if (view == null) {
            // The TrxView constructor asks each sub-model for its widget, so the sub-model widgets
            // exist before initializeOnClient wires them together.
            view = new TrxView(this, context);
            initializeOnClient();
        }

        return view.getWidget();
    }

    /**
     * The listener passes each later table selection to the form. The direct select call
     * afterwards syncs the form with a selection that already existed before the listener was
     * added.
     */
    private void initializeOnClient() {

        // ---------- Table Model
        tableModel.setSelectionListener(new TrxTableModel.SelectionListener() {

            @Override
            public void selected(@Nullable TestRecordId testRecordId) {
                formModel.select(testRecordId);
            }
        });

        // ---------- Form Model
        formModel.select(tableModel.getSelection());
    }

    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        TestRun testRun = testRunReference.get(transaction);
        // Replaces the stored reference with the one the loaded run reports for itself, so the
        // client gets the resolved reference.
        testRunReference = testRun.getReference();

        // Only the toolbar is initialized from the run here; the table and form models receive
        // nothing in this step.
        toolbarModel.initialize(testRun);
    }

    /**
     * @return the test run reference
     */
    @NotNull
    public TestRunReference testRunReference() {
        return testRunReference;
    }

    public void setParentWidget(@NotNull IHTMLJsContainerWidget parentWidget) {
        this.parentWidget = parentWidget;
    }

    @Nullable
    public IHTMLJsContainerWidget getParentWidget() {
       return  parentWidget;
    }

    /**
     * Modification and discard checks only look at the form model.
     */
    public boolean isModified() {
        return formModel.isModified();
    }

    public boolean checkDiscardChanges() {
        return formModel.checkDiscardChanges();
    }
}
