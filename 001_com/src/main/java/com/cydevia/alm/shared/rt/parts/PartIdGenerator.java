/*
 * Produces part ids and tracks which ids already exist. It implements both GWT's IsSerializable
 * and Java's Serializable, so instances can travel through GWT RPC and standard serialization.
 */
package com.cydevia.alm.shared.rt.parts;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface PartIdGenerator extends IsSerializable, Serializable
{

    @NotNull
    String generateId();
    
    int getExistingIdsCount();
    
    boolean isExistingId(@NotNull String id);
    
    void addExistingId(@NotNull String id);
    
    boolean isInitiallyReferencedPart(@NotNull String partId);

    @NotNull
    String generateNewPrefixedId(@NotNull String prefix);

    @NotNull
    String generateNewMacroId(@NotNull String macroPrefix);
    
    @NotNull
    PartIdGenerator switchToClientMode();

}
