/*
 * GWT RPC-serializable holder that pairs a list of jobs with the remaining job ids and a
 * timestamp.
 */
package com.cydevia.portal.monitor.internal.shared.jobs;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class JobsTreeData implements IsSerializable {
    public List<JSJob> jobs;
    public List<String> remainingJobIds;
    public long timestamp;
}
