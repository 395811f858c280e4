/*
 * Model and view of the ReqIF import target table, holding grid rows (some of them specification
 * rows) and a project id. getUiProxy builds the grid view once. initializeRows then asks the ReqIF
 * service for the saved configurations of every indexed specification row, binds them to the rows
 * and wires up validation. createOrUpdateConfigurations copies the configurations of the selected
 * rows into the shared SpecificationConfigurationsData and saves them, asking the user to confirm
 * when the service reports existing targets. getUiProxy must come first, because every other
 * view-dependent call goes through getView, which throws until the view exists.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.validation.CanCheckUnique;
import com.cydevia.alm.shared.reqif.validation.DuplicateValidationHandler;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.reqif.validation.ValidationHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.Closure;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpecificationListData implements HasUiProxy {
    public static final String CHECKBOX_DEBUG_ID = SpecificationListData.class.getName() + ".CHECKBOX";

	private static final long serialVersionUID = 1L;
	/**
	 * All grid rows in display order; only the ReqIfSpecificationRow instances among them are
	 * indexed in specificationRows.
	 */
	private ImmutableStrictList<CanAppendToGrid> rows;
	private String projectId;

	/**
	 * Index by row id, built on first use by getSpecificationRows.
	 */
	private transient Map<String, ReqIfSpecificationRow> specificationRows;
	private transient SpecificationConfigurationsData configurations;

	private transient View view;

    /**
     * Compares the selected rows with each other; initializeRows gives it the closure that
     * supplies those rows.
     */
    private transient DuplicateValidationHandler duplicateValidationHandler = new DuplicateValidationHandler();

	@SuppressWarnings("unused")
	private SpecificationListData() {
	}

	public SpecificationListData(@NotNull ImmutableStrictList<CanAppendToGrid> rows, @NotNull String projectId) {
		this.rows = rows;
		this.projectId = projectId;
	}

	@Override
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		// The view is created once per instance, and later calls return the same panel even if
		// given a different context.
		if (view == null) {
			view = new View(context);
		}
		return view.panel;
	}

	@NotNull
	private View getView() {
		// Fails fast when getUiProxy has not been called yet, because the view supplies the
		// service and dialog access.
		if (view == null) {
			throw new IllegalStateException("Initialize view first.");
		}
		return view;
	}

    public DuplicateValidationHandler getDuplicateValidationHandler() {
        return duplicateValidationHandler;
    }

	@NotNull
	public Map<String, ReqIfSpecificationRow> getSpecificationRows() {
		// Built once. Rows with no specification filled have their view disabled on this first
		// pass, and if two rows share an id the later one replaces the earlier one in the map.
		if (specificationRows == null) {
			specificationRows = new HashMap<String, ReqIfSpecificationRow>();
			for (CanAppendToGrid row : rows) {
				if (row instanceof ReqIfSpecificationRow) {
					final ReqIfSpecificationRow specificationRow = (ReqIfSpecificationRow) row;
					if (!specificationRow.isSpecificationFilled()) {
						specificationRow.disableView();
					}
					specificationRows.put(specificationRow.getId(), specificationRow);
				}
			}
		}
		return specificationRows;
	}

	/**
	 * Stores the configurations object that prepareConfigurations later refills, then asks the
	 * service for saved configurations of all indexed ids. When the answer arrives, it registers
	 * validCallback, enables validation, binds the rows and only then adds the rows as validation
	 * children.
	 */
	public void initializeRows(@NotNull SpecificationConfigurationsData configurations, @Nullable final String spaceHint, @NotNull final ICallback<Boolean> validCallback) {
		final View view = getView();

		this.configurations = configurations;

		view.context.service().reqIfService().loadConfigurations(projectId, new ImmutableStrictList<String>(getSpecificationRows().keySet()),
				new RPCCallback<StrictList<SpecificationConfigurationData>>() {

					@Override
					public void callback(StrictList<SpecificationConfigurationData> result) {
						view.validationHandler.registerValidationListener(validCallback);
						view.validationHandler.enableValidation();
						initializeRows(spaceHint, result);
						view.registerRowCallbacks(new StrictListImpl<ReqIfSpecificationRow>(getSpecificationRows().values()));
					}
				});
	}

	/**
	 * Binds each row to its saved configuration, or to null if it has none, then links rows that
	 * share a document.
	 */
	private void initializeRows(@Nullable final String spaceHint, @NotNull StrictList<SpecificationConfigurationData> result) {
		// The closure is evaluated on demand, so duplicate checks always look at the rows selected
		// at that moment, not at a snapshot.
		duplicateValidationHandler.setAllItems(new Closure<ReadOnlyStrictCollection<CanCheckUnique>>() {

			@Override
			public ReadOnlyStrictCollection<CanCheckUnique> execute() {
			    StrictList<CanCheckUnique> result = new StrictListImpl<CanCheckUnique>();
			    for (ReqIfSpecificationRow row : getSpecificationRows().values()) {
			        if (row.isSelected()) {
                        result.add(row);
			        }
			    }
				return result;
			}
		});

		// Works on a copy so that, after removing the matched rows, the rows without a saved
		// configuration remain. Example: for rows A, B and C with a result for B only, B gets its
		// configuration and A and C get null.
		final HashMap<String, ReqIfSpecificationRow> specifications = new HashMap<String, ReqIfSpecificationRow>(getSpecificationRows());
		for (SpecificationConfigurationData configuration : result) {
			// Relies on each returned specification id being one of the requested keys; otherwise
			// remove returns null.
			final ReqIfSpecificationRow row = specifications.remove(configuration.getReqIfConfiguration().getSpecificationId());
			row.initialize(this, configuration, spaceHint);
		}
		for (ReqIfSpecificationRow row : specifications.values()) {
			row.initialize(this, null, spaceHint);
		}
        // Document-sharing links are set for every indexed row.
        for (ReqIfSpecificationRow row : getSpecificationRows().values()) {
            row.setSharesDocumentWith(duplicateValidationHandler.loadItemsSharingDocument(row));
        }
	}

	/**
	 * The configurations are rebuilt from the current selection before saving, so the save never
	 * sends a stale list.
	 */
	public void createOrUpdateConfigurations(@NotNull final ICallback<Boolean> doneCallback) {
		prepareConfigurations();
		saveConfigurations(doneCallback);
	}

	private void saveConfigurations(@NotNull final ICallback<Boolean> doneCallback) {
		final ReqIfServiceAsync service = getView().context.service().reqIfService();
		// The first call passes false. A non-empty result names targets that already exist, and
		// only after the user confirms is the same list sent again with true. doneCallback gets
		// true on an empty result or after the second call, and false if the user declines.
		service.createOrUpdateConfigurations(projectId, configurations, false, new RPCCallback<StrictList<String>>() {

			@Override
			public void callback(StrictList<String> result) {
				if (result.isEmpty()) {
					doneCallback.callback(true);
				} else {
					// Shows a browser confirm dialog listing the existing targets and waits for
					// the user's choice.
					boolean confirmed = getView().confirmToExisting(result);
					if (confirmed) {
						service.createOrUpdateConfigurations(projectId, configurations, true, new RPCCallback<StrictList<String>>() {

							@Override
							public void callback(StrictList<String> result) {
								doneCallback.callback(true);
							}
						});
					} else {
						doneCallback.callback(false);
					}
				}
			}
		});
	}

	/**
	 * Clears and refills the shared list in place, leaving out rows that are not selected or have
	 * no configuration. Requires initializeRows to have stored configurations first.
	 */
	private void prepareConfigurations() {
		configurations.getConfigurations().clear();
		for (ReqIfSpecificationRow specification : getSpecificationRows().values()) {
			if (specification.isSelected()) {
				final SpecificationConfigurationData configuration = specification.getConfiguration();
				if (configuration != null) {
					configurations.getConfigurations().add(configuration);
				}
			}
		}
	}

	/**
	 * Builds and owns the table widgets and the validation tree for the enclosing model.
	 */
	private final class View {

		@NotNull
		private final UiContext context;

		@NotNull
		private final SharedGrid table;
		@NotNull
		private final SharedPanel panel;

		@NotNull
		private final HierarchicValidationHandler validationHandler = new HierarchicValidationHandler();
		@NotNull
		private final ValidationHandler selectedValidationHandler = new ValidationHandler();

		public View(UiContext context) {
			this.context = context;
			// Grid row 0 is the header, and each model row is given two grid rows starting at an
			// odd index. Example: 3 rows give 7 grid rows, with rows appended at 1, 3 and 5.
			table = context.create().composite().grid().resize((rows.size() * 2) + 1, 5).addStyleName("cydevia-reqif-table");
			addTableHeader();

			// Only specification rows are counted for the hint label; other grid rows are not.
			int specificationCount = 0;
			for (int rowIndex = 0; rowIndex < rows.size() * 2; rowIndex += 2) {
				CanAppendToGrid row = rows.get(rowIndex / 2);
				row.appendTo(table, rowIndex + 1, context);
				if (row instanceof ReqIfSpecificationRow) {
					specificationCount++;
				}
			}
			panel = context.create().composite().verticalPanel().
					add(context.create().simple().label(Localization.getString("dialog.reqif.importTarget.hint", String.valueOf(specificationCount)))).
					add(table);

			// The selection check becomes one child of the overall validation; the specification
			// rows are added as children later by registerRowCallbacks.
			validationHandler.addChild(selectedValidationHandler);
		}

		private void addTableHeader() {
			final SharedSimpleWidgetFactory simple = context.create().simple();
            // Starts checked. A click copies its value to every row whose specification is filled,
            // and leaves unfilled rows unchanged.
            final SharedCheckbox selectAll = context.create().button().checkbox().
                ensureDebugId(SpecificationListData.CHECKBOX_DEBUG_ID).setValue(true);
			selectAll.addClickHandler(new SharedEventHandler() {

				@Override
				public void handle(@Nullable SharedEvent event) {
					for (ReqIfSpecificationRow specification : getSpecificationRows().values()) {
						if (specification.isSpecificationFilled()) {
							specification.setSelected(selectAll.getValue());
						}
					}
				}
			});
			table.getCell(0, 0).setWidget(selectAll.addStyleName("cydevia-reqif-tableHeader"));
			table.getCell(0, 1).setWidget(simple.label(Localization.getString("dialog.reqif.importTarget.specificationHeader")))
					.addStyleName("cydevia-reqif-tableHeader-noWrap");
			table.getCell(0, 2).setWidget(simple.label("")).addStyleName("cydevia-reqif-tableHeader");
			table.getCell(0, 3).setWidget(simple.label(Localization.getString("dialog.reqif.importTarget.documentHeader")))
					.addStyleName("cydevia-reqif-tableHeader");
			table.getCell(0, 4).setWidget(simple.label(Localization.getString("dialog.reqif.importTarget.typeHeader")))
					.addStyleName("cydevia-reqif-tableHeader-noWrap");
		}

		/**
		 * Adds each row as a validation child and keeps the selection check current. When a row
		 * reports filled, the selection is valid; when a row reports unfilled, it stays valid only
		 * while at least one row is still selected.
		 */
		private void registerRowCallbacks(@NotNull StrictList<ReqIfSpecificationRow> rows) {
			for (ReqIfSpecificationRow row : rows) {
				validationHandler.addChild(row);
				row.registerFilledCallback(new ICallback<Boolean>() {

					@Override
					public void callback(Boolean filled) {
						if (filled) {
							selectedValidationHandler.setValid(true);
						} else {
							selectedValidationHandler.setValid(hasSelectedSpecifications());
						}
					}

					private boolean hasSelectedSpecifications() {
						for (ReqIfSpecificationRow specification : getSpecificationRows().values()) {
							if (specification.isSelected()) {
								return true;
							}
						}
						return false;
					}
				});
			}
		}

        /**
         * Lists the existing targets in the localized confirm message using the list's toString,
         * and returns the user's choice.
         */
        public boolean confirmToExisting(StrictList<String> existing) {
            return context.browserProxy().confirm(context.localization().getString("dialog.reqif.importTarget.confirmToExisting", new String[] {
                    existing.toString() }));
        }
	}
}
