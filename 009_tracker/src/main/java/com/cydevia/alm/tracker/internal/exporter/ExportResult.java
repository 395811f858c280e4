/*
 * Holds the status and message of an export. Both are set in the constructor and only read back
 * through the getters.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.tracker.exporter.IExportCommand;

public class ExportResult implements IExportCommand.IExportResult {

    private Status status;
    private String message;

    public ExportResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
