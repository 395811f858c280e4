/*
 * Converts a module attachment into a JSAttachment, leaving the module link and raw content out of
 * the default fields. The url field yields three values: the display URL, a download URL, and a
 * hash link to the revision history of the repository path found in the decoded URL. The module
 * URL resolver builds the download URL from the project id, module local id, attachment id and
 * data revision. The author field is reported as not modifiable.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ModuleAttachmentTransformer extends AbstractTransformer implements IJSObjectTransformer {

    private static final Logger logger = Logger.getLogger(ModuleAttachmentTransformer.class);

    public ModuleAttachmentTransformer(IModuleAttachment object) {
        super(object);
    }

    @Override
    protected IJSUIObject createJSInstance() {
        return new JSAttachment();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List getAvailableTableColumns() {
        return null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean onlyInternalFields) {
        // Trimming applies only to the default field set; an explicit list is used as given.
        if (fieldIds == null) {
            List result = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, onlyInternalFields);
            result.remove("module"); //$NON-NLS-1$
            result.remove("content"); //$NON-NLS-1$
            return result;
        }
        return super.getActualFieldIds(fieldIds, onlyFieldsForRendering, onlyInternalFields);
    }

    @Override
    protected void transformPrimitiveToJS(IJSUIObject jsObject, String fieldId, boolean onlyIfChanged, IPrimitiveType type, Object value) {
        if ("url".equals(fieldId)) { //$NON-NLS-1$
            // Without a URL, nothing is set for this field: no display URL, no download URL and no
            // revisions link.
            if (value == null) {
                logger.error("Attachment url is null."); //$NON-NLS-1$
                return;
            }
            try {
                URL url = (URL) value;
                String urlStr = getUrlForUi(url.toString());
                jsObject.setValue("url", urlStr.toString()); //$NON-NLS-1$

                Map<String, String> params = new HashMap<>();
                params.put("attachment", "true"); //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    // Plus signs are escaped before decoding so they stay pluses; URLDecoder would
                    // otherwise read them as spaces.
                    urlStr = URLDecoder.decode(urlStr.replaceAll("\\+",  "%2B"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (UnsupportedEncodingException e1) {
                    throw new RuntimeException(e1);
                }
                params.put("url", urlStr); //$NON-NLS-1$
                final IModuleAttachment att = (IModuleAttachment) object;
                jsObject.setValue("attachmentUrl", ModuleUrlResolver.getAttachmentURL(att.getProject().getId(), att.getModule().getLocalId(), att.getId(), att.getDataRevision(), false));

                String path = JSSharedUtil.removeSlashes(urlStr);
                // Example: a path with no first marker but with segments modules/a/modules/b
                // starts at the last one, giving modules/b. With neither marker, no link is set.
                int start = path.indexOf(".cydevia/"); //$NON-NLS-1$
                if (start < 0) {
                    start = path.lastIndexOf("modules/"); //$NON-NLS-1$
                }
                if (start >= 0) {
                    path = path.substring(start);
                    // The project's local name always scopes this link; no project id check comes
                    // first.
                    jsObject.setValue("showRevisionsUrl",
                        "#" + PortalService.getPortal().createBrowserPathRevisionsHash(
                                new ProjectScope(att.getProject().getLocalId().getObjectName()), path));
                }
            } catch (Exception e) {
                // Failures, such as a value that is not a URL, are rethrown unchecked.
                throw new RuntimeException(e);
            }

        } else {
            super.transformPrimitiveToJS(jsObject, fieldId, onlyIfChanged, type, value);
        }
    }

    @Override
    protected boolean canModifyField(String id) {
        // Author is never editable through this transformer; every other field defers to the base
        // rule.
        return "author".equals(id) ? false : super.canModifyField(id);
    }
}
