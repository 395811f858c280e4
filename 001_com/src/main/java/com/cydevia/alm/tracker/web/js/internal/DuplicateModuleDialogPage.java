/*
 * Dialog page that duplicates an existing module into a target project and reports custom fields
 * that were not copied or were converted. The constructor requests the module. moduleLoaded fills
 * the ReuseModuleDetailsDelegate, and loadProjectsWhereCanCreate fetches target projects. If the
 * module's own project yields none, it falls back to an empty project group scope. On OK the page
 * validates through the delegate, asks the server whether a page with the target name exists, and
 * then runs execute2. execute2 passes the first resulting module's scope to the callback and may
 * open a CustomInfoPage built by appendReport. The delegate and the RPC-aware container are
 * created once in the constructor and used by every later step.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

@Deprecated
public class DuplicateModuleDialogPage extends AbstractDialogPage {

    /**
     * Details of the module being reused; moduleLoaded writes the derived-from and branched-from
     * ids into it before handing it to the delegate.
     */
    private ReuseModuleDetails module;

    /**
     * Receives the scope of the new module after a successful duplication; may be null.
     */
    protected ReuseModuleDetailsDelegate.IReuseModuleCallback callback;

    private HTMLRPCAwareContainer rpcAwareContainer;

    private ReuseModuleDetailsDelegate delegate;

    private final ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT
            .<ModulesDataService> create(ModulesDataService.class));

    private final WorkItemDataServiceAsync wiService = CydeviaRPCRB.setTo(GWT
            .<WorkItemDataService> create(WorkItemDataService.class));

    private WikiDataServiceAsync wikiService = CydeviaRPCRB.setTo(GWT.<WikiDataService> create(WikiDataService.class));

    public DuplicateModuleDialogPage(ReuseModuleDetails module,
            ReuseModuleDetailsDelegate.IReuseModuleCallback callback) {
        this.module = module;
        this.callback = callback;
        rpcAwareContainer = new HTMLRPCAwareContainer();
        // The delegate draws into the same container that getContent returns.
        delegate = new ReuseModuleDetailsDelegate(rpcAwareContainer, false);

        // The module is loaded asynchronously; the rest of the setup continues in moduleLoaded.
        service.loadModule(module.getModuleScope(), new RPCCallback<JSModule>() {
            @Override
            public void callback(JSModule data) {
                moduleLoaded(data);
            }
        });
    }

    /**
     * The parameter shadows the field: module here is the loaded JSModule, and this.module is the
     * ReuseModuleDetails. A null or unrecognizable module replaces the content with a message and
     * disables OK.
     */
    protected void moduleLoaded(JSModule module) {
        if (module == null || module.unrecognizable) {
            rpcAwareContainer.setHTMLContent(HTMLBuilder.escapeWithFormatting2(Localization.getString("dialog.editModuleProperties.label.moduleDoesNotExist")));
            okButton.setDisabled(true);
            return;
        }
        this.module.derivedFrom = module.derivedFromModuleId;
        this.module.branchedFrom = module.branchedFromModuleId;

        // The details are set on the delegate before the project list request starts.
        delegate.setSingleMode(this.module, null, null);
        loadProjectsWhereCanCreate(module.projectId);
    }

    private void loadProjectsWhereCanCreate(final String projectId) {

        // Without a project id, an empty project group scope is queried instead of a single
        // project.
        IScope scope = projectId != null ? new ProjectScope(projectId) : new ProjectGroupScope("");
        wiService.getProjectsWhereCanCreateDocuments(scope, new RPCCallback<ArrayList<JSProject>>() {
            @Override
            public void callback(ArrayList<JSProject> data) {
                // If the module's project gives an empty list, the request is repeated once with a
                // null id. It cannot recurse again, because projectId is then null. A null list
                // skips the retry and is passed on as is.
                if (projectId != null && data != null && data.size() == 0) {
                    loadProjectsWhereCanCreate(null);
                } else {
                    // The second argument is true only when the list came from the module's own
                    // project.
                    projectsLoaded(data, projectId != null);
                }
            }
        });
    }

    private void projectsLoaded(Collection<JSProject> projects, boolean all) {
        // An empty list replaces the form with a cannot-create message and disables OK.
        if (projects.size() == 0) {
            rpcAwareContainer.setHTMLContent(HTMLBuilder.escapeWithFormatting2(Localization.getString("security.cannotCreate", Localization.getString("definition.module"))));
            okButton.setDisabled(true);
            return;
        }
        delegate.projectsLoaded(projects, all);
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
        // Returns without sending any request when the delegate's validation fails.
        if (!delegate.validate()) {
            return;
        }
        final ReuseModuleDetails det = delegate.getSingleReuseDetails();
        // Looks up the target name in the target project with null as the second argument; an
        // existing page blocks the duplication with an alert naming the target.
        wikiService.pageExist(det.targetProjectId, null, det.targetName,
                new RPCWidgetCallback<Boolean>(null, rpcAwareContainer, false) {

                    @Override
                    public void callback(Boolean data) {
                        if (data) {
                            JSSharedUtil.alert(Localization.getString("dialog.reuseModule.message.moduleAlreadyExistsMulti", det.targetName));
                        } else {
                            execute2();
                        }
                    }

                });
    }

    private void execute2() {
        delegate.execute(delegate.getReuseDetails(), false, delegate.isRemoveOutgoingSelected(), new RPCCallback<ModulesDuplicationResult>() {

            @Override
            public void callback(ModulesDuplicationResult data) {
                // Only the first returned module is used: its project and path form the scope
                // given to the callback, and it is checked for custom-field information.
                ArrayList<JSModule> res = data.modules;
                if (res != null && res.size() > 0) {
                    JSModule m = res.get(0);
                    IScope newScope = new DSPathScope(m.projectId, m.dsPath, false, false);
                    if (callback != null) {
                        callback.dialogConfirmed(newScope);
                    }
                    handleDuplicateInfo(m);
                }
            }

        }, null);
    }

    /**
     * Read-only page that shows the appendReport output for one module; OK only closes it, and
     * there is no Cancel button.
     */
    public static class CustomInfoPage extends AbstractDialogPage {

        private JSModule data;

        public CustomInfoPage(JSModule data) {
            this.data = data;
        }

        @Override
        protected IHTMLJsWidget getContent() {
            // The HTML is rebuilt from the stored module each time getContent is called.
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
            return Localization.getString("dialog.reuseModule");
        }

        @Override
        protected String getTitleImage() {
            return "";
        }

        @Override
        protected boolean showCancelButton() {
            return false;
        }

    };

    protected void handleDuplicateInfo(JSModule data) {
        // && binds tighter than ||, so this returns when data is null or when both field lists are
        // null; one non-null list is enough to open the info dialog.
        if (data == null || data.convertedCopiedCustomFields == null && data.notCopiedCustomFields == null) {
            return;
        }
        Dialog<?> d = new Dialog<CustomInfoPage>(new CustomInfoPage(data), Localization.getString("dialog.reuseModule.message.duplicateInfo"), false);
        d.setWidth(500);
        d.setHeight(350);
        // Registered as a child of this page before it is shown.
        registerChild(d);
        d.show();
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.reuseModule");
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
        // Focus is deferred by 100 ms, so the delegate is focused after render has returned.
        JSContext.setJSTimeout(new IJSCallback() {

            @Override
            public void callBack() {
                delegate.focus();
            }
        }, 100);
    }

    /**
     * Writes up to two sections, one for each non-null list: a bold heading div, then a div with
     * the field names joined by ", ". For example, the list [a, b] gives "a, b". An empty list
     * still produces both divs, with no names.
     */
    public static void appendReport(IHTMLJsBuilder builder, JSModule data) {
        if (data.notCopiedCustomFields != null) {
            builder.appendElementStart("div", CssFonts.css().basic(), "font-weight:bold;padding:10px", null);
            builder.appendText(Localization.getString("dialog.reuseModule.label.notCopiedCustomFields"));
            builder.appendHTML("</div>");
            builder.appendElementStart("div", CssFonts.css().basic(), "padding:10px", null);
            for (Iterator<String> it = data.notCopiedCustomFields.iterator(); it.hasNext();) {
                String cf = it.next();
                builder.appendText(cf);
                if (it.hasNext()) {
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
            for (Iterator<String> it = data.convertedCopiedCustomFields.iterator(); it.hasNext();) {
                String cf = it.next();
                builder.appendText(cf);
                if (it.hasNext()) {
                    builder.appendText(", ");
                }
            }
            builder.appendHTML("</div>");
        }
    }

}
