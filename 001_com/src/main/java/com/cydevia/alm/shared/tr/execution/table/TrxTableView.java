/*
 * Builds the query table widget for a test run and connects it to server requests. The table asks
 * its model to query a first batch, which sends TestRecordsQueryRequest, and later to load rows by
 * ID, which sends TestRecordLoadRequest. Both requests go asynchronously through the universal
 * service. Row IDs are TestRecordId strings, so each selection is parsed back into a TestRecordId
 * and passed to TrxTableModel.
 */
package com.cydevia.alm.shared.tr.execution.table;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordFieldsEnum;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.table.SharedQueryTable;
import com.cydevia.alm.shared.widget.table.SharedQueryTableData;
import com.cydevia.alm.shared.widget.table.SharedQueryTableModel;
import com.cydevia.alm.shared.widget.table.SharedTableColumn;
import com.cydevia.alm.shared.widget.table.SharedTableColumnImpl;
import com.cydevia.alm.shared.widget.table.SharedTableRow;
import com.cydevia.alm.shared.widget.table.SharedTableSelectionListener;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TrxTableView implements IsSerializable {
	/**
	 * Static, so it is built once from the localization of whichever context asks first and then
	 * shared by every view.
	 */
	private static List<SharedTableColumn> DEFAULT_COLUMNS;
	@NotNull private SharedQueryTable queryTable;

	public TrxTableView(@NotNull final TrxTableModel model, @NotNull UiContext context) {
		SharedQueryTableModel tableModel;
		tableModel = new TestRecordTableModel(model.getTrxModel().getTestRunReference(), context);
		this.queryTable = context.create().table().queryTable(tableModel);
		this.queryTable.setParentWidget(model.getTrxModel().getParentWidget());
		this.queryTable.setSelectionListener(new SharedTableSelectionListener() {
			@Override
			public void selected(@Nullable String rowID) {
				// A null rowID, meaning no selection, is passed on as null.
				model.fireSelectionChanged(toTestRecordId(rowID));
			}
		});
	}

	@NotNull
	SharedWidget<?> getWidget() {
		return this.queryTable;
	}

	@Nullable
	TestRecordId getSelection() {
		return toTestRecordId(this.queryTable.getSelectedRowID());
	}

	@Nullable
	protected TestRecordId toTestRecordId(@Nullable String rowID) {
		// Throws if rowID is not in the TestRecordId string form.
		return rowID != null ? TestRecordId.fromString(rowID) : null;
	}

	private class TestRecordTableModel implements SharedQueryTableModel {
		@NotNull private TestRunReference testRunReference;
		@NotNull private UiContext context;

		public TestRecordTableModel(@NotNull TestRunReference testRunReference, @NotNull UiContext context) {
			this.testRunReference = testRunReference;
			this.context = context;
		}

		@Override
		public void query(int loadCount, final RPCCallback<SharedQueryTableData> callback) {
			// The server fills the request's result in initialize, and the returned request's
			// result is handed to the table's callback.
			this.context.service().universalService().initialize(
					new TestRecordsQueryRequest(this.testRunReference, loadCount),
					new RPCCallback<TestRecordsQueryRequest>() {
						@Override
						public void callback(TestRecordsQueryRequest request) {
							callback.callback(request.getResult());
						}
					}
			);
		}

		@Override
		public void loadRows(@NotNull List<String> rowIDs, final RPCCallback<List<SharedTableRow>> callback) {
			// Rows arrive in the order of rowIDs and may include null rows for IDs that no longer
			// match a record in the run.
			this.context.service().universalService().initialize(
					new TestRecordLoadRequest(this.testRunReference, rowIDs),
					new RPCCallback<TestRecordLoadRequest>() {
						@Override
						public void callback(TestRecordLoadRequest request) {
							callback.callback(request.getResult());
						}
					}
			);
		}

		@Override
		@NotNull
		public List<SharedTableColumn> getDefaultColumns() {
			// Built on first use by whichever model instance asks first; later calls return the
			// same list.
			if (DEFAULT_COLUMNS == null) {
				initDefaultColumns();
			}
			return DEFAULT_COLUMNS;
		}

		private void initDefaultColumns() {
			SharedLocalization localization = this.context.localization();
			DEFAULT_COLUMNS = new ArrayList<>();
			// The test case and title columns fill a shared label pattern with a work item field
			// label. The remaining columns pass null and take the TestRecord field label from
			// getColumnLabel.
			TrxTableView.DEFAULT_COLUMNS.add(createColumn(TestRecordFieldsEnum.testCase.name(), 150  , localization.getString("testRunExecution.testCase.field.label", new String[]{localization.getString("field.WorkItem.id.label")})));
			TrxTableView.DEFAULT_COLUMNS.add(createColumn("title"                                , 350  , localization.getString("testRunExecution.testCase.field.label", new String[]{localization.getString("field.WorkItem.title.label")})));
			TrxTableView.DEFAULT_COLUMNS.add(createColumn(TestRecordFieldsEnum.iteration.name()  , 100  , null));
			TrxTableView.DEFAULT_COLUMNS.add(createColumn(TestRecordFieldsEnum.result.name()     , 150  , null));
			TrxTableView.DEFAULT_COLUMNS.add(createColumn(TestRecordFieldsEnum.executedBy.name() , 200  , null));
			TrxTableView.DEFAULT_COLUMNS.add(createColumn(TestRecordFieldsEnum.executed.name()   , 150  , null));
		}

		private SharedTableColumn createColumn(@NotNull String columnId, int width, @Nullable String localizedLabel) {
			// A non-null label is used as given; otherwise the localized TestRecord field label
			// for columnId is used.
			return new SharedTableColumnImpl(columnId,
					localizedLabel != null ? localizedLabel : getColumnLabel(columnId),
					width);
		}

		@NotNull
		private String getColumnLabel(@NotNull String columnID) {
			return this.context.localization().getFieldLabel("TestRecord", columnID);
		}

	}
}
