// Stand-in for the host's kinds of context (repository root, project group, project, ignored).
package com.cydevia.platform.context;

public final class ContextNature {

    public static final ContextNature REPOSITORY_NATURE = new ContextNature("repository");
    public static final ContextNature PROJECT_GROUP_NATURE = new ContextNature("projectGroup");
    public static final ContextNature PROJECT_NATURE = new ContextNature("project");
    public static final ContextNature IGNORE_NATURE = new ContextNature("ignore");

    private final String name;

    private ContextNature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
