// Stand-in for the host's repository location (repository name, path components, optional revision).
package com.cydevia.subterra.base.location;

import java.util.List;

public interface ILocation {

    /** Null where the location names no repository (e.g. a relative location). */
    String getRepositoryName();

    /** The path, "/a/b" for absolute and "a/b" for relative locations. */
    String getLocationPath();

    boolean isRelative();

    String getRevision();

    boolean hasRevision();

    /** A copy with the revision set. */
    ILocation setRevision(String revision);

    ILocation removeRevision();

    ILocation append(String path);

    ILocation append(ILocation relative);

    /** Null for the root. */
    ILocation getParentLocation();

    /** Null for the root. */
    String getLastComponent();

    String getFirstComponent();

    String getComponent(int index);

    int getComponentCount();

    List<String> getComponents();

    /** True where the components contain the sequence anywhere. */
    boolean containsComponentSequence(List<String> sequence);

    /** True where this location is the given location or lies below it. */
    boolean hasRootLocation(ILocation root);

    /** This location made absolute against the base (unchanged where already absolute). */
    ILocation getAbsoluteLocation(ILocation base);

    /** This location relative to the given ancestor (no repository, no revision). */
    ILocation getRelativeLocation(ILocation base);

    /** The text that Location.deserializeLocation reads back. */
    String serialize();

    /** A copy with the component at the index replaced. */
    ILocation setComponent(int index, String component);

    /** The same repository and revision with the given path. */
    default ILocation replaceLocationPath(String path) {
        return Location.getLocation(getRepositoryName(), path, getRevision());
    }

    /** The relative location of the components after the first count ones. */
    default ILocation removeFirstComponents(int count) {
        List<String> components = getComponents();
        return Location.getLocation(String.join("/", components.subList(Math.min(count, components.size()), components.size())));
    }

    /** Whether the location's path (leading "/" left out) begins with the components of the sequence (e.g. ".cydevia/pages/"). */
    default boolean startsWithComponentSequence(String sequence) {
        String path = getLocationPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        String seq = sequence;
        while (seq.startsWith("/")) {
            seq = seq.substring(1);
        }
        while (seq.endsWith("/")) {
            seq = seq.substring(0, seq.length() - 1);
        }
        return seq.isEmpty() || path.equals(seq) || path.startsWith(seq + "/");
    }

    /** True where one of the components is the given one. */
    default boolean containsComponent(String component) {
        return getComponents().contains(component);
    }
}
