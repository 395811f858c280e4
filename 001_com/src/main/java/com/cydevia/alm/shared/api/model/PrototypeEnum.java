/*
 * Lists the kinds of model object the API tells apart and lets callers branch on a kind without a
 * switch. Each constant overrides both select methods to call the one matching method of a
 * singular or plural selector, so the caller supplies one implementation that returns a value per
 * kind. Adding a constant therefore means adding a method to both selector interfaces and
 * overriding both select methods here. The constants also give a localized label, looked up by a
 * key built from oldApiPrototype, and a renderer holding the shared context and the constant.
 */
package com.cydevia.alm.shared.api.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.internal.PrototypeEnumRenderer;
import com.cydevia.alm.shared.api.utils.SharedLocalization;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both GWT's IsSerializable and java.io.Serializable so a constant can travel over GWT
 * RPC as well as through standard Java serialization.
 */
public enum PrototypeEnum implements IsSerializable, Serializable {

    WorkItem {
        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.workItem();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.workItems();
        }
    },

    Document {
        @Nullable
        @Override
        public String oldApiPrototype() {
            return "Module";
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.document();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.documents();
        }
    },

    RichPage {
        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.richPage();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.richPages();
        }
    },

    WikiPage {
        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.wikiPage();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.wikiPages();
        }
    },

    Plan {
        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.plan();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.plans();
        }
    },

    TestRun {
        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.testRun();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.testRuns();
        }
    },

    Project {
        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.project();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.projects();
        }
    },

    User {
        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.user();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.users();
        }
    },

    TimePoint {
        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.timePoint();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.timePoints();
        }
    },

    Category {
        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelector<T> selector) {
            return selector.category();
        }

        @Override
        @NotNull
        public <T> T select(@NotNull PrototypeSelectorPlural<T> selector) {
            return selector.categories();
        }
    };

    /**
     * Double dispatch: each constant calls exactly one selector method and returns its result, so
     * Plan.select(s) returns s.plan() and a selector never needs to test which constant it was
     * given.
     */
    @NotNull
    public abstract <T> T select(@NotNull PrototypeSelector<T> selector);

    /**
     * Same dispatch as the singular overload but to the plural method; Category, for example,
     * returns selector.categories().
     */
    @NotNull
    public abstract <T> T select(@NotNull PrototypeSelectorPlural<T> selector);

    @NotNull
    public String label(@NotNull SharedLocalization localization) {
        // The key is "field." plus the older API name plus "._proto.label", so TestRun looks up
        // field.TestRun._proto.label.
        return localization.getString("field." + oldApiPrototype() + "._proto.label");
    }

    @NotNull
    public Renderer render(@NotNull SharedContext context) {
        // A new renderer is created on every call, holding the given context and this constant.
        return new PrototypeEnumRenderer(context, this);
    }

    @Nullable
    public String oldApiPrototype() {
        // Defaults to the constant's name; among the constants above, only Document overrides it.
        return this.name();
    }

}
