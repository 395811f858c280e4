// Stand-in for the host's resource traceability configuration of a project: categories of external repositories.
package com.cydevia.platform.repository.external.internal.rt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtCydeviaConfiguration {

    /** An external repository of a category. */
    public static class RepositoryConfiguration {

        private final String id;

        public RepositoryConfiguration(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** A named group of external repositories. */
    public static class Category {

        private final String id;
        private final String name;
        private final List<RepositoryConfiguration> repositories = new ArrayList<RepositoryConfiguration>();

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<RepositoryConfiguration> getRepositories() {
            return Collections.unmodifiableList(repositories);
        }

        public void addRepository(RepositoryConfiguration repository) {
            repositories.add(repository);
        }
    }

    private final List<Category> categories = new ArrayList<Category>();

    public List<Category> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    public void addCategory(Category category) {
        categories.add(category);
    }
}
