// Stand-in for the host synchronizer's repository of the ReqIF files of projects.
package com.cydevia.synchronizer.proxy.reqif;

import java.io.InputStream;

public interface IReqIfRepository {

    boolean isFileExists(String projectId, String fileName);

    /** Writes the content to the project's file. */
    void updateFileContent(InputStream content, String projectId, String fileName);
}
