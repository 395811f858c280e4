/*
 * A do-nothing activity stream service. Every listing returns an empty list, every lookup returns
 * null, both comment permission checks return false, and every write, registration or clean-up is
 * ignored. SourcesParameterBuilder falls back to it when the platform is not initialized.
 */
package com.cydevia.alm.server.api.model.rp.widget.activities;

import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.IActivitySource;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.activity.UserAndProjectResolver;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collections;
import java.util.List;

public class TrivialActivityStreamServiceImpl implements IActivityStreamService{

    @Override
    public void registerSource(IActivitySource source) {

    }

    @Override
    public List<Activity> listActivities(IContextId context, String filterQuery, int maximumResults) {
        // Collections.emptyList is immutable, so callers that try to add to the result get an
        // exception.
        return Collections.emptyList();
    }

    @Override
    public List<Activity> listProjectActivities(String projectId, String filterQuery, int maximumResults) {
        return Collections.emptyList();
    }

    @Override
    public Activity getActivity(String globalId) {
        // Callers must handle null, since no activity is ever found.
        return null;
    }

    @Override
    public void publishActivity(Activity activity) {

    }

    public void publishActivities(List<Activity> activities) {
    }

    @Override
    public void updateActivity(String globalId) {
    }

    @Override
    public boolean canCurrentUserAddComment(String globalId) {
        return false;
    }

    @Override
    public boolean canComment(String globalId) {
        return false;
    }

    @Override
    public void addComment(String activityId, Text text) {
    }

    @Override
    public UserAndProjectResolver getUserAndProjectResolver() {
        return null;
    }

    public void cleanUp() {

    }

    public IActivitySource getActivitySource(String sourceId) {
        return null;
    }

    @Override
    public List<IActivitySource> getActivitySources() {
        // Because this list is empty, SourcesParameterBuilder.buildOptions adds no enum items when
        // this service is used.
        return Collections.emptyList();
    }
}
