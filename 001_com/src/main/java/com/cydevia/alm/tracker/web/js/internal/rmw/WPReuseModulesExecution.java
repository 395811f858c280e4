/*
 * Final page of the reuse wizard, which runs the reuse operation and shows its outcome. Each time
 * the page is shown, it asks the wizard's settings page to run the duplication inside the
 * RPC-aware container. It then replaces the container content with one of two views: an error
 * message, or a success header followed by one open button and an optional field report per
 * created module. On success it also refreshes the navigator's module and wiki page trees and
 * re-navigates to the current page. The scroll pane and composite are rebuilt for every result,
 * and addButton and addReport append to whichever composite was built last.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.js.internal.DuplicateModuleDialogPage;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.wizard.IWizardPage;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WPReuseModulesExecution extends WizardPage<ReuseModulesWizard> {
    private HTMLRPCAwareContainer rpcAwareContainer = new HTMLRPCAwareContainer();
    private HTMLScrollPane scrollPane;
    private HTMLComposite composite;
    /**
     * Used only to look up a loaded project so the open buttons can show its label.
     */
    private LazyProjects lazyProjects;
    /**
     * Chooses between document wording and module wording for the header and button labels.
     */
    private boolean documentMode;

    protected interface CssBundle extends ClientBundle {
        @Source("WPReuseModulesExecution.css")
        public CSS css();
    }

    static public interface CSS extends CssResource {
        String Header();
        String Errors();
        String ErrorsTitle();
    }

    static private CssBundle CSSB;

    /**
     * Creates the bundle on the first call and injects the stylesheet once; later calls reuse it,
     * so the class names are live before displayErrors or finished use them.
     */
    static public final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle)GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected WPReuseModulesExecution(@NotNull String pageName, @NotNull String title, @NotNull LazyProjects lazyProjects, boolean documentMode) {
        super(pageName, title);
        this.lazyProjects = lazyProjects;
        this.documentMode = documentMode;
        // The page stays incomplete until a result arrives; both displayErrors and finished set it
        // complete.
        setPageComplete(false);
    }

    @Override
    public IHTMLJsWidget getControl() {
        return rpcAwareContainer;
    }

    @Override
    public void performHelp() {
    }

    @Override
    public void renderControl(@NotNull IHTMLJsBuilder builder) {
        rpcAwareContainer.render(builder);
    }

    @Override
    public void setVisible(boolean visible) {
        // Execution starts on every switch to visible, so showing the page again runs the
        // operation again.
        if (visible) {
            WPReuseModulesSettings settings = getWizard().settings;
            settings.execute(rpcAwareContainer,  new RPCCallback<ModulesDuplicationResult>(){
                @Override
                public void callback(@NotNull ModulesDuplicationResult data) {
                    // Errors and success are exclusive: with errors no modules are listed and no
                    // navigator refresh or navigation happens.
                    if (data.hasErrors()) {
                        displayErrors(data);
                    } else {
                        finished(data.modules);
                    }
                }
            });
        }
        // Applied whether or not execution was started, so hiding the page only hides the
        // container.
        rpcAwareContainer.setVisible(visible);
    }

    private void displayErrors(@NotNull ModulesDuplicationResult data) {
        // A failed run still completes the page, letting the wizard finish after showing the
        // errors.
        setPageComplete(true);
        scrollPane = new HTMLScrollPane();
        composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", css().Errors(), null));
        // The localized heading is bolded, and the error text is appended after it inside the same
        // HTML content.
        HTMLSimpleContainer errorsContainer = new HTMLSimpleContainer(
                  "<b>" + Localization.getString("dialog.reuseDocuments.message.noDocumentReused") + "</b> " + data.errors);
        composite.addChild(errorsContainer, null);
        scrollPane.setContent(composite);
        rpcAwareContainer.setContent(scrollPane);
    }

    private void finished(@NotNull List<JSModule> data) {
        setPageComplete(true);
        scrollPane = new HTMLScrollPane();
        composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));
        // Overwritten in both branches below.
        String msg = "";
        if (documentMode) {
            msg = Localization.getString("dialog.reuseDocument.label.documentSuccessfullyReused");
        } else {
            msg = Localization.getString("dialog.reuseModule.label.moduleSuccessfullyReused");
        }
        composite.addChild(new HTMLStyledTextWidget(msg, css().Header()), null);
        // Each module gets its open button and then, directly beneath it, its report if any, in
        // the order the result lists them.
        for (JSModule module : data) {
            addButton(module);
            addReport(module);
        }
        scrollPane.setContent(composite);
        rpcAwareContainer.setContent(scrollPane);
        // The refresh runs after the content is set so the navigation trees include the new
        // modules; navigating to the current page reloads what the user is viewing.
        Navigator navigator = Navigator.getInstance();
        navigator.refreshModules();
        navigator.refreshWikiPages();
        NavigationControler.getInstance().navigate(NavigationControler.getInstance().getCurrentPage());
    }

    protected void addButton(@NotNull final JSModule module) {
        // Strips the first "modules/" and then the first "/name" from the path, e.g. dsPath
        // "modules/Specs/Req" with name "Req" gives "Specs/Req" and then "Specs"; both calls treat
        // their first argument as a regular expression.
        final String space = module.dsPath.replaceFirst("modules/", "").replaceFirst("/" + module.name, "");
        final String urlHash = PortalService.getPortal().createProjectWikiUrlHash(module.projectId, space, module.name, null, null);
        // Falls back to the raw project id when the renderer gives no label or an empty one.
        String projectLabel = JSRendererFactory.getInstance().getLabel(lazyProjects.getLoadedProject(module.projectId));
        if (projectLabel == null || projectLabel.length() == 0) {
            projectLabel = module.projectId;
        }
        // The hash is computed once when the button is built, and each click opens it under
        // "/cydevia/#" in a new window.
        IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                JSUtil.openInNewWindow("/cydevia/#" + urlHash, null);
            }
        };
        String label = "";
        if (documentMode) {
            // Document mode shows the title (or the name when there is no title); module mode
            // always shows the plain name.
            label = Localization.getString("dialog.reuseDocument.button.openDocument", module.getTitleOrName(), projectLabel);
        } else {
            label = Localization.getString("dialog.reuseModule.button.openModule", module.name, projectLabel);
        }
        composite.addChild(new JButton(label, null, null, handler, false, null), null);
    }

    private void addReport(@NotNull JSModule module) {
        // A report is added when either field list is non-null; DuplicateModuleDialogPage renders
        // it to HTML, which is placed in a plain container.
        if (module.convertedCopiedCustomFields != null || module.notCopiedCustomFields != null) {
            IHTMLJsBuilder builder = new HTMLBuilder();
            DuplicateModuleDialogPage.appendReport(builder, module);
            HTMLSimpleContainer container = new HTMLSimpleContainer();
            container.setHTMLContent(builder.toString());
            composite.addChild(container, null);
        }
    }

    @Override
    public IWizardPage getPreviousPage() {
        // The wizard decides which page precedes this one.
        return getWizard().getPreviousPage(this);
    }
}
