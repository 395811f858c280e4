/*
 * Declares how an image URL is built from a project, report, revision, location and image name.
 */
package com.cydevia.alm.tracker;

import com.cydevia.subterra.base.location.ILocation;

public interface IDocImgUrlFactory {
    String createUrl(String projectId, String reportId, String reportRevision, ILocation location, String imgName);
}
