// Stand-in for the host synchronizer's project on a DOORS connection.
package com.cydevia.synchronizer.proxy.doors;

public interface IDoorsProject {

    /** The content tree of the project. */
    ProjectNode loadContent();
}
