/*
 * Transforms a revision into a JSRevision and adds its view URL, its repository id and, when the
 * external repository registry knows that id, the repository's configured name. The author field
 * is replaced by a transformed tracker user in place of the raw user id string. Unresolvable
 * revisions get only the inherited fields.
 */
package com.cydevia.portal.server.transformer;

import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRevision;

import java.util.List;

/**
 * Transformer for IRevision objects
 */
public class RevisionTransformer extends AbstractTransformer implements IJSObjectTransformer {

    public RevisionTransformer(IRevision revision) {
        super(revision);
    }

    protected IJSUIObject createJSInstance() {
        return new JSRevision();
    }

    public List getAvailableTableColumns() {
        return null;
    }

    public IJSUIObject transformToJS(List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds,
            boolean readOnly, boolean addLabels, String uiRole) {
        JSRevision jsRevision = (JSRevision) super.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds,
                noValueFieldIds, readOnly, addLabels, uiRole);
        // The registry is looked up on each call; a null or unknown repository id leaves repoLabel
        // unset.
        if (!object.isUnresolvable()) {
            jsRevision.viewURL = ((IRevision) object).getViewURL();
            jsRevision.repoId = ((IRevision) object).getRepositoryName();
            IExternalRepositoryProviderRegistry registry = (IExternalRepositoryProviderRegistry)PlatformContext.getPlatform()
                    .lookupService(IExternalRepositoryProviderRegistry.class);
            IExternalRepositoryProvider.IExternalRepository repo = jsRevision.repoId != null ? registry
                    .getRepositoryByUniqueId(jsRevision.repoId) : null;
            if (repo != null) {
                jsRevision.repoLabel = repo.getConfiguration().getName();
            }
        }
        return jsRevision;
    }

    protected void transformFieldToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues,
            boolean addLabels, boolean addValue, String uiRole) {
        // Only a non-empty String author is resolved through the inherited trackerService and
        // returned early; other values and other fields fall through to the base conversion.
        if ("author".equals(fieldId)) {
            Object value = object.getValue(fieldId);
            if (value instanceof String) {
                String userId = (String) value;
                if (userId.length() > 0) {
                    ITrackerUser trackerUser = trackerService.getTrackerUser(userId);
                    IJSUIObject jsUser = transformToJS(trackerUser, true);
                    jsObject.setValue(fieldId, jsUser);
                    return;
                }
            }
        }
        super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
    }
}
