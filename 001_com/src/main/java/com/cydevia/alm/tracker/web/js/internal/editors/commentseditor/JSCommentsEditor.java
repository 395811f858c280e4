/*
 * Shows and edits the comments in a JSListEditorModel as a GWT tree of threads, with a toolbar
 * above it and, once a container is set, a new-thread section below it. createModel must run
 * first, because canUse, updateTree and validate read editorModel.
 * setContainerAndCreateNewThreadSection must run before the new-thread section is shown or read.
 * Each updateTree discards the tree nodes and rebuilds them from the model data; the reply
 * sections are cached by comment id so they carry over. User edits go back to the model through
 * fireElementChanged or fireElementRemoved, with changeByMe set where the model listener must not
 * rebuild. Actions that need full data go through ensureDataLoaded first.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.commentseditor;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.js.widgets.tree.JTree;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNodeHtml;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCommentsEditor extends HTMLJsContainerWidget implements IJSEditor<List<IJSListItem>> {
    /**
     * Shared by every instance and created on the first css() call.
     */
    private static CssBundle CSSB;
    /**
     * Static element id given to each resolve button; the header click handler checks the click
     * target against it, so resolving does not also open a reply.
     */
    private static final String RESOLVE_ACTION = "resolveAction";

    @NotNull
    private final IConfiguration configuration;

    /**
     * Its root node's children are replaced as a whole on every updateTree.
     */
    private JTreeModel model;
    private JTree tree;
    /**
     * Null until createModel is called.
     */
    private JSListEditorModel editorModel;

    private HTMLComposite composite;
    private JSToolbar toolbar;
    private ToolbarButton createNewThread;

    /**
     * True while this editor pushes its own change into the model, so the model listener skips the
     * rebuild.
     */
    private boolean changeByMe;

    /**
     * Reused across rebuilds, so a reply section's displayed state and its widget survive
     * updateTree through initialShow and getReplySection.
     */
    private Map<String, ReplySection> replySectionMap = new HashMap<String, ReplySection>(); // TODO possible memory leak. Any entry is not removed.
    private ToolbarButton expandAllButton;
    private ToolbarButton collapseButton;

    private List<JIconAction> replyButtons = new ArrayList<JIconAction>();

    /**
     * Set from the view combo: true lists every reply as a top-level node sorted by creation time,
     * false nests replies under their parent.
     */
    private boolean flatTree;

    private JComboBox<String> viewCombo;

    /**
     * When true, new comments get only text, with no title or visibility, and the view selector is
     * hidden.
     */
    private boolean isForLiveDocs;

    private NewThreadSection newSection;

    private HTMLStyledTextWidget viewContainer;

    /**
     * When true, updateTree builds an empty tree.
     */
    private boolean isForBulkedit;

    private IEditorDataLoader editorDataLoader;

    /**
     * Set by setContainerAndCreateNewThreadSection; canResolveComment returns false while it is
     * null, and it is passed to getAvailableViews.
     */
    private IJSUIObject currentContainer;

    /**
     * Its starting value is read from UI customization data in createToolbarButtons.
     */
    private boolean showResolvedComments;

    /**
     * Comments resolved or replied to in this editor; they stay visible even when
     * resolved comments are hidden.
     */
    private Set<JSComment> resolvedComments = new HashSet<JSComment>();

    /**
     * Mirrors the negation of the model's read-only flag; false until createModel runs.
     */
    private boolean enabled = false;

    public interface CSS extends CssResource {
        String Header();

        String HeaderResolved();

        String TreeContainer();

        String Area();

        String Text();

        String AddTable();

        String Title();

        String ReplyButton();

        String AddSection();

        String Author();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSCommentsEditor.css")
        CSS css();
    }

    /**
     * Creates the bundle and injects its CSS only once; every later call returns the same
     * resource.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Builds the empty tree and the toolbar and stacks them in a row layout. The new-thread
     * section is added later by setContainerAndCreateNewThreadSection, so it is placed below the
     * tree.
     */
    public JSCommentsEditor(@NotNull IConfiguration configuration) {
        this.configuration = configuration;

        // The root carries no comment; its children are set by updateTree.
        JTreeModelNode<JSComment> modelRoot = new JTreeModelNodeHtml<JSComment>(null,
                null,
                null,
                true,
                null,
                false,
                null,
                null);

        modelRoot.setOpen(true);

        model = new JTreeModel<JSComment>(modelRoot);

        tree = new JTree(model, "/cydevia/ria/images/tree/"); //$NON-NLS-1$
        tree.isCommentsEditor = true;
        tree.useTopVerticalAlignForNodeIcons = false;

        composite = new HTMLComposite();
        registerChild(composite);

        toolbar = new JSToolbar();
        toolbar.setCssClass(JSToolbar.css().CssNoBackground());

        // Must come after configuration is assigned, because it reads the show-resolved key from
        // it.
        createToolbarButtons();

        composite.setLayout(new RowLayout(true, "0", null, null));
        composite.addChild(toolbar, new RowLayout.Data());
        composite.addChild(tree, new RowLayout.Data(css().TreeContainer()));
    }

    /**
     * Adds the section after the toolbar and the tree, so it appears at the bottom of the
     * composite.
     */
    private void createNewThreadSection() {
        newSection = new NewThreadSection(this);
        registerChild(newSection);
        composite.addChild(newSection, new RowLayout.Data());
    }

    /**
     * Called at the end of every updateTree and after expand or collapse. The new-thread button is
     * enabled only when the editor is enabled and the model allows adding; otherwise every reply
     * section and the new-thread section are closed.
     */
    private void updateSecurity() {
        boolean canUse = canUse();
        createNewThread.setEnabled(enabled && canUse);
        if (!canUse || !enabled) {
            hideAllReplySection();
            handleNewThread(false, false);
        }
    }

    /**
     * Reads editorModel, so it is only valid after createModel.
     */
    private boolean canUse() {
        return editorModel.canAdd();
    }

    /**
     * Resolving requires both a container and the comment's own permission.
     */
    private boolean canResolveComment(JSComment comment) {
        if (currentContainer != null && comment.canResolveComment()) {
            return true;
        }
        return false;
    }

    /**
     * Copies the new-thread text and title into the last model item. A fresh item flagged as added
     * is appended when the list is empty, or when the last item was not added here and either
     * value is non-null. Non-empty input updates that item. Empty input removes it and marks it
     * removed. For example, typing "abc" appends an item and fires a change. Clearing the box to
     * "" removes that item, so the next keystroke appends a new one.
     */
    public void updateNewComment() {
        String text = newSection.textArea.getValue();
        String title = newSection.titleBox.getValue();

        @SuppressWarnings("unchecked")
        List<IJSListItem> data = editorModel.getData();

        JSComment lastItem = data.size() > 0 ? (JSComment) data.get(data.size() - 1) : null;

        if (lastItem == null || (!lastItem.isAdded() && (text != null || title != null))) {
            lastItem = createEmptyInstance();
            lastItem.setAdded(true);
            data.add(lastItem);
        }

        // Keeps the model listener from rebuilding the tree while the user types; the finally
        // block restores the flag even if a listener throws.
        changeByMe = true;
        try {
            if ((text != null && !"".equals(text)) || (title != null && !"".equals(title)) || !lastItem.isAdded()) {
                lastItem.setText(text);
                if (!isForLiveDocs) {
                    lastItem.setTitle(title);
                    // Visibility comes from the hats chosen in the new-thread section.
                    lastItem.setVisibleTo(newSection.getActualHatIds());
                }
                editorModel.fireElementChanged(lastItem);
            } else {
                data.remove(lastItem);
                lastItem.setRemoved(true);
                editorModel.fireElementRemoved(lastItem);
            }
        } finally {
            changeByMe = false;
        }
    }

    /**
     * Package-private so the sections and subclasses get the item type used for new comments.
     */
    @NotNull
    JSComment createEmptyInstance() {
        return new JSComment();
    }

    /**
     * Builds the toolbar in this order: new comment, collapse all, expand all, a splitter, the
     * tree/flat view selector, and the show-resolved checkbox with its label.
     */
    private void createToolbarButtons() {
        createNewThread = new ToolbarButton(Localization.getString("form.commentsEditor.button.createComment.label"), "/cydevia/ria/images/control/comments_add.png", //$NON-NLS-1$ //$NON-NLS-2$
                Localization.getString("form.commentsEditor.button.createComment.tooltip"), new IJSEventHandler() { //$NON-NLS-1$
                    public void handleEvent(Event event, Node target) {
                        // Shows the new-thread section and moves focus into it.
                        handleNewThread(true, true);
                    }
                }, false);
        toolbar.addControl(createNewThread);
        createNewThread.setEnabled(enabled);

        // Collapse all closes every node below the root through expandAll(false).
        collapseButton = new ToolbarButton(Localization.getString("definition.collapseAll"), null, null, new IJSEventHandler() { //$NON-NLS-1$
                    public void handleEvent(Event event, Node target) {
                        expandAll(false);
                    }
                }, false);
        toolbar.addControl(collapseButton);

        expandAllButton = new ToolbarButton(Localization.getString("definition.expandAll"), null, null, new IJSEventHandler() { //$NON-NLS-1$
                    public void handleEvent(Event event, Node target) {
                        expandAll(true);
                    }
                }, false);
        toolbar.addControl(expandAllButton);

        toolbar.addControl(new ToolbarSplitter());

        viewContainer = new HTMLStyledTextWidget(Localization.getString("definition.view") + Localization.getString("definition.colon"), CssFonts.css().basic());//$NON-NLS-1$ //$NON-NLS-2$
        toolbar.addControl(viewContainer);
        ArrayList<JComboBox.ComboBoxItem<String>> arrayList = new ArrayList<JComboBox.ComboBoxItem<String>>();
        arrayList.add(new JComboBox.ComboBoxItem(Localization.getString("form.query.tree"), "tree", null, null, "tree", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        arrayList.add(new JComboBox.ComboBoxItem(Localization.getString("form.query.flat"), "flat", null, null, "flat", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
        viewCombo = new JComboBox<String>("", arrayList, 70, false, false); //$NON-NLS-1$

        viewCombo.addListener(new JComboBox.Listener() {
            public void selectionChanged() {
                // Only the item whose data is "flat" switches to flat mode; any other selection
                // restores the nested tree.
                treeRepresentationChanged(viewCombo.getSelectedItem().getData().equals("flat")); //$NON-NLS-1$
            }

            public void openChanged() {
                // do nothing
            }
        });
        toolbar.addControl(viewCombo);
        HTMLSimpleContainer separator = new HTMLSimpleContainer();
        separator.setStyles("width:7px;");
        final HTMLStyledTextWidget checkBoxLabel = new HTMLStyledTextWidget(Localization.getString("form.commentsEditor.showResolvedComments"), CssFonts.css().basic());

        // The checkbox starts from the value saved earlier under the configuration's key.
        showResolvedComments = UICustomizationManager.getBooleanData(configuration.getShowResolvedCommentsUIDataKey());

        final JSCheckBox checkBox = new JSCheckBox("showResolvedComments", showResolvedComments, false);
        // Saves the new state and clears resolvedComments, so comments resolved in this session
        // are hidden again when the box is unchecked, then rebuilds the tree.
        checkBox.setValueChangedCallback(new IJSCallback() {
            public void callBack() {
                showResolvedComments = checkBox.isChecked();
                UICustomizationManager.setData(configuration.getShowResolvedCommentsUIDataKey(), showResolvedComments);
                resolvedComments.clear();
                updateTree();
            }
        });

        toolbar.addControl(separator);
        toolbar.addControl(checkBox);
        toolbar.addControl(checkBoxLabel);
    }

    /**
     * Rebuilds immediately, because the two modes produce different node structures.
     */
    protected void treeRepresentationChanged(boolean flat) {
        this.flatTree = flat;
        updateTree();
    }

    /**
     * Hides the first child of each top-level node, which is the body node when the comment has
     * text, and recurses into the remaining children. It also sets the collapse button's toggle
     * state.
     */
    protected void collapseToHeaders(boolean collapse) {
        collapseButton.setToggle(collapse);
        Iterator iter = model.getRootNode().getChildren().iterator();
        while (iter.hasNext()) {
            @SuppressWarnings("unchecked")
            JTreeModelNode<JSComment> element = (JTreeModelNode<JSComment>) iter.next();
            traverseTreeCollapse(element, collapse);
        }
    }

    /**
     * Opens or closes every node, then reapplies updateSecurity, which closes reply sections when
     * the editor cannot be used.
     */
    protected void expandAll(boolean expand) {
        traverseTree(model.getRootNode(), expand);
        updateSecurity();
    }

    /**
     * Only index 0 is hidden or shown; nodes after it are recursed into instead.
     */
    private void traverseTreeCollapse(JTreeModelNode<JSComment> parent, boolean collapse) {
        List<JTreeModelNode<JSComment>> children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            JTreeModelNode<JSComment> child = children.get(i);
            if (i == 0 && child != null) {
                child.setVisible(!collapse);
            } else if (child != null) {
                traverseTreeCollapse(child, collapse);
            }
        }
    }

    /**
     * Visits every descendant depth-first; the parent's own open state is left unchanged.
     */
    private void traverseTree(JTreeModelNode<JSComment> parent, boolean expand) {
        for (Object element : parent.getChildren()) {
            @SuppressWarnings("unchecked")
            JTreeModelNode<JSComment> child = (JTreeModelNode<JSComment>) element;
            child.setOpen(expand);
            traverseTree(child, expand);
        }
    }

    /**
     * Showing needs newSection to exist and waits for ensureDataLoaded. Hiding tolerates a missing
     * section, because updateSecurity can call it before the section is created.
     */
    protected void handleNewThread(boolean show, final boolean withFocus) {
        if (show) {
            ensureDataLoaded(new IJSCallback() {
                public void callBack() {
                    newSection.show(withFocus); 
                }
            });
        } else if (newSection != null) {
            newSection.hide();
        }
    }

    /**
     * Hides every cached section, including those whose comments are no longer in the tree.
     */
    private void hideAllReplySection() {
        @SuppressWarnings("unchecked")
        Collection<ReplySection> replies = replySectionMap.values();
        for (Object element : replies) {
            @SuppressWarnings("unchecked")
            ReplySection section = (ReplySection) element;
            section.hide();
        }
    }

    /**
     * Creates the list model and draws the tree before the listener is attached, so the first
     * build happens here rather than through the listener. A read-only change rebuilds the tree,
     * because the reply buttons' visibility is fixed in the generated labels.
     */
    public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove,
            boolean required) {
        editorModel = new JSListEditorModel(data, fieldLabel, null, readOnly, canAdd, canRemove, required);
        enabled = !readOnly;
        updateTree();
        updateSecurity();
        editorModel.addListener(new JSEditorModel.DefaultListener() {
            public void dataChanged() {
                // Skips the rebuild for changes this editor fired itself.
                if (!changeByMe) {
                    updateTree();
                }
            }

            public void readOnlyChanged() {
                enabled = !editorModel.isReadOnly();
                updateTree();
            }

            public void canAddChanged() {
                updateSecurity();
            }
        });
        return editorModel;
    }

    /**
     * Rebuilds every node from the model data. A resolved comment is skipped unless resolved
     * comments are shown or it was resolved in this editor. Comments the current role cannot see
     * are skipped, and so are comments without a creation date. In tree mode a thread node's
     * children are, in order: its body, its nested replies, then its reply box. In flat mode each
     * reply becomes a sibling, and the list is sorted by creation time.
     */
    private void updateTree() {
        @SuppressWarnings("unchecked")
        List<JSComment> comments = (List) editorModel.getData();

        if (isForBulkedit) {
            // comments are not shown in bulk edit
            comments = new ArrayList<JSComment>();
        }
        JTreeModelNode<JSComment> node;

        List<JTreeModelNode<JSComment>> nodes = new ArrayList<JTreeModelNode<JSComment>>();

        for (JSComment comment : comments) {
            if (!showResolvedComments && comment.isResolvedComment()) {
                if (!resolvedComments.contains(comment)) {
                    continue; // not shown
                }
            }

            if (!canSee(comment)) {
                continue;
            }

            if (comment.getCreated() != null) {
                node = new JTreeModelNodeHtml<JSComment>(null, //
                        getIcon(comment), //
                        getIcon(comment), //
                        false, //
                        null, //
                        true, //
                        comment, //
                        null);

                node.setLabel(getLabel(node, comment, node, false));
                // A thread starts open only when it has no visibility restriction or the current
                // role is among its targets.
                node.setOpen(isWanted(comment));
                node.setModel(model);
                nodes.add(node);
                addBodyNode(node, comment);
                // Tree mode adds the nested replies before the reply node, so the reply box stays
                // last; flat mode adds the reply node first and then appends the replies to the
                // outer list.
                if (!flatTree) {
                    addChildren(node, node, comment);
                    addReplyNode(node, node, comment);
                } else {
                    addReplyNode(node, node, comment);
                    addChildrenFlat(nodes, node, comment);
                }
            }
        }

        if (flatTree) {
            nodes = getSortedFlatNodes(nodes);
        }

        // Replaces the root's children in a single call.
        model.getRootNode().setChildren(nodes);
        updateSecurity();
    }

    /**
     * Sorts a copy by ascending creation date, with a missing date first. Because Collections.sort
     * is stable, nodes with the same timestamp keep their traversal order. The comparator uses the
     * sign of the long difference rather than casting it to int, which avoids overflow; for
     * example, a difference of -3000000000 ms gives -1.
     */
    private List<JTreeModelNode<JSComment>> getSortedFlatNodes(List<JTreeModelNode<JSComment>> nodes) {
        List<JTreeModelNode<JSComment>> result = new ArrayList<JTreeModelNode<JSComment>>(nodes);
        Collections.sort(result, new Comparator<JTreeModelNode<JSComment>>() {
            @Override
            public int compare(JTreeModelNode<JSComment> o1, JTreeModelNode<JSComment> o2) {
                JSDate created1 = o1 != null ? (o1.getData() != null ? o1.getData().getCreated() : null) : null;
                JSDate created2 = o2 != null ? (o2.getData() != null ? o2.getData().getCreated() : null) : null;
                if (created1 == null && created2 == null)
                    return 0;
                if (created1 == null)
                    return -1;
                if (created2 == null)
                    return 1;

                long diff = created1.getDate().getTime() - created2.getDate().getTime();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });
        return result;
    }

    /**
     * Walks descendants depth-first, adding each one to the flat list right after its parent. Each
     * added node's label, reply box and open state refer to the thread's top-level comment,
     * mainParent. A reply without a creation date is skipped together with all its descendants.
     */
    private void addChildrenFlat(List<JTreeModelNode<JSComment>> nodes, JTreeModelNode<JSComment> mainParent, JSComment inputComment) {
        JTreeModelNode<JSComment> node;
        List<JSComment> subComments = inputComment.getChildComments();
        if (subComments == null) {
            return;
        }
        for (JSComment comment : subComments) {
            if (comment.getCreated() != null) {
                node = new JTreeModelNodeHtml<JSComment>(null, //
                        getIconChild(), //
                        getIconChild(), //
                        false, //
                        null, //
                        true, //
                        comment, //
                        null);

                node.setLabel(getLabel(node, comment, mainParent, true));
                node.setModel(model);
                node.setOpen(isWanted(mainParent.getData()));

                addBodyNode(node, comment);
                addReplyNode(mainParent, node, comment);
                nodes.add(node);
                addChildrenFlat(nodes, mainParent, comment);
            }
        }
    }

    IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Everything is visible when per-view visibility is off or the comment's list is null or
     * empty; otherwise the current navigation role must be in that list.
     */
    private boolean canSee(JSComment comment) {
        if (!configuration.hasPerViewVisbility()) {
            return true;
        }
        // Matched against a role value, while renderDedicatedSection matches the same list against
        // hat ids.
        List visibleToParsed = comment.getVisibleToParsed();
        if (visibleToParsed == null || visibleToParsed.size() == 0) {
            return true;
        }
        return visibleToParsed.contains(NavigationControler.getInstance().getCurrentContext().getRole());
    }

    /**
     * The container may be null here; the configuration receives it as given.
     */
    List<JSHat> getAvailableHats() {
        return configuration.getAvailableViews(currentContainer);
    }

    /**
     * Adds a body node only when the text is non-empty, and replaces the node's children with that
     * single node. It must therefore run before addChildren and addReplyNode, which append to the
     * existing children. getText must not return null.
     */
    private void addBodyNode(JTreeModelNode<JSComment> inputNode, JSComment comment) {
        JTreeModelNode<JSComment> node;
        List<JTreeModelNode<JSComment>> nodes;
        if (comment.getText().length() > 0) {
            node = new JTreeModelNodeHtml<JSComment>(null, //
                    null, //
                    null, //
                    false, //
                    null, //
                    true, //
                    comment, //
                    null);

            node.setLabel(getBody(comment));
            node.setModel(model);

            nodes = new ArrayList<JTreeModelNode<JSComment>>();
            nodes.add(node);
            inputNode.setChildren(nodes);
        }
    }

    /**
     * Appends the reply node after the existing children by copying them into a new list. Its
     * visible flag comes from the cached section's displayed state, so a reply box left open stays
     * open after a rebuild.
     */
    private void addReplyNode(JTreeModelNode<JSComment> mainParent, JTreeModelNode<JSComment> inputNode, JSComment comment) {
        JTreeModelNode<JSComment> node;
        List<JTreeModelNode<JSComment>> nodes;

        node = new JTreeModelNodeHtml<JSComment>(null, //
                null, //
                null, //
                false, //
                null, //
                initialShow(inputNode), //
                comment, //
                null);

        node.setLabel(getReplySection(mainParent, inputNode, node));
        node.setModel(model);

        nodes = new ArrayList<JTreeModelNode<JSComment>>();
        nodes.addAll(inputNode.getChildren());
        nodes.add(node);
        inputNode.setChildren(nodes);
    }

    /**
     * Returns false until a reply section has been created for this comment id.
     */
    private boolean initialShow(JTreeModelNode<JSComment> inputNode) {
        ReplySection replySection = replySectionMap.get(inputNode.getData().getId());
        if (replySection == null) {
            return false;
        }
        return replySection.displayed;
    }

    /**
     * Keeps the node's current children, normally its body, and appends one node per dated reply.
     * Each of those gets its own body, its own nested replies and then its own reply box. Reply
     * nodes always start open, and mainParent passes down unchanged, so their labels show no
     * resolve button.
     */
    private void addChildren(JTreeModelNode<JSComment> mainParent, JTreeModelNode<JSComment> inputNode, JSComment inputComment) {
        JTreeModelNode<JSComment> node;
        List<JSComment> subComments = inputComment.getChildComments();
        if (subComments == null) {
            return;
        }
        List<JTreeModelNode<JSComment>> nodes = new ArrayList<JTreeModelNode<JSComment>>();
        nodes.addAll(inputNode.getChildren());

        for (JSComment comment : subComments) {
            if (comment.getCreated() != null) {
                node = new JTreeModelNodeHtml<JSComment>(null, //
                        getIconChild(), //
                        getIconChild(), //
                        false, //
                        null, //
                        true, //
                        comment, //
                        null);

                node.setLabel(getLabel(node, comment, mainParent, false));
                node.setModel(model);
                node.setOpen(true);

                addBodyNode(node, comment);
                addChildren(mainParent, node, comment);
                addReplyNode(mainParent, node, comment);
                nodes.add(node);
            }
        }
        inputNode.setChildren(nodes);
    }

    /**
     * Same test as canSee without the per-view visibility check; it decides only the initial open
     * state.
     */
    private boolean isWanted(JSComment comment) {
        if (comment.getVisibleToParsed() != null && comment.getVisibleToParsed().size() != 0) {
            return comment.getVisibleToParsed().contains(//
                    NavigationControler.getInstance().getCurrentContext().getRole());
        }
        return true;
    }

    @NotNull
    private String getIcon(@NotNull JSComment comment) {
        // Secure comments get a distinct icon.
        return comment.secure ? "/cydevia/ria/images/control/seal.png" : "/cydevia/ria/images/control/comments.png";//$NON-NLS-1$ //$NON-NLS-2$
    }

    private String getIconChild() {
        return "/cydevia/ria/images/control/comment.png"; //$NON-NLS-1$
    }

    /**
     * Returns header HTML: a clickable div containing a one-row table. The first cell holds the
     * localized label. The second holds the resolve button, only on a resolvable top-level node,
     * and then the reply button. In flat mode a reply uses commentLabel3, with the parent id and
     * the root title in bold, when the root has a title, and commentLabel2 otherwise. All other
     * nodes use commentLabel1 with id, title, author and date.
     */
    @SuppressWarnings("unchecked")
    private String getLabel(final JTreeModelNode<JSComment> node, final JSComment comment, JTreeModelNode<JSComment> mainParent, boolean flat) {
        IHTMLJsBuilder builder = createHTMLBuilder();
        final boolean isResolvedComment = comment.isResolvedComment();

        builder.appendElementStart("div", isResolvedComment ? css().HeaderResolved() : css().Header(), null, null, false, registerEventHandler("click", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                // Clicking anywhere in the header opens a reply, unless the editor is disabled or
                // the click target is the resolve button.
                if (enabled && !isResolveAction(target)) {
                    handleReply(node);
                }
            }
        }, false), null, null);

        builder.appendTable("0", "0", null, "width:100%");
        builder.appendHTML("<tr>");

        // The first cell narrows to 96% only when a resolve button follows it.
        builder.appendElementStart("td", null, mainParent == node && canResolveComment(comment) ? "width:96%" : "width:100%;", null);
        // content

        String title = renderTitle(comment);

        IHTMLJsBuilder commentedBy = createHTMLBuilder();
        commentedBy.appendElementStart("span", css().Author(), null, null, false, null);
        JSRendererFactory.getInstance().render(commentedBy, comment.getAuthor(), false, true);
        commentedBy.appendElementEnd("span");

        IHTMLJsBuilder commentedOn = createHTMLBuilder();
        JSRendererFactory.getInstance().render(commentedOn, comment.getCreated(), false, true);
        String id = (String) comment.getValue("id");
        // A missing id becomes an empty string before it is passed to the localized message.
        if (id == null) {
            id = ""; //$NON-NLS-1$
        }

        String mess = Localization.getString("form.commentsEditor.commentLabel1", Arrays.asList(new String[] { id, title, commentedBy.toString(), commentedOn.toString() })); //$NON-NLS-1$

        if (comment.getParentComment() != null && flat) {
            if (comment.getRootComment() != null && comment.getRootComment().getTitle() != null && comment.getRootComment().getTitle().length() > 0) {
                IHTMLJsBuilder b = createHTMLBuilder();
                b.appendElementStart("span", null, "font-weight:bold;", null);
                b.appendText(comment.getRootComment().getTitle());
                b.appendElementEnd("span");
                mess = Localization.getString("form.commentsEditor.commentLabel3", Arrays.asList(
                        new String[] { id, comment.getParentComment().getId(), b.toString(), commentedBy.toString(), commentedOn.toString() }));
            } else {
                mess = Localization.getString("form.commentsEditor.commentLabel2", //$NON-NLS-1$
                        Arrays.asList(new String[] { id, comment.getParentComment().getId(), commentedBy.toString(), commentedOn.toString() }));
            }
        }
        builder.appendHTML(mess);
        // The visibility text appears on top-level nodes and, in flat mode, on every node, where
        // it uses the thread's top-level comment.
        if (flat || mainParent == node) {
            renderDedicatedSection(builder, flat ? mainParent.getData() : comment);
        }

        builder.appendElementEnd("td");

        // reply button
        builder.appendElementStart("td", null, "width:100%;" + (mainParent == node && canResolveComment(comment) ? "min-width:40px;" : ""), null);
        // Non-null only for a top-level node whose comment can be resolved.
        JIconAction leftAction = mainParent == node && canResolveComment(comment) ? createResolveAction(isResolvedComment, comment) : null;
        JIconAction reply = createReplyAction(isResolvedComment);
        registerChild(reply);
        registerChild(leftAction);

        // The reply icon is hidden when disabled; the header click handler checks enabled as well.
        if (!enabled) {
            reply.setVisible(false);
        }
        if (leftAction != null) {
            leftAction.setVisible(canResolveComment(comment)); // hide or show depending security
            replyButtons.add(leftAction);
            leftAction.render(builder);
        }

        replyButtons.add(reply);
        reply.render(builder);

        builder.appendElementEnd("td");

        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");
        return builder.toString();
    }

    /**
     * Non-element targets, such as text nodes, are never treated as the resolve action.
     */
    protected boolean isResolveAction(Node node) {
        if (node instanceof Element) {
            Element element = (Element) node;
            return RESOLVE_ACTION.equals(element.getId());
        }
        return false;
    }

    /**
     * The reply icon has no handler of its own; it is drawn inside the header div, whose click
     * handler opens the reply.
     */
    protected JIconAction createReplyAction(boolean isResolvedComment) {
        String icon = isResolvedComment ? "/cydevia/ria/images/actions/replyCommentResolved.png" : "/cydevia/ria/images/actions/replyComment.png";
        JIconAction replyAction = new JIconAction(icon, // image
                null, // action
                "cydevia-IconHover",//cssClassName
                Localization.getString("form.commentsEditor.button.commentReply.tooltip"), false); //$NON-NLS-1$
        return replyAction;
    }

    /**
     * Each click toggles the state: an unresolved comment is resolved and a resolved one is
     * reopened, after the data is loaded. The static id lets the header's click handler ignore
     * this button.
     */
    protected JIconAction createResolveAction(boolean isResolvedComment, final JSComment comment) {
        String icon = isResolvedComment ? "/cydevia/ria/images/actions/reopenCommentResolved.png" : "/cydevia/ria/images/actions/resolveComment.png";
        String label = isResolvedComment ? Localization.getString("form.commentsEditor.reopenComment") : Localization.getString("form.commentsEditor.resolveComment");
        JIconAction resolveAction = new JIconAction(icon, // image
                new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        ensureDataLoaded(new IJSCallback() {
                            public void callBack() {
                                handleResolveAction(comment, !isResolvedComment);
                            }
                        });
                    }
                }, "cydevia-IconHover cydevia-IconRight",//cssClassName
                label, false);
        resolveAction.setStaticId(RESOLVE_ACTION);
        return resolveAction;
    }

    /**
     * Recording the comment in resolvedComments keeps it visible after the rebuild even when
     * resolved comments are hidden. The comment is marked resolve-only before the model is
     * notified; this call does not set changeByMe.
     */
    protected void handleResolveAction(JSComment comment, boolean resolve) {
        if (resolve) {
            resolvedComments.add(comment);
        } else {
            resolvedComments.remove(comment);
        }
        comment.setResolvedComment(resolve);
        comment.setResolveOnly(true);

        editorModel.fireElementChanged(comment);
        updateTree();
    }

    @NotNull
    private IHTMLJsBuilder createHTMLBuilder() {
        return HTMLBuilder.createInstance(null, ClientUiContext.getInstance());
    }

    /**
     * Pads a non-empty title with spaces inside a styled span; otherwise returns a single space,
     * so the label message keeps its spacing.
     */
    private String renderTitle(JSComment comment) {
        String title = ""; //$NON-NLS-1$
        IHTMLJsBuilder b = createHTMLBuilder();

        title = comment.getTitle();

        if (title != null && title.length() > 0) {
            b.appendElementStart("span", css().Author(), null, null, false, null);
            b.appendText(" " + title + " ");
            b.appendElementEnd("span");
        } else {
            b.appendText(" ");
        }
        return b.toString();
    }

    /**
     * Lists the rendered names of the available hats whose ids are in the comment's visibility
     * list; ids that match no available view are left out. Nothing is shown when per-view
     * visibility is off or the list is empty.
     */
    private void renderDedicatedSection(IHTMLJsBuilder builder, JSComment comment) {
        if (!configuration.hasPerViewVisbility()) {
            return;
        }
        if (comment.getVisibleToParsed() != null && comment.getVisibleToParsed().size() > 0) {
            builder.appendElementStart("span", CssFonts.css().basic(), null, null);

            List<String> renderedHats = new ArrayList<String>();
            for (JSHat hat : getAvailableHats()) {
                if (comment.getVisibleToParsed() != null && comment.getVisibleToParsed().contains(hat.getId())) {
                    IHTMLJsBuilder b = createHTMLBuilder();
                    hat.render(b, true, true);
                    renderedHats.add(b.toString());
                }
            }

            builder.appendHTML(" " + Localization.getString("form.workitem.message.comment.visibleTo", JSSharedUtil.join(renderedHats, Localization.getString("definition.commaSpace"))));//$NON-NLS-1$ //$NON-NLS-2$
            builder.appendElementEnd("span");
        }
    }

    /**
     * After the data is loaded, reopens the comment returned by the node's getRootNode, then shows
     * the cached reply section for the clicked comment. That section was created by
     * getReplySection while the labels were built, and sizeChanged lets the layout adapt to it.
     */
    protected void handleReply(final JTreeModelNode<JSComment> node) {
        if (!canUse()) {
            return;
        }
        ensureDataLoaded(new IJSCallback() {
            public void callBack() { 
                handleResolveAction(node.getRootNode().getData(), false);
                ReplySection section = replySectionMap.get(node.getData().getId());
                section.show();
                composite.sizeChanged();
            } 
        });
    }

    /**
     * The fixed table layout sizes the column from the table width instead of the content, so long
     * text is kept within the editor's width.
     */
    @NotNull
    private String getBody(@NotNull JSComment comment) {
        IHTMLJsBuilder builder = createHTMLBuilder();

        builder.appendTable("0", "0", null, "width:100%;table-layout:fixed");

        builder.appendHTML("<tr>");
        builder.appendHTML("<td>");
        builder.appendElementStart("div", css().Text(), null, null);
        comment.renderText(builder);
        builder.appendElementEnd("div");

        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
        builder.appendHTML("</table>");
        return builder.toString();
    }

    /**
     * Creates one reply section per comment id and caches it; on later rebuilds it reuses the
     * section and rebinds it to the new nodes.
     */
    @NotNull
    private String getReplySection(JTreeModelNode<JSComment> mainParent, JTreeModelNode<JSComment> node, JTreeModelNode<JSComment> selfNode) {
        IHTMLJsBuilder builder = createHTMLBuilder();

        builder.appendElementStart("div", null, null, null);
        ReplySection section = replySectionMap.get(node.getData().getId());
        if (section == null) {
            ReplySection rS = new ReplySection(this, mainParent, node, selfNode);
            registerChild(rS);
            rS.render(builder);
            replySectionMap.put(node.getData().getId(), rS);
        } else {
            section.setNodes(node, selfNode);
            section.render(builder);
        }

        builder.appendElementEnd("div");
        return builder.toString();
    }

    /**
     * Package-private so the sections can suppress the rebuild while they write to the model.
     */
    void setChangeByMe(boolean value) {
        changeByMe = value;
    }

    /**
     * Needs the new-thread section to exist and is skipped when adding is not allowed.
     */
    public void focus() {
        if (canUse()) {
            newSection.show(true);
        }
    }

    public JSListEditorModel getModel() {
        return editorModel;
    }

    public boolean isEditOnDemand() {
        return false;
    }

    /**
     * Rebuilds the nodes before rendering, so the output matches the current model data.
     */
    public void render(IHTMLJsBuilder builder) {
        updateTree();
        composite.render(builder);
    }

    public void setEditOnDemand(boolean newValue) {
    }

    public void setMultiEditStyle() {
    }

    public void setTabIndex(int index) {
    }

    /**
     * Only a last item without a creation date, the thread being written, is checked. It fails
     * when its visibility list exists but is empty; a null list passes. For example, an item with
     * a visibility list of size 0 returns the fill-visible-to message.
     */
    public String validate() {
        if (editorModel.getData() == null || editorModel.getData().size() == 0) {
            return null;
        }

        // in case of new thread the last item is the one being created
        JSComment lastItem = (JSComment) editorModel.getData().get(editorModel.getData().size() - 1);

        if (lastItem.getCreated() != null) {
            return null;
        }

        if (lastItem.getVisibleTo() != null && lastItem.getVisibleTo().size() == 0) {
            return Localization.getString("form.workitem.message.comment.fillVisibleTo");
        }

        return null;
    }

    /**
     * The toolbar is hidden when there are no comments or in bulk edit. When adding is allowed the
     * new-thread section is opened without taking focus.
     */
    public void startEdit() {
        if (editorModel.getData() == null || editorModel.getData().size() == 0 || isForBulkedit) {
            toolbar.setVisible(false);
        }
        if (canUse()) {
            handleNewThread(true, false);
        }
    }

    /**
     * Also hides the view selector; the flag is passed on only if the section already exists.
     */
    public void setForLiveDocs(boolean isForLiveDocs) {
        this.isForLiveDocs = isForLiveDocs;

        viewContainer.setVisible(!isForLiveDocs);
        viewCombo.setVisible(!isForLiveDocs);

        if (newSection != null) {
            newSection.setForLiveDocs(isForLiveDocs);
        }
    }

    /**
     * Closes open reply sections but does not rebuild; the next updateTree produces an empty tree.
     */
    public void setForBulkedit(boolean isForBulkedit) {
        this.isForBulkedit = isForBulkedit;
        if (isForBulkedit) {
            hideAllReplySection();
        }
    }

    public void setDataLoader(IEditorDataLoader editorDataLoader) {
        this.editorDataLoader = editorDataLoader;
    }

    /**
     * Without a loader the callback runs at once, on the same call stack.
     */
    private void ensureDataLoaded(IJSCallback callback) {
        if (editorDataLoader != null) {
            editorDataLoader.ensureEditorDataLoaded(callback);
        } else {
            callback.callBack();
        }
    }

    /**
     * Creates a new section on every call, so it is meant to be called once per editor.
     */
    public void setContainerAndCreateNewThreadSection(IJSUIObject container) {
        this.currentContainer = container;
        createNewThreadSection();
    }

    /**
     * Makes comments resolved in this editor follow the show-resolved setting again on the next
     * rebuild.
     */
    public void clearState() {
        resolvedComments.clear();
    }

    public void enableMappingSupport() {
        // ignore
    }

    /**
     * Supplies the UI customization key for the show-resolved flag, the views a container offers
     * for visibility, and whether per-view visibility is enabled.
     */
    public interface IConfiguration {
        @NotNull
        String getShowResolvedCommentsUIDataKey();

        @NotNull
        List<JSHat> getAvailableViews(@Nullable IJSUIObject container);

        boolean hasPerViewVisbility();
    }
}
