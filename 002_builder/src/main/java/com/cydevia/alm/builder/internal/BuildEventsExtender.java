/*
 * Build extender that, in its postExecute step, turns the error and fatal entries of the context's
 * job log into BuildEvent structures on the build. It also adds the warning, error and fatal
 * totals to the build's event counters. execute does nothing, and the data service must be
 * injected before postExecute runs.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildEvent;
import com.cydevia.alm.builder.model.IBuildEvents;
import com.cydevia.alm.builder.spi.IBuildExtender;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.platform.jobs.ILogEvent;
import com.cydevia.platform.persistence.IDataService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class BuildEventsExtender implements IBuildExtender {
    
    private IDataService dataService;

    @SuppressWarnings("unused")
    public void setDataService(IDataService dataService) {
        this.dataService = dataService;
    }

    @SuppressWarnings("unused")
    @Override
    public void execute( IExtenderContext context ) {
        // empty
    }

    @Override
    public void postExecute( IExtenderContext context ) {
        MeasureTime mt = new MeasureTime();
        int warns = 0;
        int errors = 0;
        int fatals = 0;
        
        IBuild build = context.getBuild();
        IBuildEvents buildEvents = build.getBuildEvents();
        List events = context.getLogger().getLogEvents();
        for ( Iterator iter = events.iterator(); iter.hasNext(); ) {
            ILogEvent evt = (ILogEvent) iter.next();
            ILogEvent.LogEventSeverity severity = evt.getSeverity();
            // Only error and fatal entries become stored events; warnings are counted below but
            // not stored. For example, WARN, ERROR, INFO, FATAL yields two events and counts of 1
            // warn, 1 error and 1 fatal, while INFO is ignored.
            if (
                    severity == ILogEvent.LogEventSeverity.SEVERITY_ERROR ||
                    severity == ILogEvent.LogEventSeverity.SEVERITY_FATAL 
               ) {
                String msg = null != evt.getMessage() ? evt.getMessage().toString() : "";
                IBuildEvent buildEvent = (IBuildEvent) dataService.createStructureForTypeId( build, "BuildEvent", new HashMap() ); 
                buildEvent.setSeverity( severity );
                buildEvent.setMessage( msg );
                buildEvents.addEvent( buildEvent, false );
            }
            if ( severity == ILogEvent.LogEventSeverity.SEVERITY_FATAL ) {
                fatals++;
            } else if ( severity == ILogEvent.LogEventSeverity.SEVERITY_ERROR ) {
                errors++;
            } else if ( severity == ILogEvent.LogEventSeverity.SEVERITY_WARN ) {
                warns++;
            }
        }
        // The counts are added to the existing totals rather than set, so values already on the
        // build are kept.
        buildEvents.incWarnCount( warns );
        buildEvents.incErrorCount( errors );
        buildEvents.incFatalCount( fatals );
        // Logs the elapsed time of the whole pass, measured by the MeasureTime started on entry.
        Logger.getLogger( BuildEventsExtender.class ).info( "postExecute() took " + mt );
    }
    
}
