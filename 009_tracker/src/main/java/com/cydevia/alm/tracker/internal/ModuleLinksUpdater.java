package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.internal.model.ModulePageModifier;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser.IHandler;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser.State;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites work item references in module wiki content so that they point at renumbered items or
 * at a target project.
 */
public class ModuleLinksUpdater {
    
    private final IModule source;
    private final IProject targetProject;
    protected final Map<String, String> oldToNewIds;
    
    // oldToNewIds - Maps old ww ids to new ww ids
    public ModuleLinksUpdater(IModule source, IProject targetProject, Map<String, String> oldToNewIds ) {
        this.source = source;
        this.targetProject = targetProject;
        this.oldToNewIds = oldToNewIds; 
    }
    
    public String updateLinksInWikiContent(String pageContent) {
        final StringBuilder html = new StringBuilder(pageContent);
        // The parser reports headings and work items with offsets into the original content, so
        // edits to the copy are tracked through a running offset.
        ModulePageParser.getInstance().parsePage(new IHandler() {
            
            // When updating link is placed to the text we must move offset 
            private int offset;
            
            @Override
            public boolean heading(State state) {
                handle(html, state);
                return true;
            }

            @Override
            public boolean workItem(State state) {
                handle(html, state);
                return true;
            }
            
            private void handle(StringBuilder html, State state) {
                try {
                    // Positions from the parser refer to the unmodified text; adding offset maps
                    // them into the edited copy.
                    String part = html.substring(state.start + offset, state.end + offset);
                    String result;
                    if (state.isExternal && !state.heading) {
                        result = updateLinkInWikiContentExternal(state, part);
                    } else {
                        result = updateLinkInWikiContent(state, part);
                    }
                    // Identity comparison: the update methods return the same instance when
                    // nothing changed, so unchanged parts skip the splice.
                    if (result != part) {
                        html.delete(state.start + offset, state.end + offset);
                        html.insert(state.start + offset, result);
                        // Example: replacing a 20-character part with a 26-character one adds 6,
                        // shifting every later part right by 6.
                        offset += result.length() - part.length();
                    }
                } catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean levelUp(int pos, int level) {
                return true;
            }

            @Override
            public boolean levelDown(int pos, int level) {
                return true;
            }
        }, pageContent, false);
        return html.toString();
    }

     // We replace work item from old to new
    protected String updateLinkInWikiContent(State state, String part) {
        // An id without a mapping (an item that was not copied) keeps its reference.
        String newId = oldToNewIds.get(state.id);
        if (newId == null) {
            return part;
        }
       return part.replace("id=" + state.id,"id=" + newId);
    }
    
    // Rewrites an external work item reference relative to the target project
    protected String updateLinkInWikiContentExternal(State state, String part) {
        
        // A copy inside the same project needs no external reference rewrite.
        if (source.getProjectId().equals(targetProject.getId())) {
            return part;
        }

        String externalProjectId = null;
        
        // A reference with no project refers to the source project, so the rewritten reference
        // names it explicitly.
        if (state.projectId == null) { 
            externalProjectId = source.getProjectId();
        }
        else if (!state.projectId.equals(targetProject.getId())) {
            return part;
        }
        
        String layoutStr = (String)state.params.get("layout");
        int layout = 0;
        
        // A missing or non-numeric layout falls back to 0.
        if (layoutStr != null) {
            try {
                layout = Integer.parseInt(layoutStr);
            }
            catch (NumberFormatException e) {
                // ignore
            }
        }

        return ModulePageModifier.createWorkItemPart(
                state.id, true, externalProjectId, layout, state.localLevel);
    }
    
    // Older regex-based replacement of work item ids
    public static String updateLinksInWikiContentOld(String pageContent, Map<String, String> oldToNewIds, Set<String> prefixes) {
        StringBuffer newPageContent = new StringBuffer();
        
        StringBuffer prefixMatch = new StringBuffer();
        // Each prefix is wrapped in \Q...\E so that regex characters in it match literally.
        for (String prefix : prefixes) {
            if (prefixMatch.length() != 0) {
                prefixMatch.append("|");
            }
            prefixMatch.append("\\Q");
            prefixMatch.append(prefix);
            prefixMatch.append("\\E");
        }
        
        // The id must be preceded by a character other than a letter or slash and followed by a
        // non-digit, which is left for the next id. As a result, ids at the very start or end of
        // the content are not matched.
        Pattern pattern = Pattern.compile("([^A-Za-z/])((" + prefixMatch.toString() + ")-[\\d]+)(?=\\D)");
        Matcher matcher = pattern.matcher(pageContent);
        
        while (matcher.find()) {
            String id = matcher.group(2);
            String newId = oldToNewIds.get(id);
            // Ids without a mapping are skipped, and appendTail later copies them unchanged.
            if (newId != null) {
                matcher.appendReplacement(newPageContent, "$1" + newId);
            }
        }
        
        matcher.appendTail(newPageContent);
        
        return newPageContent.toString();
    }
}
