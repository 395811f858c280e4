/*
 * Dialog page that branches a document: a BranchDocumentDelegate builds the form, and on OK the
 * page validates, checks that no page with the target name exists in the target project, asks the
 * modules service to branch, and navigates to the new document. Each step is asynchronous, so each
 * one starts inside the previous step's callback. The delegate and the RPC-aware container are
 * shared by these steps, and the OK button stays disabled until the delegate returns usable
 * content.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.js.internal.rmw.BranchDocumentDelegate;
import com.cydevia.alm.tracker.web.js.internal.rmw.LazyProjects;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.BranchModuleParameters;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class BranchDocumentDialogPage extends AbstractDialogPage {
    private HTMLRPCAwareContainer rpcAwareContainer;
    private BranchModuleParameters parameters;
    private String actualRevision;

    private BranchDocumentDelegate delegate;

    private WikiDataServiceAsync wikiDataService = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    private ModulesDataServiceAsync modulesDataService = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));

    public BranchDocumentDialogPage(BranchModuleParameters parameters, @NotNull String actualRevision) {
        this.rpcAwareContainer = new HTMLRPCAwareContainer();
        this.parameters = parameters;
        this.actualRevision = actualRevision;
        // Must run after the fields are set, because initialize passes parameters and
        // actualRevision to the delegate.
        initialize();
    }

    private void initialize() {
        // Disabled first so that OK cannot be pressed before the delegate has built its content;
        // the callback enables it again only on success.
        okButton.setDisabled(true);

        LazyProjects lazyProjects = new LazyProjects(UiContextFactory.getInstance(), false);

        delegate = new BranchDocumentDelegate(rpcAwareContainer, parameters, lazyProjects, actualRevision);
        delegate.initialize(new RPCWidgetCallback<HTMLJsWidget>(null, rpcAwareContainer, false) {
            @Override
            public void callback(HTMLJsWidget result) {
                // A null widget, or a delegate that cannot create documents, shows error content
                // instead and leaves OK disabled.
                if (result == null || !delegate.canCreateDocuments()) {
                    rpcAwareContainer.setHTMLContent(delegate.createErrorContent());
                } else {
                    rpcAwareContainer.setContent(result);
                    okButton.setDisabled(false);
                }
            }
        });
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return rpcAwareContainer;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                handleOk();
            }
        };
    }

    /**
     * Chains validation, the name check and branching, so each later step begins only from the
     * previous step's callback.
     */
    private void handleOk() {

        delegate.validate(new RPCCallback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                // A false result ends the OK handling here, without any message from this class.
                if (!success) {
                    return;
                }

                // The target project and name are passed with a null second argument; if a page
                // with that name exists, a localized alert is shown and branching is not
                // attempted.
                wikiDataService.pageExist(parameters.targetProjectId, null, parameters.targetName, new RPCWidgetCallback<Boolean>(null, rpcAwareContainer, false) {
                    @Override
                    public void callback(Boolean result) {
                        if (result) {
                            JSSharedUtil.alert(Localization.getString("dialog.reuseModule.message.moduleAlreadyExistsMulti", parameters.targetName));
                        } else {
                            execute2();
                        }
                    }

                });

            }
        });
    }

    private void execute2() {
        modulesDataService.branchModule(parameters, new RPCWidgetCallback<ModulesDuplicationResult>(null, rpcAwareContainer, false) {
            @Override
            public void callback(ModulesDuplicationResult result) {
                // Errors are handed to the delegate, and the dialog stays open.
                if (result.hasErrors()) {
                    delegate.showErrors(result.errors);
                    return;
                }

                // Only the first returned module is used to build the navigation target.
                JSModule module = result.modules.get(0);

                // Closes the dialog before navigating, but only when a close callback has been
                // set.
                if (closeCallBack != null) {
                    closeCallBack.callBack();
                }

                // The link points outside any baseline to the new module's project, space and
                // name; it is encoded as an anchor and then decoded before navigation.
                PortalLink link = ClientUiContext.getInstance().createPortalLink().outsideOfBaseline().project(module.projectId).document(module.spaceId, module.name);
                String portalLink = link.toEncodedAnchor();
                NavigationControler.getInstance().navigate(JSContext.decodeURI(portalLink));
            }
        });
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.branchDocument");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/duplicate_module.gif";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    @Override
    protected boolean hasTitle() {
        return false;
    }

    @Override
    public void render(IHTMLJsBuilder buffer) {
        super.render(buffer);

        // Defers focusing the delegate by 100 ms after rendering; the null check keeps the
        // callback from failing when no delegate exists.
        JSContext.setJSTimeout(new IJSCallback() {
            @Override
            public void callBack() {
                if (delegate != null) {
                    delegate.focus();
                }
            }

        }, 100);
    }
}
