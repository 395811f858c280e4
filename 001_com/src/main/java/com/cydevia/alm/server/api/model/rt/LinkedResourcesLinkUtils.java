/*
 * Builds and writes repository links and revision links for linked resources. The content-builder
 * overload of renderRepositoryLink looks up the external repository registry and asks
 * getRepositoryLink for a URL. It then writes the label into a span, turning it into an anchor
 * only when a URL was found. getRepositoryLink resolves the repository in the project's context,
 * derives an extended location from the file path, line position and branch, and asks the
 * repository for a view URL. The revision helpers build a portal link to a work item revision and
 * render it as an anchor.
 */
package com.cydevia.alm.server.api.model.rt;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.rt.LinkedResourceFields;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.service.repository.LocationChangeMetaData;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.repository.external.IExternalRtRepository;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ExtendedLocation;
import com.cydevia.subterra.base.location.IExtendedLocation;
import com.cydevia.subterra.base.location.Location;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkedResourcesLinkUtils {
    
    @NotNull
    private static final Logger log = Logger.getLogger(LinkedResourcesLinkUtils.class);
    
    @NotNull
    private static final String POSITION_DEFAULT = "1";
    
    public static void renderRepositoryLink(@NotNull HtmlContentBuilder builder, @NotNull String label, @NotNull LinkedResourceFields fields, @NotNull String projectId) {
        IExternalRepositoryProviderRegistry repositoryProvider = null;
        // Outside an initialized platform the registry stays null, so getRepositoryLink returns
        // null and the label is written as plain text inside the span.
        if (PlatformContext.isInitialized()) {
            repositoryProvider = (IExternalRepositoryProviderRegistry) PlatformContext.getPlatform().lookupService(IExternalRepositoryProviderRegistry.class);
        }
        renderRepositoryLink(builder.tag().span(), label, getRepositoryLink(fields, projectId, repositoryProvider));
    }
    
    public static void renderRepositoryLink(@NotNull HtmlTagBuilder builder, @NotNull String label, @Nullable HtmlLink link) {
        if (link != null) {
            // The builder is reassigned so that the label text lands inside the new anchor.
            // Without a link, the text goes straight into the span.
            builder = builder.append().tag().a();
            builder.attributes().target("_blank");
            builder.attributes().href(link);
        }
        builder.append().text(label);
    }
    
    @Nullable
    public static HtmlLink getRepositoryLink(@NotNull LinkedResourceFields fields, @NotNull String projectId, @Nullable IExternalRepositoryProviderRegistry repositoryProvider) {
        if (repositoryProvider == null) {
            return null;
        }
        // The cluster is fixed to "default", so the repository is looked up only within that
        // cluster's context for this project.
        IContextId contextId = ContextId.getContextIdFromClusterAndContext("default", projectId);
        String repositoryName = notNull(fields.repositoryId());
        IExternalRepositoryProvider.IExternalRepository repo = repositoryProvider.getRepository(repositoryName, contextId);
        // An unknown repository is logged as a warning and yields no link, so the caller still
        // writes the label, just unlinked.
        if (repo == null) {
            log.warn("Can't find repository with id: " + repositoryName + " in context: " + contextId);
            return null;
        }
        LocationChangeMetaData metaData = new LocationChangeMetaData();
        IExtendedLocation location = getExtendedLocation(fields, repositoryName);
        metaData.setToLoc(location.getLocation());
        // getViewLocationURL is always called first. For repositories that also implement
        // IExternalRtRepository, its result is replaced by a URL built from the full extended
        // location, which includes position and branch.
        String viewLocationURL = repo.getViewLocationURL(metaData);
        if (repo instanceof IExternalRtRepository) {
            viewLocationURL = ((IExternalRtRepository) repo).getViewResourceLocationURL(location);
        }
        return HtmlLinkFactory.fromEncodedUrl(viewLocationURL);
    }
    
    @NotNull
    public static IExtendedLocation getExtendedLocation(@NotNull LinkedResourceFields fields, @NotNull String repositoryName) {
        // The position falls back to "1" when the element position has no line number.
        // ProxyLinkedResourcePositionField reports none whenever the record does not allow its
        // position as a URL parameter.
        String position = fields.elementPosition().getLineNumber();
        if (position == null) {
            position = POSITION_DEFAULT;
        }
        String branch = fields.branch().get();
        // The location combines the repository name with the path from getLinkToFile; for example,
        // repository "docs" with path "src/A.java". The position and branch are attached to it.
        return ExtendedLocation.getExtendedLocation(Location.getLocationWithRepository(repositoryName, getLinkToFile(fields)), position, branch);
    }
    
    @NotNull
    public static String notNull(@NotNull StringField field) {
        return StringUtils.getNotNull(field.getIfCan());
    }
    
    @NotNull
    public static String getLinkToFile(@NotNull LinkedResourceFields fields) {
        // Joins location and file name with a slash: "src/main" and "A.java" give
        // "src/main/A.java", and an empty location with "A.java" gives "/A.java".
        return notNull(fields.location()) + "/" + notNull(fields.fileName());
    }
    
    @NotNull
    public static PortalLink getRevisionLink(@NotNull SharedContext context, @NotNull String projectId, @NotNull String workItemId, @NotNull String revision) {
        return context.createPortalLink().project(projectId).workItem(workItemId).revision(revision);
    }
    
    public static void renderRevisionLink(@NotNull HtmlTagBuilder builder, @NotNull PortalLink revisionLink, @NotNull String revisionText) {
        // The result is an anchor that opens in a new window, with the revision text wrapped in a
        // span inside it.
        HtmlTagBuilder a = builder.append().tag().a();
        a.attributes().href(revisionLink);
        a.attributes().target("_blank");
        HtmlTagBuilder span = a.append().tag().span();
        span.append().text(revisionText);
    }
}
