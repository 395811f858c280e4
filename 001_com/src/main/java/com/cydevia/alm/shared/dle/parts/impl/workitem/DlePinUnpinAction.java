/*
 * Shows a dialog that either sets one chosen revision on every selected work item or clears it,
 * and applies the change through the model's command stack. The constructor turns the given parts
 * into node references and object ids and works out the revision they share. `execute()` builds
 * the widgets, sets the starting state and opens the dialog. On OK, the pin choice first checks
 * the entered number locally and then on the server through an async RPC before calling
 * `handleOk(revision)`, while unpin calls `handleOk(null)` directly. `handleOk` resolves the
 * references back to parts, returns early when nothing changes, runs a `Command` that sets the
 * revision, then shows a warning. The dialog, the `closed` flag, the error label and the optional
 * revision picker are instance state shared between these callbacks.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSRevisionPicker;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.IconAction;
import com.cydevia.alm.ui.client.widgets.CydeviaTextBox;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.portal.js.editors.richtext.modulehome.Action;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DlePinUnpinAction implements Action {

    /**
     * One group name for both radio buttons, so selecting one clears the other.
     */
    private static final String PINNED_WORK_ITEM_GROUP = "pinnedWorkItemGroup";
    private final DleModel model;
    /**
     * Node references rather than parts; they are resolved to parts when the change is applied.
     */
    private final ImmutableStrictList<HtmlNodeReference<HtmlElement, DleEventContext>> elementReferences;
    /**
     * Kept in the same order as `elementReferences`; used for the dialog title, the server-side
     * revision check and the picker search.
     */
    private final ImmutableStrictList<JSObjectId> workItemIds;
    /**
     * Revision shared by all items, or null if they differ or none has one; it fills the text box
     * and is replaced by the applied revision after a change.
     */
    private String initialRevision;
    /**
     * True only for exactly one item that has no revision yet; the dialog then shows just a label
     * and the text box, with no pin/unpin choice.
     */
    private boolean pinOnly;
    private final String projectId;
    private RpcAwarePanel rpcPanel;
    private RadioButton unpin;
    private RadioButton pin;
    private CydeviaTextBox textBox;
    private EasyDialog.Dialog dialog;
    /**
     * Set by the dialog's close callback and reset in `execute`; a late RPC reply checks it and
     * returns without doing anything once the dialog is gone.
     */
    private boolean closed;
    /**
     * Most recent validation message; it is removed before each new check.
     */
    private Label errorLabel;
    private JSRevisionPicker picker;
    private IconAction icon;

    public DlePinUnpinAction(@Nullable ImmutableStrictList<WorkItemPart> workItems, @NotNull DleModel model, @NotNull DleEventContext context) {
        // A null list becomes empty, so both loops run zero times and `isEnabled` returns false.
        workItems = workItems == null ? new ImmutableStrictList<WorkItemPart>() : workItems;

        this.model = model;
        projectId = model.getDocumentReference().projectId();
        // Example: one item with revision "42" gives false, so both pin and unpin are offered; two
        // items always give false.
        pinOnly = workItems.size() == 1 && workItems.get(0).getIdHandler().getRevision() == null;

        StrictListImpl<HtmlNodeReference<HtmlElement, DleEventContext>> elementReferencesTemp = new StrictListImpl<HtmlNodeReference<HtmlElement, DleEventContext>>();
        StrictListImpl<JSObjectId> workItemIdsTemp = new StrictListImpl<JSObjectId>();
        for (WorkItemPart workItem : workItems) {
            elementReferencesTemp.add(context.getNodeReference(workItem.getElement()));
            workItemIdsTemp.add(workItem.getIdHandler().getObjectId());
        }
        this.elementReferences = elementReferencesTemp.toImmutable();
        this.workItemIds = workItemIdsTemp.toImmutable();
        // Example: revisions "7" and "7" give "7"; "7" and null give null, which leaves the text
        // box empty.
        this.initialRevision = findInitialRevision(workItems);
    }

    @NotNull
    public String getItemLabel(@NotNull UiContext context) {
        if (pinOnly) {
            return context.localization().getString("richtext.typeicon.freezeItem"); //NOSONAR, localization string never changes
        } else {
            return context.localization().getString("richtext.typeicon.freezeUnfreezeItem"); //NOSONAR, localization string never changes
        }
    }

    @NotNull
    public String getItemTooltip(@NotNull UiContext context) {
        if (pinOnly) {
            return context.localization().getString("richtext.typeicon.freezeItemTooltip"); //NOSONAR, localization string never changes
        } else {
            return context.localization().getString("richtext.typeicon.freezeUnfreezeItemTooltip"); //NOSONAR, localization string never changes
        }
    }

    @Override
    public void execute() {
        // Reset because the same action object can run again after an earlier dialog was closed.
        closed = false;
        // Must come before `selectInitalState`, which sets values on the widgets created here.
        createPanel();
        selectInitalState();
        String title;

        if (elementReferences.size() > 1) {
            title = Localization.getString("dialog.freezeUnfreeze.items.title");//NOSONAR, localization string never changes
        } else {
            JSObjectId id = getFirstWIid();
            String idString = id.toNormalizedString(projectId);
            title = pinOnly ? Localization.getString("dialog.freezeUnfreeze.freeze.title", idString) : Localization.getString("dialog.freezeUnfreeze.item.title", idString); //NOSONAR, localization string never changes
        }

        // OK does not close the dialog by itself; `handleOk` closes it once a change is applied or
        // found unnecessary, so on a validation error the dialog stays open.
        dialog = EasyDialog.custom().title(title).widget(rpcPanel) //
                .buttonGreen(Localization.getString("dialog.freezeUnfreeze.button.ok.label"), Localization.getString("dialog.freezeUnfreeze.button.ok.tooltip"), new IJSCallback() { //$NON-NLS-1$ //NOSONAR,localization never changes
                    @Override
                    public void callBack() {
                        handleOk();
                    }
                }, false) //
                .button(Localization.getString("dialog.freezeUnfreeze.button.cancel.label"), Localization.getString("dialog.freezeUnfreeze.button.cancel.tooltip"), null, true) //$NON-NLS-1$//NOSONAR,localization never changes
                .onClose(new IJSCallback() {
                    @Override
                    public void callBack() {
                        // Also removes any open picker from the top-level window so it is not left
                        // registered after the dialog goes.
                        closed = true;
                        if (picker != null) {
                            JWindow.getTopLevelWindow().unRegisterChild(picker);
                        }
                    }
                }).show();
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when the page is editable, branching is allowed and at least one item was
        // given.
        if (model.getPermissions().isPageEditable() && model.getPermissions().canBranchDocuments() && !elementReferences.isEmpty()) {
            return true;
        }
        return false;
    }

    protected void createWidgets() {
        pin = new RadioButton(PINNED_WORK_ITEM_GROUP, Localization.getString("dialog.freezeUnfreeze.freezeAtRevision")); //$NON-NLS-1$ //NOSONAR,localization never changes
        unpin = new RadioButton(PINNED_WORK_ITEM_GROUP, Localization.getString("dialog.freezeUnfreeze.unfreeze")); //$NON-NLS-1$ //NOSONAR,localization never changes
        pin.setStylePrimaryName("cydevia-PinUnpinDialog-radioButton-pin");
        unpin.setStylePrimaryName("cydevia-PinUnpinDialog-radioButton-unpin");
        textBox = new CydeviaTextBox();
        textBox.setStylePrimaryName("cydevia-PinUnpinDialog-textBox");

        // The picker icon exists only for a single item; every later use checks `icon` for null.
        if (elementReferences.size() == 1) {
            icon = new IconAction("/cydevia/ria/images/actions/select_revision.gif");
            icon.setStylePrimaryName("cydevia-PinUnpinDialog-pickerIcon");
            icon.setTitle(Localization.getString("form.revisionPicker.tooltip"));////NOSONAR,localization never changes
        }

        rpcPanel = new RpcAwarePanel();
    }

    protected void createPanel() {
        createWidgets();
        Panel panel = new VerticalPanel();

        // In this mode the `pin` radio is created but never placed; `selectInitalState` still
        // selects it, so OK always takes the validation path.
        if (pinOnly) {
            HorizontalPanel pinToSpecificPanel = new HorizontalPanel();
            Label label = new Label(Localization.getString("dialog.freezeUnfreeze.freezeAtRevision")); //NOSONAR,localization never changes
            pinToSpecificPanel.add(label);
            pinToSpecificPanel.setCellVerticalAlignment(label, HasVerticalAlignment.ALIGN_MIDDLE);
            pinToSpecificPanel.add(textBox);
            pinToSpecificPanel.setCellVerticalAlignment(textBox, HasVerticalAlignment.ALIGN_MIDDLE);
            if (icon != null) {
                pinToSpecificPanel.add(icon);
                pinToSpecificPanel.setCellVerticalAlignment(icon, HasVerticalAlignment.ALIGN_MIDDLE);
            }
            panel = pinToSpecificPanel;
            panel.setHeight("50px");
        } else {
            HorizontalPanel pinToSpecificPanel = new HorizontalPanel();
            pinToSpecificPanel.add(pin);
            pinToSpecificPanel.add(textBox);
            if (icon != null) {
                pinToSpecificPanel.add(icon);
                pinToSpecificPanel.setCellVerticalAlignment(icon, HasVerticalAlignment.ALIGN_MIDDLE);
            }
            panel.add(pinToSpecificPanel);
            panel.add(unpin);
        }

        rpcPanel.setWidget(panel);
        addHandlers();
    }

    private boolean isModificationRequired(String revision, ImmutableStrictList<WorkItemPart> workItems) {
        // Returns true at the first item whose revision differs from the target. Example: target
        // null with items "5" and null returns true at the first item. An empty list returns
        // false.
        for (WorkItemPart workItem : workItems) {
            if (!JSSharedUtil.areStringsEqual(revision, workItem.getIdHandler().getRevision())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private String findInitialRevision(@NotNull ImmutableStrictList<WorkItemPart> workItems) {
        boolean isFirst = true;

        String commonRevision = null;
        // The first item seeds `commonRevision`, and any later mismatch returns null at once; an
        // empty list returns null.
        for (WorkItemPart workItem : workItems) {
            String revision = workItem.getIdHandler().getRevision();
            if (!isFirst && !JSSharedUtil.areStringsEqual(commonRevision, revision)) {
                return null;
            }
            commonRevision = revision;
            isFirst = false;
        }
        return commonRevision;
    }

    protected void selectInitalState() {
        // Pin starts selected in both modes, so the text box and icon start enabled.
        pin.setValue(true);
        if (initialRevision != null) {
            textBox.setValue(initialRevision);
        }

        textBox.setEnabled(true);
        if (icon != null) {
            icon.setEnabled(true);
        }

        focusLater();
    }

    protected void focusLater() {
        // Focus is deferred to a timer, which fires after the current event handling, so it runs
        // after `execute` has shown the dialog.
        new CydeviaTimer() {
            @Override
            public void run() {
                textBox.setFocus(true);
            }
        }.schedule(1);
    }

    protected void addHandlers() {
        ValueChangeHandler<Boolean> changeHandler = new ValueChangeHandler<Boolean>() {
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event) {
                updateState();
            }
        };
        unpin.addValueChangeHandler(changeHandler);
        pin.addValueChangeHandler(changeHandler);

        // Key-up also calls `updateState`, so changing the radio buttons from the keyboard enables
        // or disables the text box as well.
        KeyUpHandler keyUpHandler = new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                updateState();
            }
        };

        unpin.addKeyUpHandler(keyUpHandler);
        pin.addKeyUpHandler(keyUpHandler);

        if (icon != null) {
            icon.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    showPicker();
                }
            });
        }
    }

    protected void updateState() {
        // Selecting unpin makes this false, which disables the text box and icon; selecting pin
        // again re-enables them and focuses the text box.
        boolean selected = pin.getValue();
        textBox.setEnabled(selected);

        if (icon != null) {
            icon.setEnabled(selected);
        }

        if (selected) {
            textBox.setFocus(true);
        }
    }

    protected void handleOk() {
        // Pin goes through the async check, and that ends in `handleOk(revision)`; unpin passes
        // null, which clears the revision on each part.
        if (pin.getValue()) {
            validateEnteredRevision();
        } else {
            handleOk(null);
        }
    }

    @NotNull
    private ImmutableStrictList<WorkItemPart> getWorkItems(@NotNull DleEventContext context) {
        StrictListImpl<WorkItemPart> workItems = new StrictListImpl<WorkItemPart>();
        for (HtmlNodeReference<HtmlElement, DleEventContext> elementReference : elementReferences) {
            DlePart part = context.getParts().getPartFor(elementReference.get(context));
            if (!(part instanceof WorkItemPart)) {
                throw new IllegalStateException("Unexpected type of rich text part for " + elementReference);
            }
            workItems.add((WorkItemPart) part);
        }
        return workItems.toImmutable();
    }

    protected void handleOk(final String revision) {
        // References are resolved only inside this context callback, so the parts reflect the
        // document as it is when the change is applied.
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                ImmutableStrictList<WorkItemPart> workItems = getWorkItems(context);

                // If every item already has the target revision, the dialog closes without a
                // command and without a warning.
                if (!isModificationRequired(revision, workItems)) {
                    dialog.close();
                    return;
                }

                model.getCommandStack().executeCommand(new Command(revision, workItems));

                // Remembers the applied revision so a later `execute` prefills it.
                initialRevision = revision;
                dialog.close();
                if (!elementReferences.isEmpty()) {
                    showWarning();
                }
            }
        });

    }

    private void showWarning() {
        // Follows every applied change; the OK callback of the warning does nothing.
        ConfirmDialog.warning(Localization.getString("dialog.freezeUnfreeze.warning.title"), Localization.getString("dialog.freezeUnfreeze.warning.message"), //NOSONAR,localization never changes
                Localization.getString("dialog.freezeUnfreeze.button.ok.label"), "FreezeUnfreezeWarning", new IJSCallback() {//NOSONAR,localization never changes
                    @Override
                    public void callBack() {
                        //OK clicked, nothing to do.
                    }
                });
    }

    /**
     * `prepare` registers each part for change and always returns true; `execute` then sets the
     * same revision on every part, where null clears it.
     */
    private class Command implements CommonCommand {

        @Nullable
        private final String revision;
        private final ImmutableStrictList<WorkItemPart> workItems;

        public Command(@Nullable String revision, @NotNull ImmutableStrictList<WorkItemPart> workItems) {
            super();
            this.revision = revision;
            this.workItems = workItems;
        }

        @Override
        public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
            for (WorkItemPart workItem : workItems) {
                transaction.partForChange(workItem);
            }
            return true;
        }

        @Override
        public void execute(@NotNull CommonCommandTransaction transaction) {
            for (WorkItemPart workItem : workItems) {
                workItem.setRevision(revision);
            }
        }
    }

    protected void validateEnteredRevision() {
        // Removes the previous message so at most one error label is in the dialog.
        if (errorLabel != null) {
            dialog.removeWidget(errorLabel);
        }

        final String revision = textBox.getValue();
        // Example: "" fails here and "12a" fails the parse below; "120" passes both and goes to
        // the server check with all item ids.
        if (JSSharedUtil.isEmptyString(revision)) {
            showValidationError(Localization.getString("dialog.freezeUnfreeze.errorEmptyRevision"));
            return;
        }

        Long revisionLong = JSSharedUtil.tryParseLong(revision);
        if (revisionLong == null) {
            showValidationError(Localization.getString("dialog.freezeUnfreeze.errorInvalidRevision"));//NOSONAR,localization never changes
            return;
        }
        ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
        // The server returns null when the revision is acceptable for all items, otherwise a
        // message that is shown as the error.
        service.validateWorkItemRevision(workItemIds.toArrayList(), revisionLong, new RPCWidgetCallback<String>(null, rpcPanel, false) {
            @Override
            public void callback(String result) {
                // Ignores a reply that arrives after the dialog was closed.
                if (closed) {
                    return;
                }

                if (result != null) {
                    showValidationError(result);
                } else {
                    handleOk(revision);
                }
            }
        });
    }

    @NotNull
    private JSObjectId getFirstWIid() {
        return workItemIds.get(0);
    }

    protected void showValidationError(String message) {
        // The second argument turns on word wrap for long messages.
        errorLabel = new Label(message, true);
        errorLabel.setStylePrimaryName("cydevia-PinUnpinDialog-error");
        dialog.widget(errorLabel);
        textBox.setFocus(true);
    }

    private void showPicker() {
        // The dialog stays non-modal while the picker is open; both listener callbacks make it
        // modal again.
        dialog.setModal(false);
        picker = new JSRevisionPicker(true, false, false);
        JWindow.getTopLevelWindow().registerChild(picker);
        // The picker search is narrowed to the item only when there is exactly one id.
        if (workItemIds.size() == 1) {
            picker.setWIUriForSearch(JSWorkItem.getSubteraURI(getFirstWIid()));
        }
        picker.addListener(new JSRevisionPicker.Listener() {
            @Override
            public void revisionClicked(JSRevision revision) {
                dialog.setModal(true);
                // Picking a revision fills the text box and submits at once, through the same
                // validation as the OK button.
                textBox.setValue(revision.getName());
                handleOk();
            }

            @Override
            public void dialogClosed() {
                dialog.setModal(true);
            }
        });

        picker.show();
    }

}
