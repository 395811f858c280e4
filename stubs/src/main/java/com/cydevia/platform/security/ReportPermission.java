// Stand-in for the host's permissions of reading and updating reports.
package com.cydevia.platform.security;

import java.security.BasicPermission;

public final class ReportPermission extends BasicPermission implements IPermission {

    private static final long serialVersionUID = 1L;

    private static final ReportPermission READ = new ReportPermission("report.read");
    private static final ReportPermission UPDATE = new ReportPermission("report.update");

    private ReportPermission(String name) {
        super(name);
    }

    public static ReportPermission getReadReportPermission() {
        return READ;
    }

    public static ReportPermission getUpdateReportPermission() {
        return UPDATE;
    }
}
