/*
 * Builds a forest of TreeNode trees of work items joined by links, starting either from the items
 * a search query returns or from a module's structure, and then prunes, deduplicates, sorts and
 * adds revisions to it. create opens a read-only transaction context, picks the module path or the
 * query path, and fills the trees field, which the later steps read through visit. In direct mode
 * a node's children are the items it links to; in back mode they are the items whose own links
 * point at it, found with a linkedWorkItems search. Every followed link passes isTheRightLink,
 * which applies the role list and the all-levels filter. getDynamicChildren expands a single node
 * on demand, using the same link rules.
 */
package com.cydevia.alm.tracker.web.internal.server.tree;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeCreator {

    /**
     * Caps the upward searches that prune roots. A search stops once query.depth plus the extra
     * levels reaches 20, and direct pruning is skipped entirely when depth is 20 or more.
     */
    private static final int DEPTH_SEARCH_LIMIT = 20;

    @NotNull
    private final TreeQuery query;
    @NotNull
    private final FilterAllLevelsHandler filterAllLevelsHandler;

    /**
     * Set only by the private constructor that getInstance uses. A subclass that calls only the
     * protected constructor leaves both fields null.
     */
    private IDataService dataService;
    private IPrototype wiProto;

    /**
     * The root nodes under construction. createNormal or createForModule replaces the list at the
     * start of each build, the later steps edit it in place, and create returns this same list.
     */
    private List<TreeNode> trees;

    /**
     * Non-null only while constructDirect runs. It holds the revisionless id of every item already
     * expanded, so a root reached inside an earlier root's subtree can be dropped.
     */
    private Set<IObjectId> directProcessedObjects;

    /**
     * Orders nodes by where their item sits in a list from sortWorkItems, matching on ids without
     * revision. Items missing from the list come after every listed one; with sorted [A, B], nodes
     * for B, X and A end up as A, B, X.
     */
    private class MyComparator implements Comparator<TreeNode> {

        private Map<IObjectId, Integer> indexes = new HashMap<IObjectId, Integer>();

        public MyComparator(List<IWorkItem> sorted) {
            int index = 0;
            for (IPObject object : sorted) {
                indexes.put(getObjectIdWithoutRevision(object), Integer.valueOf(index));
                index++;
            }
        }

        /**
         * An absent index maps to Integer.MAX_VALUE, which pushes unlisted items to the end.
         */
        private int toInt(Integer i) {
            return i != null ? i.intValue() : Integer.MAX_VALUE;
        }

        @Override
        public int compare(TreeNode o1, TreeNode o2) {
            int ix1 = toInt(indexes.get(getObjectIdWithoutRevision(o1.getObject())));
            int ix2 = toInt(indexes.get(getObjectIdWithoutRevision(o2.getObject())));
            // A three-way comparison instead of ix1 - ix2, because subtracting with MAX_VALUE as
            // an operand could overflow and flip the sign.
            return ix1 < ix2 ? -1 : ix1 > ix2 ? 1 : 0;
        }

    }

    /**
     * Maps each revisionless id to the first instance any search returned for it.
     * transformResultSet substitutes that instance for later hits, so within one creator the same
     * work item is always the same object. The map is never cleared.
     */
    private final Map<IObjectId, IPObject> uri2pobjectCache = new HashMap<IObjectId, IPObject>();

    /**
     * Sets only the query and the filter handler. The handler's Searcher calls back into this
     * creator's searchInstances and turns the hits into revisionless ids.
     */
    protected TreeCreator(@NotNull final TreeQuery query) {
        this.query = query;
        this.filterAllLevelsHandler = new FilterAllLevelsHandler(query, new FilterAllLevelsHandler.Searcher() {
            @Override
            @NotNull
            public Set<IObjectId> search(@NotNull String query, @Nullable String sorting) {
                return getObjectIdsWithoutRevision(searchInstances(query, sorting));
            }
        });
    }

    private TreeCreator(@NotNull final TreeQuery query, @NotNull IDataService dataService) {
        this(query);
        this.dataService = dataService;
        // The work item prototype is the type searched in every searchInstances call.
        wiProto = dataService.getPrototype("WorkItem");
    }

    @NotNull
    public static TreeCreator getInstance(@NotNull final TreeQuery query) {
        return new TreeCreator(query, (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class));
    }

    @NotNull
    public List<TreeNode> create() {
        // Passes -1 as the root result limit, the same value searchInstances passes when no limit
        // is given.
        return create(-1);
    }

    @NotNull
    public List<TreeNode> create(int limitTree) {
        // A read-only transaction context covers the whole build; finally closes it even when
        // building throws.
        InternalROTxContext context = new InternalROTxContext();
        try {
            return createImpl(limitTree);
        } finally {
            context.close();
        }
    }

    @NotNull
    private List<TreeNode> createImpl(int limitTree) {
        // On the module path limitTree is not used.
        if (query.module != null) {
            createForModule();
        } else {
            createNormal(limitTree);
        }

        // Post-processing runs only on a non-empty forest, and in this order: duplicate removal
        // comes first, so the sort query and the revision lookups cover only the nodes that
        // survive.
        if (!trees.isEmpty()) {
            if (query.eachItemOnlyOnce) {
                removeDuplicates();
            }
            if (query.sorting != null && query.sorting.trim().length() > 0) {
                sortChildrenWIs();
            }
            // Revisions are added only in back mode; in direct mode they never are.
            if (query.revisions && !query.direct) {
                addRevisions();
            }
        }
        return trees;
    }

    private void createNormal(int limitTree) {
        // limitTree caps how many root items the search returns, before any pruning.
        Set<IWorkItem> workItems = queryRootWorkItems(limitTree);
        trees = new ArrayList<TreeNode>();

        if (workItems.size() > 0) {
            for (IWorkItem wi : workItems) {
                trees.add(new TreeNode(wi, false));
            }

            // Direct mode first expands every root downward, then prunes in three passes: roots
            // found inside another tree, roots that continue below another tree's leaves, and
            // roots reachable from existing trees through upward links.
            if (query.direct) {
                constructDirect();
                removeRootsWhichAreInSomeSubTree();
                removeRootsDirectUnderLeaves();
                removeDirectRootsLeadingToSomeExistingTree();
            } else {
                // Back mode grows the trees one level per round and prunes after each round, then
                // removes roots whose outgoing links lead into another tree.
                constructBack();
                removeBackRootsLeadingToSomeExistingTree();
            }
        }
    }

    /**
     * Module structure nodes form the top of the trees. Linked items are then added in query.depth
     * rounds. The first round's frontier is every structure node at every level; each later round
     * uses only the nodes the round before it added.
     */
    private void createForModule() {
        trees = convertModuleStructure();

        // A depth of 0 or less returns the bare structure; an empty structure has nothing to
        // expand.
        if (query.depth <= 0 || trees.isEmpty()) {
            return;
        }

        Map<IObjectId, List<TreeNode>> parents = createParentsMapForModule();

        // remember module items to not add their duplicates into tree
        final Set<IObjectId> itemsWhichShouldBeOnlyOnce = new LinkedHashSet<IObjectId>(parents.keySet());

        // The exclusion set is never extended inside the loop, so only module items are kept out.
        // Items reached by links can appear again in later rounds. With depth 2, round 0 adds the
        // children of structure items and round 1 adds their children.
        for (int i = 0; i < query.depth; i++) {
            final Map<IObjectId, List<TreeNode>> addedNodes = new LinkedHashMap<IObjectId, List<TreeNode>>();

            if (query.direct) {
                addDirectChildrenUnderParents(parents, itemsWhichShouldBeOnlyOnce, addedNodes);
            } else {
                addBackChildrenUnderParents(parents, itemsWhichShouldBeOnlyOnce, addedNodes);
            }
            // The nodes added in this round, grouped by item, become the parents for the next
            // round.
            parents = addedNodes;
        }
    }

    @NotNull
    private Map<IObjectId, List<TreeNode>> createParentsMapForModule() {
        final Map<IObjectId, List<TreeNode>> parents = new HashMap<IObjectId, List<TreeNode>>();
        // The visitor returns true, so nodes at every depth are collected, not only the roots.
        visit(new TreeNode.IVisitor() {
            @Override
            public boolean visit(@NotNull TreeNode node, int depth) {
                addNodeToParentsMap(parents, node);
                return true;
            }
        });
        return parents;
    }

    @NotNull
    protected List<TreeNode> convertModuleStructure() {
        Set<IWorkItem> filteredWorkItems = null;
        // A null or blank query leaves filteredWorkItems null, which keeps every structure child.
        if (query.query != null && !"".equals(query.query.trim())) {
            filteredWorkItems = query.module.filterWorkItems(query.query);
        }
        return convertModuleNodeChildren(query.module.getRootNode(), filteredWorkItems);
    }

    @NotNull
    private List<TreeNode> convertModuleNodeChildren(
            @NotNull IModule.IStructureNode node,
            @Nullable Set<IWorkItem> filteredWorkItems) {
        Set<IObjectId> filteredWorkItemIDs = filteredWorkItems != null
                ? getObjectIdsWithoutRevision(filteredWorkItems)
                : null;
        return convertModuleNodeChildrenImpl(node, filteredWorkItemIDs);
    }

    /**
     * Recursive conversion. A child whose item fails the filter is dropped together with its whole
     * substructure, even when deeper items would have matched.
     */
    @NotNull
    private List<TreeNode> convertModuleNodeChildrenImpl(
            @NotNull IModule.IStructureNode node,
            @Nullable Set<IObjectId> filteredWorkItemIDs) {
        List<TreeNode> result = new ArrayList<TreeNode>();
        for (IModule.IStructureNode child : node.getChildren()) {
            IWorkItem workItem = child.getWorkItem();
            if (filteredWorkItemIDs == null || filteredWorkItemIDs.contains(workItem.getObjectId().removeRevision())) {
                TreeNode convertedChild = new TreeNode(workItem, true);
                convertedChild.addChildren(convertModuleNodeChildrenImpl(child, filteredWorkItemIDs));
                result.add(convertedChild);
            }
            // forget is called on every child's work item, whether or not it was kept, once its
            // subtree is converted.
            workItem.forget();
        }

        return result;
    }

    @NotNull
    protected Set<IWorkItem> searchInstances(@NotNull String query, @Nullable String sorting) {
        return searchInstances(query, sorting, -1);
    }

    @NotNull
    protected Set<IWorkItem> searchInstances(@NotNull String query, @Nullable String sorting, int resultLimit) {
        IPObjectList plist = dataService.searchInstances(wiProto, query, sorting, resultLimit);
        return transformResultSet(plist);
    }

    /**
     * A LinkedHashSet keeps the search order. Two hits with the same revisionless id resolve to
     * one cached instance, so they collapse into a single entry.
     */
    @NotNull
    protected Set<IWorkItem> transformResultSet(@NotNull Collection<IWorkItem> workItems) {
        Set<IWorkItem> transformed = new LinkedHashSet<IWorkItem>(workItems.size());
        for (IWorkItem /* extends IPObject */obj: workItems) {
            IObjectId uri = getObjectIdWithoutRevision(obj);
            IPObject cached = uri2pobjectCache.get(uri);
            if (cached == null) {
                cached = obj;
                uri2pobjectCache.put(uri, cached);
            }
            transformed.add((IWorkItem) cached);
        }
        return transformed;
    }

    /**
     * Target nodes are gathered first and revisions attached afterwards, so the traversal never
     * meets the revision nodes being added. Returning false stops descent below nodes too deep to
     * need revisions.
     */
    private void addRevisions() {
        final List<TreeNode> nodes = new ArrayList<TreeNode>();
        visit(new TreeNode.IVisitor() {
            @Override
            public boolean visit(@NotNull TreeNode node, int depth) {
                if (shouldRevisionsBeAddedUnder(node, depth)) {
                    nodes.add(node);
                    return true;
                } else {
                    return false;
                }
            }

        });
        addRevisionsUnderNodes(nodes);
    }

    /**
     * Under a module, depth is counted from the nearest module structure node; otherwise the tree
     * depth is used as it is. Both cases require it to be below query.depth.
     */
    private boolean shouldRevisionsBeAddedUnder(@NotNull TreeNode node, int depth) {
        if (query.module != null) {
            if (computeDepthUnderModuleStrucure(node) < query.depth) {
                return true;
            }
        } else {
            if (depth < query.depth) {
                return true;
            }
        }

        return false;
    }

    /**
     * Climbs until it reaches a module structure node or a root, counting the steps. For structure
     * node S with linked child C and grandchild G, G gives 2, C gives 1 and S gives 0.
     */
    private int computeDepthUnderModuleStrucure(@NotNull TreeNode node) {
        int depth = 0;
        TreeNode current = node;
        TreeNode parent;
        while ((parent = current.getParent()) != null && !current.isModuleStructure()) {
            current = parent;
            depth++;
        }
        return depth;
    }

    private void addRevisionsUnderNodes(@NotNull List<TreeNode> nodes) {
        for (TreeNode node: nodes) {
            IWorkItem wi = (IWorkItem) node.getObject();
            // Each linked revision becomes a leaf child of the work item node.
            for (IRevision linkedRevision: wi.getLinkedRevisions()) {
                node.addChild(new TreeNode(linkedRevision, false));
            }
            wi.forget();
        }
    }

    /**
     * Collects every item in the forest and every node that has children. If the number of
     * distinct items is under the limit, one search sorts them all; otherwise the children are
     * sorted in batches. The order of the roots themselves is never changed.
     */
    private void sortChildrenWIs() {
        final Set<IWorkItem> wis = new HashSet<IWorkItem>();
        final List<TreeNode> nodesWithChildren = new ArrayList<TreeNode>();
        visit(new TreeNode.IVisitor() {
            @Override
            public boolean visit(@NotNull TreeNode node, int depth) {
                wis.add((IWorkItem) node.getObject());
                if (node.hasChildren()) {
                    nodesWithChildren.add(node);
                }
                return true;
            }
        });
        // With the default limit of 1000, up to 999 distinct items are handled by a single search.
        if (wis.size() < sortWorkItemsLimit()) {
            sortChildrenWIsSimple(wis);
        } else {
            sortChildrenWIsComplicated(nodesWithChildren);
        }
    }

    protected int sortWorkItemsLimit() {
        return 1000;
    }

    /**
     * Gathers children parent by parent and sends a batch before a parent whose children would
     * push it over the limit. With limit 1000 and parents of 600 and 500 children, the batches
     * hold 600 and 500. One parent with more than 1000 children still becomes one oversized batch,
     * after an empty first call.
     */
    private void sortChildrenWIsComplicated(List<TreeNode> nodesWithChildren) {
        Set<IWorkItem> wis = new HashSet<IWorkItem>();
        List<TreeNode> nodesToProcess = new ArrayList<TreeNode>();
        for (TreeNode node : nodesWithChildren) {
            List<TreeNode> children = node.getChildren();
            if ((wis.size() + children.size()) > sortWorkItemsLimit()) {
                sortChildrenWIsComplicated2(wis, nodesToProcess);
                nodesToProcess.clear();
                wis.clear();
            }
            for (TreeNode child : children) {
                wis.add((IWorkItem) child.getObject());
            }
            nodesToProcess.add(node);
        }
        // Sends the last partial batch.
        if (wis.size() > 0) {
            sortChildrenWIsComplicated2(wis, nodesToProcess);
        }
    }

    private void sortChildrenWIsComplicated2(Set<IWorkItem> wis, List<TreeNode> nodesToProcess) {
        List<IWorkItem> sorted = sortWorkItems(wis);
        Comparator<TreeNode> comparator = new MyComparator(sorted);
        for (TreeNode treeNode : nodesToProcess) {
            treeNode.sortChildren(comparator);
        }
    }

    private void sortChildrenWIsSimple(Set<IWorkItem> wis) {
        List<IWorkItem> sorted = sortWorkItems(wis);
        final Comparator<TreeNode> comparator = new MyComparator(sorted);
        visit(new TreeNode.IVisitor() {
            @Override
            public boolean visit(@NotNull TreeNode node, int depth) {
                node.sortChildren(comparator);
                return true;
            }
        });
    }

    /**
     * Builds id:("ctx/name" OR ...) over all the given items and runs it with query.sorting, so
     * the search returns them in the requested order. An item the search does not return is
     * missing from the list, and MyComparator places its node last. The capacity of 30 characters
     * per item is only a size hint.
     */
    protected List<IWorkItem> sortWorkItems(Collection<IWorkItem> wis) {
        List<IWorkItem> result = new ArrayList<IWorkItem>();
        if (wis.size() > 0) {
            StringBuilder builder = new StringBuilder(wis.size() * 30);
            builder.append("id:(");
            boolean first = true;
            for (IWorkItem wi : wis) {
                if (first) {
                    first = false;
                } else {
                    builder.append(" OR ");
                }
                builder.append('\"');
                builder.append(wi.getContextId().getContextName());
                builder.append('/');
                builder.append(wi.getLocalId().getObjectName());
                builder.append('\"');
            }
            builder.append(')');
            result.addAll(searchInstances(builder.toString(), query.sorting));
        }
        return result;
    }

    /**
     * Works level by level from the roots. At each level a node is dropped, with its subtree, if
     * its item already appeared on a shallower level or earlier on the same level in visit order.
     * An item at levels 0 and 2 keeps only its level-0 node.
     */
    private void removeDuplicates() {
        Set<IObjectId> objectsOnHigherLevels = new HashSet<IObjectId>();
        // At most 30 levels are checked, and each pass walks again from the roots down to the
        // current level. The loop ends early at the first level with no nodes.
        for (int i = 0; i < 30; i++) {
            final List<TreeNode> nodesOnCurrentLevel = new ArrayList<TreeNode>();
            final int currentLevel = i;
            visit(new TreeNode.IVisitor() {
                @Override
                public boolean visit(@NotNull TreeNode node, int depth) {
                    // Nodes are collected in full before any removal, so the traversal never sees
                    // the tree change under it.
                    if (depth == currentLevel) {
                        nodesOnCurrentLevel.add(node);
                    }
                    if (depth < currentLevel) {
                        return true;
                    }
                    return false;
                }
            });

            if (nodesOnCurrentLevel.isEmpty()) {
                break;
            }
            Set<IObjectId> objectsOnCurrentLevel = new HashSet<IObjectId>();
            for (TreeNode node : nodesOnCurrentLevel) {
                IObjectId idWithoutRevision = getObjectIdWithoutRevision(node.getObject());
                if (objectsOnHigherLevels.contains(idWithoutRevision) || objectsOnCurrentLevel.contains(idWithoutRevision)) {
                    if (currentLevel == 0) {
                        trees.remove(node);
                    } else {
                        node.removeFromParent();
                    }
                } else {
                    objectsOnCurrentLevel.add(idWithoutRevision);
                }
            }

            objectsOnHigherLevels.addAll(objectsOnCurrentLevel);
        }
    }

    /**
     * Looks at nodes exactly at query.depth, where direct expansion stopped. If such a leaf links
     * to another tree's root item, that root continues below the leaf and is removed.
     */
    private void removeRootsDirectUnderLeaves() {
        Map<IObjectId, TreeNode> rootNodes = new HashMap<IObjectId, TreeNode>();
        for (TreeNode node : trees) {
            rootNodes.put(getObjectIdWithoutRevision(node.getObject()), node);
        }

        Set<TreeNode> rootsToRemove = new HashSet<TreeNode>();
        for (TreeNode root : trees) {
            // A root already marked for removal is not used as a source. It is also taken out of
            // the map, so two roots sitting under each other's leaves do not remove each other.
            if (rootsToRemove.contains(root)) {
                continue;
            }
            root.accept(new TreeNode.IVisitor() {
                @Override
                public boolean visit(@NotNull TreeNode node, int depth) {
                    if (depth == query.depth) {
                        IWorkItem wi = (IWorkItem) node.getObject();
                        try {
                            Collection<ILinkedWorkItemStruct> linkedWIs = wi.getLinkedWorkItemsStructsDirect();
                            for (ILinkedWorkItemStruct linkedWI : linkedWIs) {
                                if (isTheRightLink(wi, linkedWI)) {
                                    IObjectId uriWithoutRevision = getObjectIdWithoutRevision(linkedWI.getLinkedItem());
                                    TreeNode rootNode = rootNodes.get(uriWithoutRevision);
                                    if (node.getRoot() != rootNode) {
                                        rootsToRemove.add(rootNode);
                                        rootNodes.remove(uriWithoutRevision);
                                    }
                                }
                            }
                        } catch (UnresolvableObjectException e) {
                        } catch (PermissionDeniedException e) {
                        }
                        wi.forget();
                    }
                    return true;
                }
            });
        }
        trees.removeAll(rootsToRemove);
    }

    /**
     * Climbs upward from the root items level by level using back-link searches. When an ancestor
     * already has nodes in the forest, the roots reachable downward from it are dropped, except
     * the trees that already contain that ancestor.
     */
    private void removeDirectRootsLeadingToSomeExistingTree() {
        if (query.depth >= DEPTH_SEARCH_LIMIT) {
            return;
        }
        // Interior items, meaning those neither roots nor at query.depth, start out as visited.
        // The upward walk skips them and can only stop at roots, leaves or items outside the
        // forest.
        Set<IObjectId> visitedObjects = new HashSet<IObjectId>(getAllObjectsInTreeExceptRootsAndLeaves());
        final Map<IObjectId, List<TreeNode>> objectsNodes = new HashMap<IObjectId, List<TreeNode>>();
        Set<IObjectId> objectsToCheck = new HashSet<IObjectId>();
        Set<TreeNode> rootsToRemove = new HashSet<TreeNode>();
        visit(new TreeNode.IVisitor() {
            @Override
            public boolean visit(@NotNull TreeNode node, int depth) {
                if (objectsNodes.get(getObjectIdWithoutRevision(node.getObject())) == null) {
                    List<TreeNode> list = new ArrayList<TreeNode>();
                    list.add(node);
                    objectsNodes.put(getObjectIdWithoutRevision(node.getObject()), list);
                } else {
                    objectsNodes.get(getObjectIdWithoutRevision(node.getObject())).add(node);
                }
                if (depth == 0) {
                    objectsToCheck.add(node.getObject().getObjectId());
                }
                return true;
            }
        });

        int i = 0;
        // The number of rounds plus query.depth stays below 20; with depth 5 there are at most 15
        // upward rounds.
        while (objectsToCheck.size() > 0 && i + query.depth < DEPTH_SEARCH_LIMIT) {
            Set<IWorkItem> parents = queryBackLinkedItems(objectsToCheck);
            objectsToCheck.clear();
            for (IPObject /* extends IWorkItem */ parent: parents) {
                IObjectId parentUri = getObjectIdWithoutRevision(parent);
                if (visitedObjects.contains(parentUri)) {
                    continue;
                }
                visitedObjects.add(parentUri);
                // An ancestor with no node in the forest goes into the next round so the climb
                // continues from it.
                List<TreeNode> nodesForParent = objectsNodes.get(parent.getObjectId());
                if (nodesForParent == null || nodesForParent.size() <= 0) {
                    objectsToCheck.add(parent.getObjectId());
                } else {
                    // An ancestor found in round i is i + 1 link levels above the roots, so the
                    // search descends i levels and then matches root nodes.
                    Set<TreeNode> rootsUnderParent = findBackRootsUnderParent((IWorkItem) parent, objectsNodes, i);
                    for (TreeNode node : nodesForParent) {
                        // Trees that already hold a node for the ancestor are kept, so a tree is
                        // not removed for leading back into itself.
                        rootsUnderParent.remove(node.getRoot());
                    }
                    rootsToRemove.addAll(rootsUnderParent);
                }
            }

            i++;
        }

        trees.removeAll(rootsToRemove);
    }

    /**
     * Follows accepted outgoing links level times, then collects root nodes for the items reached.
     * A failed lookup ends the scan and returns whatever was gathered so far.
     */
    private Set<TreeNode> findBackRootsUnderParent(IWorkItem parent, Map<IObjectId, List<TreeNode>> objectsNodes, int level) {
        Set<TreeNode> result = new HashSet<TreeNode>();
        try {
            Collection<ILinkedWorkItemStruct> linkedWIs = parent.getLinkedWorkItemsStructsDirect();
            for (ILinkedWorkItemStruct linkedWI : linkedWIs) {
                if (isTheRightLink(parent, linkedWI)) {
                    if (level == 0) {
                        TreeNode rootNode = null;
                        List<TreeNode> listOfNodes = objectsNodes.get(getObjectIdWithoutRevision(linkedWI.getLinkedItem()));

                        // The labelled block lets the loop exit at the first root node found for
                        // the item.
                        findRoot:
                        if (listOfNodes != null) {
                            for (TreeNode node : listOfNodes) {
                                if (node.isRoot()) {
                                    rootNode = node;
                                    break findRoot;
                                }
                            }
                        }

                        if (rootNode != null) {
                            result.add(rootNode);
                        }
                    } else {
                        result.addAll(findBackRootsUnderParent(linkedWI.getLinkedItem(), objectsNodes, level - 1));
                    }
                }
            }
            return result;
        } catch (UnresolvableObjectException e) {
        } catch (PermissionDeniedException e) {
        }
        return result;
    }

    private Set<IObjectId> getAllObjectsInTreeExceptRootsAndLeaves() {
        final Set<IObjectId> result = new HashSet<IObjectId>();
        visit(new TreeNode.IVisitor() {
            @Override
            public boolean visit(@NotNull TreeNode node, int depth) {
                if (depth > 0 && depth < query.depth) {
                    result.add(getObjectIdWithoutRevision(node.getObject()));
                }
                // Returning true lets traversal reach every level. Returning false would stop at
                // the roots, and no interior item would be collected.
                return true; // !!! DO NOT CHANGE THIS !!!
            }
        });
        return result;
    }

    /**
     * For each root, a depth-first walk follows the root item's accepted outgoing links. If it
     * reaches an item with a node in a different tree, the root is removed. Removed roots leave
     * trees at once, so later roots are checked only against the trees that remain.
     */
    private void removeBackRootsLeadingToSomeExistingTree() {
        for (Iterator<TreeNode> iterator = trees.iterator(); iterator.hasNext();) {
            TreeNode node = iterator.next();
            Set<IObjectId> visitedWIs = new HashSet<IObjectId>();
            if (leadsBackRootToSomeOtherTree(node, (IWorkItem) node.getObject(), visitedWIs, 0)) {
                iterator.remove();
            }
        }
    }

    /**
     * visitedWIs is shared across the whole walk for one root, which stops cycles. Recursion stops
     * once level plus query.depth reaches 20.
     */
    private boolean leadsBackRootToSomeOtherTree(TreeNode root, IWorkItem wi, Set<IObjectId> visitedWIs, int level) {
        visitedWIs.add(getObjectIdWithoutRevision(wi));
        try {
            Collection<ILinkedWorkItemStruct> linkedWIs = wi.getLinkedWorkItemsStructsDirect();
            for (ILinkedWorkItemStruct linkedWI : linkedWIs) {
                IObjectId linkedWIUri = getObjectIdWithoutRevision(linkedWI.getLinkedItem());
                if (!visitedWIs.contains(linkedWIUri) && isTheRightLink(wi, linkedWI)) {
                    if (containsNodeForObjectWithDifferentRoot(linkedWI.getLinkedItem(), root, trees)) {
                        return true;
                    } else {
                        if (level + query.depth < DEPTH_SEARCH_LIMIT && leadsBackRootToSomeOtherTree(root, linkedWI.getLinkedItem(), visitedWIs, level + 1)) {
                            return true;
                        }
                    }
                }
            }
        } catch (UnresolvableObjectException e) {
        } catch (PermissionDeniedException e) {
        }
        wi.forget();
        return false;
    }

    /**
     * Each round collects the nodes at depth level, stopping descent there, searches for items
     * that link to them and attaches those items as children. Roots that now appear inside another
     * tree are removed straight after. The loop ends early when a level has no nodes.
     */
    private void constructBack() {
        for (int i = 0; i < query.depth; i++) {
            final int level = i;
            final Map<IObjectId /* WorkItem == IPObject */, List<TreeNode>> parents = new HashMap<IObjectId, List<TreeNode>>();
            visit(new TreeNode.IVisitor() {
                @Override
                public boolean visit(@NotNull TreeNode node, int depth) {
                    if (depth == level) {
                        addNodeToParentsMap(parents, node);
                        return false;
                    } else {
                        return true;
                    }
                }
            });

            if (parents.size() == 0) {
                break;
            }

            addBackChildrenUnderParents(parents, null, null);
            removeRootsWhichAreInSomeSubTree();
        }
    }

    /**
     * Groups nodes by revisionless id because one item can appear in several places. A single
     * lookup per item then serves every node for it.
     */
    private void addNodeToParentsMap(@NotNull Map<IObjectId, List<TreeNode>> parents, @NotNull TreeNode node) {
        IObjectId objectId = getObjectIdWithoutRevision(node.getObject()); // WI

        List<TreeNode> nodes = parents.get(objectId);

        if (nodes == null) {
            nodes = new ArrayList<TreeNode>();
            parents.put(objectId, nodes);
        }

        nodes.add(node);
    }

    /**
     * Every node in a list shares one item, so the first node's object supplies the links for all
     * of them.
     */
    private void addDirectChildrenUnderParents(@NotNull Map<IObjectId, List<TreeNode>> parents,
            @NotNull Set<IObjectId> doNotAddNodesForItems,
            @NotNull Map<IObjectId, List<TreeNode>> addedNodes) {
        for (List<TreeNode> parentsForOneWi : parents.values()) {
            if (parentsForOneWi.isEmpty()) {
                continue;
            }
            IWorkItem parentWi = (IWorkItem) parentsForOneWi.get(0).getObject();
            try {
                Collection<ILinkedWorkItemStruct> linkedWIs = parentWi.getLinkedWorkItemsStructsDirect();
                for (ILinkedWorkItemStruct linkedWI : linkedWIs) {
                    if (isTheRightLink(parentWi, linkedWI)) {
                        IWorkItem childWi = linkedWI.getLinkedItem();
                        addDirectChildUnderParentsForOneWi(parentsForOneWi, childWi, doNotAddNodesForItems, addedNodes);
                    }
                }
            } catch (UnresolvableObjectException e) {
            } catch (PermissionDeniedException e) {
            }
            parentWi.forget();
        }
    }

    /**
     * Module items are skipped. Otherwise the child is registered in addedNodes even if no node is
     * created; an empty list there is skipped in the next round.
     */
    private void addDirectChildUnderParentsForOneWi(@NotNull List<TreeNode> parents, @NotNull IWorkItem childWi,
            @NotNull Set<IObjectId> doNotAddNodesForItems, @NotNull Map<IObjectId, List<TreeNode>> addedNodes) {
        IObjectId objectIdWithoutRevision = getObjectIdWithoutRevision(childWi);
        if (doNotAddNodesForItems.contains(objectIdWithoutRevision)) {
            return;
        }
        List<TreeNode> addedChildNodes = addedNodes.get(objectIdWithoutRevision);
        if (addedChildNodes == null) {
            addedChildNodes = new ArrayList<TreeNode>();
            addedNodes.put(objectIdWithoutRevision, addedChildNodes);
        }

        for (TreeNode parent : parents) {
            // Parents for which isSomeOfParentsForObject(childWi) holds get no node, so a child
            // can end up under some copies of its parent and not under others.
            if (parent.isSomeOfParentsForObject(childWi)) {
                continue;
            }
            TreeNode node = new TreeNode(childWi, false);
            parent.addChild(node);
            addedChildNodes.add(node);
        }
    }

    /**
     * One search finds every item linking to any parent in the map. Each hit's accepted outgoing
     * links are then matched against the map, so the child is attached under every parent it links
     * to.
     */
    private void addBackChildrenUnderParents(
            @NotNull Map<IObjectId, List<TreeNode>> parents,
            @Nullable Set<IObjectId> doNotAddNodesForItems,
            @Nullable Map<IObjectId, List<TreeNode>> addedNodes) {
        Set<IWorkItem> children = queryBackLinkedItems(parents.keySet());
        for (IWorkItem child : children) {
            if (doNotAddNodesForItems != null) {
                IObjectId objectIdWithoutRevision = getObjectIdWithoutRevision(child);
                if (doNotAddNodesForItems.contains(objectIdWithoutRevision)) {
                    continue;
                }
            }
            try {
                Collection<ILinkedWorkItemStruct> linkedWIs = child.getLinkedWorkItemsStructsDirect();
                for (ILinkedWorkItemStruct linkedWI : linkedWIs) {
                    if (isTheRightLink(child, linkedWI)) {
                        IWorkItem parentWi = linkedWI.getLinkedItem();
                        IObjectId objectId = getObjectIdWithoutRevision(parentWi);
                        // A link to an item outside this frontier gives null here, which
                        // addChildUnderParents ignores.
                        addChildUnderParents(parents.get(objectId), child, addedNodes);
                        parentWi.forget();
                    }
                }
            } catch (UnresolvableObjectException e) {
            } catch (PermissionDeniedException e) {
            }
        }
    }

    /**
     * addedNodes may be null; the back construction path passes null and records nothing.
     */
    private void addChildUnderParents(@Nullable List<TreeNode> parentNodes, @NotNull IWorkItem child,
            @Nullable Map<IObjectId, List<TreeNode>> addedNodes) {
        if (parentNodes == null) {
            return;
        }

        List<TreeNode> addedChildNodes = null;
        if (addedNodes != null) {
            addedChildNodes = addedNodes.get(getObjectIdWithoutRevision(child));
            if (addedChildNodes == null) {
                addedChildNodes = new ArrayList<TreeNode>();
                addedNodes.put(getObjectIdWithoutRevision(child), addedChildNodes);
            }
        }

        for (TreeNode parentNode : parentNodes) {
            if (parentNode.isSomeOfParentsForObject(child)) {
                continue;
            }
            TreeNode node = new TreeNode(child, false);
            parentNode.addChild(node);
            if (addedChildNodes != null) {
                addedChildNodes.add(node);
            }
        }
    }

    /**
     * Builds linkedWorkItems:(...) searches in chunks. Each chunk begins with whatever the filter
     * handler appends. The counter i advances by the number of terms an item adds, and a chunk is
     * sent when i is an exact multiple of 1000 as the next item arrives. With one term per item,
     * 2500 items give searches of 1000, 1000 and 500 items.
     */
    @NotNull
    protected Set<IWorkItem> queryBackLinkedItems(@NotNull Set<IObjectId> itemIDs) {
        Set<IWorkItem> result = new HashSet<IWorkItem>();
        if (itemIDs.size() > 0) {
            StringBuilder builder = new StringBuilder(1000);
            int i=0;
            for (IObjectId item : itemIDs) {
                if(i%1000==0){
                    if(i!=0){
                        builder.append(')');
                        Set<IWorkItem> instances = searchInstances(builder.toString(), null);
                        result.addAll(instances);
                        builder=new StringBuilder(1000);
                    }
                    filterAllLevelsHandler.appendQueryPart(builder);
                    builder.append("linkedWorkItems");
                    builder.append(":(");
                }else{
                    builder.append(" OR ");
                }
                i+=appendRoleAndWIqueryPart(builder, item);
            }
            builder.append(')');
            String query = builder.toString();
            Set<IWorkItem> instances = searchInstances(query, null);
            result.addAll(instances);
        }
        return result;
    }

    /**
     * Returns how many terms it wrote. With roles parent and relates and item proj/A1 it writes
     * "parent=proj/A1" OR "relates=proj/A1" and returns 2.
     */
    private int appendRoleAndWIqueryPart(@NotNull StringBuilder builder, @NotNull IObjectId item) {
        // With no roles given, one plain id term matches a link of any role.
        if (query.roleIds == null || query.roleIds.size() == 0) {
            builder.append('\"');
            appendLinkedWIQueryPart(builder, item);
            builder.append('\"');
            return 1;
        } else {
            boolean first = true;
            for (String roleId: query.roleIds) {
                if (first) {
                    first = false;
                } else {
                    builder.append(" OR ");
                }
                builder.append('\"');
                builder.append(roleId);
                builder.append('=');
                appendLinkedWIQueryPart(builder, item);
                builder.append('\"');
            }
            return query.roleIds.size();
        }
    }

    private void appendLinkedWIQueryPart(@NotNull StringBuilder builder, @NotNull IObjectId itemID) {
        builder.append(itemID.getContextId().getContextName());
        builder.append('/');
        builder.append(itemID.getLocalId().getObjectName());
    }

    /**
     * Removes a root whose item has a node under a different root. Removal is immediate, so when
     * two roots contain each other, only the one met first is removed.
     */
    private void removeRootsWhichAreInSomeSubTree() {
        for (Iterator<TreeNode> iterator = trees.iterator(); iterator.hasNext();) {
            TreeNode root = iterator.next();
            if (containsNodeForObjectWithDifferentRoot(root.getObject(), root, trees)) {
                iterator.remove();
            }
        }
    }

    /**
     * A root whose item was already expanded inside an earlier root's subtree is dropped before
     * its own expansion. The set is discarded afterwards.
     */
    private void constructDirect() {
        directProcessedObjects = new HashSet<IObjectId>();
        for (Iterator<TreeNode> iterator = trees.iterator(); iterator.hasNext();) {
            TreeNode node = iterator.next();
            if (directProcessedObjects.contains(getObjectIdWithoutRevision(node.getObject()))) {
                iterator.remove();
            } else {
                constructSubTreeDirect(node, 0);
            }
        }
        directProcessedObjects = null;
    }

    /**
     * Depth-first expansion. A node at query.depth is recorded as processed but not expanded; with
     * depth 1, only the root's direct links are added.
     */
    private void constructSubTreeDirect(TreeNode node, int depth) {
        IWorkItem wi = (IWorkItem) node.getObject();
        directProcessedObjects.add(getObjectIdWithoutRevision(wi));
        if (depth < query.depth) {
            try {
                Collection<ILinkedWorkItemStruct> linkedWIs = wi.getLinkedWorkItemsStructsDirect();
                for (ILinkedWorkItemStruct linkedWI : linkedWIs) {
                    if (isTheRightLink(wi, linkedWI)) {
                        // directProcessedObjects does not stop recursion, so the same item can be
                        // expanded in several branches; the set only serves root pruning.
                        if (!node.isSomeOfParentsForObject(linkedWI.getLinkedItem())) {
                            TreeNode newChild = new TreeNode(linkedWI.getLinkedItem(), false);
                            node.addChild(newChild);
                            constructSubTreeDirect(newChild, depth + 1);
                        }
                    }
                }
            } catch (UnresolvableObjectException e) {
            } catch (PermissionDeniedException e) {
            }
        }
        wi.forget();
    }

    @NotNull
    public Set<IWorkItem> queryRootWorkItems() {
        return queryRootWorkItems(-1);
    }

    @NotNull
    public Set<IWorkItem> queryRootWorkItems(int resultLimit) {
        return searchInstances(getRootWIQuery(), query.sorting, resultLimit);
    }

    /**
     * Combines the user query, type and scope. "NOT status:closed" with type task and scope
     * project:X becomes "((*:* AND NOT status:closed) AND type:task) AND (project:X)". With none
     * of them set, the result is an empty string.
     */
    @NotNull
    private String getRootWIQuery() {
        String wiQuery = query.query;
        if (wiQuery == null || wiQuery.trim().isEmpty()) {
            wiQuery = "";
        }
        // Prefixes a match-all term so a query that begins with NOT has a positive clause to
        // subtract from.
        if (wiQuery.trim().startsWith("NOT ")) {
            wiQuery = "*:* AND " + wiQuery;
        }
        if (query.typeId != null) {
            if (!wiQuery.isEmpty()) {
                wiQuery = ('(') + wiQuery + ") AND ";
            }
            wiQuery += "type:" + query.typeId;
        }
        if (query.scopeQuery != null && !query.scopeQuery.trim().isEmpty()) {
            if (!wiQuery.isEmpty()) {
                wiQuery = ('(') + wiQuery + ") AND ";
            }
            wiQuery += ('(') + query.scopeQuery + ')';
        }
        return wiQuery;
    }

    /**
     * Rejects null links, links with no target, self-links with the same revisionless id, targets
     * the all-levels filter refuses, and, when roleIds is non-null, links whose role is missing or
     * not listed. Lookup failures also count as rejection.
     */
    private boolean isTheRightLink(@NotNull IWorkItem wi, @Nullable ILinkedWorkItemStruct link) {
        if (link == null || link.getLinkedItem() == null || equalWIsWithoutRevision(link.getLinkedItem(), wi)) {
            return false;
        }

        try {
            if (!filterAllLevelsHandler.checkChildWorkItem(link.getLinkedItem())) {
                return false;
            }

            ILinkRoleOpt linkRole = link.getLinkRole();
            if (query.roleIds != null && (linkRole == null || !query.roleIds.contains(linkRole.getId()))) {
                return false;
            }
            return true;
        } catch (UnresolvableObjectException e) {
            return false;
        } catch (PermissionDeniedException e) {
            return false;
        }
    }

    private boolean equalWIsWithoutRevision(@NotNull IWorkItem wi1, @NotNull IWorkItem wi2) {
        return getObjectIdWithoutRevision(wi1).equals(getObjectIdWithoutRevision(wi2));
    }

    /**
     * Searches all levels recursively and compares roots by identity. It is true when some node
     * for the object sits in a tree other than root's.
     */
    private boolean containsNodeForObjectWithDifferentRoot(IPObject object, TreeNode root, List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if ((node.getRoot() != root && node.isForObject(object))
                    || containsNodeForObjectWithDifferentRoot(object, root, node.getChildren())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the visitor on each tree in trees order. How far it descends depends on TreeNode.accept
     * and on the visitor's return value.
     */
    private void visit(TreeNode.IVisitor visitor) {
        for (TreeNode node : trees) {
            node.accept(visitor);
        }
    }

    /**
     * Expands one node on demand. Children whose linked item is in parentIds are left out, the
     * work items come back in query.sorting order, and in back mode the parent's revisions follow
     * them. A parent that is not a work item gives an empty list.
     */
    @NotNull
    public List<IPObject> getDynamicChildren(@NotNull IObjectId parent, @NotNull Set<IObjectId> parentIds) {
        List<IPObject> result = new ArrayList<IPObject>();
        // Stripping revisions lets the revisionless ids of link targets be compared with the given
        // ids.
        parentIds = removeRevisions(parentIds);
        IPObject parentInstance = dataService.getInstance(parent);
        if (parentInstance instanceof IWorkItem) {
            IWorkItem parentWI = (IWorkItem) parentInstance;
            List<IWorkItem> wis;
            if (query.direct) {
                wis = getDynamicChildrenDirect(parentWI, parentIds);
            } else {
                wis = getDynamicChildrenBack(parentWI, parentIds);
            }
            result.addAll(sortWorkItems(wis));

            if (query.revisions && !query.direct) {
                result.addAll(parentWI.getLinkedRevisions());
            }
        }
        return result;
    }

    /**
     * Searches for items that link to the parent and adds an item once for each accepted outgoing
     * link whose target is not in parentUris. Repeats are merged later by the search in
     * sortWorkItems.
     */
    private List<IWorkItem> getDynamicChildrenBack(IPObject parent, Set<IObjectId> parentUris) {
        List<IWorkItem> result = new ArrayList<IWorkItem>();
        Set<IObjectId> set = new HashSet<IObjectId>();
        set.add(parent.getObjectId());
        Set<IWorkItem> backLinkedItems = queryBackLinkedItems(set);
        for (IWorkItem wi : backLinkedItems) {
            try {
                Collection<ILinkedWorkItemStruct> linkedWIs = wi.getLinkedWorkItemsStructsDirect();
                for (ILinkedWorkItemStruct linkedWI : linkedWIs) {
                    if (isTheRightLink(wi, linkedWI)) {
                        if (!parentUris.contains(getObjectIdWithoutRevision(linkedWI.getLinkedItem()))) {
                            result.add(wi);
                        }
                    }
                }
            } catch (UnresolvableObjectException e) {
            } catch (PermissionDeniedException e) {
            }
        }
        return result;
    }

    /**
     * Returns the targets of the parent's accepted links, leaving out any already in parentUris. A
     * failed lookup returns the targets collected so far.
     */
    private List<IWorkItem> getDynamicChildrenDirect(IPObject parent, Set<IObjectId> parentUris) {
        List<IWorkItem> result = new ArrayList<IWorkItem>();
        IWorkItem wi = (IWorkItem) parent;
        try {
            Collection<ILinkedWorkItemStruct> linkedWIs = wi.getLinkedWorkItemsStructsDirect();
            for (ILinkedWorkItemStruct linkedWI : linkedWIs) {
                if (isTheRightLink(wi, linkedWI)) {
                    if (!parentUris.contains(getObjectIdWithoutRevision(linkedWI.getLinkedItem()))) {
                        result.add(linkedWI.getLinkedItem());
                    }

                }
            }
        } catch (UnresolvableObjectException e) {
        } catch (PermissionDeniedException e) {
        }
        return result;
    }

    @NotNull
    private IObjectId getObjectIdWithoutRevision(@NotNull IPObject object) {
        return object.getObjectId().removeRevision();
    }

    /**
     * A LinkedHashSet keeps the input order and merges objects that differ only by revision.
     */
    @NotNull
    private Set<IObjectId> getObjectIdsWithoutRevision(@NotNull Set<? extends IPObject> objects) {
        Set<IObjectId> result = new LinkedHashSet<IObjectId>();
        for (IPObject object: objects) {
            result.add(getObjectIdWithoutRevision(object));
        }
        return result;
    }

    @NotNull
    private Set<IObjectId> removeRevisions(@NotNull Set<IObjectId> objectIds) {
        Set<IObjectId> result = new LinkedHashSet<IObjectId>();
        for (IObjectId objectId: objectIds) {
            result.add(objectId.removeRevision());
        }
        return result;
    }

}
