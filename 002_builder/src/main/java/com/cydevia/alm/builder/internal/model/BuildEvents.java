/*
 * Event list and per-severity counters for a build, held as a structure under one persisted
 * object. addEvent appends to the events list and, when asked, raises the warning, error or fatal
 * count that matches the event's severity. Counters are stored as Integer values and read back
 * with 0 as the fallback, so an unset counter starts from zero.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.alm.builder.model.IBuildEvent;
import com.cydevia.alm.builder.model.IBuildEvents;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.jobs.ILogEvent;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.List;
import java.util.Map;

public class BuildEvents extends Structure implements IBuildEvents {
    public BuildEvents(final IPObject pobject, final IStructType prototype, final boolean readOnly, final Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public void addEvent(final IBuildEvent event, final boolean updateCounters)
    {
        if (event == null)
        {
            throw new IllegalArgumentException("event is null");
        }
        getEvents().add(event);
        // With updateCounters false the event is only listed, leaving the counts to the caller
        // through the setters or the inc methods.
        if (updateCounters)
        {
            // Only WARN, ERROR and FATAL have counters. Any other severity falls through all three
            // tests and is listed without being counted.
            if (event.getSeverity() == ILogEvent.LogEventSeverity.SEVERITY_WARN)
            {
                incWarnCount(1);
            }
            else if (event.getSeverity() == ILogEvent.LogEventSeverity.SEVERITY_ERROR)
            {
                incErrorCount(1);
            }
            else if (event.getSeverity() == ILogEvent.LogEventSeverity.SEVERITY_FATAL)
            {
                incFatalCount(1);
            }
        }
    }

    @Override
    public int getErrorCount() {
        // ObjectHelper.getInt is given 0 as the default, so a counter that was never written reads
        // as zero.
        return ObjectHelper.getInt(getValue("errorCount"), 0);
    }

    @Override
    public List getEvents() {
        return (List) getValue("events");
    }

    @Override
    public int getFatalCount() {
        return ObjectHelper.getInt(getValue("fatalCount"), 0);
    }

    @Override
    public int getWarnCount() {
        return ObjectHelper.getInt(getValue("warnCount"), 0);
    }

    @Override
    public void setErrorCount(final int count)
    {
        setValue("errorCount", new Integer(count));
    }

    @Override
    public void setFatalCount(final int count) {
        setValue("fatalCount", new Integer(count));
    }

    @Override
    public void setWarnCount(final int count) {
        setValue("warnCount", new Integer(count));
    }

    @Override
    public void incErrorCount(final int count) {
        // Read-modify-write through the getter and setter. An unset error count reads as 0, so
        // incErrorCount(1) stores 1 and a second call stores 2; a negative count lowers the total.
        setErrorCount(getErrorCount() + count);
    }

    @Override
    public void incFatalCount(final int count) {
        setFatalCount(getFatalCount() + count);
    }

    @Override
    public void incWarnCount(final int count) {
        setWarnCount(getWarnCount() + count);
    }
}
