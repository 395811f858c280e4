/*
 * Runs a two-step signing dialog. On the first step the user enters a name and presses Next; on
 * the second the name is fixed as a label and the user enters a password and presses Sign. show
 * first asks ElectronicSignaturesAllowedCheck whether signing is possible and, if it is not,
 * replaces the form with the reason. Sign sends a CredentialsCheck through the universal service.
 * Success closes the dialog and runs signCallback, while a returned error message goes back to the
 * name step with the message shown.
 */
package com.cydevia.alm.shared.tracker.signatures;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedFormPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SecureActionsDialog {

    @NotNull public static final String DIALOG_DEBUG_ID = "cydevia-SignatureDialog";
    @NotNull public static final String NAME_DEBUG_ID = DIALOG_DEBUG_ID + "-name";
    @NotNull public static final String PASSWORD_DEBUG_ID = DIALOG_DEBUG_ID + "-password";
    @NotNull public static final String ERROR_MESSAGE_DEBUG_ID = DIALOG_DEBUG_ID + "-errorMessage";

    @NotNull private final UiContext context;

    /**
     * Runs only after the server has accepted the credentials and the dialog has closed.
     */
    @NotNull private final Runnable signCallback;
    @Nullable private Runnable cancelCallback;

    @NotNull private final SharedDialog dialog;
    @NotNull private final SharedButton nextButton;
    @NotNull private final SharedButton signButton;

    @NotNull private final SharedRpcAwarePanel container;
    @NotNull private final SharedSimplePanel formContainer;
    @NotNull private final SharedFormPanel formPanel;
    @NotNull private final SharedInput nameInput;
    @NotNull private final SharedInput passwordInput;
    @NotNull private final SharedLabel errorMessageLabel;

    public SecureActionsDialog(@NotNull UiContext context, @NotNull Runnable signCallback) {
        this.context = context;
        this.signCallback = signCallback;

        // Every widget is created before initialize is called, because initialize and its helpers
        // wire up and arrange these final fields.
        dialog = context.create().composite().dialog();
        nextButton = dialog.addGreenButton(context.localization().getString("dialog.secure.button.next"), false);
        signButton = dialog.addGreenButton(context.localization().getString("dialog.secure.button.sign"), false);

        container = context.create().composite().rpcAwarePanel();
        formContainer = context.create().composite().simplePanel().setStylePrimaryName("cydevia-SignatureDialog-form");
        formPanel = context.create().composite().formPanel();
        nameInput = context.create().input().plain();
        passwordInput = context.create().input().password();
        // The label starts with the generic invalid-login text but is reused for both a server
        // error message and a not-allowed reason.
        errorMessageLabel = context.create().simple().labelInline(context.localization().getString("login.invalidPasswordOrLoginname"));

        initialize();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    @NotNull
    public SecureActionsDialog setCancelCallback(@Nullable Runnable cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }

    public void show(@Nullable SharedWidget<?> referenceWidget) {
        dialog.show(referenceWidget);
        // The dialog opens before the check completes; the check's result later either focuses the
        // form or blocks it.
        ElectronicSignaturesAllowedCheck.check(context, container, new RPCCallback<String>() {
            @Override
            public void callback(String notAllowedReason) {
                handleCheckResult(notAllowedReason);
            }
        });
    }

    private void handleCheckResult(@Nullable String notAllowedReason) {
        // A null, empty or whitespace-only reason means signing is allowed.
        if (StringUtils.isEmptyTrimmed(notAllowedReason)) {
            nameInput.setFocus(true);
        } else {
            errorMessageLabel
                .setVisible(true)
                .setLabel(ObjectUtils.notNull(notAllowedReason));
            // A zero height plus the hidden form collapses the input area and leaves only the
            // message. Next is disabled and Sign is already hidden, so the user can only cancel.
            formContainer.setHeight(0);
            formPanel.setVisible(false);
            nextButton.setEnabled(false);
        }
    }

    private void initialize() {
        dialog.ensureDebugId(DIALOG_DEBUG_ID);
        dialog.setWidth(405);
        dialog.title(context.config().secureDialogTitle());
        dialog.setCloseHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleCancel();
            }
        });

        initializeContent();
        initializeButtons();
        // The dialog starts on the name step with no error shown.
        updateWidgets(true, false);
    }

    private void initializeContent() {
        SharedPanel content = context.create().composite().verticalPanel();
        content.add(context.create().simple().labelInline(context.config().secureDialogMessage()));

        initializeNameInput();
        initializePasswordInput();

        // Two placeholder rows are added so that updateWidgets, which runs after this method, has
        // rows 0 and 1 to replace.
        formPanel.add("", context.create().composite().simplePanel());
        formPanel.add("", context.create().composite().simplePanel());
        formContainer.setContent(formPanel);
        content.add(formContainer);

        errorMessageLabel.ensureDebugId(ERROR_MESSAGE_DEBUG_ID).setStylePrimaryName("cydevia-SignatureDialog-error");
        errorMessageLabel.setVisible(false);
        content.add(errorMessageLabel);

        container.setPanelBackground(SharedRpcAwarePanelBackground.White);
        container.setContent(content);
        dialog.setContent(container);
    }

    private void initializeNameInput() {
        nameInput.ensureDebugId(NAME_DEBUG_ID);
        nameInput.setAutocompleteOff();
        nameInput.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Enter advances only when a name has been typed.
                if (event != null && event.isKey().enter() && !nameInput.getValue().isEmpty()) {
                    handleNext();
                }
            }
        });
    }

    private void initializePasswordInput() {
        passwordInput.ensureDebugId(PASSWORD_DEBUG_ID);
        passwordInput.setAutocompleteOff();
        passwordInput.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Enter submits only when a password has been typed.
                if (event != null && event.isKey().enter() && !passwordInput.getValue().isEmpty()) {
                    handleSign();
                }
            }
        });
    }

    private void initializeButtons() {
        nextButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleNext();
            }
        });

        // Hidden at first; updateWidgets shows it on the password step.
        signButton.setVisible(false);
        signButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleSign();
            }
        });

        SharedButton cancelButton = dialog.addButton(context.localization().getString("definition.cancel"), true);
        cancelButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleCancel();
            }
        });
    }

    /**
     * firstPage chooses which step's widgets fill the two form rows; failed only controls the
     * error label.
     */
    private void updateWidgets(boolean firstPage, boolean failed) {
        errorMessageLabel.setVisible(failed);

        if(firstPage) {
            // The same nameInput widget is put back, so returning to this step after a failure
            // keeps the typed name.
            formPanel.replace(0, context.localization().getString("dialog.secure.userName"), nameInput);
            formPanel.replace(1, "", context.create().composite().simplePanel());
            nameInput.setFocus(true);
            nextButton.setVisible(true);
            signButton.setVisible(false);
        } else {
            // On the password step the name is frozen as a plain label showing the value typed so
            // far.
            formPanel.replace(0, context.localization().getString("dialog.secure.userName"), context.create().simple().label(nameInput.getValue()));
            formPanel.replace(1, context.localization().getString("dialog.secure.password"), passwordInput);
            passwordInput.setFocus(true);

            nextButton.setVisible(false);
            signButton.setVisible(true);
        }
    }

    private void handleNext() {
        updateWidgets(false, false);
    }

    private void handleSign() {
        // Hidden while the request runs so Sign cannot be pressed twice. It comes back after a
        // request error, or when the user reaches the password step again.
        signButton.setVisible(false);
        CredentialsCheck credentialsCheck = new CredentialsCheck(nameInput.getValue(), passwordInput.getValue());
        context.service().universalService().initialize(credentialsCheck, new RPCWidgetCallback<CredentialsCheck>(null, container, true) {
            @Override
            public void callback(CredentialsCheck credentialsCheck) {
                // The user may have closed the dialog while the request was pending, and the
                // result is then ignored.
                if (!dialog.isStillAttached()) {
                    return;
                }

                // A null errorMessage means the server accepted the credentials.
                if (credentialsCheck.errorMessage == null) {
                    // The dialog closes before signCallback runs.
                    dialog.close();
                    SecureActionsDialog.this.signCallback.run();
                } else {
                    errorMessageLabel.setLabel(credentialsCheck.errorMessage);
                    // Returns to the name step with the server's message visible.
                    updateWidgets(true, true);
                }
            }

            @Override
            public boolean handleError(Throwable caught) {
                // After a failed request the Sign button is restored so the user can retry, and
                // the default error handling then applies.
                signButton.setVisible(true);
                return super.handleError(caught);
            }
        });
    }

    /**
     * Shared by the Cancel button and the dialog's close handler; cancelCallback runs only when
     * one has been set.
     */
    private void handleCancel() {
        dialog.close();
        if (cancelCallback != null) {
            cancelCallback.run();
        }
    }
}
