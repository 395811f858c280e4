/*
 * Reports the state of an export identified by id: the success flag, status message and timestamp
 * are fixed at construction, while the finished flag starts false and can only be switched on
 * through finish, independently of the success flag.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;

public class PdfExportStatus implements IsSerializable {

    private String id;
    private boolean isFinished;
    private boolean successful;
    private String statusMessage;
    private long timeStamp;

    // required by GWT/RPC
    @SuppressWarnings("unused")
    private PdfExportStatus() {
    }

    public PdfExportStatus(@NotNull String id, boolean successful, @NotNull String statusMessage, long timeStamp) {
        this.id = id;
        this.successful = successful;
        this.statusMessage = statusMessage;
        this.timeStamp = timeStamp;
    }

    @NotNull
    public String getId() {
        return id;
    }
    
    public boolean isSuccessful() {
        return successful;
    }

    @NotNull
    public String getStatusMessage() {
        return statusMessage;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isFinished() {
        return isFinished;
    }

    /**
     * One-way: nothing in this class sets the flag back to false.
     */
    public void finish() {
        this.isFinished = true;
    }

}
