/*
 * Extends the public build interface with a setter for each stored build property. These cover
 * author, artifact, descriptor names, tag, stamp, the location set through setBIRLocation, the
 * three timestamps, status, events and test results. The write access that internal builder code
 * uses to fill in a build is gathered in one type.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildEvents;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.builder.model.IBuildTestResults;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;

public interface IInternalBuild extends IBuild {
    void setAuthor(IUser author);

    void setBuildArtifact(IBuildArtifact buildArtifact);

    void setBuildDescriptorName(String BuildDescriptorName);

    void setCalculationDescriptorName(String CalculationDescriptorName);

    void setBuildTag(String BuildTag);

    void setLocalDeploymentSpaceName(String BuildWorkSpaceName);

    void setBuildStamp(String BuildStamp);

    void setBIRLocation(ILocation location);

    void setCreationTime(Date creationTime);

    void setStartTime(Date startTime);

    void setFinishTime(Date finishTime);

    void setBuildStatus(IBuildStatus buildStatus);

    void setBuildEvents(IBuildEvents buildEvents);

    void setBuildTestResults(IBuildTestResults buildTestResults);
}
