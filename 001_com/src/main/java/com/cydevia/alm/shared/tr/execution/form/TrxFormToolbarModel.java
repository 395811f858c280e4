/*
 * Builds and maintains the toolbar above a test record form, with a start button and a save button
 * that both delegate to the owning TrxTestRecordModel. The widgets are created on the first
 * getUiProxy call and then kept. updateButtons recomputes their enabled state and the start
 * tooltip from the model's mode, its modification flag and its checker. It does nothing before the
 * toolbar exists.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedToolbar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrxFormToolbarModel implements HasUiProxy {

    private static final long serialVersionUID = -2951570064054219767L;

    /**
     * The record model whose save and start actions the buttons call; its state decides which
     * buttons are enabled.
     */
    private TrxTestRecordModel model;

    private transient UiContext context;
    private transient SharedToolbar container;
    private transient SharedButton saveButton;
    private transient SharedButton startButton;

    @SuppressWarnings("unused")
    private TrxFormToolbarModel() {
        // GWT serialization
    }

    public TrxFormToolbarModel(@NotNull TrxTestRecordModel model) {
        super();
        this.model = model;
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The context is stored before the buttons are created because both create methods read
        // localization from it. The start button is added first, then the save button.
        if (container == null) {
            this.context = context;
            container = context.create().composite().toolbar();
            createStartButton();
            createSaveButton();
        }
        return container;
    }

    private void createSaveButton() {
        saveButton = container.addButton();
        saveButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                model.save();
            }
        });
        saveButton.setLabel(context.localization().getString("testRunExecution.saveButton.label"));
        saveButton.setTitle(context.localization().getString("testRunExecution.saveButton.tooltip"));
        saveButton.ensureDebugId("cydevia-trx-FormToolbar-saveButton");
    }

    private void createStartButton() {
        startButton = container.addButton();
        startButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                model.start();
            }
        });
        startButton.setLabel(context.localization().getString("testRunExecution.startButton.label"));
        startButton.ensureDebugId("cydevia-trx-FormToolbar-startButton");
    }

    public void updateButtons() {
        // The record model may call this before the toolbar has been shown; with no widgets there
        // is nothing to update.
        if (container == null) {
            return;
        }
        // Save is enabled only while the record has unsaved changes.
        saveButton.setEnabled(model.isModified());
        updateStartButton();
    }

    private void updateStartButton() {
        // Start is enabled only in VIEW mode, on a record that is neither read-only nor already
        // executed. For example, a model in EXECUTE mode disables it even when the record is
        // writable.
        startButton.setEnabled(model.getMode() == TrxTestRecordModel.Mode.VIEW && !model.checker().isReadOnly() && !model.checker().isExecuted());
        String startButtonTooltip;
        // A read-only record shows its reason as the tooltip, in place of the generic tooltip.
        if (model.checker().isReadOnly()) {
            startButtonTooltip = model.checker().getReadOnlyReason();
        } else {
            startButtonTooltip = context.localization().getString("testRunExecution.startButton.tooltip");
        }
        startButton.setTitle(startButtonTooltip);
    }

}
