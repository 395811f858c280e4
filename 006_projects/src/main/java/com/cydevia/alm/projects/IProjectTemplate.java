package com.cydevia.alm.projects;

import java.util.Set;

/**
 * A template new projects are created from: a folder of files copied into the project, with
 * parameters substituted.
 */
public interface IProjectTemplate {

    String getId();

    String getName();

    String getDescription();

    /** The parameters the template needs values for. */
    Parameter[] getParameters();

    /** The parameter ids as given in the template properties (";"-separated), or null. */
    String getParametersIDs();

    /** True for a template that ships with the server rather than one kept in the repository. */
    boolean isDefault();

    /** The user licence kinds the template is offered to ("ALL" for every one). */
    Set<String> getDistributions();

    boolean isAvailableForCurrentUser();

    /** The file name of the template's own icon, or null. */
    String getCustomIco();

    /**
     * A template parameter: its id (the name used in %id% placeholders) and a name shown to
     * users.
     */
    public static class Parameter {

        /**
         * Both values are fixed when the parameter is built.
         */
        private final String id;
        private final String name;

        public Parameter(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // Gives "id(name)", e.g. "prefix(Project prefix)".
            return id + "(" + name + ")";
        }
    }
}
