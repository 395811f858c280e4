// Stand-in for the host's immutable repository location and its factory methods.
package com.cydevia.subterra.base.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Location implements ILocation, java.io.Serializable {

    private static final String DEFAULT_REPOSITORY = "default";

    private final String repository;
    private final boolean absolute;
    private final List<String> components;
    private final String revision;

    private Location(String repository, boolean absolute, List<String> components, String revision) {
        this.repository = repository;
        this.absolute = absolute;
        this.components = Collections.unmodifiableList(components);
        this.revision = revision;
    }

    /** An absolute path lies in the "default" repository; a relative one names no repository. */
    public static ILocation getLocation(String path) {
        boolean abs = path.startsWith("/");
        return new Location(abs ? DEFAULT_REPOSITORY : null, abs, split(path), null);
    }

    public static ILocation getLocation(String repository, String path, String revision) {
        return new Location(repository, path.startsWith("/"), split(path), revision);
    }

    public static ILocation getLocationWithRepository(String repository, String path) {
        return getLocation(repository, path, null);
    }

    /** Reads what ILocation.serialize wrote: "[repository:]path[@revision]". */
    public static ILocation deserializeLocation(String serialized) {
        String repo = null;
        String rest = serialized;
        int colon = rest.indexOf(':');
        int slash = rest.indexOf('/');
        if (colon > 0 && (slash < 0 || colon < slash)) {
            repo = rest.substring(0, colon);
            rest = rest.substring(colon + 1);
        }
        String rev = null;
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            rev = rest.substring(at + 1);
            rest = rest.substring(0, at);
        }
        boolean abs = rest.startsWith("/");
        return new Location(repo != null ? repo : (abs ? DEFAULT_REPOSITORY : null), abs, split(rest), rev);
    }

    /** Drops "." components and resolves ".." ones. */
    public static ILocation getCanonicalLocation(ILocation location) {
        List<String> result = new ArrayList<>();
        for (String c : location.getComponents()) {
            if (".".equals(c)) {
                continue;
            }
            if ("..".equals(c) && !result.isEmpty() && !"..".equals(result.get(result.size() - 1))) {
                result.remove(result.size() - 1);
                continue;
            }
            result.add(c);
        }
        return new Location(location.getRepositoryName(), !location.isRelative(), result, location.getRevision());
    }

    private static List<String> split(String path) {
        List<String> result = new ArrayList<>();
        for (String c : path.replace('\\', '/').split("/")) {
            if (!c.isEmpty()) {
                result.add(c);
            }
        }
        return result;
    }

    @Override
    public String getRepositoryName() {
        return repository;
    }

    @Override
    public String getLocationPath() {
        String joined = String.join("/", components);
        return absolute ? "/" + joined : joined;
    }

    @Override
    public boolean isRelative() {
        return !absolute;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public boolean hasRevision() {
        return revision != null;
    }

    @Override
    public ILocation setRevision(String revision) {
        return new Location(repository, absolute, components, revision);
    }

    @Override
    public ILocation removeRevision() {
        return new Location(repository, absolute, components, null);
    }

    @Override
    public ILocation append(String path) {
        List<String> result = new ArrayList<>(components);
        result.addAll(split(path));
        return new Location(repository, absolute, result, revision);
    }

    @Override
    public ILocation append(ILocation relative) {
        List<String> result = new ArrayList<>(components);
        result.addAll(relative.getComponents());
        return new Location(repository, absolute, result, revision);
    }

    @Override
    public ILocation getParentLocation() {
        if (components.isEmpty()) {
            return null;
        }
        return new Location(repository, absolute, new ArrayList<>(components.subList(0, components.size() - 1)), revision);
    }

    @Override
    public String getLastComponent() {
        return components.isEmpty() ? null : components.get(components.size() - 1);
    }

    @Override
    public String getFirstComponent() {
        return components.isEmpty() ? null : components.get(0);
    }

    @Override
    public String getComponent(int index) {
        return components.get(index);
    }

    @Override
    public int getComponentCount() {
        return components.size();
    }

    @Override
    public List<String> getComponents() {
        return components;
    }

    @Override
    public boolean containsComponentSequence(List<String> sequence) {
        return Collections.indexOfSubList(components, sequence) >= 0;
    }

    @Override
    public boolean hasRootLocation(ILocation root) {
        if (repository != null && root.getRepositoryName() != null && !repository.equals(root.getRepositoryName())) {
            return false;
        }
        List<String> rc = root.getComponents();
        return rc.size() <= components.size() && components.subList(0, rc.size()).equals(rc);
    }

    @Override
    public ILocation getAbsoluteLocation(ILocation base) {
        if (absolute) {
            return this;
        }
        List<String> result = new ArrayList<>(base.getComponents());
        result.addAll(components);
        String repo = base.getRepositoryName() != null ? base.getRepositoryName() : repository;
        return new Location(repo, !base.isRelative(), result, revision);
    }

    @Override
    public ILocation getRelativeLocation(ILocation base) {
        if (!hasRootLocation(base)) {
            throw new IllegalArgumentException(this + " does not lie below " + base);
        }
        return new Location(null, false, new ArrayList<>(components.subList(base.getComponentCount(), components.size())), null);
    }

    @Override
    public String serialize() {
        return (repository != null ? repository + ":" : "") + getLocationPath() + (revision != null ? "@" + revision : "");
    }

    @Override
    public ILocation setComponent(int index, String component) {
        List<String> result = new ArrayList<>(components);
        result.set(index, component);
        return new Location(repository, absolute, result, revision);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Location)) {
            return false;
        }
        Location other = (Location) o;
        return absolute == other.absolute && components.equals(other.components) && Objects.equals(repository, other.repository)
                && Objects.equals(revision, other.revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repository, absolute, components, revision);
    }

    @Override
    public String toString() {
        return serialize();
    }

    @Override
    public ILocation removeFirstComponents(int count) {
        return new Location(null, false, new ArrayList<>(components.subList(Math.min(count, components.size()), components.size())), revision);
    }

    /** The location at the path of the repository, at the revision. */
    public static ILocation getLocationWithRepositoryAndRevision(String repository, String path, String revision) {
        return getLocation(repository, path, revision);
    }

    /** The locations, each serialized, one a line. */
    public static String serialize(java.util.Collection<ILocation> locations) {
        StringBuilder sb = new StringBuilder();
        for (ILocation location : locations) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(location.serialize());
        }
        return sb.toString();
    }

    /** Reads what serialize(Collection) wrote; null or "" is no location. */
    public static List<ILocation> deserializeLocations(String serialized) {
        List<ILocation> result = new ArrayList<>();
        if (serialized != null) {
            for (String line : serialized.split("\n")) {
                if (!line.isEmpty()) {
                    result.add(deserializeLocation(line));
                }
            }
        }
        return result;
    }
}
