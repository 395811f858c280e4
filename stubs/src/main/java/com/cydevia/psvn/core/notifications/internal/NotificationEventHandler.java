// Stand-in for the host's notification event handler: the notification targets are those the global notifications
// configuration (/.cydevia/notifications/notifications.xml of the default repository) names, the elements within its
// events (and their "except" lists).
package com.cydevia.psvn.core.notifications.internal;

import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.InputStream;
import java.util.Collection;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationEventHandler implements INotificationEventHandler {

    private static final ILocation CONFIGURATION = Location.getLocationWithRepository("default", "/.cydevia/notifications/notifications.xml");

    private final IRepositoryService repositoryService;

    public NotificationEventHandler(IRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public Collection getTargets() {
        TreeSet<String> targets = new TreeSet<String>();
        IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(CONFIGURATION);
        if (!connection.exists(CONFIGURATION)) {
            return targets;
        }
        try (InputStream in = connection.getContent(CONFIGURATION)) {
            NodeList events = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
            for (int i = 0; i < events.getLength(); i++) {
                if (events.item(i) instanceof Element) {
                    addTargets((Element) events.item(i), targets);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + CONFIGURATION.getLocationPath(), e);
        }
        return targets;
    }

    private static void addTargets(Element event, TreeSet<String> targets) {
        for (Node node = event.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                if ("except".equals(node.getNodeName())) {
                    addTargets((Element) node, targets);
                } else {
                    targets.add(node.getNodeName());
                }
            }
        }
    }
}
