/*
 * Builds a default test-run workflow from the status enumeration, stores it for one context, then
 * strips the "terminal" attribute from the stored status options. execute runs the workflow step
 * before the status step, so actions are built from isTerminal values read before that attribute
 * is removed. The workflow has one action per status, which leads to that status, plus a
 * transition between every ordered pair of distinct statuses. Both setters must be called before
 * execute.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.workflow.config.WorkflowConfigBuilder;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IConfigurableEnumeration;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestRunWorkflowSetUpExecutor {
    @NotNull
    private IContextId contextId;

    private IRepositoryConfigService configService;

    private ITrackerService trackerService;

    private IDataService dataService;

    public TestRunWorkflowSetUpExecutor(@NotNull IContextId contextId) {
        this.contextId = contextId;
    }

    public void setTrackerService(@NotNull ITrackerService trackerService) {
        this.trackerService = trackerService;
        // The data service is cached here because getStatusEnumeration reads it, so this setter
        // must come before execute.
        this.dataService = trackerService.getDataService();
    }

    public void setConfigService(@NotNull IRepositoryConfigService configService) {
        this.configService = configService;
    }

    public void execute() {
        new WorkflowConfigurationProcessor().process();
        new StatusConfigurationProcessor().process();
    }

    @NotNull
    private IConfigurableEnumeration<IStatusOpt> getStatusEnumeration() {
        return (IConfigurableEnumeration) this.dataService.getEnumerationForKey("TestRun", "status", this.contextId);
    }

    private class WorkflowConfigurationProcessor {
        @NotNull
        private IConfigurableEnumeration<IStatusOpt> statusEnumeration;

        @NotNull
        private WorkflowConfigBuilder builder;

        public WorkflowConfigurationProcessor() {
            // The enumeration is fetched once per processor; each step below re-reads its
            // available options from it.
            this.statusEnumeration = TestRunWorkflowSetUpExecutor.this.getStatusEnumeration();
            this.builder = new WorkflowConfigBuilder();
        }

        public void process() {
            try {
                this.processInternal();
            } catch (Exception e) {
                // Checked failures are rethrown unchecked, so execute stops before the status step
                // runs.
                throw new RuntimeException(e);
            }
        }

        private void processInternal() throws Exception {
            // Order matters: the prototype is set, then the initial status, actions and
            // transitions, and only then is the built result handed to the workflow manager for
            // this context.
            this.builder.setPrototype("TestRun");
            this.setInitialStatus();
            this.addActions();
            this.addTransitions();
            TestRunWorkflowSetUpExecutor.this.trackerService.getWorkflowManager().updateWorkflowConfig(this.builder.getResult(), null, TestRunWorkflowSetUpExecutor.this.contextId);
        }

        private void setInitialStatus() {
            List<IStatusOpt> statuses = this.statusEnumeration.getAvailableOptions(null);
            IEnumOption initialStatus = this.statusEnumeration.getDefaultOption(null);
            // The default option wins; without one the first available status is used, and with no
            // default and no statuses no initial status is set.
            if (initialStatus == null && !statuses.isEmpty()) {
                initialStatus = (IEnumOption) statuses.get(0);
            }

            if (initialStatus != null) {
                this.builder.setInitialStatus(initialStatus.getId());
            }

        }

        private void addActions() {
            Iterator statusIterator = this.statusEnumeration.getAvailableOptions(null).iterator();

            while (statusIterator.hasNext()) {
                IStatusOpt status = (IStatusOpt) statusIterator.next();
                WorkflowConfigBuilder.ActionBuilder actionBuilder = this.builder.addAction();
                actionBuilder.id(this.getActionIdToStatus(status));
                String statusLabel = status.getName();
                // An empty name falls back to the status id, so the label text is never built from
                // an empty value.
                if (ObjectUtils.emptyString(statusLabel)) {
                    statusLabel = status.getId();
                }

                actionBuilder.name(Localization.getString("core.testing.workflow.setUp.actionLabel", new String[]{statusLabel}));
                // Reaching a terminal status stamps finishedOn through SetDate, while reaching any
                // other status clears finishedOn, so reopening a finished run resets its finish
                // time.
                if (status.isTerminal()) {
                    WorkflowConfigBuilder.FunctionBuilder setDateFunction = actionBuilder.addFunction();
                    setDateFunction.name("SetDate");
                    setDateFunction.addParameter("field.name", "finishedOn");
                } else {
                    actionBuilder.addClearedField("finishedOn");
                }
            }

        }

        @NotNull
        private String getActionIdToStatus(@NotNull IStatusOpt status) {
            String statusId = status.getId();
            // Expects a non-empty id, since substring(0, 1) throws on an empty one; for example
            // "failed" becomes "Failed" and then "markFailed", matching the id given to that
            // status's action.
            String statusPart = String.valueOf(statusId.substring(0, 1).toUpperCase()) + statusId.substring(1);
            return "mark" + statusPart;
        }

        private void addTransitions() {
            Iterator statusIterator = this.statusEnumeration.getAvailableOptions(null).iterator();

            while (statusIterator.hasNext()) {
                IStatusOpt status = (IStatusOpt) statusIterator.next();
                // A nested pass over the same options gives n*(n-1) transitions, six for three
                // statuses, with no self-transitions.
                Iterator targetIterator = this.statusEnumeration.getAvailableOptions(null).iterator();

                while (targetIterator.hasNext()) {
                    IStatusOpt targetStatus = (IStatusOpt) targetIterator.next();
                    if (!status.equals(targetStatus)) {
                        WorkflowConfigBuilder.TransitionBuilder transition = this.builder.addTransition();
                        // Each transition reuses the action named for its target, so one action
                        // moves a run into that status from any other.
                        transition.action(this.getActionIdToStatus(targetStatus));
                        transition.from(status.getId()).to(targetStatus.getId());
                    }
                }
            }

        }
    }

    private class StatusConfigurationProcessor {
        public void process() {
            IConfigurableEnumeration<IStatusOpt> statusEnumeration = TestRunWorkflowSetUpExecutor.this.getStatusEnumeration();
            String configId = statusEnumeration.getConfigurationId();
            IConfig configuration = TestRunWorkflowSetUpExecutor.this.configService.getReadConfiguration(configId, TestRunWorkflowSetUpExecutor.this.contextId);
            // The data may be null; removePropertyFromEnumeration then returns false and nothing
            // is saved.
            Document document = (Document) configuration.getData();
            boolean modified = this.removePropertyFromEnumeration(document, "terminal");
            if (modified) {
                // Saved only when at least one attribute was removed, so a second execute writes
                // nothing here.
                TestRunWorkflowSetUpExecutor.this.configService.saveConfiguration(configId, TestRunWorkflowSetUpExecutor.this.contextId, document);
            }

        }

        private boolean removePropertyFromEnumeration(@Nullable Document document, @NotNull String property) {
            boolean modified = false;
            if (document != null) {
                // Only option elements contained in the document's root element are examined.
                List<Element> optionElements = DOMHelper.getContainedElements(document.getDocumentElement(), "option");
                Iterator optionIterator = optionElements.iterator();

                while (optionIterator.hasNext()) {
                    Element optionElement = (Element) optionIterator.next();
                    if (optionElement.hasAttribute(property)) {
                        optionElement.removeAttribute(property);
                        modified = true;
                    }
                }
            }

            return modified;
        }
    }
}
