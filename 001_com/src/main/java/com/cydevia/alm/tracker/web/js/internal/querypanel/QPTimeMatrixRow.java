/*
 * Wraps a bubble-style work-item query block in a `QPTrMatrixBlockWI` and passes rendering, scope,
 * parameters, query building and the reset-query dialog through that wrapper. `isUpdatedQuery`
 * asks the inner block directly, so the outer panel can tell whether the query filters on updated
 * items.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QPTimeMatrixRow extends HTMLJsContainerWidget implements IWorkItemsQPOrTable {
	private IQPBlock blockWI;
	private QPTrMatrixBlockWI matrixBlockWI;

	public QPTimeMatrixRow(ToolbarMergedButton searchButtonMerged) {
		PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
		// "Save as default" is offered when there is no current context or its scope is not a new
		// module scope.
		boolean showSaveAsDefault = currentContext == null || !PortalService.getPortal().isNewModuleScope(currentContext.getScope());
		blockWI = new QPBlockBubbleWI(null, searchButtonMerged, null, false, showSaveAsDefault);

		matrixBlockWI = new QPTrMatrixBlockWI(blockWI);

		this.registerChild(matrixBlockWI);
	}

	public void render(final IHTMLJsBuilder builder) {
		matrixBlockWI.render(builder);
	}

	public Map<String, String> getWorkItemQParameters() {
		return matrixBlockWI.getParameters();
	}

	public void setWorkItemQParameters(final PortalSiteContext context, final String relPath, final Map<String, String> parameters) {
		// Needs a non-null context, and sets the scope before the parameters are applied.
		matrixBlockWI.setScope(context.getScope());
		matrixBlockWI.setParameters(parameters);
	}

	public void setScope(final IScope newScope) {
		matrixBlockWI.setScope(newScope);
	}

	public String constructQuery(IScope project) {
		// Only the query string is taken from the block's result object.
		String result = matrixBlockWI.constructQuery(project).query;
		return result;
	}

	public boolean isUpdatedQuery() {
		return blockWI.isUpdatedQuery();
	}

	public Map<String, String> getParameters() {
		return matrixBlockWI.getParameters();
	}

	public void setParameters(@Nullable Map<String, String> parameters) {
		matrixBlockWI.setParameters(parameters);
	}

	public void showResetQuery(@NotNull QueryWarningButtonWithDialog.DefaultQueryData defaultQueryData, @Nullable QPBlockBubbleWI.ResetQueryContext propertyContex) {
		matrixBlockWI.showResetQuery(propertyContex, defaultQueryData);
	}

}
