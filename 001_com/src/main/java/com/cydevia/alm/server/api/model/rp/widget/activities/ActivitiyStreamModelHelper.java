/*
 * Shared helper for activity stream widgets. It works out how many records to show from the
 * widget's "advanced" parameters and the number of "show more" clicks. It expands query keywords
 * through the tracker service and loads the matching activities from the context's transaction.
 */
package com.cydevia.alm.server.api.model.rp.widget.activities;

import com.cydevia.alm.shared.api.model.activity.internal.InternalActivity;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivitiyStreamModelHelper {

    private static final int DEFAULT_MAX_NUMBER_OF_RECORDS = 8;

    @NotNull
    private final RichPageWidgetCommonContext context;
    /**
     * Number of times "show more" has been applied. Each one adds another page of records of the
     * configured size.
     */
    private final int showMoreCount;

    public ActivitiyStreamModelHelper(@NotNull RichPageWidgetCommonContext context, int showMoreCount) {
        this.context = context;
        this.showMoreCount = showMoreCount;
    }

    /**
     * Example: advanced value 10 with showMoreCount 2 gives 10 * 3 = 30. With no value set, the
     * default 8 gives 8 * 3 = 24. The parameter lookup casts without checks, so "advanced" must be
     * a CompositeParameter holding an IntegerParameter under the given name.
     */
    public int getMaxNumberOfRecords(@NotNull String showTopActivitiesParameter) {
        IntegerParameter showMaxParameter = ((CompositeParameter) this.context.parameter("advanced")).<IntegerParameter> get(showTopActivitiesParameter);
        int result = DEFAULT_MAX_NUMBER_OF_RECORDS;
        if (showMaxParameter.value() != null) {
            result = showMaxParameter.value();
        }
        return result * (1 + this.showMoreCount);
    }

    @NotNull
    public String expandQuery(@NotNull String filter) {
        // Fake transactions get the filter back unchanged, and the tracker service is never looked
        // up for them.
        if (((InternalReadOnlyTransaction) this.context.transaction()).isFake()) {
            return filter;
        }
        ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        return trackerService.getDataService().getQueryHelper().expandKeywords(filter);
    }

    @NotNull
    public ReadOnlyStrictList<InternalActivity> loadActivities(@NotNull String query, @Nullable String projectId, int maxNumberOfRecords) {
        // Fetching maxNumberOfRecords + 1 lets a result longer than the limit reveal that more
        // records exist. The loaded list is wrapped as an ImmutableStrictList.
        return new ImmutableStrictList<InternalActivity>(
            ((InternalReadOnlyTransaction) this.context.transaction()).events().
                activities().
                search().
                project(projectId).
                query(query).
                count(maxNumberOfRecords + 1).get()
        );
    }

    public int getShowMoreCount() {
        return this.showMoreCount;
    }

}
