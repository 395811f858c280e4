/*
 * Reads a scope's data-store path as a source-code location when the scope is a source-code
 * folder, and splits it into subsystem, package and class parts. For any other scope only the
 * project id is kept and the source-code flag stays false.
 */
package com.cydevia.portal.shared.navigation.sourcecode;

import com.cydevia.portal.shared.navigation.IScope;

public class SourceCodeScope {
    private boolean sourceCodeScope = false;
    private String projectId = null;
    private String subystemId = null;
    private String packageId = null;
    private String classId = null;

    public SourceCodeScope(IScope scope) {
        projectId = scope.getProjectId();
        String path = scope.getDSPath();
        if (path != null && scope.isSourceCodeFolder()) {
            sourceCodeScope = true;
            // Segments map by position: core/util/Foo gives subsystem core, package util and class
            // Foo. A path of just core sets only the subsystem, and segments after the third are
            // ignored.
            String[] parts = path.split("/");
            if (parts.length > 0) {
                subystemId = parts[0];
            }
            if (parts.length > 1) {
                packageId = parts[1];
            }
            if (parts.length > 2) {
                classId = parts[2];
            }
        }
    }

    public String getProject() {
        return projectId;
    }

    public boolean isSourceCodeScope() {
        return sourceCodeScope;
    }

    public String getSubsystem() {
        return subystemId;
    }

    public String getPackage() {
        return packageId;
    }

    public String getClazz() {
        return classId;
    }
}
