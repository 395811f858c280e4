/*
 * Serializable description of one dialog: its domain and URL, optional size hints, label and
 * title, a flag for whether it is a creation dialog, and the resource types it handles. It is
 * built once through the full constructor and then only read. OslcService groups these objects
 * into its creation and selection lists.
 */
package com.cydevia.alm.shared.oslc.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog description
 */
public class OslcDialog implements IsSerializable, Serializable {
    private static final long serialVersionUID = 1L;
    @NotNull
    private String domain;
    @NotNull
    private String dialogURL;
    /**
     * The size hints are kept as raw strings and never parsed here, so any unit or format passes
     * through unchanged.
     */
    @Nullable
    private String hintHeight;
    @Nullable
    private String hintWidth;
    @Nullable
    private String label;
    @Nullable
    private String title;
    /**
     * The flag is stored exactly as passed. Nothing in this class checks it against which
     * OslcService list ends up holding the dialog.
     */
    private boolean isCreationDialog;
    @NotNull
    private StrictList<String> resourceTypes;

    /**
     * The deserialization constructor fills the NotNull fields with empty strings and an empty
     * StrictListImpl, so that their getters stay non-null. Nullable fields stay null and the flag
     * stays false.
     */
    @SuppressWarnings("unused")
    private OslcDialog() {
        this.dialogURL = "";
        this.domain = "";
        this.resourceTypes = new StrictListImpl<String>();
    }

    /**
     * Every value is stored by reference. The resource type list is not copied, so later changes
     * to the caller's list show up in getResourceTypes.
     */
    public OslcDialog(@NotNull String aDomain, @NotNull String aDialogURL, @Nullable String aHintHeight, @Nullable String aHintWidth,
            @Nullable String aLabel, @Nullable String aTitle, boolean aIsCreationDialog, @NotNull StrictList<String> aResourceTypes) {
        this.domain = aDomain;
        this.dialogURL = aDialogURL;
        this.hintHeight = aHintHeight;
        this.hintWidth = aHintWidth;
        this.label = aLabel;
        this.title = aTitle;
        this.isCreationDialog = aIsCreationDialog;
        this.resourceTypes = aResourceTypes;
    }

    @NotNull
    public String getDomain() {
        return this.domain;
    }

    @NotNull
    public String getDialogURL() {
        return this.dialogURL;
    }

    @Nullable
    public String getHintHeight() {
        return this.hintHeight;
    }

    @Nullable
    public String getHintWidth() {
        return this.hintWidth;
    }

    @Nullable
    public String getLabel() {
        return this.label;
    }

    @Nullable
    public String getTitle() {
        return this.title;
    }

    public boolean isCreationDialog() {
        return this.isCreationDialog;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    @NotNull
    public StrictList<String> getResourceTypes() {
        return this.resourceTypes;
    }
}
