/*
 * Offers a rich-text table action that lets the user pick a test parameter from a popup list and
 * insert it at the current selection. execute first requires the selection to start inside a table
 * cell, and shows a warning dialog otherwise. It then opens a popup holding only a loading entry
 * and sends the parameter names already used in the selection to the server in a LibraryRequest.
 * When the reply arrives it refills the popup with those names plus, if allowed, a create entry.
 * Closing the popup passes a chosen name to handleInsertParameter, which subclasses supply and may
 * carry out through handleInsertParameterInternal; a chosen create entry opens
 * CreateTestParameterForm instead.
 */
package com.cydevia.alm.shared.rt.contextactions.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.contextactions.AbstractElementAction;
import com.cydevia.alm.shared.rt.contextactions.ElementActionsProvider;
import com.cydevia.alm.shared.rt.contextactions.TestParameterCollector;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTestParameter;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedConfirmationDialog;
import com.cydevia.alm.shared.widget.input.SharedPopupList;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractAddTestParameterAction extends AbstractElementAction implements InsertParameterHandler {
    @NotNull
    private final UiContext context;
    @Nullable
    private final String projectId;
    @NotNull
    private final SharedWidget referenceWidget;
    /**
     * Replaced on every execution and read by the close handler and the RPC callback of that
     * execution.
     */
    private SharedPopupList<ParameterListItem> popupList;
    private ParameterListItem loadingItem;
    /**
     * Copied from the server reply; decides whether the popup gets a create entry ahead of the
     * parameter names.
     */
    private boolean canDefineParameters;

    public AbstractAddTestParameterAction(
            @NotNull final UiContext context,
            @Nullable final String projectId,
            @NotNull final SharedWidget referenceWidget
    ) {
        this.context = context;
        this.projectId = projectId;
        this.referenceWidget = referenceWidget;
    }

    @Override
    public @NotNull String getLabel() {
        return context.localization().getString("richtext.objectActions.table.addParameter");
    }

    @Override
    public boolean autoHideActionsOnExecute() {
        // Keeps the element actions visible while the popup is open; the popup's close handler
        // hides them itself.
        return false;
    }

    protected final void execute(
            @Nullable final HtmlRange selection,
            @NotNull final ElementActionsProvider.ElementActionContext actionContext
    ) {
        // A null selection also lands here, so the popup is never built without a range.
        if (!isValidSelection(selection)) {
            showInvalidSelectionWarning();
            return;
        }
        executeImpl(ObjectUtils.notNull(selection), actionContext);
    }

    private void showInvalidSelectionWarning() {
        // The message argument is empty and the confirm action does nothing; the visible text
        // comes from the HTML label set below.
        final SharedConfirmationDialog confirmationDialog = context.create().composite().confirmationDialog("",
                new Runnable() {
                    @Override
                    public void run() {

                    }
                });
        confirmationDialog.title(context.localization().getString("dialog.warning"));
        confirmationDialog.setContent(context.create().simple()
                .htmlLabel(context.localization().getString("richtext.toolbar.message.actionDenied")));

        confirmationDialog.show(referenceWidget);
    }

    private boolean isValidSelection(@Nullable HtmlRange selection) {
        if (selection == null) {
            return false;
        }

        // valid only when the selection starts inside a table cell
        final HtmlNodeSelectorTag tableData = new HtmlNodeSelectorTag(HtmlTag.td);
        // Only the start of the range is checked, so a range that ends outside the cell still
        // passes.
        if (selection.getStart().getContainer().findAncestor(tableData) != null) {
            return true;
        }
        return false;
    }

    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    private void executeImpl(
            @NotNull final HtmlRange selection,
            @NotNull final ElementActionsProvider.ElementActionContext actionContext
    ) {

        // A fresh popup is created for each execution; a reply for an older popup is dropped by
        // the isAttached check in fillTestParameters.
        popupList = (SharedPopupList<ParameterListItem>) context.create().input().popupList().ensureDebugId("parametersDropDown");
        popupList.setCloseHandler(new Runnable() {
            @Override
            public void run() {
                // Actions are hidden on every close, even when nothing was chosen. A chosen
                // loading entry is neither a parameter nor a create action, so it falls through
                // with no effect.
                actionContext.hideActions();
                ParameterListItem selectedItem = popupList.getSelectedItem();
                if (selectedItem == null) {
                    return;
                }
                if (selectedItem.isParameter()) {
                    handleInsertParameter(selectedItem.getParameterName());
                } else if (selectedItem.isCreateAction()) {
                    // The new form's handler forwards to this action, so a newly created name is
                    // inserted by the same path as a name picked from the list.
                    new CreateTestParameterForm(context, projectId, referenceWidget, new InsertParameterHandler() {
                        @Override
                        public void handleInsertParameter(@NotNull String parameterName) {
                            AbstractAddTestParameterAction.this.handleInsertParameter(parameterName);
                        }
                    }).showParameterDialog();
                }
            }
        });

        // Collects the parameter names already present in the selection; the server puts them into
        // the list even when the library lacks them.
        TestParameterCollector collector = new TestParameterCollector(selection);

        final List<String> usedParameters = collector.getParameters();
        fillTestParameters(usedParameters, actionContext.getActionButton());
    }

    @Nullable
    protected HtmlRange handleInsertParameterInternal(@Nullable HtmlRange selection, @NotNull final String parameterName) {
        if (!isValidSelection(selection)) {
            showInvalidSelectionWarning();
            return null;
        }
        return new RichTextTestParameter.InsertCommand(
                parameterName,
                ObjectUtils.notNull(selection),
                context
        ).execute();
    }

    private void fillTestParameters(@NotNull List<String> usedParameters, @NotNull final SharedButton referenceWidgetForPopupList) {
        loadingItem = ParameterListItem.loading(context);
        // The loading entry fills the popup until the server replies, so the user sees it open at
        // once.
        popupList.setItems(new StrictListImpl<ParameterListItem>(loadingItem).toImmutable());
        popupList.open(referenceWidgetForPopupList);
        context.service().universalService()
                .initialize(new LibraryRequest(projectId, usedParameters), new RPCCallback<LibraryRequest>() {
                    @Override
                    public void callback(LibraryRequest result) {
                        // If the popup was closed before the reply arrived, the result is
                        // discarded and the popup is not reopened.
                        if (!popupList.isAttached()) {
                            return;
                        }
                        canDefineParameters = result.canDefineParameters();
                        setParametersToMenu(result.getResult(), referenceWidgetForPopupList);
                    }
                });
    }

    private void setParametersToMenu(
            @NotNull final StrictList<String> parameterNames,
            @NotNull SharedButton referenceWidgetForPopupList
    ) {
        popupList.setItems(ParameterListItem.createItems(context, parameterNames, canDefineParameters));
        // Hiding and reopening at the same button shows the new items in place of the loading
        // entry; a closed popup stays closed.
        if (popupList.isOpened()) {
            popupList.hide();
            popupList.open(referenceWidgetForPopupList);
        }
    }
}
