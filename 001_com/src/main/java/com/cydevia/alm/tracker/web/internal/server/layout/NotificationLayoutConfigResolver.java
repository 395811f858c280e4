package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceLayout;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.LayoutDataHandler;
import com.cydevia.alm.tracker.web.internal.server.LocationConfig;
import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class NotificationLayoutConfigResolver {
    
    /**
     * The logger is registered under NotificationRenderer's name, so its messages appear under
     * that category.
     */
    private final static Logger log = Logger.getLogger(NotificationRenderer.class);
    
    /**
     * Looked up once when the class loads; every call shares this service.
     */
    private static IRepositoryConfigService rcs = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
    
    public static ILayoutSection getLayoutConfig(INotificationEvent notifEvent) {
        if (notifEvent == null) {
            return null;
        }
        INotificationData nData = notifEvent.getNotificationData();
        if (!(nData instanceof IPObjectNotificationData)) {
            log.error("Invalid notification event, ignoring: " + notifEvent);
            return null;
        }
        final IPObjectNotificationData data = (IPObjectNotificationData) nData;
        final IPObject target = data.getTargetObject();
        if (!(target instanceof IWorkItem)) {
            log.error("Invalid notification event - the target object is null or not Work Item, ignoring: " + notifEvent);
            return null;
        }
        final IPObject before = data.getBefore();
        final IPObject after = data.getAfter();
        // After a deletion no "after" state exists, so the item is taken from the "before"
        // snapshot; otherwise the current target is used.
        IWorkItem wi = (IWorkItem) (after != null ? target : before);
        // An unresolvable item gives no type, so the configuration is read with a null type id.
        final ITypeOpt type = !wi.isUnresolvable() ? wi.getType() : null;
        final String typeId = type != null ? type.getId() : null;
        // A missing "before" state means the item was created, and a missing "after" state means
        // it was deleted.
        final boolean isCreate = before == null;
        final boolean isDelete = after == null;
        Element config = notifEvent.getConfig();
        String fileName = config != null ? config.getAttribute("layout") : null;
        // A blank or whitespace-only layout attribute counts as absent, so the default file for
        // the change kind is used.
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = isCreate ? "created.xml" : (isDelete ? "deleted.xml" : "updated.xml");
        }
        return getConfig2(fileName, typeId, wi.getContextId());
    }
    
    private static ILayoutSection getConfig2(String filename, String type, IContextId contextId) {
        // Accepts names without an extension. For example, "custom" becomes "custom.xml", giving
        // the config id "notification_layout_custom.xml" and the path
        // ".cydevia/notifications/layout/custom.xml".
        if (!filename.endsWith(".xml")) {
            filename += ".xml";
        }
        String configId = "notification_layout_" + filename;
        // Locks on the shared service so that two threads cannot both find the configuration
        // undefined and both define it.
        synchronized (rcs) {
            if (!rcs.isConfigurationDefined(configId)) {
                rcs.defineConfiguration(configId, true, false, ".cydevia/notifications/layout/" + filename, new LayoutDataHandler());
            }
        }
        // The data is parsed by the LayoutDataHandler given when the configuration was defined,
        // and is cast to LocationConfig.
        LocationConfig config = (LocationConfig)rcs.getReadConfiguration(configId, type, contextId).getData();
        // A null at either level returns null, and the caller then gets no layout.
        if (config == null) {
            return null;
        }
        SourceLayout sourceLaout = (SourceLayout)config.getData();
        if (sourceLaout == null) {
            return null;
        }
        return sourceLaout.getRootSection();
    }
    
}
