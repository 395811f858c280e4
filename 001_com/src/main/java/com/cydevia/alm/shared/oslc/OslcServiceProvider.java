/*
 * Loads an OSLC service provider through OAuthHelper and keeps its services as a list of
 * OslcService values. convertToClientType walks each service and turns its creation and selection
 * dialogs into OslcDialog objects via dialogToOslcDialog. initialize always asks for the
 * authorization popup and passes failures to JSErrorDialog. On success it stores the loaded list
 * before notifying the caller with null.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.oslc.model.OslcDialog;
import com.cydevia.alm.shared.oslc.model.OslcService;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.internal.JSErrorDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Dialog;
import org.eclipse.lyo.oslc4j.core.model.Service;
import org.eclipse.lyo.oslc4j.core.model.ServiceProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcServiceProvider extends AbstractOAuthResource<List<OslcService>> {

    private static final long serialVersionUID = 1;

    @SuppressWarnings("unused")
    private OslcServiceProvider() {
    }

    public OslcServiceProvider(@NotNull String uri) {
        super(uri);
    }

    @Override
    @GwtIncompatible
    @NotNull
    protected Class<? extends AbstractResource> getServerSideType() {
        return ServiceProvider.class;
    }

    @Override
    @GwtIncompatible
    @Nullable
    protected List<OslcService> convertToClientType(@Nullable AbstractResource result) {
        if (result != null) {
            List<OslcService> oslcServices = new ArrayList<>();
            if (result instanceof ServiceProvider) {
                ServiceProvider serviceProvider = (ServiceProvider) result;
                for (Service service : serviceProvider.getServices()) {
                    OslcService oslcService = new OslcService(service.getDomain().toASCIIString(), new ArrayList<OslcDialog>(), new ArrayList<OslcDialog>());
                    for (Dialog dialog : service.getCreationDialogs()) {
                        oslcService.getCreationDialogs().add(dialogToOslcDialog(service, dialog, true));
                    }
                    for (Dialog dialog : service.getSelectionDialogs()) {
                        oslcService.getSelectionDialogs().add(dialogToOslcDialog(service, dialog, false));
                    }
                    oslcServices.add(oslcService);
                }
                return oslcServices;
            } else {
                throw new IllegalArgumentException("Instance of ServiceProvider resource expected.");
            }
        }
        return null;
    }

    @GwtIncompatible
    @NotNull
    private OslcDialog dialogToOslcDialog(@NotNull Service service, @NotNull Dialog dialog, boolean isCreationDialog) {
        StrictList<String> resourceTypes = new StrictListImpl<>();
        if (dialog.getResourceTypes() != null) {
            for (URI uri : dialog.getResourceTypes()) {
                resourceTypes.add(uri.toASCIIString());
            }
        }
        return new OslcDialog(service.getDomain().toASCIIString(),
                dialog.getDialog().toASCIIString(),
                dialog.getHintHeight(),
                dialog.getHintWidth(),
                dialog.getLabel(),
                dialog.getTitle(),
                isCreationDialog,
                resourceTypes
        );
    }

    /**
     * The caller's callback runs only on success. On failure, handleError returns true after
     * passing the error to the dialog, and the callback is not called here.
     */
    public void initialize(@NotNull UiContext context, @NotNull final ICallback<Void> callback) {
        OAuthHelper.initialize(context, this, true, new RPCCallback<OslcServiceProvider>() {
            @Override
            public boolean handleError(Throwable caught) {
                JSErrorDialog.getInstance().handleError(caught, false);
                return true;
            }

            @Override
            public void callback(OslcServiceProvider result) {
                // The service list is read from the returned provider object and stored on this
                // instance before the caller is notified.
                resource = result.getResource();
                callback.callback(null);
            }
        });
    }
}
