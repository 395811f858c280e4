/*
 * Holds one artifact reported through IBuildArtifactRecognizer: its type, repository tag, base
 * location, resource lists and XML configuration element. The constructor rejects a null type or a
 * null list. It stores copies of both lists wrapped as unmodifiable, so later changes to the
 * caller's lists do not show through. The getters return the stored values, and toString prints
 * each field on its own line.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.spi.IBuildArtifactRecognizer;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Artifact recognized on the basis of source repository contents.
 * 
 */
public class RecognizedBuildArtifact implements IBuildArtifactRecognizer.IRecognizedBuildArtifact {

    private final List aggResources;

    private final ILocation baseLocation;

    /**
     * Not copied: this is the same DOM element the caller passed, and it may be null.
     */
    private final Element config;

    private final String repoTag;

    private final List resources;

    private final String type;

    public RecognizedBuildArtifact(String type, String repoTag, ILocation baseLocation, List resources, List aggResources, Element config) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (resources == null) {
            throw new IllegalArgumentException("resources is null");
        }
        if (aggResources == null) {
            throw new IllegalArgumentException("aggResources is null");
        }
        // Copying before wrapping detaches the stored list from the caller's list; only the list
        // structure is copied, not its elements.
        this.aggResources = Collections.unmodifiableList(new ArrayList(aggResources));
        // baseLocation, config and repoTag are not checked and may be null.
        this.baseLocation = baseLocation;
        this.config = config;
        this.repoTag = repoTag;
        this.resources = Collections.unmodifiableList(new ArrayList(resources));
        this.type = type;
    }

    @Override
    public List getAggregationResources() {
        return aggResources;
    }

    @Override
    public ILocation getBaseLocation() {
        return baseLocation;
    }

    @Override
    public Element getConfiguration() {
        return config;
    }

    @Override
    public String getRepositoryTag() {
        return repoTag;
    }

    @Override
    public List getResources() {
        return resources;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RecognizedBuildArtifact[\n");
        sb.append("  type=").append(type).append("\n");
        sb.append("  repoTag=").append(repoTag).append("\n");
        sb.append("  config=").append(config).append("\n");
        sb.append("  baseLocation=").append(baseLocation).append("\n");
        sb.append("  resources=").append(resources).append("\n");
        sb.append("  aggResources=").append(aggResources).append("\n");
        sb.append("]");
        return sb.toString();
    }
}
