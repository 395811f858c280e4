// Stand-in for the host's location of a resource together with a position in it and a branch.
package com.cydevia.subterra.base.location;

public final class ExtendedLocation implements IExtendedLocation {

    private final ILocation location;
    private final String position;
    private final String branch;

    private ExtendedLocation(ILocation location, String position, String branch) {
        this.location = location;
        this.position = position;
        this.branch = branch;
    }

    public static IExtendedLocation getExtendedLocation(ILocation location, String position, String branch) {
        return new ExtendedLocation(location, position, branch);
    }

    @Override
    public ILocation getLocation() {
        return location;
    }

    @Override
    public String getPosition() {
        return position;
    }

    @Override
    public String getBranch() {
        return branch;
    }

    @Override
    public String toString() {
        return location + "#" + position + (branch == null ? "" : "@" + branch);
    }
}
