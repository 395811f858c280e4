/*
 * Lists the kinds of link that LinkParser can produce and acts as their factory: each constant's
 * createInstance returns a new link object of the matching class for the given transaction and
 * current project. LinkParser builds its candidate set from values(), one instance per constant,
 * and a link class's type() returns its own constant. The string id equals the constant name and
 * is what byType matches.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum LinkTypeEnum {    
    
    workItem("workItem") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new WorkItemLink(transaction, currentProjectId);
        }
    }, 
    
    document("document") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new DocumentLink(transaction, currentProjectId);
        }
    }, 
    
    richPage("richPage") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new RichPageLink(transaction, currentProjectId);
        }
    }, 
    
    wikiPage("wikiPage") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new WikiPageLink(transaction, currentProjectId);
        }
    }, 
    
    testRun("testRun") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new TestRunLink(transaction, currentProjectId);
        }
    }, 
    
    plan("plan") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new PlanLink(transaction, currentProjectId);
        }
    }, 

    build("build") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new BuildLink(transaction, currentProjectId);
        }
    }, 
    
    revision("revision") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new RevisionLink(transaction, currentProjectId);
        }
    },
    
    /**
     * Its link class only accepts paths of the form project/<id>/home.
     */
    project("project") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new ProjectLink(transaction, currentProjectId);
        }
    }, 
    
    /**
     * Its link class accepts every URL, so it claims any link the parser offers to it before a
     * more specific type.
     */
    cydevia("cydevia") {
        @Override
        @NotNull
        public SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
            return new CydeviaLink(transaction, currentProjectId);
        }
    };
    
    /**
     * Stored id; for every constant it is identical to the constant's name.
     */
    @NotNull
    private final String id;
    
    private LinkTypeEnum(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public String id() {
        return id;
    }

    /**
     * Linear scan with an exact, case-sensitive equals: byType("wikiPage") gives wikiPage, while
     * "wikipage" or an unknown id gives null.
     */
    @Nullable
    public static LinkTypeEnum byType(@NotNull String type) {
        for(LinkTypeEnum typeEnum : LinkTypeEnum.values()) {
            if (typeEnum.id().equals(type)) {
                return typeEnum;
            }
        }
        return null;
    }

    /**
     * Every constant implements this by creating a new object, so two calls never return the same
     * instance.
     */
    @NotNull
    public abstract SmartHyperlink createInstance(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId);
    
}
