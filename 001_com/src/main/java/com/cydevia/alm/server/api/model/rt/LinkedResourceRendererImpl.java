/*
 * Renders one linked resource as HTML, using the value of its element field as the label. When
 * links are enabled, the label becomes a repository link built by LinkedResourcesLinkUtils for the
 * given project. Otherwise it is decorated text with a tooltip naming the repository and the file
 * path.
 */
package com.cydevia.alm.server.api.model.rt;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.rt.LinkedResource;
import com.cydevia.alm.shared.api.model.rt.LinkedResourceFields;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LinkedResourceRendererImpl
                extends
                EmptyRenderer<LinkedResourceRendererImpl> {
    
    @NotNull
    private final LinkedResource link;
    @NotNull
    private final String projectId;
    
    public LinkedResourceRendererImpl(@NotNull SharedContext context, @NotNull String projectId, @NotNull LinkedResource link) {
        super(context);
        this.link = link;
        this.projectId = projectId;
    }
    
    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        LinkedResourceFields fields = link.fields();
        String label = fields.element().get();
        // withLinks is inherited from EmptyRenderer, and it alone decides between a clickable link
        // and a label with a tooltip.
        if (withLinks) {
            LinkedResourcesLinkUtils.renderRepositoryLink(builder, label, fields, projectId);
        } else {
            // For example, repository id "docs", location "src" and file name "A.java" give the
            // tooltip "docs: src/A.java".
            String tooltip = getRepositoryRelatedPart() + LinkedResourcesLinkUtils.getLinkToFile(fields);
            builder.decoratedLabel().tooltip(tooltip).append().text(label);
        }
    }
    
    @NotNull
    private String getRepositoryRelatedPart() {
        String repo = link.fields().repositoryId().getIfCan();
        // StringUtils.isEmpty treats null and "" alike, so a missing repository id adds no prefix
        // and the tooltip never starts with a bare ": ".
        return !StringUtils.isEmpty(repo) ? repo + ": " : "";
    }
    
}
