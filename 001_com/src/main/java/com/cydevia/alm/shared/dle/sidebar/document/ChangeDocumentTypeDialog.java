/*
 * Dialog that lets a user choose a new type for a document, with the work split between the client
 * and the server through the universal service. The constructor builds the dialog shell and sends
 * this object to initialize. That method runs on the server and fills items with the project's
 * document-type options. Its callback copies items into this instance, builds the layout and loads
 * the combo. The OK button runs execute, which records the chosen id in selectedType and sends
 * this object to persist, where the server writes the type; on success the dialog closes and
 * refreshCallback runs. Only the non-transient fields travel between the two sides.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.EnumOption;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeDocumentTypeDialog implements CanBeInitializedOnServer, CanBePersistedOnServer {

    private static final long serialVersionUID = 1L;
    
    /**
     * Serialized so that the server-side initialize and persist can resolve the project and the
     * document.
     */
    private DocumentReference documentReference;
    /**
     * Id sent to the server by persist; null clears the document's type and is what the "not
     * selected" entry produces.
     */
    @Nullable
    private String selectedType;
    
    /**
     * Combo entries, computed on the server in initialize and copied back in the initialize
     * callback.
     */
    private ImmutableStrictList<SharedItemImpl> items;
    /**
     * The document's current type. It is left out of the offered options, and when it is set, a
     * "not selected" entry is put first.
     */
    private SharedItemImplWithId currentType;
    
    /**
     * Transient UI state exists only on the client instance; the copy returned by an RPC carries
     * none of it, which is why the callback copies result.items into this instance.
     */
    private transient UiContext context;
    private transient Runnable refreshCallback;
    private transient SharedDialog dialog;
    private transient SharedRpcAwarePanel rpcPanel;
    private transient SharedButton okButton;
    private transient SharedCombo<SharedItemImpl> combo;
    
    @SuppressWarnings("unused")
    public ChangeDocumentTypeDialog() {
        // For serialization only;
    }
    
    public ChangeDocumentTypeDialog(@NotNull DocumentReference documentReference, @Nullable SharedItemImplWithId currentType,
        @NotNull UiContext context, @NotNull Runnable refreshCallback) {
        this.documentReference = documentReference;
        this.currentType = currentType;
        this.context = context;
        this.refreshCallback = refreshCallback;
        // The dialog and the RPC panel are created before the request is sent so that the
        // callbacks and the error handler can use them.
        dialog = context.create().composite().dockLayoutDialog(430, 340, false);
        rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        // The click handler for OK is attached only in createLayout, after the data arrive, so
        // execute cannot run before the combo exists.
        okButton = dialog.addGreenButton(context.localization().getString("definition.ok"), false);
        dialog.addButton(context.localization().getString("definition.cancel"), true);
        // The returned ChangeDocumentTypeDialog is the server-initialized copy; only its items are
        // used.
        context.service().universalService().initialize(this, new RPCWidgetCallback<ChangeDocumentTypeDialog>(null, rpcPanel, true) {
            
            @Override
            public void callback(ChangeDocumentTypeDialog result) {
                items = result.items;
                createLayout();
                fillData();
            }
            
            @Override
            public boolean handleError(Throwable caught) {
                // Turns off the dialog's modality before the default error handling runs.
                dialog.setModal(false);
                return super.handleError(caught);
            }
            
        });
    }

    private void createLayout() {
        dialog.addStyleName("cydevia-changeDocumentType-dialog");
        dialog.title(getDialogTitle());
        dialog.setContent(rpcPanel);
        okButton.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                execute();
            }
        });
        
        SharedPanel mainPanel = context.create().composite().verticalPanel();
        
        SharedPanel panel = context.create().composite().horizontalPanel();
        SharedLabel label = context.create().simple().labelInline(getTypeLabel()).setStylePrimaryName("cydevia-dle-changeDocumentType-typeLabel");
        panel.add(label);
        
        combo = (SharedCombo<SharedItemImpl>) context.create().input().combo().setStylePrimaryName("cydevia-dle-changeDocumentType-typeSelector");
        panel.add(combo);
        mainPanel.add(panel);
        
        SharedLabel help = context.create().simple().htmlLabel(getHelpText()).setStylePrimaryName("cydevia-dle-changeDocumentType-help");
        mainPanel.add(help);
        
        rpcPanel.setContent(mainPanel);
    }

    private void fillData() {
        combo.setItems(items);
    }

    public void show(@Nullable SharedWidget referenceWidget) {
        // Modality is set each time the dialog is shown, and both error handlers turn it off
        // again.
        dialog.setModal(true);
        dialog.show(referenceWidget);
    }

    protected void execute() {
        // An entry without an id, i.e. the "not selected" entry, or no selection at all, maps to
        // null.
        SharedItemImpl item = combo.getSelectedItem();
        if (item instanceof SharedItemImplWithId) {
            selectedType = ((SharedItemImplWithId) item).getId();
        } else {
            selectedType = null;
        }
        // Sends this object with selectedType to the server; the dialog closes and the caller
        // refreshes only after the persist succeeds.
        context.service().universalService().persist(this, new RPCExtendedCallback<ChangeDocumentTypeDialog>(null, rpcPanel, true) {
            
            @Override
            public void callback(ChangeDocumentTypeDialog result) {
                dialog.close();
                refreshCallback.run();
            }
            
            @Override
            public boolean handleError(Throwable caught) {
                dialog.setModal(false);
                return super.handleError(caught);
            }
            
        });
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // The scope is limited to the document's project, so the options come from that project's
        // configuration.
        Scope scope = transaction.context().createScope().project(documentReference.projectId());
        ImmutableStrictList<EnumOption> types = transaction.getConfiguration(scope).enumeration().getAllOptions("documents/document-type");
        StrictListImpl<SharedItemImpl> result = new StrictListImpl<>();
        // "Not selected" is offered only when the document currently has a type; it has no id, so
        // execute turns it into null.
        if (currentType != null) {
            result.add(new SharedItemImpl(transaction.context().localization().getString("definition.notSelected")));
        }
        for (EnumOption type : types) {
            // Skips the current type so that only alternatives are listed, e.g. current B with
            // options A, B and C gives [not selected, A, C].
            if (currentType != null && type.getId().equals(currentType.getId())) {
                continue;
            }
            // A missing label is replaced by a non-null string through StringUtils.getNotNull, and
            // the option's icon is carried over.
            SharedItemImplWithId item = new SharedItemImplWithId(type.getId(), StringUtils.getNotNull(type.getLabel()));
            item.setIcon(type.getIcon());
            result.add(item);
        }
        items = result.toImmutable();
    }
    
    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        // Resolves the document's current version in this write transaction and takes an updatable
        // view of it.
        InternalUpdatableDocument document = (InternalUpdatableDocument) 
                documentReference.getCurrent(transaction).getUpdatable(transaction);
        // A null selectedType clears the document's type.
        document.setType(selectedType);
    }

    @NotNull
    private String getDialogTitle() {
        return context.localization().getString("dialog.changeDocumentType.changeDocumentType");
    }
    
    @NotNull
    private String getTypeLabel() {
        return context.localization().getFieldLabel("Module", "type") + 
            context.localization().getString("definition.colon");
    }

    @NotNull
    private String getHelpText() {
        return context.localization().getString("dialog.changeDocumentType.changeDocumentHelp");
    }

}
