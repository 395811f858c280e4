/*
 * Collects, per Axis message, the keys seen for each structure id, stored as a property of the
 * current MessageContext so every getInstance call while one message is processed returns the same
 * object. addStructureKey groups keys in a set per id, so duplicates collapse, and
 * getStructureKeys returns a read-only view that is empty for an unknown id.
 */
package com.cydevia.alm.ws.encoding;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.rpc.handler.MessageContext;

import org.jetbrains.annotations.NotNull;

public class DeserializedKeys
{
    @NotNull
    private static final String PROPERTY = "cydevia.deserializer.keys";

    @NotNull
    private Map<String, Set<String>> structureKeys = new HashMap<>();

    public void addStructureKey(@NotNull String structureId, @NotNull String key)
    {
        Set<String> keys = structureKeys.computeIfAbsent(structureId, id -> new HashSet<>());
        keys.add(key);
    }

    @NotNull
    public Set<String> getStructureKeys(@NotNull String structureId)
    {
        return Collections.unmodifiableSet(structureKeys.getOrDefault(structureId, Collections.emptySet()));
    }

    @NotNull
    public static DeserializedKeys getInstance()
    {
        // Needs a current Axis MessageContext to hold the instance, so this must run during
        // message processing.
        MessageContext mc = org.apache.axis.MessageContext.getCurrentContext();
        DeserializedKeys instance = (DeserializedKeys)mc.getProperty(PROPERTY);
        if (instance == null)
        {
            instance = new DeserializedKeys();
            mc.setProperty(PROPERTY, instance);
        }
        return instance;
    }
}
