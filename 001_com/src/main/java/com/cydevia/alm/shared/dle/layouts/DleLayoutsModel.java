/*
 * Holds a document's work item layout settings, filled on the server from a read-only transaction
 * and then rebuilt on the client into an MHPELayouts editor. initialize fills the serializable
 * JSModuleHomeData. The editor, dialog, reload callback and UI context are transient, so
 * initializeOnClient must run after transfer before createSaveRequest, getLayoutsEditorProvider or
 * showDialog read layouts. update takes data from a freshly loaded model, rebuilds the editor and
 * fires the registered reload callback. The dialog is handed the highest layout index that any
 * work item part uses, found by visiting all parts.
 */
package com.cydevia.alm.shared.dle.layouts;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayoutResolverImpl;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.portal.js.editors.richtext.ModuleLayoutDialogPage;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPELayouts;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeMediatorProxy;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleLayoutsModel implements IsSerializable, Serializable, CommonComponentWithChanges {

	private DleModel model;
	private WorkItemLayoutResolver layoutResolver;
	private JSModuleHomeData data;
	/**
	 * Transient fields are not carried through serialization and stay null until
	 * initializeOnClient and setContext fill them on the client.
	 */
	private transient MHPELayouts layouts;
	private transient Dialog<ModuleLayoutDialogPage> dialog;
	private transient Runnable layoutsLoadedCallback;
	private transient UiContext context;

	public DleLayoutsModel(@NotNull DleModel model) {
		this.model = model;
	}

	/**
	 * No-argument constructor for serialization; it leaves model null.
	 */
	@SuppressWarnings("unused")
	private DleLayoutsModel() {
	}

	/**
	 * Only WorkItemLayoutResolverImpl exposes the layout and layouter lists. With any other
	 * resolver, both lists are empty and headingLayout is left unset.
	 */
	public void initialize(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument document) {
		this.layoutResolver = document.getLayoutResolver();
		data = new JSModuleHomeData();
		// Work item types are read for the project of the document this model belongs to.
		data.types = transaction.workItems().getWorkItemTypesOld(model.getDocumentReference().projectId());
		if (layoutResolver instanceof WorkItemLayoutResolverImpl) {
			WorkItemLayoutResolverImpl layoutResolverImpl = (WorkItemLayoutResolverImpl) layoutResolver;
			data.layouts = layoutResolverImpl.getLayouts().toArrayList();
			data.layouters = layoutResolverImpl.getLayouters().toArrayList();
			data.headingLayout = layoutResolverImpl.getHeadingLayout();

		} else {
			data.layouts = new ArrayList<>();
			data.layouters = new ArrayList<>();
		}
		data.layoutHelpHTML = transaction.documents().getLayoutHelpHtml();
	}

	/**
	 * The editor is recreated from the new data, so any unsaved state in the previous MHPELayouts
	 * instance is dropped before the callback runs.
	 */
	public void update(@NotNull DleLayoutsModel upToDateModel) {
		this.layoutResolver = upToDateModel.layoutResolver;
		this.data = upToDateModel.data;
		initializeOnClient();
		if (this.layoutsLoadedCallback != null) {
			this.layoutsLoadedCallback.run(); // notify that the layouts were reloaded with the new definition
		}
	}

	/**
	 * Builds a new MHPELayouts on each call. The mediator must be a ModuleHomeMediatorProxy, or
	 * the cast fails.
	 */
	public void initializeOnClient() {
		layouts = new MHPELayouts((ModuleHomeMediatorProxy) model.getMediator());
		layouts.dataLoaded(data);
		// synchronize edit menu with possible undo/redo actions of the layout
		// parts
		layouts.setLayoutsLoadedCallback(new IJSCallback() {
			@Override
			public void callBack() {
				model.updateSaveUndoRedoButtons();
			}
		});
	}

	/**
	 * Reads from the client editor, so initializeOnClient must have run first. Only the layouts
	 * and the heading layout are sent; the layouters are not.
	 */
	public @NotNull DleSubSaveRequest createSaveRequest() {
		JSModuleHomeSaveData saveData = new JSModuleHomeSaveData();
		layouts.fillDataForSave(saveData);
		return new DleLayoutsSaveRequest(saveData.layouts, saveData.headingLayout);
	}

	public void setLayoutsLoadedCallback(@NotNull Runnable runnable) {
		this.layoutsLoadedCallback = runnable;
	}

	public @NotNull LayoutEditorProvider getLayoutsEditorProvider() {
		return new LayoutEditorProvider(layouts);
	}

	/**
	 * A previously open dialog is unregistered first, so at most one layout dialog stays
	 * registered with the parent widget. The close callback unregisters the dialog and clears the
	 * field.
	 */
	public void showDialog() {
		IHTMLJsContainerWidget parentWidget = ((ModuleHomeMediatorProxyNew) model.getMediator()).getParentWidget();
		if (dialog != null) {
			parentWidget.unRegisterChild(dialog);
		}
		ModuleLayoutDialogPage page = new ModuleLayoutDialogPage(context, model, layouts, findHighestUsedLayout(), data.types, new IJSCallback() {
			@Override
			public void callBack() {
				parentWidget.unRegisterChild(dialog);
				dialog = null;
			}
		});
		this.dialog = new Dialog<>(page, Localization.getString("richtext.toolbar.configureWorkItemPresentation"), true);
		this.dialog.setWidth(960);
		this.dialog.setHeight(380);
		parentWidget.registerChild(this.dialog);
		this.dialog.show();
	}

	/**
	 * Runs the visitor inside the model's event context. The result is -1 when no WorkItemPart is
	 * visited.
	 */
	private int findHighestUsedLayout() {
		return ObjectUtils.notNull(model.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Integer>() {
			@Override
			public @Nullable Integer run(@NotNull DleEventContext context) {
				Visitor visitor = new Visitor();
				context.visitAllParts(visitor);
				return visitor.highestUsedLayout;
			}
		}));
	}

	/**
	 * Built fresh for each search; its initializer reads layoutResolver, so initialize or update
	 * must have set it.
	 */
	private final class Visitor implements PartVisitor<DlePart> {
		private int highestDefinedLayout;
		public int highestUsedLayout;
		{
			highestDefinedLayout = layoutResolver.getLayoutCount() - 1;
			highestUsedLayout = -1;
		}

		@Override
		public boolean visit(@NotNull DlePart part) {
			if (part instanceof WorkItemPart) {
				WorkItemPart workItemPart = (WorkItemPart) part;
				int layout = workItemPart.getIdHandler().getLayout();
				highestUsedLayout = Math.max(highestUsedLayout, layout);
			}
			if (highestUsedLayout < highestDefinedLayout) {
				// keep visiting until the highest used layout reaches the
				// highest defined one
				return true;
			}
			return false;
		}
	}

	public @NotNull WorkItemLayoutResolver getLayoutResolver() {
		return layoutResolver;
	}

	@Override
	public boolean areThereUnsavedChanges() {
		if (layouts == null) {
			return false;
		}
		if (layouts.isModified()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean areThereChangesForSave() {
		return areThereUnsavedChanges();
	}

	public void setContext(UiContext context) {
		this.context = context;
	}
	public JSModuleHomeData getData(){
	    return data; 
	}

}
