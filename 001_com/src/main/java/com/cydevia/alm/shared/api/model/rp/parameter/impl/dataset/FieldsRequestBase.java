/*
 * Keeps a query scope and gives subclasses the table columns available for its prototype, project
 * scope and structure, plus a per-prototype step that drops columns from that map. initialize here
 * only throws UnsupportedOperationException, so any subclass initialized on the server must
 * override it. When the platform is not initialized, getAvailableColumns returns an empty map, so
 * removeHidden then has nothing to drop.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.StructureEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FieldsRequestBase implements CanBeInitializedOnServer {

	protected QueryScope queryScope;

	public FieldsRequestBase(@NotNull QueryScope queryScope) {
		this.queryScope = queryScope;
	}

	protected FieldsRequestBase() {}

	@Override
	@GwtIncompatible
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		throw new UnsupportedOperationException();
	}

	@NotNull
	@GwtIncompatible
	protected final Map<String, JSTableColumn> getAvailableColumns() {
		// Without an initialized platform no lookup is tried and the caller gets a new, empty,
		// insertion-ordered map.
		if (!PlatformContext.isInitialized()) {
			return new LinkedHashMap<String, JSTableColumn>();
		}
		ScopeImpl scope = (ScopeImpl) queryScope.scope();
		String oldApiPrototype = queryScope.type().prototype().oldApiPrototype();
		StructureEnum structure = queryScope.structure();
		// The prototype name is passed through notNull before the lookup.
		return PObjectTableDataProvider.getAvailableColumns(ObjectUtils.notNull(oldApiPrototype), scope.getOldScope(), structure);
	}

	@GwtIncompatible
	protected void removeHidden(@NotNull Map<String, JSTableColumn> availableJsColumns) {
		String prototype = queryScope.type().prototype().oldApiPrototype();
		// A switch on a null String would throw NullPointerException, so a null prototype returns
		// early.
		if (prototype == null) {
			return;
		}
		switch (prototype) {
		case "WorkItem":
			availableJsColumns.remove("linkedRevisionsDerived");
			availableJsColumns.remove("linkedWorkItemsDerived");
			availableJsColumns.remove("location");
			availableJsColumns.remove("previousStatus");
			availableJsColumns.remove("externallyLinkedWorkItems");
			break;
		case "TestRun":
			availableJsColumns.remove("location");
			availableJsColumns.remove("attachments");
			availableJsColumns.remove("isTemplate");
			break;
		case "Module":
			availableJsColumns.remove("branchedWithQuery");
			availableJsColumns.remove("derivedFromLinkRole");
			availableJsColumns.remove("id");
			availableJsColumns.remove("areLinksFromParentToChild");
			availableJsColumns.remove("location");
			availableJsColumns.remove("moduleAbsoluteLocation");
			availableJsColumns.remove("moduleLocation");
			availableJsColumns.remove("attachments");
			availableJsColumns.remove("homePageContent");
			availableJsColumns.remove("renderingLayouts");
			availableJsColumns.remove("rootNode");
			availableJsColumns.remove("workflowSignatures");
			break;
		case "RichPage":
			availableJsColumns.remove("id");
			availableJsColumns.remove("homePageContent");
			availableJsColumns.remove("location");
			availableJsColumns.remove("pageLocation");
			break;
		case "Plan":
			availableJsColumns.remove("color");
			availableJsColumns.remove("location");
			availableJsColumns.remove("sortOrder");
			availableJsColumns.remove("isTemplate");
			availableJsColumns.remove("records");
			break;
		default:
		}
	}
}
