/*
 * Sidebar for editing rich page parameters. Each show or refresh builds a new
 * RpePageParametersSidebarView inside the editor model's event context and puts its main panel
 * into the sidebar. The view's changes object tracks unsaved edits. Closing goes through
 * handleClose, which asks for confirmation when edits are pending and otherwise closes the sidebar
 * model directly.
 */
package com.cydevia.alm.shared.rpe.sidebar.pp;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.sidebar.AbstractRpeSidebar;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class RpePageParametersSidebar extends AbstractRpeSidebar {
	public static final String MAIN_PANEL_DEBUG_ID = "cydevia-pageParametersSidebar-mainPanel";
	public static final String ADD_PARAMETER_BUTTON_DEBUG_ID = "cydevia-pageParametersSidebar-addParameterButton";
	public static final String ID = "pageParameters";
	/**
	 * Null until the first createAndShowView and replaced on every rebuild; transient keeps it out
	 * of Java serialization.
	 */
	private transient RpePageParametersSidebarView view;

	@SuppressWarnings("unused")
	private RpePageParametersSidebar() {
	}

	// CONSTRUCTING AND INITIALIZING STUFF

	public RpePageParametersSidebar(@NotNull RpeSidebarModel sidebarModel) {
		super(sidebarModel);
	}

	@Override
	@NotNull
	public String getId() {
		return ID;
	}

	// HOOKS

	@Override
	@NotNull
	protected String getSidebarIcon() {
		return "/cydevia/ria/images/sidebars/pageParametersIcon.png";
	}

	@Override
	@NotNull
	protected String getMenuIcon() {
		return "/cydevia/ria/images/sidebars/pageParameters.png";
	}

	@Override
	@NotNull
	protected String getMenuLabel(@NotNull UiContext context) {
		return context.localization().getString("richtext.sidebar.panel.pageParameters");
	}

	@Override
	public void show(@NotNull UiContext context) {
		// Returning early stops a second show from rebuilding the view and dropping unsaved edits.
		if (isShown()) {
			return;
		}

		if (container == null) {
			this.context = context;
			createMainWidgets();
		}

		createAndShowView();
		showSidebar();
	}

	/**
	 * Package-private so that the bottom panel's cancel can discard edits by rebuilding the view.
	 * Running through executeInContext provides the RpeEventContext that the view needs, and the
	 * previous view and its tracked changes are replaced.
	 */
	void createAndShowView() {
		sidebarModel.getRpeModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {
			@Override
			public void run(@NotNull RpeEventContext eventContext) {
				view = new RpePageParametersSidebarView(RpePageParametersSidebar.this, eventContext);
				rpcPanel.setContent(view.mainPanel);
			}
		});
	}

	/**
	 * A hidden sidebar is not rebuilt here; it builds a fresh view at its next show.
	 */
	public void refresh() {
		if (isShown()) {
			createAndShowView();
		}
	}

	public boolean areThereUnsavedChanges() {
		if (view != null && view.changes.areThereChanges()) {
			return true;
		}
		return false;
	}

	@Override
	protected void handleClose() {
		if (areThereUnsavedChanges()) {
			view.validate();

			// Both dialog choices end by closing the sidebar model. Apply first saves with
			// refreshWidgets set to true, and cancel first clears the changed state. The dialog is
			// anchored to the sidebar container.
			new RpePageParametersCloseConfirmationDialog(context) {
				@Override
				protected void applyChanges() {
					RpePageParametersSidebar.this.applyChanges(true);
					RpePageParametersSidebar.this.sidebarModel.close();
				}

				@Override
				protected void cancelChanges() {
					if (view != null) {
						view.changes.clearChangedState();
					}
					RpePageParametersSidebar.this.sidebarModel.close();
				}
			}.show(container);
		} else {
			sidebarModel.close();
		}
	}

	/**
	 * This method and the ones below do nothing while no view has been built.
	 */
	public void applyChanges(boolean refreshWidgets) {
		if (view != null) {
			view.changes.applyChanges(refreshWidgets);
		}
	}

	public void clearDecorations() {
		if (view != null) {
			view.changes.clearDecorations();
		}
	}

	public void clearChangedState() {
		if (view != null) {
			view.changes.clearChangedState();
		}
	}
}
