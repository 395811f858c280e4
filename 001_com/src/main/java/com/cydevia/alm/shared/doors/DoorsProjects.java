/*
 * Turns a DOORS connection reference into a list of the projects on that connection and shows them
 * as a combo box. The client creates it with only the connection and sends it to the server. There
 * initialize(transaction) loads the project names and wraps each one in a
 * DoorsProjectReferenceImpl. The returned copy carries that immutable list. getUiProxy shows a
 * loading prompt while the list is null and otherwise fills the combo. It reports the current
 * selection, and every later change, to the callback from setProjectSelectionCallback, which
 * should be set before getUiProxy.
 */
package com.cydevia.alm.shared.doors;

import static com.cydevia.alm.shared.util.ObjectUtils.notNull;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnectionReference;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsProjectReference;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsProjectReferenceImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.synchronizer.proxy.doors.IDoorsConnection;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DoorsProjects implements HasUiProxy, CanBeInitializedOnServer {
    /**
     * Full class name, used as the combo's debug id.
     */
    public static final String DEBUG_ID = DoorsProjects.class.getName();
    private static final long serialVersionUID = 1L;

    private DoorsConnectionReference connection;
    /**
     * Stays null until the server has run initialize, and getUiProxy uses that null to pick the
     * loading view.
     */
    private @Nullable ReadOnlyStrictList<? extends DoorsProjectReference> projects;
    /**
     * Transient, so it is lost across the server round trip and has to be set on the returned
     * copy.
     */
    private transient ICallback<DoorsProjectReference> projectSelectionCallback;

    @SuppressWarnings("unused")
    private DoorsProjects() {
    }

    public DoorsProjects(final @NotNull DoorsConnectionReference connection) {
        this.connection = connection;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Resolves the serialized reference to a live connection within the given transaction.
        IDoorsConnection doorsConnection = connection.get(transaction);
        Collection<String> doorsProjects = doorsConnection.loadProjects();
        StrictList<DoorsProjectReference> projectReferences = new StrictListImpl<>();
        for (String projectName : doorsProjects) {
            // One reference per project name, kept in the order loadProjects returns them.
            projectReferences.add(new DoorsProjectReferenceImpl(connection, projectName));
        }
        projects = projectReferences.toImmutable();
    }


    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		// The combo is cast to carry DoorsProjectReference items and given a width of 300.
		SharedCombo<DoorsProjectReference> projectCombo =
				(SharedCombo<DoorsProjectReference>) context.create().input().combo()
				.setWidth(300);
		projectCombo.ensureDebugId(DEBUG_ID);

        // Null means the server has not loaded the projects yet, so an empty item list and a
        // loading prompt are shown.
        if (projects == null) {
            // Show default uninitialized content.
            projectCombo.setPrompt(context.localization().getString("definition.loadingBig"))
                    .setItems(new ImmutableStrictList<>(new DoorsProjectReference[0]));
        } else {
            // Show DOORS projects.
            projectCombo.setItems(notNull(projects));
            // Reports the selection at once so a callback set beforehand learns the initial choice
            // without the user touching the combo.
            fireProjectSelectionChanged(projectCombo);
        }
        // Installed in both states, so each selection change reports the newly selected item.
        projectCombo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                fireProjectSelectionChanged(projectCombo);
            }
        });
        return projectCombo;
    }

    /**
     * Does nothing when no callback has been set.
     */
    private void fireProjectSelectionChanged(final @NotNull SharedCombo<DoorsProjectReference> projectCombo) {
        if (projectSelectionCallback != null) {
            projectSelectionCallback.callback(projectCombo.getSelectedItem());
        }
    }

    /**
     * Set a callback to be called when project is changed.
     *
     * @param projectSelectionCallback
     *         the callback
     */
    public void setProjectSelectionCallback(final @NotNull ICallback<DoorsProjectReference> projectSelectionCallback) {
        this.projectSelectionCallback = projectSelectionCallback;
    }
}
