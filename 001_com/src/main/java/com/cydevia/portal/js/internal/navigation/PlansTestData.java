/*
 * Generates a synthetic plans tree. Without a filter, initialize returns a single level with no
 * child map: either the year folders "2014" to "2018" ("201" plus indexes 4 to 8), or the level
 * below a given parent. With a filter, it builds the whole tree down to DEPTH, where pages are
 * made. It drops pages whose names do not match and folders left empty, and records each folder's
 * children in node2children. Any subtree with more than MAX_LEAF_COUNT visible leaves is replaced
 * by a single replacement page that reports the match count.
 */
package com.cydevia.portal.js.internal.navigation;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.portal.internal.shared.navigation.Folder;
import com.cydevia.portal.internal.shared.navigation.HTMLPage;
import com.cydevia.portal.internal.shared.navigation.Page;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Just for testing
 */
@SuppressWarnings({"squid:MaximumInheritanceDepth", "squid:S1700"}) // initialize method should be called before using
class PlansTestData implements IPlansTreeData {
    private static final long serialVersionUID = 8043152416339040984L;
    // Level at which createFolders makes pages instead of folders; folders use levels 0 to 4.
    private static final int DEPTH = 5;
    private static final String FOLDER_IMAGE = "/cydevia/ria/images/projectlist/folder_closed.gif";
    // One prefix per level. getLevel recovers a node's level from its id prefix, so order matters:
    // "MS" must come before "M".
    private static final String[] FOLDER_PREFIXES = { "201", "MS", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "L", "M" };
    // FOLDER_COUNTS[level] is the number of sibling folders made at that level; index 0 is the
    // number of years.
    private static final int[] FOLDER_COUNTS = { 5, 2, 3, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };

    private static final String PAGE_IMAGE = "/cydevia/ria/images/topicIconsSmall/wiki1.png";
    private static final String REPLACEMENT_IMAGE = "/cydevia/ria/images/topicIconsSmall/Math_260-count.png";
    private static final String PAGE_TASK = "task";
    private static final String PAGE_ROLE = "role";
    private static final String PAGE_FUTURE = "future";
    // Number of pages in a leaf folder whose path does not end in "1"; those ending in "1" get 50.
    private static final int PAGE_COUNT = 2;

    private static final int MAX_LEAF_COUNT = 500;

    private INode parent;
    private String filter;
    private ArrayList<INode> topNodes;
    private Map<INode, ArrayList<INode>> node2children;

    // Pairs a node with leafCount, the number of visible leaves it contributes (1 once collapsed),
    // and pageCount, the number of matching pages beneath it, which survives collapsing so the
    // replacement text can report it.
    private static class NodeRecord {
        final INode node;
        final int leafCount;
        final int pageCount;

        NodeRecord(INode node, int leafCount) {
            this(node, leafCount, leafCount);
        }

        NodeRecord(INode node, int leafCount, int pageCount) {
            this.node = node;
            this.leafCount = leafCount;
            this.pageCount = pageCount;
        }
    }

    public PlansTestData() {
        this(null);
    }

    PlansTestData(INode parent) {
        this(parent, null);
    }

    PlansTestData(INode parent, String filter) {
        this.parent = parent;
        this.filter = filter;
    }

    @NotNull
    @Override
    public ArrayList<INode> getTopNodes() {
        return topNodes;
    }

    @Nullable
    @Override
    public Map<INode, ArrayList<INode>> getChildNodesMap() {
        return node2children;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // The map exists only when filtering, because unfiltered createFolder returns before
        // writing to it; getChildNodesMap then returns null.
        if (filter != null) {
            node2children = new HashMap<>();
        }
        topNodes = getNodes(parent == null ? createYears() : createFolders(getLevel(parent) + 1, getID(parent)));
    }

    // Builds a slash path from the ancestors up to the node with id "plans", which contributes "".
    // Example: "MS2" under "2015" under "plans" gives "/2015/MS2", matching the ids createFolder
    // passes down.
    private static String getID(INode node) {
        return node.getID().equals("plans") ? "" : getID(node.getParent()) + "/" + node.getID();
    }

    private static int calcSubtreeSize(INode node) {
        if (node.isPage()) {
            return 1;
        }
        int count = 0;
        IFolder folder = (IFolder) node;
        if (folder.hasChildren()) {
            for (INode child : folder.getChildren()) {
                ++count;
                count += calcSubtreeSize(child);
            }
            return count;
        }
        return count;
    }

    // Returns the index of the first prefix the id starts with, or -1. "MS1" also starts with "M",
    // but "MS" is checked first.
    private static int getLevel(INode node) {
        String id = node.getID();
        for (int i = 0; i < FOLDER_PREFIXES.length; ++i) {
            if (id.startsWith(FOLDER_PREFIXES[i])) {
                return i;
            }
        }
        return -1;
    }

    private List<NodeRecord> createYears() {
        List<NodeRecord> nodes = new ArrayList<NodeRecord>();
        for (int i = 4; i < 4 + FOLDER_COUNTS[0]; i++) {
            NodeRecord node = createFolder(0, i, "");
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    // Unfiltered, it returns a childless folder with leafCount 0. Filtered, it builds all
    // descendants first and returns null when none matched, so empty folders disappear. It then
    // sums the child counts and may collapse the children.
    private NodeRecord createFolder(int level, int index, String id) {
        Folder node = new Folder(FOLDER_PREFIXES[level] + index, FOLDER_IMAGE, FOLDER_PREFIXES[level] + index, null, null, true, null);
        if (filter == null) {
            return new NodeRecord(node, 0);
        }
        ArrayList<NodeRecord> childRecords = createFolders(level + 1, id + "/" + node.getID());
        if (childRecords.isEmpty()) {
            return null;
        }
        int leafCount = getLeafCount(childRecords);
        int pageCount = getPageCount(childRecords);
        ArrayList<INode> childNodes = getNodes(childRecords);
        // Example with a filter every page name matches: a "C1" folder has 50 pages and its
        // siblings C2 to C4 have 2 each, so a B folder counts 56. A has 112, MS has 336 (still no
        // collapse), and a year has 672, which exceeds 500 and collapses.
        if (leafCount > MAX_LEAF_COUNT) {
            // Descendant entries are removed first, so the map holds no entries for nodes the
            // replacement made unreachable.
            removeChildrenFromMap(childNodes);
            childNodes = createReplacement(pageCount, filter);
            // The collapsed folder counts as one leaf toward its parent's total, while pageCount
            // keeps the real number of matches.
            leafCount = 1;
        }
        // Even a collapsed folder gets a map entry, pointing at the one-element replacement list.
        node2children.put(node, childNodes);
        return new NodeRecord(node, leafCount, pageCount);
    }

    private ArrayList<NodeRecord> createFolders(int level, String id) {
        if (level == DEPTH) {
            return createPages(id);
        }
        ArrayList<NodeRecord> nodes = new ArrayList<NodeRecord>();
        for (int j = 1; j <= FOLDER_COUNTS[level]; j++) {
            NodeRecord node = createFolder(level, j, id);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    private ArrayList<NodeRecord> createPages(String id) {
        ArrayList<NodeRecord> pages = new ArrayList<NodeRecord>();
        // The path's last character selects the count: "1" gives 50 pages, anything else gives
        // PAGE_COUNT. The prefix is "role" if the path ends in "2", otherwise "future" if it
        // contains both "2016" and "A1", otherwise "task". A null id gives 50 "role" pages.
        int count = id == null || id.endsWith("1") ? 50 : PAGE_COUNT;
        String prefix = id == null || id.endsWith("2") ? PAGE_ROLE
                : id.indexOf("2016") != -1 && id.indexOf("A1") != -1 ? PAGE_FUTURE : PAGE_TASK;
        for (int k = 1; k <= count; k++) {
            Page page = new HTMLPage(prefix + k, PAGE_IMAGE, prefix + k, prefix + k, "subPath", null, null, "inaccessible msg", true, true,
                    "baseWorkingAreaUrl", true);
            if (filter == null || passesFilter(page.getName(), filter)) {
                pages.add(new NodeRecord(page, 1));
            }
        }
        return pages;
    }

    // Recurses with each removed child list; a null result, for pages or folders without an entry,
    // ends that branch.
    private void removeChildrenFromMap(List<INode> children) {
        if (children == null) {
            return;
        }
        for (INode child : children) {
            removeChildrenFromMap(node2children.remove(child));
        }
    }

    private static int getPageCount(List<NodeRecord> records) {
        int count = 0;
        for (NodeRecord record : records) {
            count += record.pageCount;
        }
        return count;
    }

    private static int getLeafCount(List<NodeRecord> records) {
        int count = 0;
        for (NodeRecord record : records) {
            count += record.leafCount;
        }
        return count;
    }

    private static ArrayList<INode> getNodes(List<NodeRecord> records) {
        ArrayList<INode> nodes = new ArrayList<INode>(records.size());
        for (NodeRecord record : records) {
            nodes.add(record.node);
        }
        return nodes;
    }

    private static ArrayList<INode> createReplacement(int count, String filter) {
        ArrayList<INode> replacement = new ArrayList<INode>(1);
        replacement.add(createReplacementNode(count, filter));
        return replacement;
    }

    // The text is the localized too-many-matches message filled with the items label, the page
    // count and the filter.
    private static INode createReplacementNode(int count, String filter) {
        return createReplacementNode(Localization.getString("navigation.tooManyMatchings", Localization.getString("navigation.topic.items"), count + "",
                filter));
    }

    // Every replacement page has the id "replacement" and carries the message text.
    private static INode createReplacementNode(String text) {
        return new HTMLPage("replacement", REPLACEMENT_IMAGE, text, text, "subPath", null, null, "inaccessible msg", true, true, "baseWorkingAreaUrl",
                true);
    }

    private static int getFilterIndex(String text, String filter) {
        if (text != null && filter != null) {
            return text.toLowerCase().indexOf(filter.toLowerCase());
        }
        return -1;
    }

    // Case-insensitive containment; a null text or filter never passes.
    public static boolean passesFilter(String text, String filter) {
        if (getFilterIndex(text, filter) >= 0) {
            return true;
        }
        return false;
    }
}
