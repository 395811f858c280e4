/*
 * Shows a dialog for rescaling the prioritization values of the given item URIs, either all of
 * them or a selection. The constructor asks the model's processor for a rescaling operation. That
 * operation decides whether the top and bottom values can be edited, their allowed ranges and
 * their starting values. The settings widgets are built from it, and they are rebuilt whenever the
 * keep-enumerations checkbox is toggled, which prepares a fresh operation. The validity of the
 * inputs drives the OK button. OK writes the entered values into the operation, applies it to the
 * panel's item data and notifies model listeners. Callers construct the dialog and then call show.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrioritizationRescaleDialog {

    @NotNull
    private final UiContext context;
    @NotNull
    private final PrioritizationModel model;
    /**
     * Only selects which localized title is used for the dialog and its OK button.
     */
    private final boolean rescaleAll;
    private SharedDialog dialog;
    private SharedCheckbox keepEnumerationCheckBox;
    private SharedInputValidation topValueInput;
    private SharedInputValidation bottomValueInput;
    private SharedButton okButton;
    /**
     * Replaced each time the operation is prepared again, so the widgets and performRescale always
     * read the latest one.
     */
    private PrioritizationProcessor.PrioritizationRescalingOperationPacket rescalingOperation;
    /**
     * Kept so that a checkbox toggle can prepare a new operation for the same items.
     */
    @NotNull
    private final List<String> uris;
    /**
     * True only when the processor reports enumerations and preparing an operation that keeps them
     * did not throw.
     */
    private boolean canUseEnumarations;
    /**
     * Set when enumerations exist but preparing with them threw; the dialog then shows a disabled,
     * unchecked checkbox with a different hint.
     */
    private boolean badEnumerations;

    public PrioritizationRescaleDialog(@NotNull UiContext context, @NotNull PrioritizationModel model, boolean rescaleAll, @NotNull List<String> uris) {
        this.context = context;
        this.model = model;
        this.rescaleAll = rescaleAll;
        this.uris = uris;

        canUseEnumarations = model.getProcessor().hasEnumerations(uris);
        badEnumerations = false;
        // If keeping enumerations makes preparation throw IllegalStateException, the operation is
        // prepared again without them; the second attempt is not guarded.
        try {
            prepareRescalingOperation(uris, canUseEnumarations);
        } catch (IllegalStateException e) {
            canUseEnumarations = false;
            badEnumerations = true;
            prepareRescalingOperation(uris, canUseEnumarations);
        }
        createDialog();
    }

    private void prepareRescalingOperation(@NotNull List<String> uris, boolean keepEnumerations) {
        this.rescalingOperation = this.model.getProcessor().prepareRescalingOperation(uris, keepEnumerations);
    }

    private void createDialog() {
        String title = rescaleAll ? context.localization().getString("prioritization.sidebar.rescaleAll")
                : context.localization().getString("prioritization.sidebar.rescaleSelected");

        dialog = context.create().composite().dialog()
                .title(title)
                .setWidth(300).setResizeable(false);

        // The same localized title doubles as the OK button label.
        createControlButtons(title);

        createSettingsWidgets();
    }

    /**
     * Builds a fresh one-row grid on each call, with these columns: 0 top label, 1 top input, 2
     * separator, 3 bottom label, 4 bottom input. It runs once at creation and again after every
     * checkbox click, and each run replaces the whole dialog content.
     */
    private void createSettingsWidgets() {
        SharedGrid grid = context.create().composite().grid().resize(1, 5)
                .setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-WidgetPanel");
        SharedPanel panel = context.create().composite().verticalPanel();
        topValueInput = null;
        bottomValueInput = null;

        if (rescalingOperation.canChangeTopPriority()) {
            grid.getCell(0, 0)
                    .setWidget(context.create().simple().label(context.localization().getString("prioritization.sidebar.rescaleDialog.top")
                            + context.localization().getString("definition.colon")))
                    .setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-ComponentMargin");

            // Accepts values within the operation's top min and max. Every change in validity
            // re-evaluates the OK button.
            topValueInput = context.create().input()
                    .inputValidation(new FloatValueValidator(rescalingOperation.getTopMinValue(), rescalingOperation.getTopMaxValue(), false))
                    .addValidStateChangeHandler(new Runnable() {
                        @Override
                        public void run() {
                            updateOkButton();
                        }
                    });
            // Prefilled with the operation's current top value; for example, 1.0f shows as "1.0".
            topValueInput.setValue(String.valueOf(rescalingOperation.getTopPriorityValue()))
                    .setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-ComponentMargin");
            grid.getCell(0, 1).setWidget(topValueInput).setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-InputWidth");
            grid.getCell(0, 2).setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-InputSeparator");
        } else {
            // The top end cannot be changed, so the first three cells stay without widgets.
            grid.getCell(0, 0).setWidget(null);
            grid.getCell(0, 1).setWidget(null);
            grid.getCell(0, 2).setWidget(null);
        }

        if (rescalingOperation.canChangeBottomPriority()) {
            grid.getCell(0, 3)
                    .setWidget(context.create().simple().label(context.localization().getString("prioritization.sidebar.rescaleDialog.bottom")
                            + context.localization().getString("definition.colon")))
                    .setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-ComponentMargin");

            bottomValueInput = context.create().input()
                    .inputValidation(new FloatValueValidator(rescalingOperation.getBottomMinValue(), rescalingOperation.getBottomMaxValue(), false))
                    .addValidStateChangeHandler(new Runnable() {
                        @Override
                        public void run() {
                            updateOkButton();
                        }
                    });
            bottomValueInput.setValue(String.valueOf(rescalingOperation.getBottomPriorityValue()))
                    .setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-ComponentMargin");
            grid.getCell(0, 4).setWidget(bottomValueInput).setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-InputWidth");
        }

        // The inputs are reset to null at the start of each build, so only inputs from the
        // current build count here and in updateOkButton and performRescale.
        if (bottomValueInput == null && topValueInput == null) {
            //no values can be changed grid will be empty - no need to show it
        } else {
            panel.add(grid);
        }

        // The checkbox is a new instance on each build, so the click listener is attached to that
        // instance.
        if (canUseEnumarations) {
            SharedPanel keepEnumPanel = createKeepEnumerationCheckbox(rescalingOperation.keepEnumerations());
            keepEnumerationCheckBox.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    // The new operation may change which ends are editable and their ranges, so
                    // the widgets are rebuilt from it before the OK state is recomputed. Values
                    // typed earlier are replaced by the new operation's starting values.
                    prepareRescalingOperation(uris, keepEnumerationCheckBox.getValue());
                    createSettingsWidgets();
                    updateOkButton();
                }
            });
            panel.add(keepEnumPanel);
            panel.add(createKeepEnumerationHint(context.localization().getString("prioritization.sidebar.rescaleDialog.keepEnumerationsHint")));
        } else if (badEnumerations) {
            SharedPanel keepEnumPanel = createKeepEnumerationCheckbox(false);
            keepEnumPanel.addStyleName("cydevia-PrioritizationPanel-RescaleDialog-DisabledKeepEnum");
            keepEnumerationCheckBox.setEnabled(false);
            panel.add(keepEnumPanel);
            panel.add(createKeepEnumerationHint(context.localization().getString("prioritization.sidebar.rescaleDialog.cannotKeepEnumerationsHint")));
        }

        dialog.setContent(panel);
    }

    @NotNull
    private SharedPanel createKeepEnumerationCheckbox(boolean value) {
        keepEnumerationCheckBox = context.create().button().checkbox()
                .setTitle(context.localization().getString("prioritization.sidebar.rescaleDialog.keepEnumerations"))
                .setValue(value);
        final SharedLabel keepEnumTitle = context.create().simple().label(context.localization().getString("prioritization.sidebar.rescaleDialog.keepEnumerations"))
                .setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-ComponentMargin");
        return context.create().composite().horizontalPanel().add(keepEnumerationCheckBox).add(keepEnumTitle);
    }

    @NotNull
    private SharedLabel createKeepEnumerationHint(@NotNull String label) {
        return context.create().simple().label(label).setStylePrimaryName("cydevia-PrioritizationPanel-RescaleDialog-KeepEnumarionHint");
    }

    private void createControlButtons(@NotNull String okButtonTitle) {
        // The OK click does not close the dialog by itself. performRescale closes it only after a
        // successful rescale, so the dialog stays open after a bad-values alert.
        okButton = dialog.addGreenButton(okButtonTitle, false).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                performRescale();
            }
        });

        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    private void updateOkButton() {
        // A missing input counts as valid, so when neither end is editable the OK button stays
        // enabled.
        boolean topValueValid = topValueInput == null ? true : topValueInput.isValueValid();
        boolean bottomValueValid = bottomValueInput == null ? true : bottomValueInput.isValueValid();
        okButton.setEnabled(topValueValid && bottomValueValid);
    }

    private void performRescale() {
        // When only one end is editable, its value is written without an order check, because
        // there is no second entered value to compare it against.
        if (topValueInput == null || bottomValueInput == null) {
            if (topValueInput != null) {
                rescalingOperation.setTopPriorityValue(Float.parseFloat(topValueInput.getValue()));
            }
            if (bottomValueInput != null) {
                rescalingOperation.setBottomPriorityValue(Float.parseFloat(bottomValueInput.getValue()));
            }
            rescaleAndUpdateModel();
            dialog.close();
        } else {
            float topValue = Float.parseFloat(topValueInput.getValue());
            float bottomValue = Float.parseFloat(bottomValueInput.getValue());
            // Example: top 10 with bottom 20 raises the alert, with the bottom text and then the
            // top text passed to the message. Nothing is applied and the dialog stays open. Equal
            // values are accepted.
            if (bottomValue > topValue) {
                context.browserProxy().alert(context.localization().getString(
                        "prioritization.sidebar.rescaleDialog.badValues", new String[] { bottomValueInput.getValue(), topValueInput.getValue() }));
            } else {
                rescalingOperation.setTopPriorityValue(topValue);
                rescalingOperation.setBottomPriorityValue(bottomValue);
                rescaleAndUpdateModel();
                dialog.close();
            }
        }
    }

    private void rescaleAndUpdateModel() {
        // The values produced by rescale() go to the panel context for the prioritization field,
        // and then fireChanged notifies the model's listeners.
        this.model.getPanelContext().updateItemsData(rescalingOperation.rescale(), this.model.getPrioritizationFieldId());
        this.model.fireChanged();
    }

    public void show() {
        // The OK state is computed after showing, from the prefilled input values.
        dialog.show(null);
        updateOkButton();
    }
}
