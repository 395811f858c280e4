/*
 * Describes a portal perspective by id, label, icon and whether topics are visible, and defines
 * two well-known ids; equality and hashing depend only on the id.
 */
package com.cydevia.portal.shared.navigation;

public class Perspective {

    public static final String PERSP_PROJECTS_ID = "projects";
    public static final String PERSP_ADMINISTRATION_ID = "administration";

    public String id;
    public String label;
    public String icon;
    public boolean topicsVisible;

    public Perspective() {
    }

    public Perspective(String id, String label, String icon, boolean topicsVisible) {
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.topicsVisible = topicsVisible;
    }

    @Override
    public boolean equals(Object obj) {
        // Any failure is caught and yields false, such as obj of another type, a null obj or a
        // null id, so two perspectives are equal only when both ids are non-null and equal.
        try {
            Perspective p = (Perspective) obj;
            return id.equals(p.id);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

}
