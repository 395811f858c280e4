/*
 * Implements the shared export services. These read typed configuration parameters, turn durations
 * into decimal hours, derive field labels and build preview links for work items and revisions.
 * They also map a revision onto work-item-like field values, wrap a flat list as a one-level tree
 * and format values. getFieldName prefers a localization key and falls back to getFieldLabel.
 * format goes through one Formatter that is created lazily and then reused, while getFormatter
 * builds a new one for each call. Preview links start with baseURL only if setBaseURL has been
 * given a non-null value.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.Formatter;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IPObjectTree;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultExportHelper implements IExportHelper {

    /**
     * Optional prefix for preview links; while it is null, links begin with the redirect path
     * itself.
     */
    private String baseURL;
    /**
     * Cache filled by getDefaultFormatter.
     */
    private IFormatter formatter;

    @Override
    public String durationToHours(DurationTime duration) {
        // millis*100 as an unscaled value with scale 2 equals millis exactly, and dividing by
        // 3600000 with rounding mode 6 (half-even) keeps scale 2. For example, 5400000 ms gives
        // 1.50, and 1000 ms gives 0.00.
        long time = duration.getMillis();
        time *= 100;
        BigDecimal dtime = new BigDecimal(new BigInteger(time + ""), 2);
        BigDecimal dhours = dtime.divide(new BigDecimal("3600000"), 6);
        return dhours.toString();
    }

    @Override
    public boolean getBooleanParam(IExportConfiguration config, String param, boolean defaultValue) {
        // A null parameter yields defaultValue; a stored parameter is cast, so it must be a
        // Boolean.
        Boolean value = (Boolean)config.getParameter(param);
        return value != null ? value : defaultValue;
    }

    @Override
    public int getIntegerParam(IExportConfiguration config, String param, int defaultValue) {
        Integer value = (Integer)config.getParameter(param);
        return value != null ? value : defaultValue;
    }

    @Override
    public IFormatter getFormatter(Options options) {
        // A new Formatter per call, unlike format(), which reuses the cached default.
        return new Formatter(this, options);
    }

    /**
     * @deprecated Use {@link #getFieldName(String, String)}
     */
    @Deprecated
    private static String getFieldLabel(String id) {
        if ("id".equals(id)) {
            return Localization.getString("definition.id");
        } else if ("_document".equals(id)) {
            return Localization.getString("definition.document");
        } else if ("_space".equals(id)) {
            return Localization.getString("definition.space");
        } else if ("module".equals(id)) {
            return Localization.getString("definition.space") + ' ' + Localization.getString("definition.slash") + ' '
                    + Localization.getString("definition.document");
        } else if ("url".equals(id)) {
            return Localization.getString("definition.url");
        }

        // The first character is upper-cased, and a space is inserted before each later upper-case
        // character.
        String dn = "";
        for (int k = 0; k < id.length(); ++k) {
            char c = id.charAt(k);
            if (Character.isUpperCase(c) && c != '-') {
                dn += ' ';
            }
            if (k == 0) {
                dn += Character.toUpperCase(c);
            } else {
                dn += c;
            }
        }
        return dn;
    }

    @Override
    public String getFieldName(String dataSetId, String fieldId) {
        if (dataSetId == null) {
            return getFieldLabel(fieldId);
        }

        // A null field id is looked up under _proto in the key.
        String tf = fieldId == null ? "_proto" : fieldId;

        // The key takes the form field.WorkItem.title.label; if no such key exists, the label is
        // derived from the field id.
        String key = "field." + dataSetId + '.' + tf + ".label";
        return Localization.keyExists(key) ? Localization.getString(key) : getFieldLabel(fieldId);
    }

    public void setBaseURL(String value) {
        baseURL = value;
    }

    @Override
    public String getPreviewLink(IPObject target) {
        if (target instanceof IWorkItem) {
            IWorkItem wi = (IWorkItem)target;

            // <base>/cydevia/redirect/project/<projectId>/workitem/question_mark/id=<workitemId>&revision=<revision>

            StringBuffer link = new StringBuffer();

            if (baseURL != null) {
                link.append(baseURL);
            }

            link.append("/cydevia/redirect/project/");

            ITrackerProject project = wi.getProject();
            if (project != null) {
                link.append(project.getId());
            }

            link.append("/workitem/question_mark/id=").append(wi.getId());

            String revision = wi.getRevision();
            // The revision is appended only when it differs from the data service's current
            // baseline revision; two nulls count as equal.
            if (!ObjectUtils.equalsWithNull(wi.getDataSvc().getCurrentBaselineRevision(), revision)) {
                link.append("&revision=").append(revision);
            }

            return link.toString();
        } else if (target instanceof IRevision) {
            IRevision revision = (IRevision)target;

            StringBuffer link = new StringBuffer();

            if (baseURL != null) {
                link.append(baseURL);
            }

            link.append("/cydevia/redirect/repository/browser/question_mark/tab=revisionDetails&rev=");
            // The revision's name serves as the rev value.
            link.append(revision.getName());

            return link.toString();
        } else {
            // Other object types get no link.
            return null;
        }
    }

    @Override
    public Map getRevisionWorkItemValues(IRevision revision) {
        Map map = new HashMap();
        // Looked up on every call; used only to turn the author id into a user.
        IProjectService projectService = (IProjectService)PlatformContext.getPlatform().lookupService(IProjectService.class);

        // id and outlineNumber both hold the revision name, so a revision row shows it in either
        // column.
        map.put("id", revision.getName());
        map.put("outlineNumber", revision.getName());

        String userId = revision.getStringAuthor();
        // When the revision has no author id, the map has no author entry and a lookup of it
        // returns null.
        if (userId != null) {
            map.put("author", projectService.getUser(userId));
        }

        map.put("created", revision.getCreated());
        map.put("title", revision.getMessage());

        return map;
    }

    @Override
    public IPObjectTree asTree(final IPObjectList objects) {
        // Each object becomes a root with no children, and the depth is 0, so exporters add no
        // hierarchy padding.
        final List rootNodes = new ArrayList(objects.size());
        for (Iterator i = objects.iterator(); i.hasNext();) {
            final IPObject object = (IPObject)i.next();
            rootNodes.add(new IPObjectTree.IPObjectTreeNode() {

                @Override
                public IPObject getObject() {
                    return object;
                }

                @Override
                public List getChildNodes() {
                    return Collections.EMPTY_LIST;
                }
            });
        }
        return new IPObjectTree() {

            @Override
            public List getRootNodes() {
                return rootNodes;
            }

            @Override
            public int getDepth() {
                return 0;
            }
        };
    }

    private IFormatter getDefaultFormatter() {
        // Created on first use with default Options and reused for every later format call.
        if (formatter == null) {
            formatter = new Formatter(this, new IExportHelper.Options());
        }
        return formatter;
    }

    @Override
    public String formatFieldValue(String dataSetId, String fieldId, Object value) {
        // dataSetId and fieldId are ignored; the result is the same as format(value).
        return format(value);
    }

    @Override
    public String format(Object value) {
        // Passes null for the object and the field, so the value alone decides the output.
        return getDefaultFormatter().format(value, null, null);
    }
}
