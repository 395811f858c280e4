/*
 * Builds and runs a dialog that lets the user export a document to ReqIF in one of three ways:
 * into a new configuration, by updating an existing file mapped to the document, or by adding to
 * an existing specification. The constructor first shows a progress image and the Start and Cancel
 * buttons, then builds a grid of three radio options. Each option's combo is filled by an
 * asynchronous service lookup, and the first answer swaps the progress image for the option grid.
 * The radio handlers store the chosen option in the shared exportOption field, set whether Start
 * is enabled and toggle which option panel is visible. Start picks or builds a configuration, asks
 * it to check its file, and on success passes it to the workbench export and closes the dialog.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.internal.Workbench;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExportReqIFDialog {

    /**
     * These four constants are the debug ids given to the three radio buttons and the Start button
     * through ensureDebugId.
     */
    public static final String UPDATE_EXISTING_BUTTON = "existingButton";
    public static final String TO_NEW_BUTTON = "newButton";
    public static final String ADD_TO_EXISTING_BUTTON = "newToExisting";
    public static final String START_BUTTON = "startButton";

    private static final String OPTION_STYLE = "cydevia-reqif-exportDialogOption";

    /**
     * The export mode the user picked, recorded by the radio handlers and read by the Start
     * handler.
     */
    private enum ExportOption {
        TO_NEW,
        UPDATE_EXISTING,
        ADD_TO_EXISTING
    }

    @NotNull
    private UiContext context;
    @NotNull
    private SharedDialog dialog;
    @NotNull
    private final SharedRpcAwarePanel rpcPanel;
    private SharedButton startButton;
    private SharedCombo<ReqIfConfigurationData.ReqIfDocumentItem> reqIFFileSelectionCombo;
    private SharedCombo<ReqIfConfigurationData.ReqIfDocumentItem> existingSpecificationCombo;
    private SharedCompositePanel updateExistingDescription;
    private SharedCompositePanel addToExistingPanel;

    @NotNull
    private final ReqIfServiceAsync service;

    /**
     * Null until a radio handler runs; the Start handler throws on any value it does not
     * recognise, null included.
     */
    private ExportOption exportOption;

    @NotNull
    private String spaceId;

    @NotNull
    private String documentName;

    @NotNull
    private String documentTitle;

    /**
     * The configuration the user edits for the TO_NEW option; its validation listener enables and
     * disables Start.
     */
    @NotNull
    private final ReqIfConfigurationData newConfiguration = new ReqIfConfigurationData();

    /**
     * Kept as a field so selectionChanged can hide this view when another option is chosen.
     */
    private SharedWidget<?> newConfigurationView;

    /**
     * Placeholder item put into a combo when its lookup returns no configurations; the radio
     * handlers compare a combo's first item with it.
     */
    @NotNull
    private final SharedItem noItemFound;

    /**
     * Passed to every getUiProxy call made here.
     */
    private final boolean canUseRif11a;

    public ExportReqIFDialog(
            @NotNull final UiContext context,
            @NotNull final String spaceId,
            @NotNull final String documentName,
            @NotNull final String documentTitle,
            final boolean canUseRif11a) {
        super();
        this.context = context;
        this.spaceId = spaceId;
        this.documentName = documentName;
        this.documentTitle = documentTitle;
        this.canUseRif11a = canUseRif11a;

        // The placeholder text is read from localization once, and the same item instance is
        // compared in both radio handlers.
        noItemFound = new SharedItemImpl<>(context.localization().getString("dialog.reqif.exportNoFiles"));

        service = context.service().reqIfService();

        dialog = context.create().composite().dialog().title(context.localization().getString("dialog.reqif.exportTitle"));

        rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);

        // Only a progress image is shown until a lookup in fillCombo answers and replaces it with
        // rpcPanel.
        dialog.setContent(context.create().simple().image("/cydevia/ria/images/progress.gif"));
        // The buttons are created before the option panels, so startButton is already set when the
        // handlers and the validation listener that use it are registered.
        addButtons();

        initPanel();
    }

    private void initPanel() {
        // Three rows by two columns: row 0 is update-existing, row 1 add-to-existing and row 2
        // new, with the radio button in column 0 and its description in column 1.
        final SharedGrid grid = context.create().composite().grid().resize(3, 2).setStylePrimaryName("cydevia-reqif-exportDialogTable");

        // All three radio buttons come from this one group.
        final SharedRadioButtonGroup buttonGroup = context.create().input().radioButtonGroup();

        // The build order differs from the row order; each option method writes to its own grid
        // row.
        addCreateNewOption(grid, buttonGroup);
        addToExistingOption(grid, buttonGroup);
        updateExistingOption(grid, buttonGroup);

        rpcPanel.setContent(grid);
    }

    private void addToExistingOption(final SharedGrid grid, final SharedRadioButtonGroup buttonGroup) {
        final SharedRadioButton addToExistingButton = buttonGroup.createRadioButton().ensureDebugId(ADD_TO_EXISTING_BUTTON);
        addToExistingButton.addValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // The combo holds the noItemFound placeholder as its only item when the lookup
                // returned nothing, so comparing the first item tells whether there is anything to
                // pick. An empty combo means the lookup has not answered yet, so nothing can be picked.
                final boolean isEnabled = !existingSpecificationCombo.getItems().isEmpty()
                        && !noItemFound.equals(existingSpecificationCombo.getItems().get(0));
                existingSpecificationCombo.setEnabled(isEnabled);
                startButton.setEnabled(isEnabled);
                exportOption = ExportOption.ADD_TO_EXISTING;
                selectionChanged();
            }
        });

        // The radio button goes in column 0 of row 1.
        grid.getCell(1, 0).setWidget(addToExistingButton).addStyleName(OPTION_STYLE);

        final SharedCompositePanel buttonDescription = context.create().composite().flowPanel();
        buttonDescription.add(context.create().simple().label(context.localization().getString("dialog.reqif.addToExistingSpecification")));

        addToExistingPanel = context.create().composite().flowPanel();
        addToExistingPanel.add(context.create().simple().label(context.localization().getString("dialog.reqif.addToExistingSpecificationDescription")));
        //noinspection unchecked
        existingSpecificationCombo = (SharedCombo<ReqIfConfigurationData.ReqIfDocumentItem>) context.create()
                .input().combo().setStylePrimaryName("cydevia-reqif-exportFileCombo");
        // Called with false and no radio button, so this lookup fills the combo but never selects
        // its option.
        fillCombo(existingSpecificationCombo, false, null);
        addToExistingPanel.add(existingSpecificationCombo);

        buttonDescription.add(addToExistingPanel);

        grid.getCell(1, 1).setWidget(buttonDescription).addStyleName(OPTION_STYLE);
    }

    private void updateExistingOption(
            @NotNull final SharedGrid grid,
            @NotNull final SharedRadioButtonGroup buttonGroup) {
        final SharedRadioButton updateExistingButton = buttonGroup.createRadioButton().ensureDebugId(UPDATE_EXISTING_BUTTON);
        updateExistingButton.addValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // Same rule as in the add-to-existing handler: Start and the combo are enabled
                // only when the combo holds at least one real configuration.
                final boolean isEnabled = !reqIFFileSelectionCombo.getItems().isEmpty()
                        && !noItemFound.equals(reqIFFileSelectionCombo.getItems().get(0));
                reqIFFileSelectionCombo.setEnabled(isEnabled);
                startButton.setEnabled(isEnabled);
                exportOption = ExportOption.UPDATE_EXISTING;
                selectionChanged();
            }
        });

        grid.getCell(0, 0).setWidget(updateExistingButton).addStyleName(OPTION_STYLE);

        final SharedCompositePanel buttonDescription = context.create().composite().flowPanel();

        updateExistingDescription = context.create().composite().flowPanel();
        buttonDescription.add(context.create().simple().label(context.localization().getString("dialog.reqif.updateExisting"))
                .setStylePrimaryName("cydevia-reqif-exportOptionTitle"));
        updateExistingDescription.add(context.create().simple().label(context.localization().getString("dialog.reqif.updateExistingDescription")));

        //noinspection unchecked
        reqIFFileSelectionCombo = (SharedCombo<ReqIfConfigurationData.ReqIfDocumentItem>) context.create().input().combo().setEnabled(false)
                .setStylePrimaryName("cydevia-reqif-exportFileCombo");
        // The radio button is passed in so that a successful lookup selects the update-existing
        // option.
        fillCombo(reqIFFileSelectionCombo, true, updateExistingButton);
        updateExistingDescription.add(reqIFFileSelectionCombo);

        buttonDescription.add(updateExistingDescription);

        grid.getCell(0, 1).setWidget(buttonDescription).addStyleName(OPTION_STYLE);
    }

    private void addCreateNewOption(
            @NotNull final SharedGrid grid,
            @NotNull final SharedRadioButtonGroup buttonGroup) {
        final SharedRadioButton toNewButton = buttonGroup.createRadioButton().ensureDebugId(TO_NEW_BUTTON);
        toNewButton.addValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // For a new configuration, Start depends only on whether the configuration is
                // currently valid.
                startButton.setEnabled(newConfiguration.isValid());
                exportOption = ExportOption.TO_NEW;
                selectionChanged();
                // Validation is switched on after the panels are updated, so Start was set from
                // the validity state before this call.
                newConfiguration.enableValidation();
            }
        });
        grid.getCell(2, 0).setWidget(toNewButton).addStyleName(OPTION_STYLE);

        // The proxy is the editing view for newConfiguration, built with the same canUseRif11a
        // flag used elsewhere.
        newConfigurationView = newConfiguration.getUiProxy(context, canUseRif11a);
        grid.getCell(2, 1)
                .setWidget(context.create().composite().flowPanel()
                        .add(context.create().simple().label(context.localization().getString("dialog.reqif.exportToNew")))
                        .add(newConfigurationView))
                .addStyleName(OPTION_STYLE);

        // Each validity change reported by newConfiguration sets Start to that validity.
        newConfiguration.registerValidationListener(new ICallback<Boolean>() {
            @Override
            public void callback(final Boolean valid) {
                startButton.setEnabled(valid);
            }
        });
    }

    private void fillCombo(
            @NotNull final SharedCombo combo,
            final boolean mappedToDocument,
            @Nullable final SharedRadioButton toExistingButton) {
        // The boolean is passed straight to the service: true for the update-existing combo and
        // false for the add-to-existing combo.
        service.findAvailableConfigurations(context.currentProjectId(), spaceId, documentName, mappedToDocument,
                new AsyncCallback<StrictList<ReqIfConfigurationData>>() {
                    @Override
                    public void onSuccess(final StrictList<ReqIfConfigurationData> result) {
                        // With no configurations, the combo gets only the placeholder and is
                        // disabled, so the radio handler will also leave Start disabled.
                        if (result.isEmpty()) {
                            combo.setItems(new ImmutableStrictList<SharedItem>(
                                    Collections.<SharedItem>singletonList(noItemFound)));
                            combo.setEnabled(false);
                        } else {
                            // Each configuration is wrapped as a ReqIfDocumentItem, so the Start
                            // handler can get it back from getSelectedItem().getConfiguration().
                            combo.setItems(new ImmutableStrictList<ReqIfConfigurationData>(result)
                                    .toTransformed(new StrictTransformer<ReqIfConfigurationData, ReqIfConfigurationData.ReqIfDocumentItem>() {
                                        @Override
                                        @NotNull
                                        public ReqIfConfigurationData.ReqIfDocumentItem transform(@NotNull final ReqIfConfigurationData data) {
                                            return data.getSharedItem(context);
                                        }
                                    }));
                        }
                        // Both lookups set this content, so the grid appears when the first lookup
                        // succeeds, and the second call sets the same panel again.
                        dialog.setContent(rpcPanel);
                        // Only the update-existing lookup passes a button, so a successful answer
                        // makes that option the selected one.
                        if (toExistingButton != null) {
                            toExistingButton.setValue(true);
                        }
                    }

                    @Override
                    public void onFailure(final Throwable caught) {
                        // A failed lookup only alerts and does not replace the content; if both
                        // lookups fail, the dialog keeps showing the progress image.
                        context.browserProxy().alert(context.localization().getString("dialog.reqif.exportLoadingFailes"));
                    }
                });
    }

    private void addButtons() {
        // Start begins disabled and is enabled only by the radio handlers or the validation
        // listener.
        startButton = dialog.addButton(context.localization().getString("definition.start"), false).setEnabled(false)
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        // Disabled while the file check is pending, so the export cannot be
                        // started twice; the check callback enables it again.
                        startButton.setEnabled(false);
                        final ReqIfConfigurationData change;
                        final boolean shouldExist;
                        if (exportOption == ExportOption.UPDATE_EXISTING) {
                            // notNull expects a selection; the handlers enable Start for this
                            // option only when the combo has a real configuration.
                            change = ObjectUtils.notNull(reqIFFileSelectionCombo.getSelectedItem()).getConfiguration();
                            change.getUiProxy(context, canUseRif11a);
                            shouldExist = true;
                        } else if (exportOption == ExportOption.TO_NEW) {
                            change = newConfiguration;
                            shouldExist = false;
                            // For a new configuration, validation is switched on again before its
                            // file is checked.
                            newConfiguration.enableValidation();
                        } else if (exportOption == ExportOption.ADD_TO_EXISTING) {
                            final ReqIfConfigurationData existingConfiguration =
                                    ObjectUtils.notNull(existingSpecificationCombo.getSelectedItem()).getConfiguration();
                            // Builds a fresh configuration from the existing one's package file
                            // and ReqIF file, with null as the third argument, so the existing
                            // configuration object is not changed.
                            change = new ReqIfConfigurationData(
                                    existingConfiguration.getPackageFile(),
                                    existingConfiguration.getReqIfFile(),
                                    null);
                            change.getUiProxy(context, canUseRif11a);
                            shouldExist = true;
                        } else {
                            throw new RuntimeException("Unexpected option: " + exportOption);
                        }
                        // shouldExist is true for both existing-file options and false for a new
                        // configuration, and it is passed to the file check as is.
                        change.checkFile(shouldExist, new ICallback<Boolean>() {
                            @Override
                            public void callback(final Boolean success) {
                                // Only a successful check exports; on failure the dialog stays
                                // open so the user can change the choice.
                                if (success) {
                                    Workbench.getInstance().exportReqIfDocument(
                                            context.currentProjectId(),
                                            spaceId,
                                            documentName,
                                            documentTitle,
                                            ObjectUtils.notNull(change));
                                    dialog.close();
                                }
                                // Runs after both outcomes, so Start is enabled again after a
                                // failed check as well as after a successful export.
                                startButton.setEnabled(true);
                            }
                        });
                    }
                }).ensureDebugId(START_BUTTON);
        // The Cancel button needs no handler here.
        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    /**
     * Shows only the panel that matches exportOption; all three are hidden while it is null.
     */
    private void selectionChanged() {
        updateExistingDescription.setVisible(exportOption == ExportOption.UPDATE_EXISTING);
        addToExistingPanel.setVisible(exportOption == ExportOption.ADD_TO_EXISTING);
        newConfigurationView.setVisible(exportOption == ExportOption.TO_NEW);
    }

    @Nullable
    public SharedDialog show(@Nullable final SharedWidget referenceWidget) {
        dialog.show(referenceWidget);
        return dialog;
    }

}
