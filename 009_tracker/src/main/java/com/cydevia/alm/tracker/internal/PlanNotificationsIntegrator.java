/*
 * Merges notification settings from a source XML document into a target one. execute() first
 * checks that both documents have a 'notification-config' root. If either is missing, it records a
 * localized error in status and returns false. Otherwise it moves each child element of the source
 * root into the target root, unless the target root already has a child with the same tag name.
 * getStatus() returns the recorded error, or a localized success text when no error was recorded.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlanNotificationsIntegrator implements EasyPlanningEnabler.EnablerPart {

    @NotNull
    private final static Logger logger = Logger.getLogger(EasyPlanningEnabler.class);

    @NotNull
    private Document sourceDocument;

    @NotNull
    private Document targetDocument;

    /**
     * Stays null unless execute() fails, so getStatus() also reports success before execute() has
     * run.
     */
    private String status;

    public PlanNotificationsIntegrator(@NotNull Document sourceDocument,
            @NotNull Document targetDocument) {
        this.sourceDocument = sourceDocument;
        this.targetDocument = targetDocument;
    }

    @Override
    public boolean execute() {
        Element sourceRoot = DOMHelper.getContainedElement(sourceDocument, "notification-config");
        Element targetRoot = DOMHelper.getContainedElement(targetDocument, "notification-config");
        // Both roots are checked before anything is changed, so a failed run leaves the target
        // untouched.
        if (sourceRoot == null) {
            logger.info(
                    "Source notification configuration file has invalid structure: there is is no expected 'notification-config' root element");
            status = Localization.getString("enableEasyPlanning.report.notifications.error3");
            return false;
        }
        if (targetRoot == null) {
            status = Localization.getString("enableEasyPlanning.report.notifications.error4");
            logger.info(
                    "Target notification configuration file has invalid structure: there is is no expected 'notification-config' root element");
            return false;
        }
        // The set is built once, before the loop, and is not updated. Two source children with the
        // same new tag name are therefore both appended.
        Set<String> existing = getExisting(targetRoot);
        List<Element> newNotificationConfigurations = DOMHelper.getContainedElements(sourceRoot);
        for (Element element : newNotificationConfigurations) {
            if (!existing.contains(element.getTagName())) {
                // adoptNode moves the element out of the source document and into the target
                // document, so the source document loses it.
                targetRoot.appendChild(targetDocument.adoptNode(element));
            }
        }
        return true;
    }

    /**
     * Collects the tag names of the root's direct child elements. Only tag names are compared, so
     * attributes and content never affect the match.
     */
    private Set<String> getExisting(@NotNull Element targetRoot) {
        HashSet<String> result = new HashSet<>();
        for (Element element : DOMHelper.getContainedElements(targetRoot)) {
            result.add(element.getTagName());
        }
        return result;
    }

    @Override
    @NotNull
    public String getStatus() {
        if (status != null) {
            return status;
        }
        return Localization.getString("enableEasyPlanning.report.notifications.success");
    }
}
