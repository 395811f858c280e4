/*
 * Builds the defect part of the testing configuration view. It has six labeled rows: target
 * project, defect type, template work item, link role, defect reuse policy and auto-assignment.
 * User edits are passed to the owning view's changeCallback, except while view.ignoreChanges is
 * set. Project and type changes are also written into the TestingConfigurationModel given to
 * connect, so connect must run before the user can change those combos. The project combo fills
 * lazily: setDefectProject shows only the current choice plus a loading entry, and the full
 * project list is fetched when the combo is first opened. Each project change requests a defect
 * oracle asynchronously, and responses that no longer match the selection are dropped.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.wipicker.JSWorkItemPicker;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.testing.TestingConfigurationModel.JSDefectReuseType;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout.Data;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class TestingConfigurationViewDefectSection {

	/**
	 * Owning view: supplies createSection, text padding, the ignoreChanges flag and the
	 * changeCallback that every edit reports to.
	 */
	private final TestingConfigurationViewImpl view;
	/**
	 * Null until connect is called; the project and type listeners dereference it.
	 */
	private TestingConfigurationModel model;

	protected JComboBox<JSProject> defectProjectCombo;
	protected JComboBox<String> defectTypeCombo;
	protected JComboBox<String> defectLinkRoleCombo;
	protected JSWorkItemPicker defectTemplatePicker;
	protected JComboBox<JSDefectReuseType> defectReuseTypeCombo;
	protected JSCheckBox performAutoAssignmentBox;
	protected HTMLSimpleContainer testCaseTypeContainer;
	protected HTMLSimpleContainer defectTypeContainer;
	protected JTextBox defectTemplateBox;
	/**
	 * True until the project list has arrived once. While true, setDefectProject rebuilds the
	 * placeholder items and opening the combo triggers a fetch.
	 */
	private boolean doLazyLoad;
	/**
	 * Selected defect project; null stands for "same project as test run".
	 */
	private JSProject project;
	private IJSCallback callback;
	/**
	 * Project the configuration belongs to; used as the oracle and picker scope when no explicit
	 * defect project is chosen.
	 */
	private String currentProjectId;

	public TestingConfigurationViewDefectSection(TestingConfigurationViewImpl view) {
		this.view = view;
		doLazyLoad = true;
		// Shared by the auto-assignment checkbox, so checkbox changes also respect
		// view.ignoreChanges.
		callback = new IJSCallback() {
			@Override
			public void callBack() {
				if (!view.ignoreChanges) {
					view.changeCallback.callBack();
				}
			}
		};
		// Must follow the callback assignment, because createPerformAutoAssignmentBox registers
		// callback on the checkbox and would otherwise receive null.
		createDefectSection();
	}

	private void createDefectSection() {
		HTMLComposite section = view.createSection(Localization.getString("administration.testing.defectConfiguration"));

		// Rows are added in display order, top to bottom.
		section.addChild(createDefectInProjectCombo(), null);
		section.addChild(createDefectTypeCombo(), null);
		section.addChild(createWorkItemPicker(), null);
		section.addChild(createLinkRoleCombo(), null);
		section.addChild(createDefectReuseTypeCombo(), null);
		section.addChild(createPerformAutoAssignmentBox(), null);
	}

	private IHTMLWidget createDefectInProjectCombo() {
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new RowLayout("5", null, null, true));
		composite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.createDefectInProject") + ":"),
		                   new Data(null, "width:200px;" + view.getTextPadding()));

		defectProjectCombo = new JComboBox<JSProject>(null, null, 160, false, false);
		composite.addChild(defectProjectCombo, null);
		defectProjectCombo.addListener(new JComboBox.Listener() {

			@Override
			public void selectionChanged() {
				projectChanged();
			}

			@Override
			public void openChanged() {
				projectComboOpened();
			}
		});

		return composite;
	}

	protected void projectChanged() {
		// While view.ignoreChanges is set, the whole method does nothing: no change notice, no
		// update of project and no oracle request.
		if (!view.ignoreChanges) {
			view.changeCallback.callBack();
			// Stored in the field so the asynchronous callback below can compare against the
			// selection current at response time, not at request time.
			project = defectProjectCombo.getSelectedItemData();
			// A null project means "same project as test run", so the oracle is requested for
			// currentProjectId instead. Both may be null, and the callback test below allows for
			// that.
			final String calledForProjectId = project != null ? project.getId() : currentProjectId;
			TestingDataServiceAsync service = CydeviaRPCRB.setTo((TestingDataServiceAsync) GWT.create(TestingDataService.class));
			service.getDefectOracle(calledForProjectId, new RPCRegisteredCallback<TestingConfigurationDefectOracle>() {

				@Override
				public void callback(TestingConfigurationDefectOracle data) {
					// ignore responses for a project that is no longer selected
					if (project == null && (calledForProjectId == null ? currentProjectId == null : calledForProjectId.equals(currentProjectId)) || project != null && project.getId().equals(calledForProjectId)) {
						// Example: the user picks project A, so an oracle is requested for "A".
						// The user then picks "same project", so an oracle is requested for
						// currentProjectId "C". When A's response arrives, project is null and "A"
						// differs from "C", so that response is ignored.
						model.changeDefectProject(project, data);
						// The picker scope follows the id the oracle was fetched for; a null or
						// empty id leaves the picker unscoped (null scope).
						defectTemplatePicker.setScope(JSSharedUtil.isEmptyString(calledForProjectId) ? null : new ProjectScope(calledForProjectId));
					}
				}
			});

		}
	}

	public void setDefectProject(JSProject project, String currentProjectId) {
		this.project = project;
		this.currentProjectId = currentProjectId;
		// The picker scope here comes from currentProjectId, not from the defect project passed
		// in.
		defectTemplatePicker.setScope(JSSharedUtil.isEmptyString(currentProjectId) ? null : new ProjectScope(currentProjectId));

		// Until the full list is loaded, the combo holds exactly two entries: the current choice
		// (a project, or the "same project" entry with null data) and a loading entry. This lets
		// the current value show without fetching every project.
		if (doLazyLoad) {
			List<ComboBoxItem<JSProject>> items = new ArrayList<ComboBoxItem<JSProject>>();
			if (project != null) {
				items.add(new JComboBox.ComboBoxItem<JSProject>(project.getName(), project.getId()
				        , project.getIconUrl(), project.getDescription(), project, null));
			} else {
				items.add(new JComboBox.ComboBoxItem<JSProject>(Localization.getString("administration.testing.sameProjectAsTestRun"), null, null, null, null, null));
			}
			items.add(new JComboBox.ComboBoxItem<JSProject>(Localization.getString("definition.loading"), null, null, null, null, null));
			defectProjectCombo.setItems(items);
		}
		defectProjectCombo.select(project);
	}

	private void projectComboOpened() {
		// The flag is cleared only when the response arrives, so opening the combo again before
		// then sends another request.
		if (doLazyLoad) {
			WorkItemDataServiceAsync service = CydeviaRPCRB.setTo((WorkItemDataServiceAsync) GWT.create(WorkItemDataService.class));
			service.getProjectsWhereCanCreate(new ProjectGroupScope(""), new RPCRegisteredCallback<ArrayList<JSProject>>() {

				@Override
				public void callback(ArrayList<JSProject> data) {
					// Cleared before the items are replaced, so later setDefectProject calls keep
					// the full list instead of reinstating the placeholders.
					doLazyLoad = false;
					projectsLoaded(data);
				}
			});

		}
	}

	private void projectsLoaded(List<JSProject> projects) {
		List<ComboBoxItem<JSProject>> items = new ArrayList<ComboBoxItem<JSProject>>();

		// The "same project" entry always comes first and carries null data, matching the null
		// project meaning in projectChanged.
		items.add(new JComboBox.ComboBoxItem<JSProject>(Localization.getString("administration.testing.sameProjectAsTestRun"), null, null, null, null, null));
		for (JSProject project : projects) {
			// Entries here use getLabel, while the placeholder built in setDefectProject uses
			// getName.
			items.add(new JComboBox.ComboBoxItem<JSProject>(project.getLabel(), project.getId()
			        , project.getIconUrl(), project.getDescription(), project, null));
		}
		defectProjectCombo.setItems(items);

		// Reselects the stored project, because setItems replaced the entry that was selected
		// before.
		if (this.project != null) {// this is the defect project
			defectProjectCombo.select(this.project);
		}

		defectProjectCombo.focus();
	}

	private IHTMLWidget createDefectTypeCombo() {
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new RowLayout("5", null, null, true));
		composite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.defectType") + ":"),
		                   new Data(null, "width:200px;" + view.getTextPadding()));

		defectTypeCombo = new JComboBox<String>(null, null, 160, false, false);
		composite.addChild(defectTypeCombo, null);
		defectTypeCombo.addListener(new JComboBox.Listener() {

			@Override
			public void selectionChanged() {
				// Narrows the template picker to exactly the chosen type. For the "not selected"
				// entry the data is null, so the set holds a single null.
				LinkedHashSet<String> allowedTypes = new LinkedHashSet<String>();
				String selectedType = defectTypeCombo.getSelectedItemData();
				allowedTypes.add(selectedType);
				// Runs even while view.ignoreChanges is set, so programmatic population also keeps
				// the picker's type filter in step with the combo.
				defectTemplatePicker.setAllowedTypes(allowedTypes);

				if (!view.ignoreChanges) {
					model.changeDefectType(selectedType);
					view.changeCallback.callBack();
				}
			}

			@Override
			public void openChanged() {
				// empty
			}
		});

		return composite;
	}

	private IHTMLWidget createLinkRoleCombo() {
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new RowLayout("5", null, null, true));
		composite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.linkRole") + ":"),
		                   new Data(null, "width:195px;" + view.getTextPadding()));

		HTMLComposite rightComposite = new HTMLComposite();
		rightComposite.setLayout(new RowLayout("0", null, null, false));

		// Only reports the change. The selected role is read back through getLinkRole, not pushed
		// into the model.
		defectLinkRoleCombo = new JComboBox<String>(null, null, 160, false, false);
		defectLinkRoleCombo.addListener(new JComboBox.Listener() {

			@Override
			public void selectionChanged() {
				if (!view.ignoreChanges) {
					view.changeCallback.callBack();
				}
			}

			@Override
			public void openChanged() {
			}
		});

		defectTypeContainer = new HTMLSimpleContainer();
		testCaseTypeContainer = new HTMLSimpleContainer();
		// The combo sits between the two containers in one row; the row layout keeps all three
		// side by side.
		rightComposite.addChild(defectTypeContainer, new Data(null, "padding-top:2px;padding-left:5px;padding-right:5px;white-space:nowrap;"));
		rightComposite.addChild(defectLinkRoleCombo, null);
		rightComposite.addChild(testCaseTypeContainer, new Data(null, "padding-top:2px;padding-left:5px;white-space:nowrap;"));

		composite.addChild(rightComposite, null);
		return composite;
	}

	private IHTMLWidget createWorkItemPicker() {
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new RowLayout("5", null, null, true));
		composite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.defectTemplate") + ":"),
		                   new Data(null, "width:200px;" + view.getTextPadding()));

		// The text box holds the chosen template's id; the picker beside it is a lookup helper
		// that writes into the box.
		defectTemplatePicker = new JSWorkItemPicker();

		defectTemplateBox = new JTextBox("", "", false, false, null);
		defectTemplateBox.setWidth(158);
		view.addChangeHandler(defectTemplateBox);

		HTMLComposite picker = new HTMLComposite();
		picker.setLayout(new GridLayout(2, "0", null, null));
		picker.addChild(defectTemplateBox, null);
		picker.addChild(defectTemplatePicker, null);
		composite.addChild(picker, null);

		defectTemplatePicker.addListener(new JSWorkItemPicker.Listener() {

			@Override
			public void wisClicked(List<String> workItemIds) {
				// Only the first picked id is kept. Unlike the combos, this notifies regardless of
				// view.ignoreChanges.
				defectTemplateBox.setValue(workItemIds.get(0));
				view.changeCallback.callBack();
			}

			@Override
			public void wisClicked2(List<JSWorkItem> workItems) {
				// unused
			}
		});

		return composite;
	}

	private String getCheckBoxStyle() {

		// Extra top padding only when JSUtil.isMSIE is true; otherwise the style is empty.
		return JSUtil.isMSIE ? "padding-top:2px;" : "";
	}

	private IHTMLWidget createPerformAutoAssignmentBox() {
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new RowLayout("5", null, null, false));

		performAutoAssignmentBox = new JSCheckBox("", false, false);
		composite.addChild(performAutoAssignmentBox, new Data(null, getCheckBoxStyle()));
		// The checkbox never updates the model itself; it only reports a change through the shared
		// callback.
		performAutoAssignmentBox.setValueChangedCallback(callback);

		composite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.performAutoassignment")), null);

		return composite;
	}

	/**
	 * Must be called before the user can change the project or type combos, since their listeners
	 * call into the model.
	 */
	public void connect(TestingConfigurationModel model) {
		this.model = model;
	}

	public String getLinkRole() {
		return defectLinkRoleCombo.getValue();
	}

	public void setDefectTypeAndAllowed(String defectTypeId, ArrayList<JSTypeOption> defectTypeOptions) {
		List<ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
		// The "not selected" entry is offered only when no type is set yet, and the rendered type
		// display is then cleared.
		if (defectTypeId == null) {
			// add "none" option
			items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
			view.setDefectDisplay("");
		}
		for (JSTypeOption defectTypeOption : defectTypeOptions) {
			// Example: defectTypeId "defect" with options [issue, defect] gives two combo items,
			// and the display is rendered from the "defect" option. A null id matches no option,
			// so nothing is rendered. A non-null id that is missing from the options leaves the
			// display unchanged.
			if (defectTypeOption.id.equals(defectTypeId)) {
				IHTMLJsBuilder builder = new HTMLBuilder();
				defectTypeOption.render(builder, false, true);
				view.setDefectDisplay(builder.toString());
			}
			items.add(new JComboBox.ComboBoxItem<String>(defectTypeOption.name, defectTypeOption.id
			        , defectTypeOption.getIconUrl(), defectTypeOption.description, defectTypeOption.id, null));
		}
		defectTypeCombo.setItems(items);
		defectTypeCombo.select(defectTypeId);
	}

	public void setLinkRoleAndAllowed(String defectToTestCaseLinkRoleId, ArrayList<JSLinkRoleOpt> allowedRoles) {
		List<ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
		// Same rule as for defect types: a "not selected" entry only when no role is set. Unlike
		// the type combo, no display is rendered.
		if (defectToTestCaseLinkRoleId == null) {
			items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
		}
		for (JSLinkRoleOpt linkRole : allowedRoles) {
			items.add(new JComboBox.ComboBoxItem<String>(linkRole.name, linkRole.id
			        , linkRole.getIconUrl(), linkRole.description, linkRole.id, null));
		}
		defectLinkRoleCombo.setItems(items);
		defectLinkRoleCombo.select(defectToTestCaseLinkRoleId);
	}

	public void enableAllInputs(boolean enabled) {
		defectProjectCombo.setDisabled(!enabled);
		defectTypeCombo.setDisabled(!enabled);
		defectLinkRoleCombo.setDisabled(!enabled);
		// The picker is hidden rather than disabled, and the checkbox becomes read-only rather
		// than disabled.
		defectTemplatePicker.setVisible(enabled);
		defectReuseTypeCombo.setDisabled(!enabled);
		performAutoAssignmentBox.setReadOnly(!enabled);
		defectTemplateBox.setDisabled(!enabled);
	}

	private IHTMLWidget createDefectReuseTypeCombo() {
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new RowLayout("5", null, null, true));
		composite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.defectReuseType") + ":"),
		                   new Data(null, "width:200px;" + view.getTextPadding()));

		ArrayList<ComboBoxItem<JSDefectReuseType>> items = new ArrayList<ComboBoxItem<JSDefectReuseType>>();

		// Four fixed options in this order; unlike the other combos, the items are passed in when
		// the combo is created rather than set later.
		addDefectReuseTypeComboItem(items, JSDefectReuseType.never);
		addDefectReuseTypeComboItem(items, JSDefectReuseType.failedInGroup);
		addDefectReuseTypeComboItem(items, JSDefectReuseType.failedInPrevious);
		addDefectReuseTypeComboItem(items, JSDefectReuseType.always);

		defectReuseTypeCombo = new JComboBox<JSDefectReuseType>(null, items, 160, true, false);
		composite.addChild(defectReuseTypeCombo, null);

		defectReuseTypeCombo.addListener(new JComboBox.Listener() {

			@Override
			public void selectionChanged() {
				if (!view.ignoreChanges) {
					view.changeCallback.callBack();
				}
			}

			@Override
			public void openChanged() {
			}
		});

		return composite;
	}

	private void addDefectReuseTypeComboItem(ArrayList<ComboBoxItem<JSDefectReuseType>> items, JSDefectReuseType reuseType) {
		// Keys are built from the enum constant name. For example, never gives
		// "administration.testing.defectReuseType.never.label" and its ".tooltip" twin; the name
		// also serves as the item's id.
		String label = Localization.getString("administration.testing.defectReuseType." + reuseType.name() + ".label");
		String tooltip = Localization.getString("administration.testing.defectReuseType." + reuseType.name() + ".tooltip");
		items.add(new JComboBox.ComboBoxItem<JSDefectReuseType>(label, reuseType.name(), null, tooltip, reuseType, null));
	}

	public void setDefectReuseType(JSDefectReuseType defectReuseType) {
		// Selects by the enum value stored as each item's data in addDefectReuseTypeComboItem.
		defectReuseTypeCombo.select(defectReuseType);
	}

	public JSDefectReuseType getDefectReuseType() {
		return defectReuseTypeCombo.getSelectedItemData();
	}
}
