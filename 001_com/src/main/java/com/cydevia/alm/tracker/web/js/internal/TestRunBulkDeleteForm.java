/*
 * Bulk form for a set of test run URIs offering two confirmed actions, keep-in-history and delete,
 * each sent to the testing service for all URIs in one call. Each option is enabled only when the
 * matching permission is held and no baseline is active, with a tooltip giving the reason
 * otherwise. When a call returns, the parent TestRunDetail is told to refresh, so setParent must
 * be called before any option is used.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunBulkDeleteForm extends BulkEditForm {

	@NotNull
	private TestingDataServiceAsync service;
	/**
	 * Set through setParent and read in the RPC callbacks.
	 */
	private TestRunDetail parent;

	public TestRunBulkDeleteForm(@NotNull UiContext context, @NotNull Set<String> uris, @NotNull TestingDataServiceAsync service, boolean canDelete, boolean canModify) {
		super(context, uris, canDelete, canModify);
		this.service = service;
	}

	public void setParent(@NotNull TestRunDetail parent) {
		this.parent = parent;
	}

	@NotNull
	protected String getForPrototype() {
		return Localization.getString("form.testrun.bulkDeleteTitle", uris.size() + "");
	}

	protected void addOptions() {
		String toolTip = null;
		// The baseline reason wins over missing modify rights: in a baseline with canModify true
		// the option is still disabled and shows the baseline message.
		if (BaselineHelper.isInBaseline()) {
			toolTip = Localization.getString("form.testrun.message.cannotModifyTestRunsInBaseline");
		} else if (!canModify) {
			toolTip = Localization.getString("form.testrun.message.cannotModifyAll");
		}
		boolean enableModify = canModify && !BaselineHelper.isInBaseline();

		final String message = Localization.getString("form.testrun.deleteTestRuns", uris.size() + "");
		options.add(createOption(Localization.getString("field.TestRun.keepInHistory.label"), message, toolTip, enableModify, new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				if (JSSharedUtil.confirm(Localization.getString("form.testrun.keepInHistoryConfirmation"), true)) {
					service.keepInHistory(uris, new RPCWidgetCallback<String>(null, main, false) {
						@Override
						public void callback(String result) {
							// A non-null result is a message shown in a warning dialog; the parent
							// is refreshed either way.
							if (result != null) {
								showErrorMessage(result);
							}
							parent.handleBulkEdited();
						}

						private void showErrorMessage(@NotNull String result) {
							SharedDialog diag = context.create().composite().dialog().setWidth(500).title(Localization.getString("definition.warning"));
							SharedPanel content = context.create().composite().verticalPanel();
							content.add(context.create().simple().label(result));
							diag.setContent(content);
							diag.addButton(Localization.getString("definition.ok"), true);
							diag.show(main);
						}
					});
				}
			}
		}));
		// Recomputed for delete. Here a missing delete right wins over the baseline, the reverse
		// of the order above, and null clears the earlier tooltip.
		enableModify = canDelete && !BaselineHelper.isInBaseline();
		if (!canDelete) {
			toolTip = Localization.getString("form.testrun.message.noPermissionDelete");
		} else if (BaselineHelper.isInBaseline()) {
			toolTip = Localization.getString("form.testrun.message.cannotDeleteTestRunsInBaseline");
		} else {
			toolTip = null;
		}
		options.add(createOption(Localization.getString("definition.delete"), message, toolTip, enableModify, new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				if (JSSharedUtil.confirm(Localization.getString("form.testrun.deleteConfirmation"), true)) {
					service.deleteTestRuns(uris, new RPCWidgetCallback<Void>(null, main, false) {
						@Override
						public void callback(Void result) {
							// The parent is told the runs were removed, not edited as in the
							// keep-in-history path.
							parent.handleRemoved();
						}
					});
				}
			}
		}));
	}
}
