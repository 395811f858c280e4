/*
 * Serializable value naming one stored configuration, its optional location and the Scope it
 * belongs to; the fields are set only by the full constructor and have no setters.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.Scope;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextConfigurationEntry implements Serializable, IsSerializable
{
    private String name;
    @Nullable private String location;
    private Scope scope;

    /**
     * No-argument constructor needed for serialization; it leaves every field null.
     */
    public ContextConfigurationEntry() {
    }
    
    public ContextConfigurationEntry(@NotNull String name,@Nullable String location,@NotNull Scope scope) {
        this.name=name;
        this.location=location;
        this.scope=scope;
    }

    public String getName() {
        return name;
    }
    
    public String getLocation() {
        return location;
    }
    
    public Scope getScope() {
        return scope;
    }
}
