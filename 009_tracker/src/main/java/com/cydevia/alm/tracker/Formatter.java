/*
 * Turns field values of persistent objects into plain display strings for export. getValue reads a
 * raw value and, for work items, replaces some keys with computed values: link lists merged from
 * direct, back and external links as the options allow, outline numbers, and comments sorted by
 * hierarchy. format then picks a branch by the value's runtime type and calls itself for lists and
 * for the parts of composite structures. Rich text, comments and test steps go through HTML before
 * ending as plain text. The options and export helper given to the constructor control decimal
 * durations, outline numbers and which derived links are included. Back links are shown from the
 * current item's side by copying each link and swapping its role name with the opposite name.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.exporters.ExportUtils;
import com.cydevia.alm.tracker.internal.model.LinkRoleOpt;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IExternalWorkItemURI;
import com.cydevia.alm.tracker.model.IExternallyLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedRevisionStruct;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.security.PermissionDeniedException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Formatter implements IExportHelper.IFormatter {
    /**
     * Read once when the class loads; titles get an outline-number prefix only when this is true
     * and options.useOutlineNumbers is also set.
     */
    private static final boolean showOutlineNumberBeforeTitle = Boolean.getBoolean("com.cydevia.showOutlineNumberBeforeTitle");

    /**
     * Every Date passed to format uses this pattern, so times show minutes but no seconds.
     */
    private static String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private DateFormat dateFormat;

    private IExportHelper exportHelper;

    private IExportHelper.Options options;

    private IExternalRepositoryProviderRegistry registry;
    private IDataService dataService;

    public Formatter() {
        this(new DefaultExportHelper(), new IExportHelper.Options());
    }

    public Formatter(@NotNull IExportHelper exportHelper, @NotNull IExportHelper.Options options) {
        this.exportHelper = exportHelper;
        this.options = options;
        this.dateFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat(DATE_FORMAT));
        // Both services are looked up once, so the platform must be running when a Formatter is
        // built; the registry names external repositories in revision labels and the data service
        // creates link copies in clone.
        registry = (IExternalRepositoryProviderRegistry) PlatformContext.getPlatform().lookupService(IExternalRepositoryProviderRegistry.class);
        dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    }

    @Override
    @Nullable
    public Object getValue(@NotNull IPObject obj, @NotNull String key) {
        // The stored value is the default result; the branches below replace it only for specific
        // keys.
        Object value = obj.getValue(key);

        if (obj instanceof IWorkItem) {
            IWorkItem workItem = (IWorkItem) obj;

            if ("linkedRevisions".equals(key)) {
                // Copied into a new list so that adding derived links never changes the work
                // item's own collection.
                Collection links = new ArrayList<>(workItem.getLinkedRevisionsDirect());

                if (options.includeRevisionDerivedLinks) {
                    links.addAll(workItem.getLinkedRevisionsDerived());
                }

                value = links;
            } else if ("linkedWorkItems".equals(key)) {
                Collection links = new ArrayList<>(workItem.getLinkedWorkItemsStructsDirect());

                if (options.includeWorkItemBacklinks) {
                    // Back links are turned so their role reads from this item's side, as it does
                    // in the derived-links key below.
                    links.addAll(this.<IWorkItem> turnWorkItemLinks(workItem, workItem.getLinkedWorkItemsStructsBack()));
                }

                // External links are added only when external linking is enabled for the object's
                // context, whatever the options say.
                if (getTrackerService().isExternalLinkingEnabled(obj.getContextId())) {
                    links.addAll(workItem.getExternallyLinkedWorkItemsStructsDirect());
                }

                value = links;
            } else if ("linkedWorkItemsDerived".equals(key)) {
                // Returns only the turned back links, even when options.includeWorkItemBacklinks
                // is off.
                value = this.<IWorkItem> turnWorkItemLinks(workItem, workItem.getLinkedWorkItemsStructsBack());
            } else if ("outlineNumber".equals(key)) {
                value = getOutlineNumber(workItem);

                // An empty outline number falls back to the work item's ID, so this key always
                // shows something for a work item with an ID.
                if (ObjectUtils.emptyString((String) value)) {
                    value = workItem.getId();
                }
            } else if ("title".equals(key) && this.options.useOutlineNumbers && showOutlineNumberBeforeTitle) {
                String outlineNumber = getOutlineNumber(workItem);

                if (outlineNumber != null) {
                    value = outlineNumber + (value != null ? " " + value : "");
                }
            } else if ("comments".equals(key)) {
                value = workItem.getComments(false, ICommentBase.SortBy.Hierarchy);
            }
        }

        if (obj instanceof IRevision) {
            IRevision revision = (IRevision) obj;

            // A revision has no outline, so its name fills that column.
            if ("outlineNumber".equals(key)) {
                value = revision.getName();
            }
        }

        return value;
    }

    @Nullable
    private String getOutlineNumber(@NotNull IWorkItem workItem) {
        // A context module's numbering takes priority over the work item's own outline number.
        if (this.options.contextModule != null) {
            return this.options.contextModule.getOutlineNumberOfWorkitem(workItem);
        } else {
            return workItem.getOutlineNumber();
        }
    }

    @NotNull
    private static ITrackerService getTrackerService() {
        // Looked up on every call rather than cached in a field.
        return (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    }

    @Override
    @NotNull
    public String format(@Nullable Object value, @Nullable IPObject obj, @Nullable String key) {
        // Null becomes an empty string, so composite labels keep their separators; a time point
        // with no time gives "name ()".
        if (value == null) {
            return "";
        }

        if (value instanceof DurationTime) {
            // Without decimal durations the value falls through to the later checks.
            if (this.options.useDecimalDurations) {
                return this.exportHelper.durationToHours((DurationTime) value);
            }
        }

        if (value instanceof Date) {
            return this.dateFormat.format((Date) value);
        }

        // Elements are joined with ", " and formatted without an owning object. The key is passed
        // on only for comments, so each comment still gets its HTML converted to plain text.
        if (value instanceof List) {
            List list = (List) value;

            StringBuffer buff = new StringBuffer();

            Iterator iter = list.iterator();

            while (iter.hasNext()) {
                Object element = iter.next();

                // A separator goes in only after some text exists, so a leading element that
                // formats to "" leaves no stray comma: ["", "x"] gives "x".
                if (buff.length() > 0) {
                    buff.append((", "));
                }

                buff.append(this.format(element, null, element instanceof IComment ? key : null));
            }

            return buff.toString();
        }

        // Unresolvable objects show their local object name before any branch tries to read their
        // fields.
        if (value instanceof IPObject && ((IPObject) value).isUnresolvable()) {
            return asString(((IPObject) value).getLocalId().getObjectName());
        }

        if (value instanceof IWorkRecord) {
            IWorkRecord workRecord = (IWorkRecord) value;

            // Gives "user: " followed by the localized spent-time-on-date phrase, which gets the
            // formatted duration and date.
            return this.format(workRecord.getUser(), workRecord, "user") + ": "
                    + Localization.getString("core.tracker.label.spentTimeOnDate", new String[] {
                        this.format(workRecord.getTimeSpent(), workRecord, "timeSpent"),
                        this.format(workRecord.getDate(), workRecord, "date"),
                    });
        }

        if (value instanceof IAttachment) {
            IAttachment attachment = (IAttachment) value;

            // The file name is the default label; a non-empty title replaces it with "title:
            // fileName", as in "Spec: a.pdf".
            String label = this.format(attachment.getFileName(), attachment, "fileName");

            if (!ObjectUtils.emptyString(attachment.getTitle())) {
                label = attachment.getTitle() + ": " + attachment.getFileName();
            }

            return label;
        }

        if (value instanceof ITimePoint) {
            ITimePoint timePoint = (ITimePoint) value;

            // Gives "name (time)", with the time in DATE_FORMAT.
            return this.format(timePoint.getName(), timePoint, "name") + " ("
                    + this.format(timePoint.getTime(), timePoint, "time") + ")";
        }

        if (value instanceof IRevision) {
            IRevision revision = (IRevision) value;

            String repositoryName = revision.getRepositoryName();
            StringBuilder builder = new StringBuilder();
            // The default repository gets no prefix. Any other gets its configured name, or its
            // unique ID when that name is missing. A repository "r2" without a configured name
            // gives "r2: " followed by the revision name.
            if (repositoryName != null && !repositoryName.equals("default")) {
                IExternalRepositoryProvider.IExternalRepository repo = registry.getRepositoryByUniqueId(repositoryName);
                String label = repositoryName;
                if (repo != null && repo.getConfiguration().getName() != null) {
                    label = repo.getConfiguration().getName();
                }
                builder.append(label).append(": ");
            }

            builder.append(this.asString(revision.getName()));

            return builder.toString();
        }

        // formatComment returns HTML. With a key, that HTML is wrapped as Text and formatted
        // again, so the Text branch renders it as plain text. Without a key the markup is kept.
        if (value instanceof IComment) {
            String comment = this.formatComment((IComment) value);

            if (key != null) {
                comment = this.format(Text.html(comment), obj, key);
            }

            return comment;
        }

        // Checked before the generic IPObject branch so that modules show their title rather than
        // a name or ID field.
        if (value instanceof IModule) {
            return ((IModule) value).getTitleWithSpace();
        }

        // Prefers a defined "name" field, then "id". With no prototype or neither key, the value
        // falls through to the later checks and finally toString.
        if (value instanceof IPObject) {
            IPObject pobj = (IPObject) value;

            IPrototype prototype = pobj.getPrototype();

            if (prototype != null) {
                if (prototype.isKeyDefined("name")) {
                    return this.asString(pobj.getValue("name"));
                } else if (prototype.isKeyDefined("id")) {
                    return this.asString(pobj.getValue("id"));
                }
            }
        }

        // Gives "name [number]"; with an empty name only "[number]" is shown, with no leading
        // space.
        if (value instanceof IPriorityOpt) {
            IPriorityOpt option = (IPriorityOpt) value;

            StringBuffer buff = new StringBuffer();

            buff.append(this.asString(option.getName()));

            if (buff.length() > 0) {
                buff.append(" ");
            }

            buff.append("[").append(option.getFloat()).append("]");

            return buff.toString();
        }

        if (value instanceof IEnumOption) {
            IEnumOption option = (IEnumOption) value;

            // Uses the option's ID when its name is empty.
            return this.asString(!ObjectUtils.emptyString(option.getName()) ? option.getName() : option.getId());
        }

        if (value instanceof Text) {
            Text text = (Text) value;

            // Plain text is returned unchanged. Rich text owned by a work item is first rendered
            // with images as text and absolute links, then reduced to plain text.
            if (text.isPlain()) {
                return text.getContent();
            }

            if (obj instanceof IWorkItem) {
                IWorkItem workItem = (IWorkItem) obj;

                text = transformRichTextValue(workItem, text);
            }

            return text.convertToPlainText().getContent();
        }

        // Same repository prefix rule as for IRevision, followed by the link's revision.
        if (value instanceof ILinkedRevisionStruct) {
            ILinkedRevisionStruct link = (ILinkedRevisionStruct) value;

            String repositoryName = link.getRepositoryName();
            StringBuilder builder = new StringBuilder();
            if (repositoryName != null && !repositoryName.equals("default")) {
                IExternalRepositoryProvider.IExternalRepository repo = registry.getRepositoryByUniqueId(repositoryName);
                String label = repositoryName;
                if (repo != null && repo.getConfiguration().getName() != null) {
                    label = repo.getConfiguration().getName();
                }
                builder.append(label).append(": ");
            }

            builder.append(this.asString(link.getRevision()));

            return builder.toString();
        }

        if (value instanceof ILinkedWorkItemStruct) {
            return formatWorkItemLink((ILinkedWorkItemStruct) value);
        }
        
        if (value instanceof IExternallyLinkedWorkItemStruct) {
            return formatWorkItemExternallyLink((IExternallyLinkedWorkItemStruct) value);
        }

        // Parts are formatted without object or key, giving "constraint: date".
        if (value instanceof IPlanningConstraintStruct) {
            IPlanningConstraintStruct constraint = (IPlanningConstraintStruct) value;
            return this.format(constraint.getConstraint(), null, null) + ": "
                    + this.format(constraint.getDate(), null, null);
        }

        if (value instanceof IHyperlinkStruct) {
            IHyperlinkStruct hyperlink = (IHyperlinkStruct) value;
            return this.format(hyperlink.getRole(), null, null) + ": " + this.format(hyperlink.getUri(), null, null);
        }

        if (value instanceof IApprovalStruct) {
            IApprovalStruct approval = (IApprovalStruct) value;
            return this.format(approval.getUser(), null, null) + ": "
                    + this.format(approval.getStatus(), null, null);
        }

        // Test steps become an HTML table, and the Text branch then turns it into plain text.
        if (value instanceof ITestSteps) {
            return this.format(testStepsToText((ITestSteps) value), obj, key);
        }

        // Any type not matched above ends up as its toString.
        return value.toString();
    }

    @NotNull
    public static Text transformRichTextValue(@NotNull IWorkItem workItem, @NotNull Text value, boolean imagesAsPlainText) {
        // Comments are left out, images are rendered (as plain text when asked) and links are made
        // absolute before renderDescription produces the result.
        IWorkItem.RenderingOptions renderingOptions = new IWorkItem.RenderingOptions();

        renderingOptions.renderComments = false;
        renderingOptions.renderImages = true;
        renderingOptions.renderImagesAsPlainText = imagesAsPlainText;
        renderingOptions.absoluteLinks = true;

        return workItem.renderDescription(value, renderingOptions);
    }

    @NotNull
    public static Text transformRichTextValue(@NotNull IWorkItem workItem, @NotNull Text value) {
        // Images are shown as plain text unless the three-argument form is used.
        return transformRichTextValue(workItem, value, true);
    }

    @NotNull
    private static String asString(@Nullable Object o) {
        return o != null ? o.toString() : "";
    }

    @NotNull
    private static String formatWorkItemExternallyLink(@NotNull IExternallyLinkedWorkItemStruct link) {
        String roleStr = null;

        ILinkRoleOpt role = link.getLinkRole();
        if (role != null) {
            roleStr = role.getName();
        }

        roleStr = roleStr != null ? roleStr + ": " : "";

        StringBuilder itemStr = new StringBuilder();
        IExternalWorkItemURI workItemURI = link.getLinkedWorkItemURI();

        if (workItemURI != null) {
            itemStr.append(workItemURI.getServer() + "/");
            itemStr.append(workItemURI.getProject() + "/");
            itemStr.append(workItemURI.getWorkItemId());
        }
        
        return roleStr + itemStr.toString();
    }
    
    @NotNull
    private String formatWorkItemLink(@NotNull ILinkedWorkItemStruct link) {
        String roleStr = null;

        ILinkRoleOpt role = link.getLinkRole();
        if (role != null) {
            roleStr = role.getName();
        }

        roleStr = roleStr != null ? roleStr + ": " : "";

        String itemStr = null;
        IWorkItem workItem = link.getLinkedItem();

        if (workItem != null) {
            if (!workItem.isUnresolvable()) {
                itemStr = workItem.getId();

                if (this.options.useOutlineNumbers) {
                    String outlineNumber = null;

                    try {
                        outlineNumber = getOutlineNumber(workItem);
                    } catch (PermissionDeniedException e) { }

                    if (outlineNumber != null) {
                        itemStr += " - " + outlineNumber;
                    }
                }
            } else {
                itemStr = workItem.getObjectId().getLocalId().getObjectName();
            }
        }

        itemStr = itemStr != null ? itemStr : "";

        return roleStr + itemStr;
    }

    @NotNull
    private static Text testStepsToText(@Nullable ITestSteps testSteps) {
        StringBuilder builder = new StringBuilder();

        if (testSteps != null) {
            if (!testSteps.getSteps().isEmpty()) {
                builder.append("<table>");

                builder.append("<tr>");

                for (int i = 0; i < testSteps.getKeys().size(); i++) {
                    builder.append("<th>");

                    ITestStepKeyOpt key = testSteps.getKeys().get(i);

                    String label = !ObjectUtils.emptyString(key.getName()) ? key.getName() : key.getId();
                    builder.append("&nbsp;" + label);

                    builder.append("</th>");
                }

                builder.append("</tr>");

                for (int i = 0; i < testSteps.getSteps().size(); i++) {
                    ITestStep step = testSteps.getSteps().get(i);

                    builder.append("<tr>");

                    for (Text value : step.getValues()) {
                        builder.append("<td>");
                        builder.append("&nbsp;" + (value != null ? value.convertToHTML().getContent() : ""));
                        builder.append("</td>");
                    }

                    builder.append("</tr>");
                }

                builder.append("</table>");
            }
        }

        return Text.html(builder.toString());
    }

    @NotNull
    private List<ILinkedWorkItemStruct> turnWorkItemLinks(@NotNull IWorkItem workItem, @Nullable Collection links) {
        if (links == null) {
            @SuppressWarnings("unchecked")
            List<ILinkedWorkItemStruct> emptyList = Collections.emptyList();

            return emptyList;
        }

        List<ILinkedWorkItemStruct> result = new ArrayList<ILinkedWorkItemStruct>(links.size());

        Iterator<ILinkedWorkItemStruct> iter = links.iterator();
        while (iter.hasNext()) {
            ILinkedWorkItemStruct link = iter.next();

            result.add(turnWorkItemLink(workItem, link));
        }

        return result;
    }

    // Copies the link and swaps the role's name with its opposite name, so a back link reads from this side.
    @NotNull
    private ILinkedWorkItemStruct turnWorkItemLink(@NotNull IWorkItem workItem, @NotNull ILinkedWorkItemStruct link) {
        ILinkedWorkItemStruct result = clone(workItem, link);

        ILinkRoleOpt roleOld = link.getLinkRole();
        if (roleOld != null) {
            Properties propsOld = roleOld.getProperties();
            Properties propsNew = new Properties();
            String nameNew = null;

            if (propsOld != null) {
                propsNew.putAll(propsOld);
                // Example: a role named "blocks" with opposite name "is blocked by" becomes a role
                // named "is blocked by" whose opposite name is "blocks". With no opposite name,
                // the new name is null and formatWorkItemLink shows no role prefix.
                nameNew = propsOld.getProperty("oppositeName");
            }

            if (roleOld.getName() != null) {
                propsNew.setProperty("oppositeName", roleOld.getName());
            }

            // Enum ID, ID, sequence and default flag are kept; only name and properties change.
            // The new role is set on the copy, so the original link's role is left as it was.
            IEnumOption optionNew = new EnumOption(roleOld.getEnumId(), roleOld.getId(), nameNew, roleOld.getSequenceNumber(), roleOld.isDefault(), propsNew);

            ILinkRoleOpt roleNew = new LinkRoleOpt(optionNew);
            result.setValue("role", roleNew);
        }

        return result;
    }

    @NotNull
    private ILinkedWorkItemStruct clone(@NotNull IWorkItem workItem, @NotNull ILinkedWorkItemStruct link) {
        // A fresh structure for a linkedWorkItems list element is created with no initial values,
        // then filled with the link's target, suspect flag, revision and role.
        String key = "linkedWorkItems.LIST";
        ILinkedWorkItemStruct copy = (ILinkedWorkItemStruct) this.dataService.createStructureForKey(workItem, key, new HashMap<>());

        copy.setValue("workItem", link.getLinkedItem());
        copy.setValue("suspect", link.isSuspect());
        copy.setValue("revision", link.getRevision());
        copy.setValue("role", link.getLinkRole());

        return copy;
    }

    @NotNull
    private String formatComment(@NotNull IComment comment) {
        StringBuilder builder = new StringBuilder();

        String extendedTitle = ExportUtils.getInstance().getExtendedTitle(comment, true);
        IUser author = comment.getAuthor();

        if (author != null) {
            String authorLabel = this.format(author, comment, "author");

            builder.append(Localization.getString("core.tracker.label.titleByAuthor", new String[] {
                "<b>" + extendedTitle + "</b>",
                "<b>" + authorLabel + "</b>",
            }));
        } else {
            builder.append("<b>").append(extendedTitle).append("</b>");
        }

        Date created = comment.getCreated();

        if (created != null) {
            String createdLabel = this.format(created, comment, "created");

            builder.append(" "
                    + Localization.getString("core.tracker.label.titleByAuthorOnDate", new String[] {
                        createdLabel,
                    }));
        }

        Text text = comment.getText();

        if (text != null) {
            String content = text.convertToHTML().getContent();

            // The body is added only when its HTML holds more than whitespace. The trailing break
            // is added whenever the text is not null, even if blank.
            if (!StringUtils.isWhitespace(content)) {
                builder.append("<br/>");

                // HTML bodies are rendered through the owning work item, which shows images as
                // plain text and makes links absolute.
                if (text.isHtml()) {
                    text = transformRichTextValue(comment.getWorkItem(), text);
                }

                builder.append(text.convertToHTML().getContent());
            }

            builder.append("<br/>");
        }

        return builder.toString();
    }

}
