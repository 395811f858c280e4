/*
 * Dialog for changing the title of a rich page or space home page, split between server and
 * client. On the server, initialize loads the current label. On the client, createAndShow builds
 * the dialog, then the form, and shows it. Clicking save copies the input into newTitle and sends
 * the whole object to the universal persist service. The server side of that call runs persist to
 * write the title, and on success the client closes the dialog and navigates to the page. Only the
 * reference, label and newTitle are serializable state; the widget fields are transient and exist
 * only after createAndShow.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPage;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.tracker.columns.StringValueValidator;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedFormPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeChangeTitleDialog implements CanBeInitializedOnServer, CanBePersistedOnServer {

    public static final @NotNull String SAVE_BUTTON = "cydevia-rpe-pagePropertiesSidebar-ChangeTitleDialog-SaveButton";
    private RichPageReference reference;
    private String label;
    private String newTitle;
    /**
     * Transient, so the widgets are left out when this object is serialized for the persist call.
     */
    private transient SharedDialog dialog;
    private transient SharedInputValidation titleInput;
    private transient SharedButton saveButton;
    private transient SharedRpcAwarePanel rpcPanel;

    @SuppressWarnings("unused")
    private RpeChangeTitleDialog() {
    }

    public RpeChangeTitleDialog(@NotNull final RichPageReference reference) {
        this.reference = reference;
    }

    /**
     * The dialog must be built before the form, because createForm fills rpcPanel and
     * updateSaveButtonState uses saveButton, and both are created in createDialog. The label comes
     * only from initialize; if that has not run, the input starts with null.
     */
    public void createAndShow(@NotNull final UiContext context, final @Nullable SharedWidget<?> sidebar) {
        createDialog(context);
        createForm(context);
        dialog.show(sidebar);
    }

    private void createForm(@NotNull final UiContext context) {
        final SharedFormPanel formPanel = context.create().composite().formPanel();
        titleInput = context.create().input().inputValidation(new StringValueValidator(false));
        titleInput.setValue(label);
        titleInput.addStyleName("cydevia-rpe-pagePropertiesSidebar-titleInput");
        titleInput.addValidStateChangeHandler(new Runnable() {
            @Override
            public void run() {
                updateSaveButtonState();
            }
        });
        titleInput.setChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                updateSaveButtonState();
            }
        });
        titleInput.setFocusLaterAtPosition(null);
        // This runs once for the starting value, which equals the label, so save starts disabled
        // until the text actually changes.
        updateSaveButtonState();
        formPanel.add(context.localization().getString("definition.title"), titleInput);
        // Row 0 is the title row added just above.
        formPanel.setRequired(0, true);
        final SharedLabel nameLabel = context.create().simple().label(getSpaceName(context, reference));
        nameLabel.setStylePrimaryName("cydevia-rpe-pagePropertiesSidebar-labelName");
        formPanel.add(context.localization().getString("definition.nameId"), nameLabel);
        rpcPanel.setContent(formPanel);
    }

    private @NotNull String getSpaceName(@NotNull final UiContext context, @NotNull final RichPageReference reference) {
        // Space home pages show the space path, or the localized default-space name when the path
        // is "_default". Any other page shows the reference's own name.
        if (reference.isSpaceHomePage()) {
            final String spaceId = reference.spaceReference().spacePath();
            return "_default".equals(spaceId) ? context.localization().getString("definition.defaultSpace") : spaceId;
        } else {
            return reference.name();
        }
    }

    private void updateSaveButtonState() {
        // For example, with label "Intro", a valid input "Intro" leaves save disabled and a valid
        // "Intro 2" enables it. Any invalid value disables it regardless.
        saveButton.setEnabled(titleInput.isValueValid() && !StringUtils.areEqual(titleInput.getValue(), label));
    }

    private void createDialog(@NotNull final UiContext context) {
        dialog = context.create().composite().dialog();
        dialog.title(getDialogTitle(context));
        createDialogButtons(context);
        rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        rpcPanel.setLabel(context.localization().getString("definition.saving"));
        dialog.setContent(rpcPanel);
        dialog.setWidth(360);
    }

    private @NotNull String getDialogTitle(@NotNull final UiContext context) {
        if (reference.isSpaceHomePage()) {
            return context.localization().getString("dialog.changeSpaceTitle.title");
        } else {
            return context.localization().getString("dialog.rpe.changeTitle.title");
        }
    }

    private void createDialogButtons(@NotNull final UiContext context) {
        saveButton = dialog.addGreenButton(context.localization().getString("definition.save"), false).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                // The value is captured before persisting because this dialog object itself is
                // what gets sent, and persist on the server reads newTitle.
                newTitle = titleInput.getValue();
                context.service().universalService().persist(RpeChangeTitleDialog.this,
                        new RPCExtendedCallback<RpeChangeTitleDialog>(null, rpcPanel, false) {

                            @Override
                            public void callback(final RpeChangeTitleDialog result) {
                                dialog.close();
                                // The Navigator is used only when running in the browser client.
                                if (GWT.isClient()) {
                                    Navigator.getInstance().refreshWikiPages();
                                }
                                context.browserProxy().navigateTo(reference.createLink(context), false);
                            }
                        });
            }
        }).ensureDebugId(SAVE_BUTTON);
        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        // newTitle starts equal to the current label, so the object sent back always carries a
        // title.
        label = transaction.richPages().getBy().reference(reference).label();
        newTitle = label;
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull final InternalWriteTransaction transaction) {
        // Loads an updatable copy of the page inside the write transaction, sets the title and
        // saves it.
        final UpdatableRichPage rp = transaction.richPages().getBy().reference(reference).getUpdatable(transaction);
        rp.fields().title().set(newTitle);
        rp.save();
    }

}
