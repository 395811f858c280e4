/*
 * Runs the reuse-document dialog. On construction it loads the source module, copies its origin,
 * title and target location into the reuse details, and lets a ReuseDocumentDelegate build the
 * form. OK stays disabled until that content is ready and documents can be created. Pressing OK
 * validates through the delegate, checks that the target page name is free, and only then runs the
 * duplication; each failure re-enables the buttons. On success the new module's scope goes to the
 * caller's callback, and a second dialog may list custom fields that were converted or not copied.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.rmw.LazyProjects;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseDocumentDelegate;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;

public class ReuseDocumentDialogPage extends AbstractDialogPage {

    /**
     * One container holds errors and the delegate's form, and every RPC callback on this page is
     * bound to it.
     */
    private HTMLRPCAwareContainer               rpcAwareContainer           = new HTMLRPCAwareContainer();
    private final ReuseModuleDetails            reuseDetails;
    private final IReuseDocumentCallback        callback;
    /**
     * The delegate owns the form and performs validation and execution. It is created in the
     * constructor before the module load starts, so every later callback can use it.
     */
    private ReuseDocumentDelegate               delegate;
    private WikiDataServiceAsync                wikiDataService             = (WikiDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    private final ModulesDataServiceAsync       modulesDataService          = (ModulesDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));

    public ReuseDocumentDialogPage(ReuseModuleDetails module, IReuseDocumentCallback callback) {
        this.reuseDetails = module;
        this.callback = callback;

        LazyProjects lazyProjects = new LazyProjects(UiContextFactory.getInstance(), true);
        delegate = new ReuseDocumentDelegate(rpcAwareContainer, module, lazyProjects, true);

        // The module is loaded asynchronously, and moduleLoaded runs only when the reply arrives.
        modulesDataService.loadModule(module.getModuleScope(), new RPCWidgetCallback<JSModule>(null, rpcAwareContainer, false) {
            @Override
            public void callback(final JSModule data) {
                moduleLoaded(data);
            }
        });
    }

    protected void moduleLoaded(JSModule module) {
        // A missing or unrecognizable module shows a not-exists message and leaves OK disabled for
        // the rest of the dialog.
        if ((module == null) || module.unrecognizable) {
            rpcAwareContainer.setHTMLContent(HTMLBuilder.escapeWithFormatting2(Localization.getString("dialog.editModuleProperties.label.moduleDoesNotExist")));
            okButton.setDisabled(true);
        } else {
            // reuseDetails is the same object that was passed to the delegate, so filling it here
            // before initialize lets the delegate see the source module's data.
            reuseDetails.derivedFrom = module.derivedFromModuleId;
            reuseDetails.branchedFrom = module.branchedFromModuleId;
            reuseDetails.moduleTitleOrName = module.getTitleOrName();
            reuseDetails.setTargetProjectId(module.projectId);
            reuseDetails.setTargetSpacePath(module.spaceId);
            // OK stays off while the delegate builds its content; only the success branch below
            // turns it on.
            okButton.setDisabled(true);

            delegate.initialize(new RPCWidgetCallback<HTMLJsWidget>(null, rpcAwareContainer, false) {
                @Override
                public void callback(HTMLJsWidget content) {
                    // Both missing content and no right to create documents lead to the delegate's
                    // error content, and OK stays disabled.
                    if ((content == null) || !delegate.canCreateDocuments()) { // NOSONAR
                        rpcAwareContainer.setHTMLContent(delegate.createErrorContent()); // NOSONAR
                    } else { // content is != null here (SONAR)
                        rpcAwareContainer.setContent(content);
                        okButton.setDisabled(false);
                    }
                }
            });
        }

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

    private void handleOk() {
        // The buttons are disabled first to block a second OK click while the checks run. Each
        // stopping path below turns them back on.
        enableButtons(false);
        delegate.validate(new RPCCallback<Boolean>() {
            @Override
            public void callback(Boolean data) {
                if (!data) {
                    enableButtons(true);
                    return;
                }
                // Existence is checked by target project and target name. An existing page stops
                // the flow with an alert that names the target.
                wikiDataService.pageExist(reuseDetails.getTargetProjectId(), null, reuseDetails.targetName,
                        new RPCWidgetCallback<Boolean>(null, rpcAwareContainer, false) {
                            @Override
                            public void callback(final Boolean pageExist) {
                                if (pageExist) {
                                    JSSharedUtil.alert(Localization.getString("dialog.reuseModule.message.moduleAlreadyExistsMulti", reuseDetails.targetName));
                                    enableButtons(true);
                                } else {
                                    execute2();
                                }
                            }
                        });
            }
        });
    }

    @Override
    protected boolean hasTitle() {
        return false;
    }

    private void execute2() {
        // Runs the duplication with the delegate's reuse details and its remove-outgoing choice.
        delegate.execute(delegate.getReuseDetails(), false, delegate.isRemoveOutgoingSelected(), new RPCCallback<ModulesDuplicationResult>() {
            @Override
            public void callback(ModulesDuplicationResult resultData) {
                // Reported errors are shown by the delegate, and the buttons come back so the user
                // can correct the input and retry.
                if (resultData.hasErrors()) {
                    delegate.showErrors(resultData.errors);
                    enableButtons(true);
                    return;
                }
                ArrayList<JSModule> data = resultData.modules;
                // Only the first returned module is used for the callback scope and the info
                // dialog. A null or empty list skips both but still re-enables the buttons.
                if ((data != null) && (data.size() > 0)) {
                    JSModule module = data.get(0);
                    IScope newScope = new DSPathScope(module.projectId, module.dsPath, false, false);
                    if (callback != null) {
                        callback.dialogConfirmed(newScope);
                    }
                    handleDuplicateInfo(module);
                }
                enableButtons(true);
            }
        }, null);
    }

    /**
     * Receives the scope of the newly created document after a successful reuse.
     */
    public interface IReuseDocumentCallback {
        void dialogConfirmed(IScope scope);
    }

    /**
     * Information-only page listing the custom-field notes for one created module. It has no
     * cancel button, and OK simply closes it.
     */
    public static class CustomInfoPage extends AbstractDialogPage {
        private JSModule data;

        public CustomInfoPage(JSModule data) {
            this.data = data;
        }

        @Override
        protected IHTMLJsWidget getContent() {
            // The content is rebuilt from the module through appendReport on each call.
            HTMLContainer cont = new HTMLContainer();
            IHTMLJsBuilder builder = new HTMLBuilder();
            appendReport(builder, data);
            cont.setHTMLContent(builder.toString());
            return cont;
        }

        @Override
        protected IJSCallback getOkCallBack() {
            return new IJSCallback() {
                @Override
                public void callBack() {
                    closeCallBack.callBack();
                }
            };
        }

        @Override
        protected IJSCallback getSaveCallBack() {
            return null;
        }

        @Override
        protected String getTitle() {
            return Localization.getString("dialog.reuseDocument");
        }

        @Override
        protected String getTitleImage() {
            return "";
        }

        @Override
        protected boolean showCancelButton() {
            return false;
        }

    }

    protected void handleDuplicateInfo(JSModule data) {
        // The info dialog opens only when at least one of the two field lists is present. It is
        // registered as a child of this page before it is shown.
        if ((data != null) && ((data.convertedCopiedCustomFields != null) || (data.notCopiedCustomFields != null))) {
            Dialog d = new Dialog<CustomInfoPage>(new CustomInfoPage(data), Localization.getString("dialog.reuseModule.message.duplicateInfo"), false);
            d.setWidth(500);
            d.setHeight(350);
            registerChild(d);
            d.show();
        }
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.reuseDocument");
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
    public void render(IHTMLJsBuilder builder) {
        super.render(builder);
        // Focus moves to the delegate's form 100 ms after the base render has run, not
        // synchronously within it.
        JSContext.setJSTimeout(new IJSCallback() {
            @Override
            public void callBack() {
                if (delegate != null) {
                    delegate.focus();
                }
            }
        }, 100);
    }

    /**
     * Writes up to two sections, not-copied fields first and converted fields second. Each section
     * is a bold heading followed by the field ids joined with ", ", and a null list omits its
     * section. For example, the ids a, b, c produce "a, b, c".
     */
    public static void appendReport(IHTMLJsBuilder builder, JSModule data) {
        if (data.notCopiedCustomFields != null) {
            builder.appendElementStart("div", CssFonts.css().basic(), "font-weight:bold;padding:10px", null);
            builder.appendText(Localization.getString("dialog.reuseModule.label.notCopiedCustomFields"));
            builder.appendHTML("</div>");

            builder.appendElementStart("div", CssFonts.css().basic(), "padding:10px", null);
            Iterator<String> iterator = data.notCopiedCustomFields.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                builder.appendText(id);
                // The separator goes only between items, so the last id has none.
                if (iterator.hasNext()) {
                    builder.appendText(", ");
                }
            }
            builder.appendHTML("</div>");
        }
        if (data.convertedCopiedCustomFields != null) {
            builder.appendElementStart("div", CssFonts.css().basic(), "font-weight:bold;padding:10px", null);
            builder.appendText(Localization.getString("dialog.reuseModule.label.convertedCustomFields"));
            builder.appendHTML("</div>");

            builder.appendElementStart("div", CssFonts.css().basic(), "padding:10px", null);
            Iterator<String> iterator = data.convertedCopiedCustomFields.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                builder.appendText(id);
                if (iterator.hasNext()) {
                    builder.appendText(", ");
                }
            }
            builder.appendHTML("</div>");
        }

    }

}
