/*
 * Builds the field proxies of one rich page, each bound to the page's tracker object and the read
 * transaction, and exposes them through typed getters and a lookup by field id. All proxies are
 * created eagerly in the constructor and stay fixed for the life of the object. The rich text
 * content field is given the attachments field, and the title field renders through the page's own
 * renderer.
 */
package com.cydevia.alm.server.api.model.rp;

import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyLocationField;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.server.api.model.space.ProxySpaceField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageFieldsEnum;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPageFields;
import com.cydevia.alm.shared.api.model.space.SpaceField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IRichPage;

import org.jetbrains.annotations.NotNull;

final class ProxyRichPageFields
    extends AbstractFields
    implements UpdatableRichPageFields
{
    @NotNull
    private final ProxyStringField pageName;

    @NotNull
    private final ProxySpaceField spaceId;

    @NotNull
    private final ProxyStringField title;

    @NotNull
    private final ProxyUpdatableProjectField project;

    @NotNull
    private final ProxyUserField author;

    @NotNull
    private final ProxyDateField created;

    @NotNull
    private final ProxyDateField updated;

    @NotNull
    private final ProxyUserField updatedBy;

    @NotNull
    private final ProxyRichTextField homePageContent;

    @NotNull
    private final ProxyAttachmentBasesField attachments;

    @NotNull
    private final ProxyLocationField location;

    /**
     * The page passed in is usually the ProxyRichPage that is being built, so only getOldApi() and
     * later render() calls are made on it.
     */
    ProxyRichPageFields(@NotNull RichPage page, @NotNull InternalReadOnlyTransaction transaction)
    {
        // Passing all enum values tells the base class which field ids this set supports.
        super(RichPageFieldsEnum.values());
        IRichPage iRichPage = page.getOldApi();
        this.pageName =
                new ProxyStringField(RichPageFieldsEnum.pageName.name(), iRichPage,
                        transaction);
        this.spaceId =
                new ProxySpaceField(RichPageFieldsEnum.spaceId.name(), iRichPage, transaction);
        // The title overrides its renderer to use the page renderer without the space, instead of
        // the default string rendering.
        this.title =
                new ProxyStringField(RichPageFieldsEnum.title.name(), iRichPage, transaction)
                {
                    @Override
                    @NotNull
                    protected Renderer renderImpl()
                    {
                        return page.render().withSpace(false);
                    }
                };
        this.project =
                new ProxyUpdatableProjectField(RichPageFieldsEnum.project.name(), iRichPage,
                        transaction);
        this.author =
                new ProxyUserField(RichPageFieldsEnum.author.name(), iRichPage, transaction);
        this.created =
                new ProxyDateField(RichPageFieldsEnum.created.name(), iRichPage,
                        transaction);
        this.updated =
                new ProxyDateField(RichPageFieldsEnum.updated.name(), iRichPage,
                        transaction);
        this.updatedBy =
                new ProxyUserField(RichPageFieldsEnum.updatedBy.name(), iRichPage,
                        transaction);
        // Must be assigned before homePageContent, which takes this field; in the other order null
        // would be passed in.
        this.attachments =
                new ProxyAttachmentBasesField(RichPageFieldsEnum.attachments.name(), iRichPage,
                        transaction);
        this.homePageContent =
                new ProxyRichTextField(RichPageFieldsEnum.homePageContent.name(),
                        iRichPage, transaction, this.attachments);
        this.location =
                new ProxyLocationField(RichPageFieldsEnum.location.name(), iRichPage,
                        transaction);
    }

    @Override
    @NotNull
    public Field get(@NotNull String id)
    {
        try
        {
            // The enum's per-constant get picks the matching getter on this object; an unknown id
            // makes valueOf throw, and that is turned into an UndefinedField for the id. For
            // example "title" returns the title field, while "foo" returns UndefinedField("foo").
            return RichPageFieldsEnum.valueOf(id).get(this);
        }
        catch (IllegalArgumentException e)
        {
            return new UndefinedField(id);
        }
    }

    @Override
    @NotNull
    public StringField pageName()
    {
        return pageName;
    }

    @Override
    @NotNull
    public SpaceField spaceId()
    {
        return spaceId;
    }

    @Override
    @NotNull
    public UpdatableStringField title()
    {
        return title;
    }

    @Override
    @NotNull
    public ProjectField project()
    {
        return project;
    }

    @Override
    @NotNull
    public UserField author()
    {
        return author;
    }

    @Override
    @NotNull
    public DateField created()
    {
        return created;
    }

    @Override
    @NotNull
    public DateField updated()
    {
        return updated;
    }

    @Override
    @NotNull
    public UserField updatedBy()
    {
        return updatedBy;
    }

    @Override
    @NotNull
    public UpdatableRichTextField homePageContent()
    {
        return homePageContent;
    }

    @Override
    @NotNull
    public AttachmentBasesField attachments()
    {
        return attachments;
    }

    @Override
    @NotNull
    public LocationField location()
    {
        return location;
    }

}
