/*
 * Carries an import command's outcome as a status and message pair, set only by the constructor
 * and read through the two getters.
 */
package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.tracker.importer.IImportCommand;

public class ImportResult implements IImportCommand.IImportResult {
    
    private Status status;
    private String message;
    
    public ImportResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }
    
    public Status getStatus() {
        return status;
    }
    public String getMessage() {
        return message;
    }

}
