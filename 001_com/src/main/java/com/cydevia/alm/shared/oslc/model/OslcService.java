/*
 * Serializable grouping of dialogs under one domain string, kept as two separate lists: creation
 * dialogs and selection dialogs. The lists are supplied at construction and returned as the same
 * objects, so callers share them rather than receiving copies.
 */
package com.cydevia.alm.shared.oslc.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Service description
 */
public class OslcService implements IsSerializable, Serializable {
    private static final long serialVersionUID = 1L;
    @NotNull
    private String domain;
    @NotNull
    private List<OslcDialog> creationDialogs;
    @NotNull
    private List<OslcDialog> selectionDialogs;

    /**
     * The deserialization constructor uses an empty domain and two empty lists, so that none of
     * the NotNull getters return null.
     */
    @SuppressWarnings("unused")
    private OslcService() {
        this.domain = "";
        this.creationDialogs = new ArrayList<>();
        this.selectionDialogs = new ArrayList<>();
    }

    /**
     * Both lists are stored by reference without copying, and the getters hand back these same
     * objects.
     */
    public OslcService(@NotNull String aDomain, @NotNull List<OslcDialog> aCreationDialogs, @NotNull List<OslcDialog> aSelectionDialogs) {
        this.domain = aDomain;
        this.creationDialogs = aCreationDialogs;
        this.selectionDialogs = aSelectionDialogs;
    }

    @NotNull
    public String getDomain() {
        return this.domain;
    }

    @NotNull
    public List<OslcDialog> getCreationDialogs() {
        return this.creationDialogs;
    }

    @NotNull
    public List<OslcDialog> getSelectionDialogs() {
        return this.selectionDialogs;
    }
}
