/*
 * Edits a module page held as HTML in a StringBuilder by cutting out, rewriting and re-inserting
 * the markup of work-item macros. removeItem runs ModulePageParser with a handler that deletes the
 * first work-item or heading element matching a work item and returns its markup with its start
 * offset. The update and overwrite methods rewrite that snippet with regular expressions and
 * insert it back at the same offset. addWorkItem takes out or builds a snippet, then walks the
 * page again to place it under a parent at a child index. Elements are matched to work items
 * through isStateForWorkItem.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser.IHandler;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser.State;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModulePageModifier {
    
    /**
     * Parameters are appended in a fixed order: id, then external and project (the latter only for
     * external items with a non-empty project), then layout and level (each only when positive).
     * For example id A-1, external, project P, layout 0 and level 2 give
     * params=id=A-1|external=true|project=P|level=2, with A-1 as the element text.
     */
    public static String createWorkItemPart(String workItemId, boolean isWorkItemExternal, String projectId, int layout, int level) {
        StringBuilder workItemPart = new StringBuilder("<div id=\"cydevia_wiki macro name=module-workitem;params=id=");
        workItemPart.append(workItemId);
        if (isWorkItemExternal) {
            workItemPart.append("|external=true");
            if (projectId != null && !projectId.isEmpty()) {
                workItemPart.append("|project=");
                workItemPart.append(projectId);
            }
        }
        if (layout > 0) {
            workItemPart.append("|layout=");
            workItemPart.append(layout);
        }
        if (level > 0) {
            workItemPart.append("|level=");
            workItemPart.append(level);
        }
        workItemPart.append("\">");
        workItemPart.append(workItemId);
        workItemPart.append("</div>");
        return workItemPart.toString();
    }

    /**
     * Places wi in html as child number index of parent, or among top-level elements when parent
     * is null. When notMovedFlag is false, the existing snippet for wi is removed first and
     * reused, so a move keeps its parameters; otherwise a fresh h1 or div is built. The page is
     * changed in place, so offsets the parser reports afterwards refer to the page after that
     * removal.
     */
    public static void addWorkItem(final IModule module, final StringBuilder html, int layout, final IWorkItem parent, 
            final int index, final IWorkItem wi, boolean notMovedFlag, final boolean heading, boolean external) {
        String snippet = null;
        if (!notMovedFlag) {
            SnippetWithPosition itemToMove = removeItem(html, wi, module);
            if (itemToMove != null) {
                snippet = itemToMove.getSnippet();
            }
        }
        final String revision = wi.getRevision();
        if (snippet == null) {
            String wiId = wi.getId();
            if (heading) {
                snippet = "<h1 id=\"cydevia_wiki macro name=module-workitem;params=id=" + wiId + "\">" + wiId + "</h1>";
            } else {
                // A new div carries layout only when non-zero, revision only when the item has
                // one, and project only when the item's project differs from the module's.
                String ext = external ? "|external=true" : ""; 
                String rev = revision != null ? ("|revision=" + revision) : "";
                String lay = layout == 0 ? "" :  "|layout=" + layout;
                String project = ObjectUtils.equalsWithNull(module.getProjectId(), wi.getProjectId()) ? "" :  "|project=" + wi.getProjectId();
                snippet = "<div id=\"cydevia_wiki macro name=module-workitem;params=id=" + wiId + lay + ext + rev + project + "\">" + wiId + "</div>";
            }
        }
        final String snippetText = snippet;
        // Tracks whether the parent was seen (true from the start when there is none), the level
        // of the parent's children and how many of them were passed. It also tracks heading
        // numbers, so a heading lands one number below the heading that preceded the parent.
        IHandler handler = new IHandler() {
            private boolean found = parent == null;
            private int insertLevel = 0;
            private int insertIndex = 0;
            // Level of the last heading met before the parent; with -1 the level passed to
            // insertWorkItemSnippet equals insertLevel, otherwise it is insertLevel minus
            // headingLevel minus 1, e.g. parent at 2 and heading at 1 give 3 - 1 - 1 = 1.
            private int headingLevel = -1;
            private int lastHeadingNumber = 0;
            private int parentHeadingNumber = 0;
            
            @Override
            public boolean workItem(State state) {
                return handle(state);
            }

            public boolean handle(State state) {
                // Finding the parent makes the child level one deeper than the parent; with index
                // 0 the snippet goes right after the parent's element, at state.end.
                if (!found && isStateForWorkItem(state, parent, module)) {
                    insertLevel = state.level + 1;
                    insertIndex = 0;
                    found = true;
                    parentHeadingNumber = lastHeadingNumber;
                    if (insertIndex == index) {
                        if (heading) {
                            insertHeadingSnippet(html, state.end, snippetText, parentHeadingNumber + 1);
                        } else {
                            insertWorkItemSnippet(html, state.end, snippetText, insertLevel - headingLevel - 1, revision);
                        }
                        return false;
                    } 
                } else if (found && (state.level < insertLevel || !heading && parent != null && parentHeadingNumber < lastHeadingNumber)) {
                    if (heading) {
                        insertHeadingSnippet(html, state.start, snippetText, parentHeadingNumber + 1);
                    } else {
                        insertWorkItemSnippet(html, state.start, snippetText, insertLevel - headingLevel - 1, revision);
                    }
                    return false;
                } else if (found && state.level == insertLevel) {
                    if (insertIndex == index) {
                        if (heading) {
                            insertHeadingSnippet(html, state.start, snippetText, parentHeadingNumber + 1);
                        } else {
                            insertWorkItemSnippet(html, state.start, snippetText, insertLevel - headingLevel - 1, revision);
                        }
                        return false;
                    } 
                    insertIndex++;
                }
                return true;
            }

            @Override
            public boolean levelUp(int pos, int level) {
                if (found && level < insertLevel) {
                    if (heading) {
                        insertHeadingSnippet(html, pos, snippetText, parentHeadingNumber + 1);
                    } else {
                        insertWorkItemSnippet(html, pos, snippetText, insertLevel - headingLevel - 1, revision);
                    }
                    return false;
                } 
                return true;
            }
            
            @Override
            public boolean levelDown(int pos, int level) {
                return true;
            }

            @Override
            public boolean heading(State state) {
                lastHeadingNumber = state.headingNumber;
                if (!found) {
                    headingLevel = state.level;
                }
                return handle(state);
            }
        };
        // Every insert branch returns false; the snippet enters the page only through one of them.
        ModulePageParser.getInstance().parsePage(handler, html, false);
    }

    /**
     * Re-inserts the item's snippet at its old offset with the revision replaced, added, or
     * stripped when null. The current level parameter is read first and passed back unchanged (0
     * when absent). No change when the item is not on the page.
     */
    public static void updateWorkItemRevision(@NotNull final IModule module, @NotNull final StringBuilder html, @NotNull final IWorkItem wi, @Nullable String revision) {
        SnippetWithPosition wiSnippetWithPosition = removeItem(html, wi, module);
        if (wiSnippetWithPosition != null) {
            int localLevel = getLevelFromExternalWorkItem(wiSnippetWithPosition.getSnippet());
            insertWorkItemSnippet(html, wiSnippetWithPosition.getPosition(), wiSnippetWithPosition.getSnippet(), localLevel, revision);
        }
    }
    /**
     * Same remove-and-reinsert pattern, but rewriting only the layout parameter.
     */
    public static void updateWorkItemLayout(@NotNull final IModule module, @NotNull final StringBuilder html, @NotNull final IWorkItem wi, int layout) {
        SnippetWithPosition wiSnippetWithPosition = removeItem(html, wi, module);
        if (wiSnippetWithPosition != null) {
            insertWorkItemSnippet(html, wiSnippetWithPosition.getPosition(), wiSnippetWithPosition.getSnippet(), layout);
        }
    }
    
    /**
     * The old item's snippet is put back in place with the external flag dropped and the old id
     * swapped for the new one; no change when the old item is not found.
     */
    public static void overwriteWorkItem(@NotNull final IModule module, @NotNull final StringBuilder html, @NotNull final IWorkItem oldWI, @NotNull final IWorkItem newWI) {
        SnippetWithPosition wiSnippetWithPosition = removeItem(html, oldWI, module);
        if (wiSnippetWithPosition != null) {
            String oldWIId = oldWI.getId();
            String newWIId = newWI.getId();
            overwriteExternalWorkItem(html, wiSnippetWithPosition.getPosition(), wiSnippetWithPosition.getSnippet(), oldWIId, newWIId);
        }    
    }
    
    /**
     * External elements match on both id and project, falling back to the module's project when
     * the element names none; other elements match on id alone.
     */
    public static boolean isStateForWorkItem(final State state, final IWorkItem wi, final IModule module) {
        if (state.isExternal) {
            String moduleProjectId = module.getProjectId();
            String projectId = state.projectId != null ? state.projectId : moduleProjectId;
            if (ObjectUtils.equalsWithNull(wi.getProjectId(), projectId) && 
                    ObjectUtils.equalsWithNull(wi.getId(), state.id)) {
                return true;
            }
            return false;
        }
        return ObjectUtils.equalsWithNull(wi.getId(), state.id);
    }

    /**
     * Level 0 removes the first level parameter. Otherwise an existing one is replaced, or a new
     * one is put right after the id value, before the next | or closing quote. E.g.
     * params=id=A-1"> with level 2 becomes params=id=A-1|level=2">.
     */
    static void insertWorkItemSnippet(final StringBuilder html, int pos, String snippet, int localLevel, @Nullable String revision) {
        if (localLevel == 0) {
            snippet = snippet.replaceFirst("\\|level=\\d+", "");
        } else {
            if (snippet.matches(".*\\|level=\\d+.*")) {
                snippet = snippet.replaceFirst("\\|level=\\d+", "|level=" + localLevel);
            } else {
                snippet = snippet.replaceFirst("(=id=[^|\"]*?)([|\"])", "$1|level=" + localLevel + "$2");
            }
        }
        // With a null revision a numeric revision parameter is stripped. Otherwise an existing one
        // is replaced, or a new one follows |external=true, so only snippets carrying that flag
        // gain a revision.
        if (revision == null) {
            String replacedSnip = snippet.replaceFirst("\\|revision=\\d+", "");
            html.insert(pos, replacedSnip);
        } else {
            if (snippet.contains("|revision")) {
                snippet = snippet.replaceFirst("\\|revision=(\\d+)", "|revision=" + revision);
            } else {
                snippet = snippet.replaceFirst("\\|external=true", "|external=true|revision=" + revision);
            }
            html.insert(pos, snippet);
        }
    }

    /**
     * Replaces a numeric layout or inserts one after the id as in the level case; unlike the other
     * overload it writes the value even when it is 0.
     */
    static void insertWorkItemSnippet(final StringBuilder html, int pos, String snippet, int layout) {
        if (snippet.contains("|layout")) {
            snippet = snippet.replaceFirst("\\|layout=(\\d+)", "|layout=" + layout);
        } else {
            snippet = snippet.replaceFirst("(=id=[^|\"]*?)([|\"])", "$1|layout=" + layout + "$2");
        }
        html.insert(pos, snippet);
    }
    
    /**
     * Returns the first level parameter as a number, 0 when none is present; e.g. |level=3 yields
     * 3.
     */
    private static int getLevelFromExternalWorkItem(String snippet) {
        Matcher m = Pattern.compile("\\|level=(\\d+)").matcher(snippet);
        int level = 0;
        if (m.find()) {
            level = Integer.parseInt(m.group(1));
        }
        return level;
    }
    
    /**
     * String.replace swaps every occurrence of the old id, including the element text, not only
     * the first.
     */
    private static void overwriteExternalWorkItem(@NotNull final StringBuilder html, int pos, @NotNull String snippet, @NotNull String oldWIId, @NotNull String newWIId) {
        if (snippet.contains("|external=true")) {
            snippet = snippet.replace("|external=true", "");
        }
        snippet = snippet.replace(oldWIId, newWIId);
        html.insert(pos, snippet);        
    }

    /**
     * Retags the first opening and closing h tags to match the number. Above 6 it uses a div with
     * a heading-N class, e.g. 8 turns <h1 id=... into <div class="heading-8" id=...; only one
     * digit after h is matched.
     */
    static void insertHeadingSnippet(final StringBuilder html, int pos, String snippet, int headingNumber) {
        String tag = "h" + headingNumber;
        if (headingNumber > 6) {
            tag = "div";
        }
        snippet = snippet.replaceFirst("<[hH]\\d", "<" + tag + (headingNumber > 6 ? (" class=\"heading-" + headingNumber + "\"") : ""));
        snippet = snippet.replaceFirst("</[hH]\\d", "</" + tag);
        html.insert(pos, snippet);
    }

    /**
     * Works on rich text by converting it to HTML, removing the item, and wrapping the result in a
     * Text of the original type; the removed snippet is discarded.
     */
    public static Text removeItem(Text content, final IWorkItem item, final IModule module) {
        StringBuilder html = new StringBuilder(content.convertToHTML().getContent());
        removeItem(html, item, module);
        return new Text(content.getType(), html.toString());
    }

    /**
     * Deletes the first work-item or heading element matching wi and returns its markup and former
     * start offset, the point where a re-insert restores it; returns null when nothing matches.
     * The one-element array carries the result out of the anonymous handler.
     */
    @Nullable
    public static SnippetWithPosition removeItem(@NotNull final StringBuilder html, @NotNull final IWorkItem wi, @NotNull final IModule module) {
        final SnippetWithPosition[] snippetWithPosition = new SnippetWithPosition[1];
        IHandler handler = new IHandler() {
            private boolean handle(State state) {
                if (isStateForWorkItem(state, wi, module)) {
                    snippetWithPosition[0] = new SnippetWithPosition(html.substring(state.start, state.end), state.start);
                    html.delete(state.start, state.end);
                    return false;
                }
                return true;
            }
            
            @Override
            public boolean workItem(State state) {
                return handle(state);
            }
            
            @Override
            public boolean levelUp(int pos, int level) {
                return true;
            }
            
            @Override
            public boolean levelDown(int pos, int level) {
                return true;
            }

            @Override
            public boolean heading(State state) {
                return handle(state);
            }
        };
        ModulePageParser.getInstance().parsePage(handler, html, false);
        return snippetWithPosition[0];
    }
    
    /**
     * Removed markup paired with the offset where it began in the page.
     */
    public static class SnippetWithPosition {
        private String snippet;
        private int position;
        
        public SnippetWithPosition(String snippet, int position) {
            this.snippet = snippet;
            this.position = position;
        }

        @Override
        public String toString() {
            return "snippet: +" + snippet + " " + "position " + position;
        }

        public String getSnippet() {
            return this.snippet;
        }
        
        public int getPosition() {
            return this.position;
        }        
    }
    
}
