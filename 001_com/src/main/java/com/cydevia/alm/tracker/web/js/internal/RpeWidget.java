/*
 * Shows a rich page inside a portal page widget. setParameters turns the portal context and
 * sub-path into a page reference, initialize asks the universal service for an RpeModel, and
 * dataLoaded places the loaded model's UI proxy in the inherited panel. The static openInEditMode
 * asks for one reference to open in the editor, with a lock, on its next load. Each replaced
 * model, and the current one on unregister, is unsubscribed from content updates.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.internal.shared.navigation.Portal;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IEditorWidget;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeWidget extends SharedUiWidgetBase implements IEditorWidget {
	/**
	 * Static, so it is shared by every RpeWidget; initialize resets it to null after reading it,
	 * making it a one-shot request.
	 */
	@Nullable
	public static ModelObjectReference openInEditMode;

	/**
	 * Null until the first asynchronous load finishes; getParameters, checkDiscardChanges and
	 * areThereUnsavedChanges treat null as nothing loaded.
	 */
	private RpeModel model;
	private ClientWidget<?> uiProxy;
	/**
	 * Kept here so dataLoaded can attach it to each model that arrives later.
	 */
	private IJSCallback parametersChangedCallback;
	/**
	 * Set by createReference only when the portal scope has no DS path, then passed to each new
	 * RpeModel.
	 */
	@Nullable
	protected Scope dispayedScope;

	public RpeWidget(JSPageWidgetEnum widgetEnum) {
		super(widgetEnum);
	}

	@Override
	public final Map<String, String> getParameters() {
		return model != null ? model.getParameters().toMap() : null;
	}

	@Override
	public final void setParametersChangedCallback(IJSCallback callback) {
		this.parametersChangedCallback = callback;
		if (model != null) {
			model.getDetails().setParametersChangedCallback(callback);
		}
	}

	@Override
	public final void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		StrictMap<String, String> strictParameters = convertToStrictMap(parameters);
		ModelObjectReference reference = createReference(context, subPath);
		initialize(reference, strictParameters);
	}

	@NotNull
	protected ModelObjectReference createReference(@NotNull PortalSiteContext context, @NotNull String subPath) {
		IScope scope = context.getScope();
		String dsPath = scope.getDSPath();
		// Without a DS path the page falls back to the Home module, and the scope itself is kept
		// so the model knows what it displays.
		if (dsPath == null) {
			dispayedScope = new ScopeImpl(scope);
		}
		String spacePath = WikiNavigationHelper.getSpaceIdFromDSPath(dsPath);
		String pageName = dsPath != null ? Portal.getModuleIdFromDSPath(dsPath) : WikiNavigationHelper.getNewModuleDsPath(null, "Home");
		SpaceReference spaceReference = new SpaceReference(scope.getProjectId(), spacePath);
		return new RichPageReference(spaceReference, pageName, null, null);
	}

	@NotNull
	private StrictMap<String, String> convertToStrictMap(@Nullable Map<String, String> parameters) {
		StrictMap<String, String> strictParameters = new StrictMapImpl<>();
		if (parameters != null) {
			strictParameters.putAll(parameters);
		}
		return strictParameters;
	}

	private void initialize(@NotNull ModelObjectReference reference, @NotNull StrictMap<String, String> parameters) {
		RichTextRenderTarget target = getTarget(reference);
		// True if any edit-mode reference was pending. The target above must be chosen first,
		// because once the static is cleared getTarget would always pick RP_VIEW.
		boolean newlyCreatedAndEditMode = openInEditMode != null;
		openInEditMode = null;
		// Stops updates for the previous model; model stays null until the callback, so checks
		// made during loading see nothing loaded.
		unSubscribe();
		model = null;
		RpeModel rpeModel = new RpeModel(reference, target, parameters);
		if (dispayedScope != null) {
			rpeModel.setDisplayedScope(dispayedScope);
		}
		ClientUiContext.getInstance().service().universalService().initialize(rpeModel, new RPCWidgetCallback<RpeModel>(null, panel, true) {
			@Override
			public void callback(RpeModel result) {
				dataLoaded(result, newlyCreatedAndEditMode);
			}
		});
	}

	@NotNull
	private RichTextRenderTarget getTarget(@NotNull ModelObjectReference reference) {
		boolean editMode = reference.equals(openInEditMode);
		return editMode ? RichTextRenderTarget.EDITOR : RichTextRenderTarget.RP_VIEW;
	}

	private void dataLoaded(@NotNull RpeModel result, boolean newlyCreatedAndEditMode) {
		if (uiProxy != null) {
			panel.remove(uiProxy.getGwtWidget());
		}
		// Covers a model installed by another load that finished while this one was pending.
		unSubscribe();
		model = result;
		modelLoaded(model);
		model.getDetails().setParametersChangedCallback(parametersChangedCallback);
		model.getDetails().setParentWidget(wrapper);
		uiProxy = (ClientWidget<?>) model.getUiProxy(ClientUiContext.getInstance());
		panel.setWidget(uiProxy.getGwtWidget());
		SharedRpcPopupPanel rpcPopupPanel = model.getUiContext().create().composite().rpcPopupPanel(model.getUiContext().localization().getString("definition.loadingBig"));
		sizeChanged();
		// For a page requested in edit mode, tries to take its lock; if the lock is refused the
		// model drops back to view mode.
		if (newlyCreatedAndEditMode) {
			model.getContentModel().getLockProvider().acquireLock(model.getReference(), rpcPopupPanel, new ICallback<Boolean>() {
				@Override
				public void callback(Boolean result) {
					if (!result) {
						model.view();
					}
				}
			});
		}
	}

	/**
	 * Hook for subclasses, called after the model is stored but before its callback, parent and UI
	 * proxy are set.
	 */
	protected void modelLoaded(@NotNull RpeModel model) {
	}

	@Override
	public final boolean checkDiscardChanges() {
		// With no model there is nothing to lose, so true; when changes are discarded the page's
		// locks are released.
		boolean discardChanges = model == null || model.checkDiscardChanges();
		if (discardChanges && model != null) {
			model.getContentModel().getLockProvider().releaseLocks();
		}
		return discardChanges;
	}

	@Override
	public final boolean areThereUnsavedChanges() {
		if (model != null && model.areThereUnsavedChanges()) {
			return true;
		}
		return false;
	}

	@Override
	public final String getShortcutIcon() {
		return "/cydevia/ria/images/topicIcons/richpage.png";
	}

	@Override
	public void unregistered() {
		super.unregistered();
		unSubscribe();
	}

	private void unSubscribe() {
		if (model != null) {
			model.getContentModel().unSubscribe();
		}
	}
}
