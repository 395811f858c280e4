/*
 * Renders the wizard page where the user picks a build artifact, one of its calculations, and
 * whether the build is an integration build. renderControl writes the markup into a simple area
 * and creates both combo boxes and the checkbox there. The artifact list comes either from the
 * preset artifact or from an asynchronous getBuildArtifacts call. Choosing an artifact refills the
 * calculation list, and each calculation change reruns updateComplete, which refreshes the wizard
 * buttons. The getters and cleanup read these controls, so renderControl must have run first.
 */
package com.cydevia.alm.reports.web.js;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class CalculateReportWizardPage1 extends WizardPage<CalculateReportWizard> {

	private JSimpleArea container;
	private String title;
	private JSCheckBox integration;
	private JSBuildArtifact artifact ;
	private JComboBox artifacts;
	private JComboBox  calculations;
	/**
	 * Maps artifact URI to artifact so the selection listener can turn the combo's value back into
	 * an artifact. It is filled only by the getBuildArtifacts reply.
	 */
	private Map buildArtifacts=new HashMap();
	/**
	 * One service proxy per page, created when the page is constructed.
	 */
	private BuilderServiceAsync builderService=CydeviaRPCRB.setTo(GWT.create(BuilderService.class));
	private String projectId;
	
	/**
	 * This constructor leaves title unset, and renderControl writes that title into the heading
	 * span.
	 */
	public CalculateReportWizardPage1(String pageName) {
		super(pageName);
		container=new JSimpleArea(null, true);
	}
	
    public CalculateReportWizardPage1(String pageName, String title) {
    	super(pageName, title);
    	container=new JSimpleArea(null, true);
    	this.title=title;
    }

	public void renderControl(IHTMLJsBuilder b) {
		IHTMLJsBuilder builder = new HTMLBuilder();
		builder.appendElementStart("div",null,null,null,true,null);
		{
			builder.appendElementStart("div",WizardContainer.css2().Description(),null,null);
			{
				builder.appendElementStart("span",WizardContainer.css2().BlueTextBold(),null,null);
					builder.appendText(title);
				builder.appendElementEnd("span");
			}
			builder.appendElementEnd("div");
			
			builder.appendTable("0", "2", WizardContainer.css2().ListTable( ), null);
			{
				builder.appendElementStart("tr",null,null,null);
				{
					builder.appendElementStart("td",WizardContainer.css2().ListTableFirstCell(),null,null);
					builder.appendText(Localization.getString("definition.project"));
					builder.appendElementEnd("td");
					builder.appendElementStart("td",WizardContainer.css2().ListTableSecondCell(),null,null);
					builder.appendText(projectId);
					builder.appendElementEnd("td");
				} 
				builder.appendElementEnd("tr");
				builder.appendElementStart("tr",null,null,null);
				{
					builder.appendElementStart("td",WizardContainer.css2().ListTableFirstCell(),null,null);
					builder.appendText(Localization.getString("definition.buildArtifact")+Localization.getString("definition.colon"));
					builder.appendElementEnd("td");
					
					builder.appendElementStart("td",WizardContainer.css2().ListTableSecondCell(),null,null);
						boolean editable=artifact!=null;
   					    artifacts=new JComboBox(Localization.getString("definition.artifact"),null,150, editable, editable);
						container.registerChild(artifacts);
						artifacts.render(builder);
					builder.appendElementEnd("td");
				}
				builder.appendElementEnd("tr");
				builder.appendElementStart("tr",null,null,null);
				{
					builder.appendElementStart("td",WizardContainer.css2().ListTableFirstCell(),null,null);
					builder.appendText(Localization.getString("definition.calculation"));
					builder.appendElementEnd("td");
					
					builder.appendElementStart("td",WizardContainer.css2().ListTableSecondCell(),null,null);
						calculations=new JComboBox("buildProcess",null,150, false, false);
						container.registerChild(calculations);
						calculations.render(builder);
					builder.appendElementEnd("td");
				}
				builder.appendElementEnd("tr");
				builder.appendElementStart("tr", null, null, null);
				{
					builder.appendElementStart("td",WizardContainer.css2().ListTableFirstCell(),null,null);
					builder.appendText(Localization.getString("definition.type"));
					builder.appendElementEnd("td");
				}
				builder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), "white-space:nowrap;", null);
				{
					builder.appendTable("0", "0", null, null);
					builder.appendElementStart("tr",null,null,null);
					{
						builder.appendElementStart("td",null,null,null);
						{
							integration=new JSCheckBox("integration", true, false);
							container.registerChild(integration);
							integration.render(builder);
						}
						builder.appendElementEnd("td");			
						builder.appendElementStart("td",null,"padding-left:2px;white-space:nowrap;",null);
						{
							builder.appendHTML(Localization.getString("dialog.calculateReport.integrationCalculation"));
						}
						builder.appendHTML("</td></tr></table>");	
					}
					builder.appendElementEnd("td");
				}
				builder.appendElementEnd("tr");						
			}		
			builder.appendElementEnd("table");
		}
		builder.appendElementEnd("div");
		// The markup is set as the area's content and then rendered into the outer builder b.
		// Items and listeners are attached to the controls only after this.
		container.setHTML(builder.toString());		
		container.render(b);
		
		artifacts.addListener(new Listener(){
			public void openChanged() {
			}
			// Empty or null values are ignored. A URI missing from buildArtifacts passes null,
			// which leaves the calculation list empty.
			public void selectionChanged() {
				String artifact= artifacts.getValue();
				if(artifact!=null && artifact.length()>0){					
						JSBuildArtifact buildArtifact=(JSBuildArtifact)buildArtifacts.get(artifact);
						artifactSelected(buildArtifact);
				}	
			}
		});
		// Without a preset artifact the list is fetched asynchronously, and the combo stays empty
		// until the reply arrives.
		if(artifact==null){
			builderService.getBuildArtifacts(projectId, new RPCRegisteredCallback<ArrayList<JSBuildArtifact>>(){
				public void callback(ArrayList<JSBuildArtifact> data) {
					ArrayList<ComboBoxItem> artifactsItems=new ArrayList<ComboBoxItem>();
					// Each artifact is keyed by URI. If two artifacts share a URI, both show in
					// the combo, but only the later one stays in the map.
					for (Iterator iterator = data.iterator(); iterator.hasNext();) {
						JSBuildArtifact buildArtifact=(JSBuildArtifact)iterator.next();
						buildArtifacts.put(buildArtifact.getUri(), buildArtifact);
						artifactsItems.add(new ComboBoxItem(buildArtifact.getLabel(), buildArtifact.getUri(),null,null,null,null));
					}

					artifacts.setItems(artifactsItems);
					artifacts.select(0);
					updateComplete();
				}
			});		
		} else {
			// A preset artifact becomes the only item and is handled directly, filling the
			// calculation list at once without a server call.
			List<ComboBoxItem> artifactsItems=new ArrayList<ComboBoxItem>();
			artifactsItems.add(new ComboBoxItem(artifact.getLabel(), artifact.getUri(),null,null,null,null));	
			artifacts.setItems(artifactsItems);
			artifacts.select(0);			
			artifactSelected(artifact);			
		}
		
		calculations.addListener(new Listener(){
			public void openChanged() {
			}
			public void selectionChanged() {
				updateComplete();
			}
		});
		
		// Resets completion at the end of rendering. Later selection changes set it again through
		// updateComplete.
		setPageComplete(false);		
	}

	/**
	 * Stores the artifact, then rebuilds the calculation list with one item per calculation
	 * descriptor, in the set's insertion order. Each item uses the descriptor string as both label
	 * and value, and a null artifact yields an empty list.
	 */
	public void artifactSelected(JSBuildArtifact artifact) {
		this.artifact=artifact;
		
        List<ComboBoxItem> buildProcessesItems=new ArrayList<ComboBoxItem>();
        
        if(artifact!=null){
          LinkedHashSet<String> descriptors=artifact.calculationDescriptors;
            for (Iterator iterator = descriptors.iterator(); iterator.hasNext();) {
                String descriptor = (String) iterator.next();
                buildProcessesItems.add(new ComboBoxItem(descriptor, descriptor,null,null,null,null));
            }            
        }
        
        calculations.setItems(buildProcessesItems);
		updateComplete();
	}
	
	/**
	 * Completion depends only on a calculation being selected, not on the artifact or the
	 * checkbox. getWizard must already be set, because the button refresh goes through its
	 * container.
	 */
	public void updateComplete() {
		String buildDefinition=getCalculation();
		if(buildDefinition!=null){
			setPageComplete(true);
		} else {
			setPageComplete(false);
		}
		getWizard().getContainer().updateButtons();
	}

	public JSimpleArea getControl() {
		return container;
	}

	public void performHelp() {	
	}

	/**
	 * Returns null when the combo has no selected item, which keeps the page incomplete.
	 */
	public String getCalculation() {
	    if(calculations.getSelectedItem()==null)
	        return null;
		return calculations.getValue();
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public boolean isIntegrationBuild() {
		return integration.isChecked();
	}

	/**
	 * Toggles only the rendered area's visibility.
	 */
	public void setVisible(boolean visible) {
		container.setVisible(visible);
	}

	public JSBuildArtifact getArtifact() {
		return artifact;
	}

	public void setArtifact(JSBuildArtifact artifact) {
		this.artifact = artifact;
	}
	
	/**
	 * Hides both combo boxes; they exist only after renderControl has run.
	 */
	public void cleanup() {
		artifacts.hide();
		calculations.hide();
	}
}
