/*
 * Transforms a project object into its JS form and adjusts the inherited admin rules for projects.
 * Because getProject returns the project itself, every inherited change-access check is made
 * against that project, while creation depends only on the administration policy. transformToJS
 * adds trackerPrefix validation for editable output and fills the url value, and getActualFieldIds
 * narrows which fields are sent.
 */
package com.cydevia.portal.server.transformer;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.core.config.Configuration;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.forms.condition.ConditionNotContainsChars;
import com.cydevia.portal.shared.forms.condition.ConditionNotContainsForeignChars;
import com.cydevia.portal.shared.forms.condition.ConditionNotDuplicateIdCaseInsensitive;
import com.cydevia.portal.shared.forms.condition.ConditionValidProjectId;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.location.ILocation;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public class ProjectTransformer extends AdminObjectTransformer implements IJSObjectTransformer {

    /**
     * Both services are looked up once when the class loads and are shared by all instances.
     */
    protected static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform()
            .lookupService(IRepositoryService.class);
    protected static IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform()
            .lookupService(IAdministrationPolicy.class);

    
    public ProjectTransformer(IProject project) {
        super(project);
    }

    protected IJSUIObject createJSInstance() {
        return new JSProject();
    }

    public List getAvailableTableColumns() {
        return null;
    }

    @Override
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
        if (onlyFieldsForRendering) {
            return new JSProject().getFieldIdsForRendering();
        }
        if (fieldIds == null && readOnly) {
            List result = new ArrayList();
            result.add("id");
            result.add("name");
            result.add("description");
            result.add("lead");
            result.add("active");
            result.add("start");
            result.add("finish");
            result.add("trackerPrefix");
            return result;
        }
        List resut = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
        resut.remove("projectGroup");
        return resut;
    }

    @Override
    public IJSUIObject transformToJS(List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds,
            boolean readOnly, boolean addLabels, String uiRole) {
        IJSUIObject result = super.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly,
                addLabels, uiRole);
        IProject project = (IProject) object;
        // The trackerPrefix constraints are added only to editable output; the invalid-character
        // check uses the server-side ID character set.
        if (!readOnly) {
            String fieldId = "trackerPrefix";
            result.addConstraint(new ConditionNotContainsChars(fieldId, InvalidChars.ID.server()
                    .getInvalidCharsString()));
            result.addConstraint(new ConditionNotContainsForeignChars(fieldId));
        }
        // The url value is set only for a resolvable project that has a location, and only when
        // fields are unrestricted or include "url".
        if (!project.isUnresolvable()) {
            if (fieldIds == null || fieldIds.contains("url")) {
                ILocation location = project.getLocation();
                if (location != null) {
                    // With the default authentication method, the repository service's accessible
                    // URL is used, and nothing is set if it returns null. Otherwise a portal
                    // repository-browser link is built from the project id.
                    if (Configuration.getInstance().security().isDefaultAuthMethod()) {
                        URI uri = repositoryService.getAccessibleURLForLocation(location);
                        if (uri != null) {
                            result.setValue("url", uri.toString());
                        }
                    } else {
                        String repoLink = getRepoBrowserLink(project);
                        result.setValue("url", repoLink);
                    }
                }
            }
        }

        return result;
    }

    @NotNull
    private String getRepoBrowserLink(@NotNull IProject project) {
        return String.format("/cydevia/#/project/%s/repository/browser", project.getId());
    }

    @Override
    protected void transformPrimitiveToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, IPrimitiveType type,
            Object value) {
        super.transformPrimitiveToJS(jsObject, fieldId, addEditorInfo, type, value);
        // The description field gets a text area editor, only when editor info is requested and
        // after the base conversion has run.
        if (addEditorInfo && "description".equals(fieldId)) {
            jsObject.setEditorEnum(fieldId, JSEditorEnum.JSTextAreaEditor);
        }
    }

    protected IProject getProject(IPObject pObject) {
        return (IProject) pObject;
    }

    /**
     * The duplicate-id check is case-insensitive and is skipped for an empty id list.
     */
    protected void addIdConstraints(IJSUIObject jsObject, ArrayList<String> ids) {
        jsObject.addConstraint(new ConditionValidProjectId("!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r"));
        if (ids.size() > 0) {
            jsObject.addConstraint(new ConditionNotDuplicateIdCaseInsensitive(object.getPrototype().getName(), ids));
        }
    }

    /**
     * Replaces the inherited project-access check entirely: creation depends only on the
     * administration policy's project-creation right.
     */
    protected boolean canCreateInstance(IPObject object) {
        return administrationPolicy.canCreateProject();
    }
    
    protected boolean canModifyField(String fieldId) {
        // Fields of a null or unpersisted project are editable exactly when a project may be
        // created. Persisted projects go through the inherited field and project change-access
        // checks.
        if(object != null && object.isPersisted()) {
            return super.canModifyField(fieldId);
        } else {
            return canCreateInstance(object);
        }
    }
    
}
