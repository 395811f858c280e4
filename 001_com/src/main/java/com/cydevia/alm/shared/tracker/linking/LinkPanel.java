/*
 * Builds and refreshes a panel for creating links from a source work item, driven by a
 * LinkingModel and a list of role choices. getUiProxy builds the widget tree once and then calls
 * update, which re-runs validation on the last link and re-syncs the title, link list, problem and
 * info banners, hint and buttons from the model's status. setModel triggers the same refresh once
 * the UI exists. Button clicks and role selection changes go out through the
 * LinkDecoratorCallback, and progress, resize and style changes go out through the
 * LinkPanelCallback. The roles, source project name, callbacks and model must all be set before
 * getUiProxy, because building and updating read them directly.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator.LinkDecoratorCallback;
import com.cydevia.alm.shared.tracker.linking.LinkingModel.Link;
import com.cydevia.alm.shared.tracker.linking.LinkingModel.Status;
import com.cydevia.alm.shared.tracker.linking.LinkingModel.WorkItemData;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkPanel implements HasUiProxy {

    public interface LinkPanelCallback {

        void resized();

        void updateStyle(Status status);

        void showProgress();

        void hideProgess();

    }

    /**
     * Plain holder for the role the user has picked, returned by getLinkRoleData; role stays null
     * and backlink false when nothing is selected.
     */
    public static class LinkRoleData {

        public JSLinkRoleOpt role;
        public boolean backlink;

    }

    private transient UiContext context;
    private transient SharedPanel supercontainer;
    private transient SharedLabel titleLabel;
    private transient SharedWidget hintWidget;

    private transient SharedPanel problemWidget;
    private transient SharedLabel problemLabel;

    private transient SharedHtmlLabel infoLabel;
    private transient SharedPanel infoWidget;

    private transient LinkWidget linkWidget;

    private transient SharedButton saveButton;
    private transient SharedButton confirmButton;

    private transient SharedImage savedImage;
    private transient SharedImage savedFullyImage;

    /**
     * Static, so every LinkPanel instance reports to whichever callback was set last through
     * setCallback on any instance.
     */
    private static transient LinkPanelCallback callback;

    private transient LinkDecoratorCallback linkDecoratorCallback;

    /**
     * The full role list; getLinkRoleItems narrows it for the last link, while validation and
     * selectRole search the full list.
     */
    private ImmutableStrictList<LinkRoleItem> allRoleItems;
    private String sourceProjectName;

    private transient LinkingModel model;

    /**
     * Before getUiProxy has built the UI, only the model is stored, because update and the resize
     * notification need the widgets; the first build then reads this model.
     */
    public void setModel(LinkingModel model) {
        this.model = model;
        if (this.supercontainer != null) {
            update();
            callback.resized();
        }
    }

    public void setRoles(List<LinkRoleItem> roles) {
        this.allRoleItems = new ImmutableStrictList<LinkRoleItem>(roles);
    }

    public ImmutableStrictList<LinkRoleItem> getRoles() {
        return allRoleItems;
    }

    public void setSourceProjectName(String sourceProjectName) {
        this.sourceProjectName = sourceProjectName;
    }

    public void setLinkDecoratorCallback(LinkDecoratorCallback linkRoleChangedCallback) {
        this.linkDecoratorCallback = linkRoleChangedCallback;
    }

    public void setCallback(LinkPanelCallback callback) {
        LinkPanel.callback = callback;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Builds the tree only on the first call; later calls return the same container and ignore
        // the new context. The problem and info banners sit above the main container, and update
        // runs last so every widget exists before it is touched.
        if (supercontainer == null) {
            this.context = context;
            supercontainer = context.create().composite().verticalPanel()
                    .setStylePrimaryName("cydevia-LinkPanel-superContainer");
            problemWidget = createProblemWidget();
            infoWidget = createInfoWidget();
            supercontainer.add(problemWidget);
            supercontainer.add(infoWidget);
            SharedPanel container = context.create().composite().verticalPanel()
                    .setStylePrimaryName("cydevia-LinkPanel-container");
            container.add(createTopWidget());
            container.add(createLinkWidget());
            hintWidget = createHintWidget();
            container.add(hintWidget);

            supercontainer.add(container);
            update();
        }
        return supercontainer;
    }

    /**
     * While the model reports SAVING, only the progress indicator is shown and the widgets keep
     * their previous state. Otherwise validate must run first, because the problem widget and the
     * buttons read lastLinkProblem.
     */
    private void update() {
        if (model.hasStatus(Status.SAVING)) {
            callback.showProgress();
            return;
        }
        callback.hideProgess();
        validate();
        updateStyle();
        updateTitle();
        updateLinksWidget();
        updateProblemWidget();
        updateInfoWidget();
        updateHint();
        updateButtons();
    }

    /**
     * Localized message describing what is wrong with the model's last link, or null when there is
     * no last link or it passed validateLink.
     */
    private String lastLinkProblem;

    private void validate() {
        Link lastLink = model.getLastLink();
        lastLinkProblem = lastLink != null ? validateLink(lastLink) : null;
    }

    private void updateStyle() {
        callback.updateStyle(model.getStatus());
    }

    private void updateTitle() {
        String sourceWorkItemId = model.getSourceWorkItemId().getId();
        if (model.hasStatus(Status.SAVED)) {
            titleLabel.setLabel(context.localization().getString("linking.linkPanel.done.title",
                    new String[] { sourceWorkItemId }));
        } else {
            titleLabel.setLabel(context.localization().getString("linking.linkPanel.title",
                    new String[] { sourceWorkItemId }));
        }
    }

    private void updateLinksWidget() {
        // Replacing the role items can fire the selection handler; the flag stops that from being
        // reported to the decorator as a user role change.
        ignoreRoleChange = true;
        try {
            linkWidget.setRoleItems(getLinkRoleItems());
        } finally {
            ignoreRoleChange = false;
        }
        // The last link is shown separately via setLastLink, so the list gets every link before
        // it; for three links that is links 0 and 1.
        linkWidget.setLinks(copyWithoutLast(model.getLinks()));
        Link lastLink = model.getLastLink();
        linkWidget.setLastLink(lastLink);
        // The role combo follows the last link's role and direction, falling back to the model's
        // default role when there is no last link.
        if (lastLink != null) {
            selectRole(lastLink.getRole(), lastLink.isBacklink());
        } else {
            selectRole(model.getDefaultLinkRoleId(), model.isDefaultRoleBacklink());
        }
        // Links can be edited while the status is LINKING or DONE, or at any time when the save is
        // not a full save.
        linkWidget.setEnabled(model.hasStatus(Status.LINKING) || model.hasStatus(Status.DONE) || !model.isFullSave());
    }

    private void updateProblemWidget() {
        problemWidget.setVisible(lastLinkProblem != null);
        problemLabel.setVisible(lastLinkProblem != null);
        problemLabel.setLabel(lastLinkProblem != null ? lastLinkProblem : "");
    }

    private void updateInfoWidget() {
        String infoHtml = null;
        // The reminder appears only after a non-full save. It embeds an underlined span whose
        // tooltip names the source, such as "projectA > Spec", into the localized save reminder.
        if (model.hasStatus(Status.SAVED) && !model.isFullSave()) {
            HtmlBuilder builder = context.createHtmlBuilderFor().gwt();
            HtmlTagBuilder span = builder.append().span();
            span.attributes().style("text-decoration: underline;");
            span.append().text(context.localization().getString("definition.document"));
            // Uses the trimmed project name unless it is blank, in which case it falls back to the
            // source item's project id; createTopWidget uses the same rule.
            String sourceLabel = JSSharedUtil.isEmptyStringTrimmed(sourceProjectName)
                    ? model.getSourceWorkItemId().getProjectId()
                    : sourceProjectName.trim();
            if (model.getSourceDocumentLabel() != null) {
                sourceLabel += " > " + model.getSourceDocumentLabel(); //$NON-NLS-1$
            }
            span.attributes().title(sourceLabel);
            span.finished();
            infoHtml = context.localization().getString("linking.linkPanel.rememberToSaveDocumentHTML",
                    new String[] { builder.toString() });
        }
        infoLabel.setHtmlLabel(infoHtml != null ? infoHtml : "");
        infoWidget.setVisible(infoHtml != null);
    }

    private void updateHint() {
        // The drag hint stays visible only while linking with zero or one link, so it disappears
        // once a second link is added.
        hintWidget.setVisible(model.hasStatus(Status.LINKING) && model.getLinks().size() <= 1);
    }

    private void updateButtons() {
        // Everything is hidden first and then shown per status. The checks are independent
        // hasStatus calls, so if the model reports several statuses, several controls can be
        // visible at once.
        saveButton.setVisible(false);
        confirmButton.setVisible(false);
        savedImage.setVisible(false);
        savedFullyImage.setVisible(false);
        if (model.hasStatus(Status.SAVED)) {
            if (model.isFullSave()) {
                savedFullyImage.setVisible(true);
            } else {
                savedImage.setVisible(true);
            }
        }
        if (model.hasStatus(Status.DONE)) {
            saveButton.setVisible(true);
        }
        if (model.hasStatus(Status.LINKING) && hasSomethingToSave()) {
            confirmButton.setVisible(true);
        }
    }

    /**
     * Decides whether confirm makes sense. With no links it returns false. If the last link has a
     * problem, it returns true only when earlier links exist; for example, 1 invalid link gives
     * false, but 3 links with the last invalid gives true.
     */
    private boolean hasSomethingToSave() {
        if (model.getLinks().isEmpty()) {
            return false;
        }
        if (lastLinkProblem != null) {
            if (model.getLinks().size() > 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * With a last link, offers only roles allowed for that link's target type and direction, and
     * always keeps the last link's own role so its current selection stays in the list. Without a
     * last link, the whole role list is offered.
     */
    private ImmutableStrictList<LinkRoleItem> getLinkRoleItems() {
        List<LinkRoleItem> availableRoleItems = new ArrayList<LinkRoleItem>();
        Link lastLink = model.getLastLink();
        if (lastLink != null) {
            WorkItemData targetWorkItem = lastLink.getTargetWorkItem();
            JSEnumOption targetType = targetWorkItem.getType();
            for (LinkRoleItem roleItem : allRoleItems) {
                if (isAllowed(roleItem.getRole(), roleItem.isBacklink(), targetType, targetWorkItem) || isRoleItemOf(roleItem, lastLink)) {
                    availableRoleItems.add(roleItem);
                }
            }
        } else {
            availableRoleItems.addAll(allRoleItems.toArrayList());
        }
        return new ImmutableStrictList<LinkRoleItem>(availableRoleItems);
    }

    /**
     * Matches on role id and backlink direction together, so the same role in the other direction
     * is a different item.
     */
    private boolean isRoleItemOf(LinkRoleItem roleItem, Link link) {
        String itemRoleId = roleItem.getRole().getId();
        String linkRoleId = link.getRole().getId();
        if (itemRoleId.equals(linkRoleId) && roleItem.isBacklink() == link.isBacklink()) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in order, and the first failure's message is returned: linking an item to itself,
     * a read-only item that would be edited, a role not allowed by type rules, then a duplicate of
     * an earlier link.
     */
    private String validateLink(Link linkData) {
        JSLinkRoleOpt roleRecieved = linkData.getRole();
        JSLinkRoleOpt role = roleRecieved;
        // Swaps the link's role for the configured role item with the same id and direction; there
        // is no break, so if several items match, the last one wins. If none match, the link's own
        // role is kept.
        for (LinkRoleItem roleItem : allRoleItems.toArrayList()) {
            if (roleItem.getRole().getId().equals(roleRecieved.getId()) && roleItem.backlinkEquals(linkData.isBacklink())) {
                role = roleItem.getRole();
            }
        }
        boolean backlink = linkData.isBacklink();
        JSRevisionObjectId sourceWorkItemId = model.getSourceWorkItemId();
        JSRevisionObjectId targetWorkItemId = linkData.getTargetWorkItem().getId();
        if (sourceWorkItemId.equals(targetWorkItemId)) {
            return context.localization().getString("linking.linkPanel.cannotLinkItemWithItsef");
        }

        // For a backlink the target item is the one that gets edited, so its read-only flag is
        // checked instead of the source's.
        WorkItemData sourceWorkItem = backlink ? linkData.getTargetWorkItem() : model.getSourceWorkItem();
        if (sourceWorkItem.isReadOnly()) {
            return context.localization().getString("linking.linkPanel.sourceWorkItemNotEditable",
                    new String[] { sourceWorkItem.getId().getId() });
        }
        if (!isAllowed(role, backlink, linkData.getTargetWorkItem().getType(), linkData.getTargetWorkItem())) {
            return context.localization().getString("linking.linkPanel.roleNotAllowedByRules");
        }
        // Stops one short of the end because the last entry is the link under validation;
        // comparing it with itself would always report a duplicate.
        for (int i = 0; i < model.getLinks().size() - 1; i++) {
            Link otherLink = model.getLinks().get(i);
            if (linkData.duplicates(otherLink)) {
                return context.localization().getString("linking.linkPanel.linkAlreadyExists");
            }
        }
        return null;
    }

    /**
     * Returns false when the role or target type is missing, or when the item that would be edited
     * is read-only. A missing model skips the read-only check.
     */
    public boolean isAllowed(JSLinkRoleOpt role, boolean backlink, JSEnumOption targetType, WorkItemData targetWorkItem) {
        if (role == null) {
            return false;
        }
        if (targetType == null) {
            return false;
        }
        if (model != null) {
            WorkItemData workItem = backlink ? targetWorkItem : model.getSourceWorkItem();
            if (workItem != null) {
                if (workItem.isReadOnly()) {
                    return false;
                }
            }
        }
        // The direction decides which type list applies: backlinks use allowedFromTypes and
        // forward links use allowedToTypes. A null list means any type passes. For example,
        // allowedToTypes ["task"] with a forward link to a target of type "defect" returns false.
        if (backlink) {
            if (role.allowedFromTypes != null) {
                if (!role.allowedFromTypes.contains(targetType.getId())) {
                    return false;
                }
            }
        } else {
            if (role.allowedToTypes != null) {
                if (!role.allowedToTypes.contains(targetType.getId())) {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * Reads the current selection from the link widget, so it reflects the user's choice even
     * before any model update.
     */
    public LinkRoleData getLinkRoleData() {
        LinkRoleItem selectedItem = linkWidget.getRole();
        LinkRoleData linkRoleData = new LinkRoleData();
        if (selectedItem != null) {
            linkRoleData.role = selectedItem.getRole();
            linkRoleData.backlink = selectedItem.isBacklink();
        }
        return linkRoleData;
    }

    /**
     * Builds the header: a title, refreshed by updateTitle, a source line with the type icon and
     * "from" text, and the action buttons on the right. It reads model.getSourceWorkItem(), so the
     * model must already be set.
     */
    private SharedWidget<?> createTopWidget() {
        SharedPanel topContainer = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-LinkPanel-topContainer");
        topContainer.verticalAlignment().top();

        SharedPanel panel = context.create().composite().verticalPanel();
        titleLabel = context.create().simple().label("").setStylePrimaryName("cydevia-LinkPanel-title");
        panel.add(titleLabel);
        panel.setSize(titleLabel, "100%");
        SharedPanel subtitlePanel = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-LinkPanel-sourcePanel");
        subtitlePanel.horizontalAlignment().left();
        SharedImage image = context.create().simple().image(getTypeIcon(model.getSourceWorkItem().getType()));
        image.setWidth(16);
        subtitlePanel.add(image);
        subtitlePanel.setSize(image, "16px");
        String fromLabelText = JSSharedUtil.isEmptyStringTrimmed(sourceProjectName)
                ? model.getSourceWorkItemId().getProjectId()
                : sourceProjectName.trim();
        if (model.getSourceDocumentLabel() != null) {
            fromLabelText += " > " + model.getSourceDocumentLabel(); //$NON-NLS-1$
        }
        SharedLabel fromLabel = context.create().simple().label(context.localization().getString("linking.linkPanel.from",
                new String[] { fromLabelText }));
        // The tooltip repeats the full source text, because the label may be cut off by the
        // layout.
        fromLabel.setTitle(fromLabelText);
        fromLabel.setStylePrimaryName("cydevia-LinkPanel-fromLabel");
        subtitlePanel.add(fromLabel);
        panel.add(subtitlePanel);
        panel.setSize(subtitlePanel, "100%");
        topContainer.add(panel);
        topContainer.setSize(panel, "100%");
        topContainer.add(createButtonWidget());

        return topContainer;
    }

    /**
     * The initial role items are set before the handler is attached, so this first fill is never
     * reported. Later selection changes are forwarded to linkDecoratorCallback unless update or
     * selectRole is changing the selection itself.
     */
    private SharedWidget<?> createLinkWidget() {
        SharedPanel panel = context.create().composite().verticalPanel()
                .setStylePrimaryName("cydevia-LinkPanel-linkAreaContainer");
        linkWidget = new LinkWidget();
        panel.add(linkWidget.getUiProxy(context));
        panel.setSize(linkWidget.getUiProxy(context), "100%");
        linkWidget.setRoleItems(allRoleItems);
        linkWidget.addSelectionChangedHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                if (!ignoreRoleChange) {
                    linkDecoratorCallback.roleChanged(linkWidget.getRole());
                }
            }
        });
        return panel;
    }

    /**
     * Falls back to the default "type" icon when the type or its icon URL is missing.
     */
    private String getTypeIcon(JSEnumOption type) {
        return (type == null || type.getIconUrl() == null) ? DefaultIconProvider.getDefaultIcon("type") : type.getIconUrl();
    }

    /**
     * Builds all four controls hidden; updateButtons decides which are visible for each status.
     * Save and confirm only forward the click to linkDecoratorCallback.
     */
    private SharedWidget<?> createButtonWidget() {
        SharedPanel buttonsParent = context.create().composite().horizontalPanel();
        saveButton = context.create().button().plain();
        saveButton.setStylePrimaryName("cydevia-LinkPanel-button");
        saveButton.setIcon("/cydevia/ria/images/linking/save_link.png"); //$NON-NLS-1$
        saveButton.setTitle(context.localization().getString("linking.linkPanel.saveButtonTooltip")); //$NON-NLS-1$
        saveButton.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                linkDecoratorCallback.save();
            }

        });
        saveButton.setVisible(false);
        buttonsParent.add(saveButton);
        confirmButton = context.create().button().plain();
        confirmButton.setStylePrimaryName("cydevia-LinkPanel-button");
        confirmButton.setIcon("/cydevia/ria/images/linking/confirm_link.png"); //$NON-NLS-1$
        confirmButton.setTitle(context.localization().getString("linking.linkPanel.confirmButtonTooltip")); //$NON-NLS-1$
        confirmButton.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                linkDecoratorCallback.confirm();
            }

        });
        confirmButton.setVisible(false);
        buttonsParent.add(confirmButton);
        savedImage = context.create().simple().image("/cydevia/ria/images/linking/confirmed.png"); //$NON-NLS-1$
        savedImage.setVisible(false);
        buttonsParent.add(savedImage);
        savedFullyImage = context.create().simple().image("/cydevia/ria/images/linking/saved.png"); //$NON-NLS-1$
        savedFullyImage.setVisible(false);
        buttonsParent.add(savedFullyImage);
        return buttonsParent;
    }

    /**
     * Built hidden; updateProblemWidget shows it and fills problemLabel whenever lastLinkProblem
     * is set.
     */
    private SharedPanel createProblemWidget() {
        SharedPanel problemContainerParent = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-LinkPanel-problemContainerParent");
        problemContainerParent.setVisible(false);

        SharedPanel problemContainer = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-LinkPanel-problemContainer");
        SharedImage problemIcon = context.create().simple().image("/cydevia/ria/images/linking/problem.png"); //$NON-NLS-1$
        problemIcon.setStylePrimaryName("cydevia-LinkPanel-problemIcon");
        problemContainer.add(problemIcon);
        problemLabel = context.create().simple().label("");
        problemContainer.add(problemLabel);
        problemContainerParent.add(problemContainer);
        return problemContainerParent;
    }

    /**
     * Built hidden; updateInfoWidget fills the HTML label and shows it only after a non-full save.
     */
    private SharedPanel createInfoWidget() {
        SharedPanel infoContainerParent = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-LinkPanel-infoContainerParent");
        infoContainerParent.setVisible(false);

        SharedPanel infoContainer = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-LinkPanel-infoContainer");
        SharedImage infoIcon = context.create().simple().image("/cydevia/ria/images/linking/info_save.png"); //$NON-NLS-1$
        infoIcon.setStylePrimaryName("cydevia-LinkPanel-infoIcon");
        infoContainer.add(infoIcon);
        infoLabel = context.create().simple().htmlLabel("");
        infoContainer.add(infoLabel);
        infoContainerParent.add(infoContainer);
        return infoContainerParent;
    }

    /**
     * The localized hint gets the link icon markup and the platform's Ctrl key label as its two
     * arguments.
     */
    private SharedWidget<?> createHintWidget() {
        SharedPanel hintContainer = context.create().composite().horizontalPanel();
        hintContainer.setStylePrimaryName("cydevia-LinkPanel-hintContainer");
        SharedImage hintIcon = context.create().simple().image("/cydevia/ria/images/linking/cursor.png"); //$NON-NLS-1$
        hintIcon.setStylePrimaryName("cydevia-LinkPanel-hintIcon");
        hintContainer.add(hintIcon);
        String linkImage = "<img src=\"/cydevia/ria/images/linking/link.png\" style=\"vertical-align: middle;\">";
        String hintHtml = context.localization().getString("linking.linkPanel.hintHTML",
                new String[] { linkImage, context.localization().getPlatformCtrlLabel() });
        hintContainer.add(context.create().simple().htmlLabel(hintHtml).setStylePrimaryName("cydevia-LinkPanel-hint"));
        return hintContainer;
    }

    /**
     * A null role is turned into a null id, which matches no item, so the current selection is
     * left unchanged.
     */
    private void selectRole(JSLinkRoleOpt role, boolean backlink) {
        selectRole(role != null ? role.getId() : null, backlink);
    }

    /**
     * Selects the first role item whose id and direction both match. If none match, the widget
     * keeps its previous selection. The flag is cleared in finally, so the early return still
     * resets it.
     */
    private void selectRole(String roleId, boolean backlink) {
        ignoreRoleChange = true;
        try {
            for (LinkRoleItem item : allRoleItems) {
                JSLinkRoleOpt itemRole = item.getRole();
                if (itemRole.getId().equals(roleId) && item.isBacklink() == backlink) {
                    linkWidget.selectRole(item);
                    return;
                }
            }
        } finally {
            ignoreRoleChange = false;
        }
    }

    /**
     * Returns a new list with every element except the last; an empty input gives an empty list.
     */
    private static List<Link> copyWithoutLast(ImmutableStrictList<Link> list) {
        List<Link> result = new ArrayList<Link>();
        for (int i = 0; i < list.size(); i++) {
            if (i < list.size() - 1) {
                result.add(list.get(i));
            }
        }
        return result;
    }

    /**
     * Set while this class changes the widget's selection itself, so the selection handler does
     * not report it as a user role change.
     */
    private boolean ignoreRoleChange;

    /**
     * Reflects the last update's validation result; before the first update lastLinkProblem is
     * still null, so this returns true.
     */
    public boolean isValidated() {
        if (lastLinkProblem == null) {
            return true;
        }
        return false;
    }

    /**
     * Disables link editing only; any later update calls setEnabled again from the model's status.
     */
    public void freeze() {
        linkWidget.setEnabled(false);
    }
}
