/*
 * Makes sure the topics XML document has a topic with id 'plans'. If the 'topics' root is missing,
 * execute() records a localized error and returns false. An existing 'plans' topic leaves the
 * document unchanged. Otherwise a new topic is placed right after the 'wiki' topic, or after
 * 'workitems' if there is no wiki topic, or at the end. getStatus() returns the error, or the
 * success text.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PlanTopicIntegrator implements EasyPlanningEnabler.EnablerPart {

    @NotNull
    private final static Logger logger = Logger.getLogger(EasyPlanningEnabler.class);

    @NotNull
    private Document document;
    private String status;

    public PlanTopicIntegrator(@NotNull Document document) {
        this.document = document;
    }

    @Override
    public boolean execute() {
        Element topicsElement = DOMHelper.getContainedElement(document, "topics");
        if (topicsElement == null) {
            logger.info(
                    "Topics configuration file has invalid structure: there is is no expected 'topics' root element");
            status = Localization.getString("enableEasyPlanning.report.topics.error2");
            return false;
        }
        Node node = null;
        List<Element> topics = DOMHelper.getContainedElements(topicsElement);
        // Returning early keeps repeated runs from adding a second plans topic, and this still
        // counts as success.
        if (findTopic(topics, "plans") != null) {
            return true;
        }
        // Wiki takes precedence over workitems: with [workitems, wiki, builds], the anchor is
        // wiki.
        Element referencedElement = findReferencedElement(topics);
        if (referencedElement != null) {
            // Inserting before the anchor's next sibling element places the new topic directly
            // after the anchor, so [workitems, wiki, builds] becomes [workitems, wiki, plans,
            // builds].
            node = DOMHelper.getNextSiblingElement(referencedElement);
        }
        if (node != null) {
            topicsElement.insertBefore(createNewTopic(), node);
        } else {
            topicsElement.appendChild(createNewTopic());
        }
        return true;
    }

    @NotNull
    private Element createNewTopic() {
        Element newElement = document.createElement("topic");
        newElement.setAttribute("id", "plans");
        return newElement;
    }

    @Nullable
    private Element findReferencedElement(@NotNull List<Element> topics) {
        Element wikiTopic = findTopic(topics, "wiki");
        if (wikiTopic != null) {
            return wikiTopic;
        }
        return findTopic(topics, "workitems");
    }

    @Nullable
    private Element findTopic(@NotNull List<Element> topics, @NotNull String topicName) {
        for (Element element : topics) {
            String id = element.getAttribute("id");
            if (topicName.equals(id)) {
                return element;
            }
        }
        return null;
    }

    @Override
    @NotNull
    public String getStatus() {
        if (status != null) {
            return status;
        }
        return Localization.getString("enableEasyPlanning.report.topics.success");
    }
}
