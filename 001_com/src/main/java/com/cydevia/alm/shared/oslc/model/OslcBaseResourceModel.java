/*
 * Serializable base for a resource description: an identifier string set at construction plus a
 * list of type strings. Both GWT RPC and Java serialization can carry it, and the type list starts
 * empty and is filled through its getter.
 */
package com.cydevia.alm.shared.oslc.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Base resource representation
 */
public class OslcBaseResourceModel implements IsSerializable, Serializable {
    private static final long serialVersionUID = 1L;
    private String about;
    @NotNull
    private Collection<String> types;

    /**
     * The no-argument constructor is there for deserialization. It still builds an empty type list
     * so that getTypes never returns null.
     */
    @SuppressWarnings("unused")
    private OslcBaseResourceModel() {
        this.types = new ArrayList<>();
    }

    public OslcBaseResourceModel(@NotNull String aAbout) {
        this.about = aAbout;
        this.types = new ArrayList<>();
    }

    @NotNull
    public String getAbout() {
        return this.about;
    }

    @NotNull
    public Collection<String> getTypes() {
        // Returns the stored list itself rather than a copy, so callers add or remove types by
        // changing the returned collection.
        return this.types;
    }
}
