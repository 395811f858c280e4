/*
 * Build record persisted through the PObject base. Every property lives in the underlying data
 * object under a string key: each getter casts what getValue returns for its key, and each setter
 * writes the same key through setValue. Most members are plain accessor pairs. getBuildEvents
 * never returns null; it falls back to a structure created for its key. getDurationAsString
 * derives a localized elapsed-time label from the start, creation and finish times.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildEvents;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.builder.model.IBuildTestResults;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class Build extends PObject implements IInternalBuild {

    private static final long serialVersionUID = 1L;

    /**
     * Built once, when the class loads, from the localized seconds abbreviation with a leading
     * space, so the label reads as the number, a space, then the unit.
     */
    private static final String DURATION_SEC_SUFFIX = " "
            + Localization.getString("calendar.duration.second.abbreviation");

    /**
     * Minutes counterpart of the seconds suffix, used only for durations over five minutes.
     */
    private static final String DURATION_MIN_SUFFIX = " "
            + Localization.getString("calendar.duration.minute.abbreviation");

    /**
     * Creates a new {@link Build} based on the supplied {@link IDataObject}.
     * 
     * @param dataSvc
     *            the data service
     * @param dao
     *            the data object
     */
    public Build(final IDataService dataSvc, final IDataObject dao) {
        super(dataSvc, dao);
    }

    /**
     * Creates a new {@link Build} based on the supplied {@link IPrototype}.
     * 
     * @param dataSvc
     *            the data service
     * @param prototype
     *            the prototype
     */
    public Build(final IDataService dataSvc,
                 final IPrototype prototype) {
        super(dataSvc, prototype);
    }

    /**
     * Creates a new {@link Build} for the supplied {@link SubterraURI}.
     * 
     * @param dataSvc
     *            the data service
     * @param uri
     *            the SubterraURI
     * @param dao
     *            the data object
     */
    public Build(final IDataService dataSvc, final SubterraURI uri,
                 final IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    /**
     * Creates a new {@link Build} for the supplied {@link SubterraURI}.
     * 
     * @param dataSvc
     *            the data service
     * @param uri
     *            the SubterraURI
     */
    public Build(final IDataService dataSvc, final SubterraURI uri) {
        super(dataSvc, uri);
    }

    @Override
    public IUser getAuthor() {
        // Each getter casts the raw value stored under its key, so a stored value of another type
        // makes the cast throw ClassCastException. The matching setter must use the identical key
        // string, or the two read and write different properties.
        return (IUser) getValue("author");
    }

    @Override
    public ILocation getBIRLocation() {
        return (ILocation) getValue("birLocation");
    }

    @Override
    public IBuildArtifact getBuildArtifact() {
        return (IBuildArtifact) getValue("buildArtifact");
    }

    @Override
    public String getBuildStamp() {
        return (String) getValue("buildStamp");
    }

    @Override
    public IBuildStatus getBuildStatus() {
        return (IBuildStatus) getValue("buildStatus");
    }

    @Override
    public String getBuildTag() {
        return (String) getValue("buildTag");
    }

    @Override
    public Date getCreationTime() {
        return (Date) getValue("creationTime");
    }

    @Override
    public Date getFinishTime() {
        return (Date) getValue("finishTime");
    }

    @Override
    public Collection getLogFiles() {
        // Raw Collection; this class fixes no element type, so callers cast each entry themselves.
        return (Collection) getValue("logFiles");
    }

    @Override
    public Date getStartTime() {
        return (Date) getValue("startTime");
    }

    @Override
    public void setAuthor(final IUser author) {
        setValue("author", author);
    }

    @Override
    public void setBIRLocation(final ILocation birLocation) {
        setValue("birLocation", birLocation);
    }

    @Override
    public void setBuildArtifact(final IBuildArtifact buildArtifact) {
        setValue("buildArtifact", buildArtifact);
    }

    @Override
    public void setBuildStamp(final String buildStamp) {
        setValue("buildStamp", buildStamp);
    }

    @Override
    public void setBuildStatus(final IBuildStatus buildStatus) {
        setValue("buildStatus", buildStatus);
    }

    @Override
    public void setBuildTag(final String buildTag) {
        setValue("buildTag", buildTag);
    }

    @Override
    public void setCreationTime(final Date creationTime) {
        setValue("creationTime", creationTime);
    }

    @Override
    public void setFinishTime(final Date finishTime) {
        setValue("finishTime", finishTime);
    }

    @Override
    public void setStartTime(final Date startTime) {
        setValue("startTime", startTime);
    }

    @Override
    public void setBuildDescriptorName(final String buildDescriptorName) {
        setValue("buildDescriptorName", buildDescriptorName);

    }

    @Override
    public void setCalculationDescriptorName(final String calculationDescriptorName) {
        setValue("calculationDescriptorName", calculationDescriptorName);

    }

    @Override
    public void setLocalDeploymentSpaceName(final String localDeploymentSpaceName) {
        setValue("localDeploymentSpaceName", localDeploymentSpaceName);

    }

    @Override
    public String getBuildDescriptorName() {
        return (String) getValue("buildDescriptorName");
    }

    @Override
    public String getCalculationDescriptorName() {
        return (String) getValue("calculationDescriptorName");
    }

    @Override
    public String getLocalDeploymentSpaceName() {
        return (String) getValue("localDeploymentSpaceName");
    }

    @Override
    @NotNull
    public IBuildEvents getBuildEvents() {
        // Satisfies the NotNull contract. When nothing is stored under buildEvents yet,
        // createStructureForKey from the PObject base supplies a structure for that key, so
        // callers can add events without a null check.
        IBuildEvents value = (IBuildEvents) getValue("buildEvents");
        if (value == null) {
            value = (IBuildEvents) createStructureForKey("buildEvents");
        }
        return value;
    }

    @Override
    public void setBuildEvents(final IBuildEvents buildEvents) {
        setValue("buildEvents", buildEvents);
    }

    @Override
    public Collection getDeployedArtifacts() {
        return (Collection) getValue("deployedArtifacts");
    }

    @Override
    public IBuildTestResults getBuildTestResults() {
        return (IBuildTestResults) getValue("buildTestResults");
    }

    @Override
    public void setBuildTestResults(final IBuildTestResults buildTestResults) {
        setValue("buildTestResults", buildTestResults);
    }

    /**
     * Elapsed time runs from the start time, or the creation time if no start time is set. It ends
     * at the finish time, or at the current clock while no finish time is set. The result is a
     * whole number of minutes or seconds followed by the localized unit.
     */
    @Override
    public String getDurationAsString() {
        final long startTime = getStartTime() == null
            ? getCreationTime().getTime()
            : getStartTime().getTime();
        // Because an unfinished build is measured against the current clock, the label grows on
        // every call until a finish time is stored.
        final long buildDuration = (getFinishTime() == null
            ? System.currentTimeMillis()
            : getFinishTime().getTime())
            - startTime;
        String buildDurationString;
        // durations above five minutes are shown in minutes, shorter ones in seconds
        if (buildDuration > 300000L) {
            final double duration = buildDuration / 60000.0;
            // The int cast truncates toward zero. 450000 ms is 7.5 minutes and prints as 7 with
            // the minute suffix. Exactly 300000 ms is not above the limit, so it takes the seconds
            // branch and prints 300.
            buildDurationString = (int) duration + DURATION_MIN_SUFFIX;
        } else {
            final double duration = buildDuration / 1000.0;
            // For example, 299999 ms gives 299.999, which prints as 299 with the seconds suffix.
            buildDurationString = (int) duration + DURATION_SEC_SUFFIX;
        }
        return buildDurationString;
    }

    @Override
    public String getJobId() {
        return (String) getValue("jobId");
    }
}
