package com.cydevia.alm.reports.server;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.ReportPermission;
import com.cydevia.subterra.base.data.identification.IContextId;

public class ReportsPolicy {

    private ISecurityService securityService;

    public ReportsPolicy(ISecurityService securityService) {
        this.securityService = securityService;
    }
    
    /**
     * Builds a new policy on each call around the platform security service.
     */
    public static ReportsPolicy getPolicy() {
        ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        return new ReportsPolicy(securityService);
    }

    /**
     * Determines whether the current user can read reports in the specified context.
     * 
     * @param contextId id of the context.
     * @return <code>true</code> if the current user can view reports in the context; 
     *         <code>false</code> otherwise
     * @see #canUpdateReports
     */
    public boolean canReadReports(IContextId contextId) {
        return this.securityService.hasPermission(ReportPermission.getReadReportPermission(), contextId);
    }

    /**
     * Determines whether the current user can update reports in the specified context.
     * 
     * @param contextId id of the context.
     * @return <code>true</code> if the current user can update reports in the context; 
     *         <code>false</code> otherwise
     * @see #canReadReports
     */
    public boolean canUpdateReports(IContextId contextId) {
        return this.securityService.hasPermission( ReportPermission.getUpdateReportPermission(), contextId);
    }

    /**
     * Determines whether the current user can see Dashboards.
     * 
     * @return <code>true</code> if the current user can view Dashboards;
     *         <code>false</code> otherwise
     * @see #canUseDashboardMacros
     */
    public boolean canUseDashboards() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Dashboards);
    }

    /**
     * Determines whether the current user can see Dashboard Macros.
     * 
     * @return <code>true</code> if the current user can view Dashboard Macros;
     *         <code>false</code> otherwise
     * @see #canUseDashboards
     */
    public boolean canUseDashboardMacros() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.DashboardMacros);
    }
    
    /**
     * License check only; unlike canUpdateReports it looks at no context permission.
     */
    public boolean canUpdateOrCreateReports() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.ReportsCreationAndUpdate);
    }
    
    public boolean canUseQCentre() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.QualityCentre);
    }
    
    public boolean canUseLiveplan() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.LivePlan);
    }
    
    /**
     * Process audit and CMMi are both gated by the QualityCentre license feature, the same as
     * canUseQCentre.
     */
    public boolean canUseProcessAudit() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.QualityCentre);
    }
    
    public boolean canUseReports() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Reports);
    }
    
    public boolean canUseCMMi() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.QualityCentre);
    }

}
