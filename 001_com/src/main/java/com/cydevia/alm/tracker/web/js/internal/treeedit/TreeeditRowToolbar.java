/*
 * Builds the action toolbar for one tree-edit row. In order, it adds create buttons, a comment
 * toggle, move controls, a spacer, linking buttons, remove and edit. Move controls appear only for
 * a module structure, and the create label and buttons only for a non-flat tree. Each handler
 * calls the row or its data, and each button's disabled state comes from the matching capability
 * check at construction. Only the remove state, the comment toggle and the cancel-link visibility
 * can change later, through the public setters.
 */
package com.cydevia.alm.tracker.web.js.internal.treeedit;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSPopupButton;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class TreeeditRowToolbar extends HTMLJsContainerWidget {

    public interface CSS extends CssResource {
        String Font();

        String DefaultPadding();

        String Full();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("TreeeditRowToolbar.css")
        CSS css();
    }

    /**
     * Static and created lazily on the first `css()` call, then shared by every toolbar instance.
     */
    private static CssBundle CSSB;

    /**
     * Creates the bundle and injects its stylesheet only on the first call; later calls return the
     * same CSS object.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private TreeeditRow row;
    private HTMLComposite container;
    private JButton createButton;
    private JButton createBelowButton;
    private JButton addCommentButton;
    /**
     * Never null: `setType` maps null to the empty string.
     */
    private String type = "";
    private JButton startLinkButton;
    private JButton linkButton;
    private JButton removeButton;
    private JButton moreLessButton;
    protected boolean showMore;
    private JButton cancleLinkButton;
    private JButton upButton;
    private JButton downButton;
    private JButton leftButton;
    private JButton rightButton;
    /**
     * The create label exists only when the tree is not flat; `setType` checks the same condition
     * before touching it.
     */
    private HTMLContainer cont;
    private JSPopupButton moveMenuButton;

    /**
     * The widgets are added to the row container in the order of these calls. The empty container
     * styled `Full` sits between the create/comment/move group and the linking/remove/edit group.
     */
    public TreeeditRowToolbar(TreeeditRow row) {
        this.row = row;
        container = new HTMLComposite();
        container.setLayout(new RowLayout("0", null, null, false));
        registerChild(container);
        createCreateButtons(row);
        createCommentButton(row);
        createMovingButtons(row);
        container.addChild(new HTMLContainer(), new RowLayout.Data(css().Full()));
        createLinkingButtons(row);
        createRemoveButton(row);
        createMoreLessButton(row);
    }

    /**
     * Adds the Edit button, which calls `row.startFullEdit()`. The negated `canEdit()` result is
     * passed as the button's disabled flag, so a read-only row gets a disabled button.
     */
    private void createMoreLessButton(final TreeeditRow row) {
        moreLessButton = new JButton(Localization.getString("definition.edit"), "/cydevia/ria/images/actions/edit.gif", Localization.getString("form.workitem.button.edit.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.startFullEdit();
            }
        }, !row.getData().canEdit(), null);
        container.addChild(moreLessButton, new RowLayout.Data(css().DefaultPadding()));
    }

    /**
     * The tooltip joins the remove text and the shortcut text with a space. The initial disabled
     * state comes from `row.isRemoveEnabled()`, and `setRemoveEnabled` can change it later. A
     * splitter icon follows the button.
     */
    private void createRemoveButton(final TreeeditRow row) {
        removeButton = new JButton("", "/cydevia/ria/images/actions/remove_tree.gif", Localization.getString("form.workitem.button.remove.tooltip") + " "
                + Localization.getString("form.workitem.button.removeShortcut.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.remove();
            }
        }, !row.isRemoveEnabled(), null);
        container.addChild(removeButton, new RowLayout.Data(css().DefaultPadding()));
        container.addChild(new JIcon("/cydevia/ria/images/toolbar_splitter_tree.gif", true), new RowLayout.Data(css().DefaultPadding()));
    }

    /**
     * Returns before adding anything unless the tree is a module structure. In that case the four
     * arrow fields and the move menu stay null. Each arrow calls the matching move on the row data
     * and starts disabled when the matching `canMove…` check fails. The left and right arrows have
     * no tooltip.
     */
    private void createMovingButtons(final TreeeditRow row) {
        if (!row.getData().getTreeedit().isModuleStructure()) {
            return;
        }
        upButton = new JButton(null, "/cydevia/ria/images/control/arrow_up.gif", Localization.getString("form.modules.designer.tooltip.ctrlUp"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.getData().moveUp();
            }
        }, !row.getData().canMoveUp(), null);
        container.addChild(upButton, new RowLayout.Data(css().DefaultPadding()));
        downButton = new JButton(null, "/cydevia/ria/images/control/arrow_down.gif", Localization.getString("form.modules.designer.tooltip.crtlDown"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.getData().moveDown();
            }
        }, !row.getData().canMoveDown(), null);
        container.addChild(downButton, new RowLayout.Data(css().DefaultPadding()));
        leftButton = new JButton(null, "/cydevia/ria/images/control/arrow_left.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.getData().moveLeft();
            }
        }, !row.getData().canMoveLeft(), null);
        container.addChild(leftButton, new RowLayout.Data(css().DefaultPadding()));
        rightButton = new JButton(null, "/cydevia/ria/images/control/arrow_right.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.getData().moveRight();
            }
        }, !row.getData().canMoveRight(), null);
        container.addChild(rightButton, new RowLayout.Data(css().DefaultPadding()));
        createMovePopupButton(row);
        container.addChild(new JIcon("/cydevia/ria/images/toolbar_splitter_tree.gif", true), new RowLayout.Data(css().DefaultPadding()));
    }

    /**
     * The menu items map to `move(first, second)`. The first flag picks child placement (true) or
     * sibling placement (false); the second picks first/before (true) or last/after (false). For
     * example, "move after" calls `move(false, false)`. Each handler hides the popup before
     * moving. The handlers read `moveMenuButton`, which is assigned below once the items exist and
     * so is set by the time any item is clicked.
     */
    private void createMovePopupButton(final TreeeditRow row) {
        List<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        items.add(new ContextMenuItem(Localization.getString("form.modules.designer.moveAsFirstChild"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                moveMenuButton.hide();
                row.getData().move(true, true);
            }
        }));
        items.add(new ContextMenuItem(Localization.getString("form.modules.designer.moveAsLastChild"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                moveMenuButton.hide();
                row.getData().move(true, false);
            }
        }));
        items.add(new ContextMenuItem(Localization.getString("form.modules.designer.moveBefore"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                moveMenuButton.hide();
                row.getData().move(false, true);
            }
        }));
        items.add(new ContextMenuItem(Localization.getString("form.modules.designer.moveAfter"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                moveMenuButton.hide();
                row.getData().move(false, false);
            }
        }));
        moveMenuButton = new JSPopupButton(Localization.getString("definition.move"), null, null, items, null, null);
        container.addChild(moveMenuButton, new RowLayout.Data(css().DefaultPadding()));
    }

    /**
     * The cancel button is created hidden, and only `setCancelLinkButtonVisibility` shows it. The
     * link-editing tooltip joins two localized strings, like the remove button's.
     */
    private void createLinkingButtons(final TreeeditRow row) {
        startLinkButton = new JButton(Localization.getString("form.workitem.button.startLink"), "/cydevia/ria/images/actions/start_link.gif", Localization.getString("form.workitem.button.startLink.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.startLink();
            }
        }, !row.getData().canStartLink(), null);
        container.addChild(startLinkButton, new RowLayout.Data(css().DefaultPadding()));
        cancleLinkButton = new JButton(Localization.getString("definition.cancel"), "/cydevia/ria/images/actions/cancel_start_link.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.cancelLink();
            }
        }, false, null);
        cancleLinkButton.setVisible(false);
        container.addChild(cancleLinkButton, new RowLayout.Data(css().DefaultPadding()));
        linkButton = new JButton("", "/cydevia/ria/images/actions/link.gif", Localization.getString("form.workitem.button.editLinks.tooltip") + " "
                + Localization.getString("form.workitem.button.editLinksShortcut.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.editLinks();
            }
        }, !row.getData().canEditLinks(), null);
        container.addChild(linkButton, new RowLayout.Data(css().DefaultPadding()));
        container.addChild(new JIcon("/cydevia/ria/images/toolbar_splitter_tree.gif", true), new RowLayout.Data(css().DefaultPadding()));
    }

    /**
     * The button's toggle state starts from `row.commentAdded()` and is updated through
     * `setCommentButtonToggle`. A click calls `row.addHideComment()`.
     */
    private void createCommentButton(final TreeeditRow row) {
        addCommentButton = new JButton(Localization.getString("form.workitem.button.addComment"), "/cydevia/ria/images/actions/add_comment.gif", Localization.getString("form.workitem.button.addComment.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                row.addHideComment();
            }
        }, !row.getData().canAddComment(), null);
        addCommentButton.setToggle(row.commentAdded());
        container.addChild(addCommentButton, new RowLayout.Data(css().DefaultPadding()));
        container.addChild(new JIcon("/cydevia/ria/images/toolbar_splitter_tree.gif", true), new RowLayout.Data(css().DefaultPadding()));
    }

    /**
     * In a flat tree, neither the create label nor the two create buttons is added, but the
     * splitter icon is still appended.
     */
    private void createCreateButtons(final TreeeditRow row) {
        if (!row.getData().getTreeedit().isFlat()) {
            cont = new HTMLContainer();
            cont.setCssClass(css().Font());
            // The initial label has no type; `setType` later inserts a space and the type before
            // the colon.
            cont.setHTMLContent(Localization.getString("definition.create") + Localization.getString("definition.colon"));
            container.addChild(cont, new RowLayout.Data(css().DefaultPadding()));
            createButton = new JButton(Localization.getString("form.modules.designer.button.onSameLevel"), "/cydevia/ria/images/actions/create_same_level.gif", Localization.getString("form.modules.designer.button.onSameLevel.tooltip"), new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    row.create();
                }
            }, !row.getData().canCreateOnSameLevel(), null);
            container.addChild(createButton, new RowLayout.Data(css().DefaultPadding()));
            createBelowButton = new JButton(Localization.getString("form.modules.designer.button.oneLevelDown"), "/cydevia/ria/images/actions/create_level_down.gif", Localization.getString("form.modules.designer.button.oneLevelDown.tooltip"), new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    row.createBelow();
                }
            }, !row.getData().canCreateBelow(), null);
            container.addChild(createBelowButton, new RowLayout.Data(css().DefaultPadding()));
        }
        container.addChild(new JIcon("/cydevia/ria/images/toolbar_splitter_tree.gif", true), new RowLayout.Data(css().DefaultPadding()));
    }

    /**
     * Rebuilds the create label as the create text, a space, the type and the colon. For example,
     * `setType("Task")` shows the create text, then " Task", then the colon. Passing null leaves
     * just a trailing space before the colon.
     */
    public void setType(String type) {
        if (type != null) {
            this.type = type;
        } else {
            this.type = "";
        }
        if (!row.getData().getTreeedit().isFlat()) {
            cont.setHTMLContent(Localization.getString("definition.create") + " "
                    + this.type + Localization.getString("definition.colon"));
        }
    }

    @Override
    public void render(IHTMLJsBuilder context) {
        container.render(context);
    }

    /**
     * The cancel-link button is always created, so this setter works in every tree mode.
     */
    public void setCancelLinkButtonVisibility(boolean b) {
        cancleLinkButton.setVisible(b);
    }

    /**
     * Unlike the other buttons, the remove button's enabled state can be changed after
     * construction.
     */
    public void setRemoveEnabled(boolean enabled) {
        removeButton.setEnabled(enabled);
    }

    public void setCommentButtonToggle(boolean toggle) {
        addCommentButton.setToggle(toggle);
    }
}
