/*
 * Maps artifact type strings to engineers and supports lookup, registration, removal and bulk
 * registration from a map. All three single-type methods reject a null type. Registering a type
 * that already exists replaces its engineer. The bulk setter goes through
 * registerBuildArtifactEngineer entry by entry, so the same null checks apply, and types absent
 * from the given map keep their current engineers.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineerRepository;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Build artifact engineer repository.
 */
public class BuildArtifactEngineerRepository implements IBuildArtifactEngineerRepository
{
    /**
     * The synchronized wrapper makes each individual get, put and remove thread-safe. A bulk
     * registration is still a series of separate puts, so other threads can see it half applied.
     */
    private Map engineers = Collections.synchronizedMap(new HashMap());

    /**
     * Constructor.
     */
    public BuildArtifactEngineerRepository()
    {
        // nothing to do
    }

    @Override
    public IBuildArtifactEngineer getBuildArtifactEngineer(String type)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type is null");
        }

        // An unregistered type returns null rather than throwing an exception.
        return (IBuildArtifactEngineer) engineers.get(type);
    }

    @Override
    public void registerBuildArtifactEngineer(String type, IBuildArtifactEngineer buildArtifactEngineer)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type is null");
        }
        if (buildArtifactEngineer == null)
        {
            throw new IllegalArgumentException("engineer is null");
        }

        engineers.put(type, buildArtifactEngineer);
    }

    @Override
    public void unregisterBuildArtifactEngineer(String type)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type is null");
        }

        engineers.remove(type);
    }

    /**
     * Entries are added one at a time. A null key or value stops the loop with
     * IllegalArgumentException, and a non-String key or non-engineer value stops it with
     * ClassCastException. In either case the entries processed earlier stay registered.
     */
    public void setBuildArtifactEngineers(Map engineers)
    {
        if (engineers == null)
        {
            throw new IllegalArgumentException("engineers is null");
        }

        for (Iterator iter = engineers.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String type = (String) entry.getKey();
            IBuildArtifactEngineer engineer = (IBuildArtifactEngineer) entry.getValue();
            registerBuildArtifactEngineer(type, engineer);
        }
    }
}
