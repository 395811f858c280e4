/*
 * Builds a row of two menu buttons for one OSLC service provider: one picks an existing item and
 * one creates a new one, and each opens a provider dialog through the caller's popup callback. The
 * constructor returns an empty panel at once and fills it when the provider's services arrive
 * asynchronously. It adds either the two buttons or, when no services come back, a red error
 * label, and then calls initCallback in both cases. Dialogs are kept only when their resource
 * types pass the optional allowedOslcTypes filter.
 */
package com.cydevia.alm.shared.oslc;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.oslc.model.OslcDialog;
import com.cydevia.alm.shared.oslc.model.OslcService;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelectExistingOrNewItemsWidget {

    public static final String SELECT_ITEM_WIDGET_DEBUG_ID = "SelectExistingOrNewItemsWidget.create.widget.debug.id";
    public static final String CREATE_ITEM_WIDGET_DEBUG_ID = "SelectExistingOrNewItemsWidget.select.widget.debug.id";
    @NotNull
    private UiContext context;
    @NotNull
    private SharedWidget<SharedPanel> content;
    @NotNull
    private ICallback<OslcDialog> openPopupCallback;
    /**
     * Null means no filtering, so every dialog is offered.
     */
    @Nullable
    private StrictList<String> allowedOslcTypes;

    public SelectExistingOrNewItemsWidget(@NotNull UiContext context, @NotNull ServiceProviderConfiguration providerConfig,
            @Nullable StrictList<String> allowedOslcTypes, @NotNull ICallback<OslcDialog> popupCallback,
            @NotNull ICallback<Void> initCallback) {
        this.context = context;
        this.openPopupCallback = popupCallback;
        this.allowedOslcTypes = allowedOslcTypes;
        final SharedPanel horizontalPanel = context.create().composite().horizontalPanel().setStyleProperty("width", "100%");
        content = horizontalPanel;

        final String servicesUri = providerConfig.getServicesUri();
        final OslcServiceProvider serviceProvider = new OslcServiceProvider(servicesUri);
        serviceProvider.initialize(context, new ICallback<Void>() {
                                       @Override
                                       public void callback(Void arg) {
                                           List<OslcService> retrievedServices = serviceProvider.getResource();
                                           // An empty service list is treated like null and shows
                                           // the error naming the services URI.
                                           if (retrievedServices != null && retrievedServices.size() > 0) {
                                               initWidgets(horizontalPanel, retrievedServices);
                                           } else {
                                               horizontalPanel.add(context.create().simple()
                                                       .label(context.localization().getString("oslc.dialog.errorNoDialogsRetrieved", servicesUri))
                                                       .setStyleProperty("color", "red"));
                                           }

                                           initCallback.callback(null);
                                       }
                                   });

    }

    /**
     * Gathers the selection and creation dialogs of all services into two lists, kept in service
     * order, then adds the select button before the create button. A button with no dialogs is
     * still shown, disabled, with a title explaining why.
     */
    private void initWidgets(@NotNull SharedPanel horizontalPanel,
            @NotNull List<OslcService> services) {

        //create widgets
        List<OslcDialog> selectionDialogs = new ArrayList<>();
        List<OslcDialog> creationDialogs = new ArrayList<>();
        for (OslcService oslcService : services) {

            for (OslcDialog selectionDialog : oslcService.getSelectionDialogs()) {
                if (isResourceTypesAllowed(selectionDialog.getResourceTypes())) {
                    selectionDialogs.add(selectionDialog);
                }
            }

            for (OslcDialog creationDialog : oslcService.getCreationDialogs()) {
                if (isResourceTypesAllowed(creationDialog.getResourceTypes())) {
                    creationDialogs.add(creationDialog);
                }
            }
        }

        SharedWidget<?> selectionWidget = createWidget(selectionDialogs, context.localization().getString("oslc.dialog.selectExistingItem"));
        selectionWidget.ensureDebugId(SELECT_ITEM_WIDGET_DEBUG_ID);
        horizontalPanel.add(selectionWidget);
        if (selectionDialogs.isEmpty()) {
            selectionWidget.setTitle(context.localization().getString("oslc.dialog.noSelectionDialogs"));
        }

        SharedWidget<?> creationWidget = createWidget(creationDialogs, context.localization().getString("oslc.dialog.createNewItem"));
        creationWidget.ensureDebugId(CREATE_ITEM_WIDGET_DEBUG_ID);
        horizontalPanel.add(creationWidget);
        if (creationDialogs.isEmpty()) {
            creationWidget.setTitle(context.localization().getString("oslc.dialog.noCreationDialogs"));
        }

    }

    /**
     * A dialog passes when there is no filter, when it declares no resource types, or when at
     * least one of its types is in the allowed list. For example, with allowed types A and B, a
     * dialog typed C and B passes on B, while one typed only C is rejected.
     */
    private boolean isResourceTypesAllowed(@NotNull StrictList<String> resourceTypes) {
        if (allowedOslcTypes == null || resourceTypes.isEmpty()) {
            return true;

        }
        for (String resourceType : resourceTypes) {
            if (ObjectUtils.notNull(allowedOslcTypes).contains(resourceType)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Exactly one dialog gives a plain button that opens it on click. Any other count, zero
     * included, gives an arrow menu with one item per dialog, and the button is disabled when
     * there are none.
     */
    @NotNull
    private SharedWidget<?> createWidget(@NotNull final List<OslcDialog> dialogs, @NotNull String promptString) {

        SharedMenuButton button = context.create().button().menuButton().setLabel(promptString);
        button.setStylePrimaryName("cydevia-oslc-menuButton");
        button.setEnabled(dialogs.size() > 0);

        if (dialogs.size() == 1) {
            final OslcDialog dialog = dialogs.get(0);
            button.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    openDialog(dialog);
                }
            });
        } else {
            button.withArrow().addStyleNameForPopupWindow("cydevia-oslc-menuButtonInDialog");
            initMenuButtonItems(dialogs, button);
        }

        return button;
    }

    private void initMenuButtonItems(@NotNull List<OslcDialog> dialogs, @NotNull SharedMenuButton button) {
        for (final OslcDialog oslcDialog : dialogs) {
            button.addMenuItem(context.create().button().menuItem(getLabel(oslcDialog)).setSelectionHandler(new Runnable() {

                @Override
                public void run() {
                    openDialog(oslcDialog);

                }
            }));
        }
    }

    @NotNull
    private String getLabel(@NotNull OslcDialog oslcDialog) {
        // Falls back to the dialog URL when there is no title, so each menu item still has a
        // label.
        String title = oslcDialog.getTitle();
        return title != null ? title : oslcDialog.getDialogURL();
    }

    /**
     * Every button and menu item path ends here, handing the chosen dialog to the caller instead
     * of opening it in this widget.
     */
    private void openDialog(@NotNull OslcDialog oslcDialog) {
        openPopupCallback.callback(oslcDialog);

    }

    @NotNull
    public SharedWidget<SharedPanel> getContent() {
        return content;
    }
}
