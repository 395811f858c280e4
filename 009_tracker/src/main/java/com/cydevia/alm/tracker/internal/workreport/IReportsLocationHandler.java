/*
 * Locates stored reports: the reports repository, the location holding a context's reports, and a
 * single named report's location.
 */
package com.cydevia.alm.tracker.internal.workreport;

import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

public interface IReportsLocationHandler {

    public IReportsRepository getReportsRepository();

    public ILocation getReportsLocation(IContextId contextId);

    public ILocation getReportLocation(IContextId contextId, String reportName);

}
