// Stand-in for the real-time communication client's server connection: the traceability server that
// it talks to is not on this machine, so this client is never configured, holds no links and starts
// no collection.
package com.cydevia.rt.communication;

import com.cydevia.rt.communication.connection.links.RtLinkData;

import java.util.ArrayList;
import java.util.List;

public class RtServer {

    public boolean isConfigured() {
        return false;
    }

    public List<RtLinkData> getWorkItemLinks(String projectId, String workItemId) {
        return new ArrayList<>();
    }

    public void startCollection(String projectId, List<RtRepositoryId> repositories) {
        // No traceability server: nothing to collect.
    }
}
