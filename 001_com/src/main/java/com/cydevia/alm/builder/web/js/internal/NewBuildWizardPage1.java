/*
 * Renders the first page of a new-build wizard as one HTML string inside a container area, with a
 * project label, an artifact combo box, a build-definition combo box and two checkboxes.
 * renderControl writes the markup and then adds listeners, so that choosing an artifact refills
 * the build-definition list from the artifact map. Last, it requests the project's artifacts over
 * RPC to fill the first combo. Each change calls updateComplete, which marks the page complete
 * only when both combos hold a non-empty value. The getters read widgets that renderControl
 * creates, so they need it to have run first.
 */
package com.cydevia.alm.builder.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.ui.client.builds.BuilderService;
import com.cydevia.alm.ui.client.builds.BuilderServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JComboBox.Listener;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JSimpleArea;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NewBuildWizardPage1 extends WizardPage<NewBuildWizard> {

	private JSimpleArea container;
	private JComboBox artifacts;
	private JComboBox buildProcesses;
	private JSCheckBox integration;
	private JSCheckBox calculation;

	/**
	 * RPC proxy made by GWT.create and passed through CydeviaRPCRB.setTo; each renderControl call
	 * uses it once to fetch the artifacts.
	 */
	private final BuilderServiceAsync service = (BuilderServiceAsync) CydeviaRPCRB.setTo(GWT.create(BuilderService.class));

	/**
	 * Maps artifact URI to JSBuildArtifact. The RPC callback fills it and the artifact listener
	 * reads it to find build descriptors. Nothing removes entries, so a later artifact with the
	 * same URI replaces the earlier one.
	 */
	private Map buildArtifacts = new HashMap();
	/**
	 * Must be set through setProjectId before renderControl, because it is both shown on the page
	 * and sent in the artifact request.
	 */
	private String projectId;
	private String title;

	public NewBuildWizardPage1(String id) {
		super(id);
		// Created here rather than in renderControl so that getControl and setVisible have a
		// widget before the page is rendered.
		container = new JSimpleArea(null, true);
	}

	public NewBuildWizardPage1(String id, String title) {
		super(id, title);
		container = new JSimpleArea(null, true);
		// Only this constructor stores the title; with the one-argument constructor it stays null
		// when renderControl writes the heading.
		this.title = title;
	}

	/**
	 * Each widget is created and registered with the container before it renders into the shared
	 * builder. The whole markup is then handed to the container, and only after that are the
	 * listeners added and the artifact request sent.
	 */
	public void renderControl(IHTMLJsBuilder b) {
		final IHTMLJsBuilder html = new HTMLBuilder();

		html.appendElementStart("div", null, null, null, true, null);

		html.appendElementStart("div", WizardContainer.css2().Description(), null, null);
		html.appendElementStart("span", WizardContainer.css2().BlueTextBold(), null, null);
		html.appendText(title);
		html.appendElementEnd("span");
		html.appendElementEnd("div");

		html.appendTable("0", "2", WizardContainer.css2().ListTable(), null);
		// project id
		html.appendElementStart("tr", null, null, null);
		html.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
		html.appendText(Localization.getString("definition.project"));
		html.appendElementEnd("td");
		html.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
		html.appendText(projectId);
		html.appendElementEnd("td");
		html.appendElementEnd("tr");
		// selection of artifact
		html.appendElementStart("tr", null, null, null);
		html.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
		html.appendText(Localization.getString("definition.buildArtifact") + Localization.getString("definition.colon"));
		html.appendElementEnd("td");
		html.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
		artifacts = new JComboBox(Localization.getString("definition.artifact"), null, 150, false, false);
		container.registerChild(artifacts);
		artifacts.render(html);
		html.appendElementEnd("td");
		html.appendElementEnd("tr");
		// selection of build definition
		html.appendElementStart("tr", null, null, null);
		html.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
		html.appendText(Localization.getString("dialog.createBuild.buildDefinition") + Localization.getString("definition.colon"));
		html.appendElementEnd("td");
		html.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
		buildProcesses = new JComboBox("buildProcess", null, 150, false, false);
		container.registerChild(buildProcesses);
		buildProcesses.render(html);
		html.appendElementEnd("td");
		html.appendElementEnd("tr");

		// integration build
		html.appendElementStart("tr", null, null, null);
		html.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
		html.appendText(Localization.getString("definition.type"));
		html.appendElementEnd("td");
		integration = new JSCheckBox("integration", false, false);
		container.registerChild(integration);
		html.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), "white-space:nowrap;", null);
		html.appendTable("0", "2", null, null);
		html.appendElementStart("tr", null, null, null);
		html.appendElementStart("td", null, null, null);
		integration.render(html);
		html.appendElementEnd("td");
		html.appendElementStart("td", null, "white-space:nowrap;", null);
		html.appendHTML(Localization.getString("dialog.createBuild.integrationBuild"));
		html.appendElementEnd("td");
		html.appendElementEnd("tr");
		html.appendElementEnd("table");
		html.appendElementEnd("td");
		html.appendElementEnd("tr");

		html.appendElementStart("tr", null, null, null);
		html.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
		// empty
		html.appendElementEnd("td");
		// calculation of reports
		html.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), "white-space:nowrap;", null);
		calculation = new JSCheckBox("runReports", false, false);
		container.registerChild(calculation);
		html.appendTable("0", "2", null, null);
		html.appendElementStart("tr", null, null, null);
		html.appendElementStart("td", null, null, null);
		calculation.render(html);
		html.appendElementEnd("td");
		html.appendElementStart("td", null, "white-space:nowrap;", null);
		html.appendHTML(Localization.getString("dialog.createBuild.updateReportsTogether"));
		html.appendElementEnd("td");
		html.appendElementEnd("tr");
		html.appendElementEnd("table");
		html.appendElementEnd("td");
		html.appendElementEnd("tr");
		html.appendElementEnd("table");

		html.appendElementEnd("div");

		// The container takes the finished markup as its content and is then rendered into the
		// outer builder b.
		container.setHTML(html.toString());
		container.render(b);

		// The listener and callback below capture these lists. The artifact callback appends to
		// artifactsItems, and each artifact selection clears and refills buildProcessesItems.
		final List<ComboBoxItem> artifactsItems = new ArrayList<ComboBoxItem>();
		final List<ComboBoxItem> buildProcessesItems = new ArrayList<ComboBoxItem>();

		artifacts.addListener(new Listener() {
			@Override
			public void selectionChanged() {
				// The list is cleared before the early returns. For an empty or unknown artifact,
				// setItems is never called, so the definition combo keeps the items it showed
				// before.
				buildProcessesItems.clear();
				String artifact = artifacts.getValue();
				if (artifact == null || artifact.length() <= 0)
					return;
				JSBuildArtifact buildArtifact = (JSBuildArtifact) buildArtifacts.get(artifact);
				if (buildArtifact == null)
					return;
				ArrayList<String> descriptors = buildArtifact.buildDescriptors;
				if (descriptors == null) {
					// no known build definitions for this artifact,
					// fall back to the default one
					descriptors = new ArrayList<String>();
					// For example, an artifact whose buildDescriptors is null yields the single
					// item "_default". A definition can then still be selected and the page can
					// complete.
					descriptors.add("_default");
				}
				for (String descriptor : descriptors) {
					buildProcessesItems.add(new ComboBoxItem(descriptor, descriptor, null, null, null, null));
				}
				buildProcesses.setItems(buildProcessesItems);
				updateComplete();
			}

			@Override
			public void openChanged() {
			}
		});

		buildProcesses.addListener(new Listener() {
			@Override
			public void selectionChanged() {
				updateComplete();
			}

			@Override
			public void openChanged() {
			}
		});

		// For each returned artifact, the callback stores it by URI and adds an item with its
		// label as text and its URI as value. It then selects the first item, recomputes
		// completeness and passes the data on through executeParentCallback.
		service.getBuildArtifacts(projectId, new RPCRegisteredCallback<ArrayList<JSBuildArtifact>>() {
			@Override
			public void callback(ArrayList<JSBuildArtifact> data) {
				Collection nodes = data;
				Iterator iter = nodes.iterator();
				while (iter.hasNext()) {
					JSBuildArtifact buildArtifact = (JSBuildArtifact) iter.next();
					buildArtifacts.put(buildArtifact.getUri(), buildArtifact);
					artifactsItems.add(new ComboBoxItem(buildArtifact.getLabel(), buildArtifact.getUri(), null, null, null, null));

				}
				artifacts.setItems(artifactsItems);
				artifacts.select(0);
				updateComplete();

				executeParentCallback(data);
			}
		});

		// Runs right after the asynchronous request is sent, so the page starts incomplete until
		// the callback and the selections update it.
		setPageComplete(false);
	}

	/**
	 * For example, with artifact "a" selected but no definition chosen, getBuildDescriptor returns
	 * null and the page stays incomplete.
	 */
	public void updateComplete() {
		String buildArtifact = getBuildArtifact();
		String buildDefinition = getBuildDescriptor();
		if (buildArtifact != null && buildArtifact.length() > 0 && buildDefinition != null && buildDefinition.length() > 0)
			setPageComplete(true);
		else
			setPageComplete(false);
		// Without this refresh the wizard's buttons would keep their old state after the
		// completion flag changes.
		this.getWizard().getContainer().updateButtons();
	}

	public void performHelp() {
	}

	public void setVisible(boolean visible) {
		container.setVisible(visible);
	}

	public JSimpleArea getControl() {
		return container;
	}

	/**
	 * Hides both combo boxes; the fields are set only by renderControl, so this relies on it
	 * having run.
	 */
	public void cleanup() {
		artifacts.hide();
		buildProcesses.hide();
	}

	/**
	 * Returns the artifact URI, since renderControl builds the items with the URI as value.
	 * Returns null when nothing is selected.
	 */
	public String getBuildArtifact() {
		ComboBoxItem selectedItem = artifacts.getSelectedItem();
		if (selectedItem == null) {
			return null;
		}
		return artifacts.getValue();
	}

	/**
	 * Label and value of each definition item are the same descriptor string, so this returns the
	 * descriptor name, or null with no selection.
	 */
	public String getBuildDescriptor() {
		ComboBoxItem selectedItem = buildProcesses.getSelectedItem();
		if (selectedItem == null) {
			return null;
		}
		return buildProcesses.getValue();
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * Maps the report checkbox to a descriptor name: "build-reports" when checked, otherwise null.
	 */
	public String getCalculationDescriptor() {
		if (calculation.isChecked()) {
			return "build-reports";
		} else {
			return null;
		}
	}

	public boolean isIntegrationBuild() {
		return integration.isChecked();
	}
}
