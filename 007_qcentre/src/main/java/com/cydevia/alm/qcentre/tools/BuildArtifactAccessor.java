/*
 * Resolves a string that holds either a serialized object id or a project identifier into a group
 * entity or its build artifact. Both methods first parse the string as an ObjectId and load the
 * object through the data service. If that throws IllegalArgumentException, they look the string
 * up as a project instead. The three services are looked up once, when the class is initialized.
 */
package com.cydevia.alm.qcentre.tools;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;

public class BuildArtifactAccessor {

	/**
	 * The static lookups run at class load, so the platform context must be available before this
	 * class is first touched.
	 */
	private static IBuilderService builderService = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);
	private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
	private static IProjectService prjService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
	
	
	/**
	 * Null or empty input returns null. Otherwise the string is parsed as an object id and the
	 * loaded object is cast to IProjectGroup.
	 */
	public static IGroupEntity getGroupEntiryArtifact(String pgroupNameOrProject) {
		if ((pgroupNameOrProject != null) && (pgroupNameOrProject.length() != 0)) {
	
			try {
				IObjectId objectId = ObjectId.getObjectIdFromString(pgroupNameOrProject);
				IProjectGroup group = (IProjectGroup) dataService.getInstance(objectId);
				return group;
			} catch(IllegalArgumentException e) {
				IProject project = prjService.getProject(pgroupNameOrProject);
				return project;
			}
	
		}
	
		return null;
	}


	/**
	 * Uses the same id-or-project resolution, but casts to the broader IGroupEntity and then asks
	 * the builder service for that entity's artifact.
	 */
	public static IBuildArtifact getBuildArtifact(String pgroupNameOrProject) {
		if ((pgroupNameOrProject != null) && (pgroupNameOrProject.length() != 0)) {
	
			IGroupEntity groupEntity;
	
			try {
				IObjectId objectId = ObjectId.getObjectIdFromString(pgroupNameOrProject);
				groupEntity = (IGroupEntity) dataService.getInstance(objectId);
				IBuildArtifact groupArtifact = builderService.getBuildArtifactForGroupEntity(groupEntity);
				return groupArtifact;
			} catch(IllegalArgumentException e) {
				IProject project = prjService.getProject(pgroupNameOrProject);
				return builderService.getBuildArtifactForGroupEntity(project);
			}
	
		}
	
		return null;
	}

}
