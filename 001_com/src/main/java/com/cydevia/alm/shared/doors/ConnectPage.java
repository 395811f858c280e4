/*
 * Runs the wizard step that gets a DOORS connection from the server, shows its connection script,
 * waits for the connection to come up, and then lets the user pick a project into the shared
 * DoorsConfiguration. getUiProxy must run first to build the View. initialize() then sends the
 * page to the server, where initialize(transaction) creates the connection, and the returned
 * copy's connection is put into this instance. createContent keeps Next disabled with status
 * messages while WaitForConnection runs and the projects load, and clears the message once a
 * project is selected. registerNextDisabledListener must be called before the content is built, or
 * createContent throws.
 */
package com.cydevia.alm.shared.doors;

import static com.cydevia.alm.shared.util.ObjectUtils.notNull;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConfiguration;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnectionReference;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsProjectReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.wizard.WizardPage;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConnectPage implements WizardPage, CanBeInitializedOnServer {
    private static final long serialVersionUID = 1L;

    /**
     * Not transient, so it is serialized with the page: the server fills its connection and the
     * client copies that connection back into this instance.
     */
    private DoorsConfiguration doorsConfiguration;

    /**
     * Set by registerNextDisabledListener; a message string keeps Next disabled with that text,
     * and null is passed once a project is chosen.
     */
    @Nullable
    private transient ICallback<String> nextDisabledCallback;
    @Nullable
    private transient RPCCallback<CanBeInitializedOnServer> waitConnectionCallback;

    /**
     * Built once by getUiProxy; transient, so the copy sent to the server carries no view.
     */
    @Nullable
    private transient View view;

    public ConnectPage() {
    }

    public ConnectPage(final @NotNull DoorsConfiguration doorsConfiguration) {
        this.doorsConfiguration = doorsConfiguration;
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Creates the View only on the first call, so later calls return the same panel and keep
        // the first context.
        if (view == null) {
            view = new View(context);
        }
        return getView().content;
    }

    @Override
    public void initialize() {
        // The server works on a serialized copy of this page, so the callback receives a different
        // instance whose connection has to be copied over by hand.
        getView().uiContext.service().universalService()
                .initialize(this, new RPCWidgetCallback<ConnectPage>(null, getView().content, true) {
                    @Override
                    public void callback(ConnectPage result) {
                        // If the server produced no connection, nothing is built and the panel
                        // stays empty.
                        if (result.doorsConfiguration.getConnection() != null) {
                            doorsConfiguration.setConnection(notNull(result.doorsConfiguration.getConnection()));
                            getView().createContent();
                        }
                    }
                });
    }

    /**
     * Throws instead of returning null, so createContent never builds a script view without a
     * connection.
     */
    private @NotNull DoorsConnectionReference getDoorsConnectionReference() {
        if (doorsConfiguration.getConnection() == null) {
            throw new IllegalStateException("Doors connection is not set.");
        }
        return notNull(doorsConfiguration.getConnection());
    }

    @Override
    public void next(@NotNull ICallback<Integer> stepByPagesCallback) {
        // Always steps forward one page; this page blocks Next through nextDisabledCallback, not
        // here.
        stepByPagesCallback.callback(1);
    }

    @Override
    public void registerNextDisabledListener(@NotNull ICallback<String> nextDisabledCallback) {
        this.nextDisabledCallback = nextDisabledCallback;
    }

    @Override
    public void registerBackListener(@NotNull ICallback<Integer> backByPagesCallback) {
        // this page does not support back actions.
    }

    @Override
    public void cancel(@NotNull ICallback<Boolean> cancelCallback) {
        // Reads the field once into a local so the null check and the cancel use the same
        // reference.
        final RPCCallback<CanBeInitializedOnServer> waitConnectionCallback = this.waitConnectionCallback;
        if (waitConnectionCallback != null) {
            waitConnectionCallback.cancel();
        }
        // Cancelling is always accepted, whether or not a wait was running.
        cancelCallback.callback(true);
    }

    @Override
    public @Nullable String getNextLabel(@NotNull UiContext context) {
        return null;
    }

    @Override
    public @Nullable IHTMLJsWidget getAdditionalToolbarContent(@NotNull UiContext context,
            @NotNull ICallback<Integer> gotoStepCallback) {
        return null;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Runs only on the server; the new connection is stored in the configuration, which
        // travels back to the client with the page.
        doorsConfiguration.setConnection(transaction.doors().createConnection());
    }

    /**
     * Throws when getUiProxy has not been called yet, because no View exists before then.
     */
    private @NotNull View getView() {
        final View view = this.view;
        if (view == null) {
            throw new IllegalStateException("Call getUiProxy first.");
        }
        return notNull(view);
    }

    private class View {
        private transient @NotNull UiContext uiContext;
        private transient @NotNull SharedRpcAwarePanel content;

        protected View(@NotNull final UiContext context) {
            uiContext = context;
            content = context.create().composite().rpcAwarePanel()
                    .setPanelBackground(SharedRpcAwarePanelBackground.White);
        }

        public void createContent() {
            // Goes through getView(), which returns this same View, so this is the context given
            // to getUiProxy.
            final UiContext context = getView().uiContext;
            final DoorsConnectionReference connection = getDoorsConnectionReference();
            final ICallback<String> nextDisabledCallback = ConnectPage.this.nextDisabledCallback;
            // The listener must already be registered; otherwise the content is never built and an
            // IllegalStateException is thrown.
            if (nextDisabledCallback != null) {
                final SharedSimplePanel projectsContainer = context.create().composite().simplePanel();
                // Created on the client with only the connection, so its projects are still null
                // and its first proxy shows the loading prompt.
                DoorsProjects projects = new DoorsProjects(connection);
                final SharedCompositePanel widget = context.create().composite().flowPanel()
                        .add(context.create().simple()
                                .htmlLabel(
                                        context.localization().getString("administration.doorsconnector.connectionScript")))
                        .add(context.create().simple()
                                .htmlLabel("<pre>" + connection.script() + "</pre>")
                                .addStyleName("cydevia-doorsconnector-script"))
                        .add(context.create().composite().flowPanel()
                                .add(context.create().simple()
                                        .label(context.localization().getString("administration.doorsconnector.doorsProject")))
                                .add(projectsContainer.setContent(projects.getUiProxy(context))));
                // Next stays disabled with a waiting message until the connection is up and a
                // project is chosen.
                nextDisabledCallback.callback(context.localization().getString("administration.doorsconnector.waitingForConnection"));
                // Stored so cancel() can stop the wait; the callback runs once the connection is
                // ready.
                waitConnectionCallback = WaitForConnection.wait(context, connection, new ICallback<Void>() {
                    @Override
                    public void callback(Void arg) {
                        nextDisabledCallback.callback(context.localization().getString("administration.doorsconnector.loadingProjects"));
                        // Sends the DoorsProjects to the server, which loads the project names;
                        // the result is a separate, filled copy.
                        context.service().universalService().initialize(projects, new RPCCallback<DoorsProjects>() {
                            @Override
                            public void callback(DoorsProjects result) {
                                // Set before calling getUiProxy on the result, because that call
                                // reports the combo's current selection at once and the callback
                                // must be in place to receive it; choosing a project stores it and
                                // clears the disabled message.
                                result.setProjectSelectionCallback(new ICallback<DoorsProjectReference>() {
                                    @Override
                                    public void callback(DoorsProjectReference selectedProject) {
                                        doorsConfiguration.setProject(notNull(selectedProject));
                                        nextDisabledCallback.callback(null);
                                    }
                                });
                                // Replaces the loading combo with the filled one inside the same
                                // container.
                                projectsContainer.setContent(result.getUiProxy(context));
                            }
                        });
                    }
                });
                // Runs right after the wait starts, without waiting for it, so the script is shown
                // while the connection is still pending.
                content.setContent(widget);
            } else {
                throw new IllegalStateException("Not initialized.");
            }
        }
    }

}
