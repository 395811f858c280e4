/*
 * Backs the wizard page that collects a project's location, id and tracker prefix, either when
 * creating a new project or, with markMode set, when marking an existing repository location as a
 * project. The constructor normalizes the repository URL and builds the layouter. It then sets the
 * data and replays dataChanged2 so that derived fields are filled from the initial values.
 * dataChanged2 derives url from repoUrl plus the trimmed location. In mark mode it also derives
 * the id and asks the server for a tracker prefix; in create mode an id change becomes the
 * location editor's suffix, which the overridden model appends to location. validate reworks
 * '*'-marked constraint failures.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.editors.JSSVNLocationEditor;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.wizards.WizardForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.forms.condition.ICondition;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class NewProjectBasicsWizardForm extends WizardForm<JSProject, FormModel, NewProjectBasicsWizardFormLayouter> {
    
    /**
     * Base repository URL; the constructor makes it end with "/", so url = repoUrl + trimmed
     * location joins with exactly one slash.
     */
    private String repoUrl;
    /**
     * Read directly by the layouter to choose field order, and throughout this form to switch
     * between create and mark behaviour.
     */
    protected boolean markMode;
    /**
     * Shown above the fields by the layouter when it is non-null.
     */
    private String limmitedCreateProjectMessage;
    /**
     * May be null; each entry is evaluated by checkWarningConditions.
     */
    private ArrayList<ICondition> warningConditions;
    private JSSVNLocationEditor locationEditor;
    /**
     * Kept so dataChanged2 and the asynchronous server callback can write the tracker prefix into
     * its model.
     */
    private IJSEditor trackerPrefixEditor;
    
    ProjectsDataServiceAsync service = (ProjectsDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(ProjectsDataService.class));
    
    /**
     * Starts true, so id edits recompute the prefix; it becomes false once the server returns a
     * non-null prefix in mark mode, and being private it stays false for this instance.
     */
    private boolean calculateTrackerPrefix = true;
    
    public String getLimmitedCreateProjectMessage() {
        return limmitedCreateProjectMessage;
    }
    
    public NewProjectBasicsWizardForm(JSProject data, String repoUrl, boolean markMode, String limmitedCreateProjectMessage, ArrayList<ICondition> warningConditions) {
        if (!repoUrl.endsWith("/")) {
            repoUrl += "/";
        }
        this.repoUrl = repoUrl;
        this.markMode = markMode;
        this.limmitedCreateProjectMessage = limmitedCreateProjectMessage;
        layouter = new NewProjectBasicsWizardFormLayouter(this);
        registerChild(layouter);
        setData(data);
        this.warningConditions = warningConditions;
        // Conditions read field values through the form model's factory, so they are wired to it
        // before checkWarningConditions can run.
        if (warningConditions != null) {
            for (ICondition condition : warningConditions) {
                condition.setFieldAccessorFactory(model.getFactory());
            }
        }
        // Replays the change handlers for the initial data: location always, to derive url (and id
        // and prefix in mark mode); id only when one was supplied, to push it into the location
        // suffix and compute the prefix.
        dataChanged2("location");
        if (data.getValue("id") != null) {
            dataChanged2("id");
        }
    }
    
    @Override
    protected FormModel createFormModel() {
        return new FormModel() {
            @Override
            public Object getFieldData(String fieldId) {
                Object value = super.getFieldData(fieldId);
                // when creating a new project the location is completed with the suffix from the location editor
                if ("location".equals(fieldId) && !markMode) {
                    String location = (String)value;
                    String suffix = locationEditor.getSuffix();
                    if (suffix != null) {
                        // A null location yields only the suffix, for example "myProj".
                        if (location == null) {
                            return suffix;
                        } else {
                            // Inserts a slash only when missing: "projects" with suffix "myProj"
                            // gives "projects/myProj", and "projects/" gives the same.
                            return new StringBuilder(location).append(location.endsWith("/") ? "" : "/").append(suffix).toString();
                        }
                    }
                }
                return value;
            }
        };
    }
    
    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        if (!(object instanceof JSProject)) {
            return false;
        }
        return true;
    }
    
    @Override
    public JSProject getUpdatedData() {
        // Builds a fresh JSProject from the model's URI and the values collected for saving rather
        // than mutating the original data.
        return new JSProject(model.getUri(), getValuesForSave());
    }
    
    @Override
    protected void createSpecialEditors() {
        super.createSpecialEditors();
        IJSEditor editor = createEditor("location");
        if (editor instanceof JSSVNLocationEditor) {
            locationEditor = (JSSVNLocationEditor)editor;
            if (locationEditor != null) {
                locationEditor.setToolTip(Localization.getString("administration.project.locationInfoPicker.tooltip"));
                // Picked paths have the repository URL cut off, so the field holds a location
                // relative to repoUrl, matching how dataChanged2 rebuilds url.
                locationEditor.setCutPrefixFromPicker(repoUrl);
                locationEditor.showOnlyDirectories();
                if (!markMode) {
                    // Suffix mode is what getFieldData and the id handler rely on to append the
                    // project id to the chosen folder.
                    locationEditor.turnOnSuffixMode();
                }
            }
        }
        IJSEditor editor2 = createEditor("id");
        if (editor2 instanceof JSTextEditor) {
            JSTextEditor idEditor = (JSTextEditor)editor2;
            if (idEditor != null) {
                idEditor.setTooltip(Localization.getString("administration.project.projectIdInfo.tooltip"));
            }
        }
        
        trackerPrefixEditor = createEditor("trackerPrefix");
        
    }
    
    @Override
    protected void dataChanged2(String fieldId) {
        if ("location".equals(fieldId)) {
            String location = (String)model.getFieldData("location");
            if (!markMode) {
                // In create mode the location read here already includes the suffix, so
                // locationCounted holds the full relative path.
                model.setFieldData("locationCounted", location);
            }
            if (location != null) {
                // Strips all leading and trailing slashes: "/group/proj/" becomes "group/proj",
                // giving url repoUrl + "group/proj".
                while (location.startsWith("/")) {
                    location = location.substring(1);
                }
                while (location.endsWith("/")) {
                    location = location.substring(0, location.length() - 1);
                }
                
            } else {
                location = "";
            }
            model.setFieldData("url", new StringBuilder(repoUrl).append(location).toString());
            String id = (String)model.getFieldData("id");
            // Only an empty id is derived, so a user-entered id is kept; "group/proj" gives
            // "proj", while a single segment such as "proj" has no slash and is used whole.
            if (markMode && (id == null || id.length() == 0)) {
                id = location;
                int index = id.lastIndexOf("/");
                if (index > 0) {
                    id = id.substring(index + 1);
                }
                model.setFieldData("id", id);
            }
            if (markMode) {
                // Asynchronous: the answer arrives later and is written even when null, but only a
                // non-null prefix stops id edits from overwriting it.
                service.getTrackerPrefixFromLocation(location, new RPCRegisteredCallback<String>() {

                    @Override
                    public void callback(String trackerPrefix) {
                        if (trackerPrefixEditor != null) {
                            trackerPrefixEditor.getModel().setData(trackerPrefix);
                            if (trackerPrefix != null) {
                                calculateTrackerPrefix = false;
                            }
                        }
                    }
                });
            }
            
        } else if ("id".equals(fieldId)) {
            String id = (String)model.getFieldData("id");
            if (!markMode) {
                // In create mode the id becomes the location suffix, so picking "projects" and
                // typing id "abc" yields location "projects/abc".
                locationEditor.setSuffix(id);
            }
            // Skipped once the server supplied a prefix in mark mode, so the server value is not
            // replaced by one computed from the id.
            if (trackerPrefixEditor != null && calculateTrackerPrefix) {
                trackerPrefixEditor.getModel().setData(JSSharedUtil.calculateTrackerPrefix(id));
            }
        }
    }
    
    @Override
    protected String validateEditors() {
        String result = super.validateEditors();
        return result;
    }
    
    @Override
    public String validate() {
        List<String> failedConstraints = model.checkConstraints();
        // strip the '*' marker; if every failed constraint had it and nothing else fails, the first one is marked again
        boolean star = failedConstraints != null && !failedConstraints.isEmpty();
        // Example: ["*A","*B"] becomes ["A","B"] with star still true; ["*A","C"] becomes
        // ["A","C"] and star turns false.
        for (int i = 0; i < failedConstraints.size(); i++) {
            String fc = failedConstraints.get(i);
            if (fc.startsWith("*")) {
                failedConstraints.set(i, fc.substring(1));
            } else {
                star = false;
            }
        }
        
        if (star) {
            String eds = validateEditors();
            if (eds == null || eds.isEmpty()) {
                List<String> rf = checkRequiredFields();
                if (rf == null || rf.isEmpty()) {
                    // Only reached when editors and required fields pass, so ["A","B"] is sent on
                    // as ["*A","B"] together with the empty required-field list.
                    failedConstraints.set(0, new StringBuilder("*").append(failedConstraints.get(0)).toString());
                    return validate2(editors.values(), failedConstraints, rf);
                }
            }
        }
        // Every other case passes the unmarked list with a fresh required-field check.
        return validate2(editors.values(), failedConstraints, checkRequiredFields());
    }
    
    /**
     * Joins every non-null fail message with newlines, for example "m1" and "m2" give "m1\nm2",
     * and wraps the joined text in the localized conflicts message; it returns null when no
     * condition fails or the messages are only whitespace.
     */
    public String checkWarningConditions() {
        String result = null;
        if (warningConditions != null) {
            for (ICondition condition : warningConditions) {
                String message = condition.getFailMessage();
                if (message != null) {
                    if (result == null) {
                        result = message;
                    } else {
                        result = new StringBuilder(result).append("\n").append(message).toString();
                    }
                }
            }
        }
        if (result != null && !result.trim().isEmpty()) {
            return Localization.getString("administration.markProject.conflictsInAF", result);
        } else {
            return null;
        }
    }
    
    @Override
    public String getLabel(String fieldId) {
        // Labels come from the "Project" prototype, the same name getPrototypeName returns.
        return JSSharedUtil.getFieldLabel("Project", fieldId);
    }
    
    @Override
    public String getPrototypeName() {
        return "Project";
    }
    
}
