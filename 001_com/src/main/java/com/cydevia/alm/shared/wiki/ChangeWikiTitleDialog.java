/*
 * Shows a dialog that changes the title of a wiki page, or of the space itself when the page is
 * named Home. On construction it sends GetCurrentWikiPageTitleRequest to the server, whose
 * initialize loads the space and the current page title. The callback then fills a two-by-two
 * grid: a title label and input in one row, a name label and value in the other. The save button
 * stays disabled until the input differs from the loaded title. A click sends
 * SaveWikiTitleRequest, whose persist writes the title, and on success the dialog closes and the
 * optional save callback runs.
 */
package com.cydevia.alm.shared.wiki;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPage;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeWikiTitleDialog {

    @NotNull
    private UiContext context;

    @NotNull
    private SharedDialog dialog;

    /**
     * Identifies the project, space and page, and is passed unchanged into both server requests.
     */
    @NotNull
    private ChangeWikiTitleDialogData data;

    @NotNull
    private SharedRpcAwarePanel rpcPanel;

    /**
     * Null until the server's answer arrives and createWidgets runs.
     */
    private SharedGrid mainGrid;

    /**
     * Set in createTitleWidgets and read by both the save click handler and the input's change
     * handler.
     */
    private SharedInput titleInput;

    /**
     * Optional, and run only after a successful save.
     */
    private Runnable saveCallback;

    /**
     * A page with this name stands for the space itself, which switches the dialog to editing the
     * space title.
     */
    private static final String PAGE_HOME = "Home";

    /**
     * Implements both the GWT IsSerializable interface and Java Serializable; the request classes
     * read its public fields on the server.
     */
    public static class ChangeWikiTitleDialogData implements IsSerializable, Serializable {
        @Nullable
        public String projectId;

        @Nullable
        public String spaceId;

        public String pageName;

        @SuppressWarnings("unused")
        private ChangeWikiTitleDialogData() {
            // GWT
        }

        public ChangeWikiTitleDialogData(@Nullable String projectId, @Nullable String spaceId,
            @NotNull String pageName) {
            this.projectId = projectId;
            this.spaceId = spaceId;
            this.pageName = pageName;
        }
    }

    public ChangeWikiTitleDialog(@NotNull UiContext context, @NotNull ChangeWikiTitleDialogData data,
            @Nullable Runnable saveCallback) {
        this.context = context;
        this.data = data;
        this.saveCallback = saveCallback;
        // The dialog title depends on data.pageName, so data has to be assigned before this call.
        this.dialog = context.create().composite().dialog().title(getDialogTitle());
        this.dialog.setWidth(360);
        this.rpcPanel = context.create().composite().rpcAwarePanel()
                .setPanelBackground(SharedRpcAwarePanelBackground.White);
        this.dialog.setContent(rpcPanel);
        // Starts the server round trip; the grid appears only when the answer comes back.
        init();
    }

    @NotNull
    private String getDialogTitle() {
        if (isSpaceTitleChange()) {
            return context.localization().getString("dialog.changeSpaceTitle.title");
        } else {
            return context.localization().getString("dialog.changeWikiTitle.title");
        }
    }

    private boolean isSpaceTitleChange() {
        return PAGE_HOME.equals(data.pageName);
    }

    private void init() {
        context.service().universalService().initialize(new GetCurrentWikiPageTitleRequest(data),
                new RPCWidgetCallback<GetCurrentWikiPageTitleRequest>(null, rpcPanel, false) {
                    @Override
                    public void callback(GetCurrentWikiPageTitleRequest result) {
                        createWidgets(result);
                    }
                });
    }

    private void createWidgets(@NotNull GetCurrentWikiPageTitleRequest result) {
        // Save is created before the grid and is added to the dialog ahead of Cancel. It starts
        // disabled, and the title input's change handler enables it.
        SharedButton saveButton = createSaveButton();

        mainGrid = context.create().composite().grid().resize(2, 2);
        createNameWidgets(result);
        createTitleWidgets(result, saveButton);
        createCancelButton();

        rpcPanel.setContent(mainGrid);
    }

    private void createCancelButton() {
        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    @NotNull
    private SharedButton createSaveButton() {
        final SharedButton saveButton = dialog.addButton(context.localization().getString("definition.save"), false);
        saveButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Disabled at once, so a second click cannot send another save while the first is
                // still pending.
                saveButton.setEnabled(false);
                handleSave(titleInput.getValue());
            }
        });
        saveButton.setEnabled(false);
        return saveButton;
    }

    @NotNull
    private SharedInput createTitleWidgets(@NotNull GetCurrentWikiPageTitleRequest result,
            @NotNull SharedButton saveButton) {
        SharedLabel titleLabel = context.create().simple()
                .label(context.localization().getString("dialog.changeWikiTitle.label.title")
                        + context.localization().getString("definition.colon"))
                .setStylePrimaryName("cydevia-ChangeWikiTitleDialog-FieldLabel");
        mainGrid.getCell(0, 0).setStylePrimaryName("cydevia-ChangeWikiTitleDialog-TitleRowCells").setWidget(titleLabel);

        // For Home the input starts with the space label; for any other page it starts with the
        // page title loaded by the server.
        final String title = isSpaceTitleChange() ? result.space.getLabel() : result.title;
        titleInput = context.create().input().plain()
                .setStylePrimaryName("cydevia-ChangeWikiTitleDialog-TitleInput").setValue(title)
                .setChangeHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Compares against the loaded value, so if the user edits the title
                        // "Intro" and then types "Intro" back, Save is disabled again.
                        saveButton.setEnabled(!StringUtils.areEqual(title, titleInput.getValue()));
                    }
                });
        titleInput.setFocusLaterAtPosition(null);
        mainGrid.getCell(0, 1).setStylePrimaryName("cydevia-ChangeWikiTitleDialog-TitleRowCells").setWidget(titleInput);
        return titleInput;
    }

    private void createNameWidgets(@NotNull GetCurrentWikiPageTitleRequest result) {
        SharedLabel nameIdLabel = context.create().simple()
                .label(context.localization().getString("dialog.changeWikiTitle.label.nameId")
                        + context.localization().getString("definition.colon"))
                .setStylePrimaryName("cydevia-ChangeWikiTitleDialog-FieldLabel");
        mainGrid.getCell(1, 0).setWidget(nameIdLabel);
        SpaceReference spaceReference = result.space.getReference();
        String spaceName = spaceReference.spacePath();
        // The default space's path is shown as its localized name instead of the raw path.
        if ("_default".equals(spaceName)) {
            spaceName = context.localization().getString("definition.defaultSpace");
        }
        // Home shows the space name in the name row, and any other page shows its own page name.
        final String displayName = isSpaceTitleChange() ? spaceName : data.pageName;
        mainGrid.getCell(1, 1).setWidget(context.create().simple().label(displayName));
    }

    private void handleSave(@Nullable String pageTitle) {
        // Puts a saving label on the panel while the request is running.
        rpcPanel.setLabel(context.localization().getString("definition.saving"));
        context.service().universalService().persist(new SaveWikiTitleRequest(data, pageTitle),
                new RPCExtendedCallback<SaveWikiTitleRequest>(null, rpcPanel, false) {
                    @Override
                    public void callback(SaveWikiTitleRequest result) {
                        // Closes the dialog first and then runs the caller's callback, and both
                        // happen only after the server has saved.
                        closeDialog();
                        executeSaveCallback();
                    }
                });
    }

    private void executeSaveCallback() {
        if (saveCallback != null) {
            saveCallback.run();
        }
    }

    private void closeDialog() {
        dialog.close();
    }

    public void show(SharedWidget<?> referenceWidget) {
        dialog.show(referenceWidget);
    }

    /**
     * Sent to the server without results; initialize fills space and title there, and the filled
     * object is what createWidgets receives.
     */
    public static class GetCurrentWikiPageTitleRequest implements CanBeInitializedOnServer {
        private ChangeWikiTitleDialogData data;

        @Nullable
        public String title;

        /**
         * Read by the outer dialog for the space label and the space path.
         */
        private SharedModelEntityItem<SpaceReference> space;

        @SuppressWarnings("unused")
        private GetCurrentWikiPageTitleRequest() {
            // GWT
        }

        public GetCurrentWikiPageTitleRequest(@NotNull ChangeWikiTitleDialogData data) {
            this.data = data;
        }

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            space = transaction.spaces()
                    .getBy()
                    .project(data.projectId)
                    .space(data.spaceId).asSharedItem();

            Map<String, Object> page = WikiTreeProvider.wikiServiceAccessor.getPage(data.projectId,
                    data.spaceId, data.pageName);
            // The page map's titleOrName entry becomes the title shown for a normal page.
            title = (String)page.get("titleOrName");
        }
    }

    public static class SaveWikiTitleRequest implements CanBePersistedOnServer {
        private ChangeWikiTitleDialogData data;

        @Nullable
        public String title;

        @SuppressWarnings("unused")
        private SaveWikiTitleRequest() {
            // GWT
        }

        public SaveWikiTitleRequest(@NotNull ChangeWikiTitleDialogData data, @Nullable String pageTitle) {
            this.data = data;
            this.title = pageTitle;
        }

        @Override
        @GwtIncompatible
        public void persist(@NotNull InternalWriteTransaction transaction) {
            // Looks up the page as a rich page by name within the given project and space.
            RichPage richPage = new RichPageReference(new SpaceReference(data.projectId, data.spaceId), data.pageName)
                    .get(transaction);
            // When the rich page resolves, its title field is set and saved, but only if that
            // field may be modified; otherwise nothing is written. When it does not resolve, the
            // wiki service accessor renames the page instead.
            if (!richPage.isUnresolvable()) {
                if (richPage.fields().title().can().modify()) {
                    ((UpdatableStringField)richPage.fields().title()).set(title);
                    ((UpdatableRichPage)richPage).save();
                }
            } else {
                WikiTreeProvider.wikiServiceAccessor.updateWikiPageTitle(data.projectId, data.spaceId, data.pageName,
                        title);
            }
        }
    }
}
