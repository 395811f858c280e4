/*
 * Serializable value that pairs a source document (space, title, last update) with the one
 * generated from it (space, title, generation date). The full constructor sets every field except
 * the generation date, which is set later through setGeneratedDate. Until then getGeneratedDate
 * returns null.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateDocumentsDetails implements IsSerializable {
    private String generatedTitle;
    private String generatedSpace;
    @Nullable
    private Date generatedDate;

    private String sourceTitle;
    private String sourceSpace;
    private Date sourceUpdated;

    /**
     * GWT RPC needs a no-arg constructor to deserialize; it leaves every field null.
     */
    public GenerateDocumentsDetails() {
    }

    public GenerateDocumentsDetails(@NotNull String sourceSpace, @NotNull String sourceTitle, @NotNull Date sourceUpdated, @NotNull String generatedSpace, @NotNull String generatedTitle) {
        this.sourceTitle = sourceTitle;
        this.sourceSpace = sourceSpace;
        this.sourceUpdated = sourceUpdated;
        this.generatedSpace = generatedSpace;
        this.generatedTitle = generatedTitle;
    }

    public void setGeneratedDate(@NotNull Date generatedDate) {
        this.generatedDate = generatedDate;
    }

    @NotNull
    public String getGeneratedSpace() {
        return generatedSpace;
    }

    @NotNull
    public String getGeneratedTitle() {
        return generatedTitle;
    }

    @Nullable
    public Date getGeneratedDate() {
        return generatedDate;
    }

    @NotNull
    public String getSourceTitle() {
        return sourceTitle;
    }

    @NotNull
    public String getSourceSpace() {
        return sourceSpace;
    }

    @NotNull
    public Date getSourceUpdatedDate() {
        return sourceUpdated;
    }
}
