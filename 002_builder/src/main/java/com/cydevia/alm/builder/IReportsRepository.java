package com.cydevia.alm.builder;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

/**
 * Reports of builds repository.
 */
@SuppressWarnings({ "deprecation", "rawtypes" })
public interface IReportsRepository extends IReadableRepository, IWritableRepository
{
    /**
     * Represents registered report within reports repository.
     */
    public static interface IReport
    {
        /**
         * Returns group entity associated with this report.
         * 
         * @return group entity associated with this report
         */
        public IGroupEntity getGroupEntity();

        /**
         * Returns build artifact selector to which this report applies.
         * 
         * @return build artifact selector to which this report applies, if null, it applies to all build artifacts
         */
        public IBuildArtifactSelector getArtifactSelector();

        /**
         * Returns report id which uniquely identifies report within build artifact group context.
         * 
         * @return report id which uniquely identifies report within build artifact group context
         */
        public String getId();

        /**
         * Returns name of this report.
         * 
         * @return name of this report
         */
        public String getName();

        /**
         * Returns description of the report.
         * 
         * @return description of the report
         */
        public String getDescription();

        /**
         * Returns location of user-interface full report facility within repository.
         * Report location within repository must be accessible to user able to read from group entity to which this report is associated.
         * 
         * @return location of report facility within repository
         */
        public ILocation getLocation();
    }

    /**
     * Returns reports location within reports repository to be used for build artifact.
     * 
     * @param buildArtifact
     *            build artifact
     * 
     * @return reports location within reports repository to be used for build artifact
     */
    public ILocation getArtifactReportsLocation(IBuildArtifact buildArtifact);

    /**
     * Returns reports location within reports repository to be used for group entity.
     * 
     * @param groupEntity
     *            group entity
     * 
     * @return reports location within reports repository to be used for group entity
     */
    public ILocation getGroupEntityReportsLocation(IGroupEntity groupEntity);

    /**
     * Returns reports component location which corresponds to given folder location.
     * 
     * @param folderLocation
     *            location of a folder in reports repository for which to return corresponding reports component location
     * 
     * @return reports component location which corresponds to given folder location
     */
    public ILocation getFolderReportsLocation(ILocation folderLocation);

    /**
     * Registers given report within reports registry.
     * 
     * @param report
     *            report to be registered
     */
    public void registerReport(IReport report);

    /**
     * Unregisters given report within reports registry.
     * 
     * @param reportLocation
     *            location of a registered report within reports repository to be unregistered
     */
    public void unregisterReport(ILocation reportLocation);

    /**
     * Returns list of all registered reports which apply to given group entity.
     * 
     * @param groupEntity
     *            group entity for which to return registered reports
     * 
     * @return list of all registered reports which apply to given group entity (list of IReport objects)
     */
    public List getRegisteredReports(IGroupEntity groupEntity);
}
