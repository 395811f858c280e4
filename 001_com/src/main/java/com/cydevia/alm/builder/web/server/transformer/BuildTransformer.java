/*
 * Converts a build into a JSBuild for the web client. transformToJS lets the base class fill the
 * requested fields and then adds derived ones: duration, BIR link, deployment space, event counts,
 * a localized status summary, and lists of deployed artifacts and events. Unresolvable or null
 * builds get empty duration and empty lists. getBuildStatus renders a status as bold HTML coloured
 * by type and is reused by BuildArtifactTransformer.
 */
package com.cydevia.alm.builder.web.server.transformer;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildDeploymentArtifact;
import com.cydevia.alm.builder.model.IBuildEvent;
import com.cydevia.alm.builder.model.IBuildEvents;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.builder.web.internal.shared.JSBuild;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BuildTransformer extends AbstractTransformer {

    public BuildTransformer(IBuild build) {
        super(build);
    }

    @Override
    protected IJSUIObject createJSInstance() {
        return new JSBuild();
    }
    
    @Override
    public IJSUIObject transformToJS(List fieldIds, boolean onlyFieldsForRendering,
            List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole) {
        final JSBuild jsBuild = (JSBuild) super.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole);

        // The object handed to the constructor, which is expected to be an IBuild.
        final IBuild build = (IBuild) object;

        // The duration stays empty until the build has a start time, because there is nothing to
        // measure before that.
        String buildDurationString = "";
        if (build != null && !build.isUnresolvable() && build.getStartTime() != null) {
            buildDurationString = build.getDurationAsString();
        }
        jsBuild.setValue("duration", buildDurationString);

        // Both lists are always set below, so the client gets empty lists rather than missing
        // fields for an unresolvable build.
        List<JSBuild.BuildArtifact> artifacts = new ArrayList<JSBuild.BuildArtifact>();
        List<JSBuild.BuildError> jsEvents = new ArrayList<JSBuild.BuildError>();

        if (build != null && !build.isUnresolvable()) {
            Collection deployedArtifacts = build.getDeployedArtifacts();
            for (Iterator iter = deployedArtifacts.iterator(); iter.hasNext();) {
                IBuildDeploymentArtifact art = (IBuildDeploymentArtifact) iter.next();
                artifacts.add(new JSBuild.BuildArtifact(art.getLabel(), art.getLocation().getLocationPath()));
            }

            // Prefixes the BIR location with the servlet path, e.g. "/a/b" becomes
            // "/cydevia/bir/a/b".
            jsBuild.setValue("birLocation", "/cydevia/bir" + build.getBIRLocation().getLocationPath());
            jsBuild.setValue("localDeploymentSpaceName", build.getLocalDeploymentSpaceName());
    
            IBuildEvents buildEvents = build.getBuildEvents();
            
            // Counts are sent as strings, and the same counts are filled into the summary below.
            jsBuild.setValue("warnCount", "" + buildEvents.getWarnCount());
            jsBuild.setValue("fatalCount", "" + buildEvents.getFatalCount());
            jsBuild.setValue("errorCount", "" + buildEvents.getErrorCount());
            
            // The arguments fill the buildReport message in this order: status HTML, fatal count,
            // error count, warning count.
            String fullStatus = Localization.getString("administration.building.message.buildReport",
                    Arrays.asList(new String[] { "" + getBuildStatus(build.getBuildStatus()),
                            "" + buildEvents.getFatalCount(),
                            "" + buildEvents.getErrorCount(),
                            "" + buildEvents.getWarnCount()}));
            jsBuild.setValue("fullStatus", fullStatus);

            // Each event becomes a BuildError that holds its severity name and its message,
            // whatever the severity is.
            List events = buildEvents.getEvents();
            for (Iterator it = events.iterator(); it.hasNext();) {
                IBuildEvent event = (IBuildEvent) it.next();
                jsEvents.add(new JSBuild.BuildError(event.getSeverity().getName(), event.getMessage()));
            }
        }
        
        jsBuild.setValue("deployedArtifacts", artifacts);
        jsBuild.setValue("errorEvents", jsEvents);

        return jsBuild;
    }

    @Override
    protected Object transformInvalidPrimitiveValue(IPrimitiveType type, Object value, String fieldId) {
        if (value instanceof IBuildStatus) {
            return new JSText(getBuildStatus((IBuildStatus) value), true, false);
        } else {
            return "" + value;
        }
    }
    
    /**
     * Example: a FAILED status with label L yields "<b  style='color:red;' >L</b>". A type outside
     * the seven listed gets no style and yields "<b >L</b>". The label is inserted without
     * escaping.
     */
    public static String getBuildStatus(final IBuildStatus buildStatus) {
        final IBuildStatus.BuildStatusType buildStatusType = buildStatus.getType();
        String status = buildStatusType.getLabel();
        String color = null;
        if (buildStatusType.equals(IBuildStatus.BuildStatusType.STATUS_TYPE_ABORTED)) {
            color = "red";
        } else if (buildStatusType.equals(IBuildStatus.BuildStatusType.STATUS_TYPE_CANCELLED)) {
            color = "red";
        } else if (buildStatusType.equals(IBuildStatus.BuildStatusType.STATUS_TYPE_FAILED)) {
            color = "red";
        } else if (buildStatusType.equals(IBuildStatus.BuildStatusType.STATUS_TYPE_OK)) {
            color = "green";
        } else if (buildStatusType.equals(IBuildStatus.BuildStatusType.STATUS_TYPE_OK_WITH_FAILURES)) {
            color = "violet";
        } else if (buildStatusType.equals(IBuildStatus.BuildStatusType.STATUS_TYPE_RUNNING)) {
            color = "blue";
        } else if (buildStatusType.equals(IBuildStatus.BuildStatusType.STATUS_TYPE_WAITING)) {
            color = "gray";
        }
        if (color != null) {
            color = " style='color:" + color + ";' ";
        } else {
            color = "";
        }
        return "<b " + color + ">" + status + "</b>";
}

    @Override
    protected void transformListToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IListType type, Collection collection) {
        // The logFiles list is skipped entirely, so it is never set on the JS object.
        if (!"logFiles".equals(fieldId)) {
            super.transformListToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, type, collection);
        }
    }

    @Override
    public List getAvailableTableColumns() {
        return null;
    }
}
