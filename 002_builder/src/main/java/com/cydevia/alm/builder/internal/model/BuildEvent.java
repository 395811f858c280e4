/*
 * Single build log entry stored as a structure with a message and a severity taken from the jobs
 * log-event levels. The message may be set to null, but setSeverity rejects null. BuildEvents
 * compares this severity when it decides which counter to raise.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.alm.builder.model.IBuildEvent;
import com.cydevia.platform.jobs.ILogEvent;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class BuildEvent extends Structure implements IBuildEvent {

    public BuildEvent(final IPObject pobject, final IStructType prototype, final boolean readOnly, final Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public String getMessage()
    {
        return (String) getValue("message");
    }

    @Override
    public ILogEvent.LogEventSeverity getSeverity() {
        return (ILogEvent.LogEventSeverity) getValue("severity");
    }

    @Override
    public void setMessage(final String message)
    {
        setValue("message", message);
    }

    @Override
    public void setSeverity(final ILogEvent.LogEventSeverity severity) {
        if (severity == null)
        {
            throw new IllegalArgumentException("severity is null");
        }
        setValue("severity", severity);
    }
}
