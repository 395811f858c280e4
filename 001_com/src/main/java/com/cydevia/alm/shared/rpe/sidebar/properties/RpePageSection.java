/*
 * Builds the top page-info section: the page title, a rename link for rich pages, and an HTML
 * location line. initializeData reads the model object in a read-only transaction and caches the
 * title and location HTML in plain fields. createWidget later builds the widgets and copies those
 * cached values into them, so the widgets show whatever initializeData last stored. The location
 * depends on the object's type: space and page name for a rich page, the plan name for a plan, or
 * fixed localized text for a user's home page. Model text is HTML-escaped before it goes into the
 * location HTML.
 */
package com.cydevia.alm.shared.rpe.sidebar.properties;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.rpe.RpeModelAspect;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarSection;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpePageSection extends RpeSidebarSection {

    private static final String STYLE_DOCUMENT_INFO = "cydevia-dle-SidebarDocumentProperties-DocumentInfo";

    /**
     * Transient widgets built in createWidget; the title and locationHtml fields below hold the
     * data they display.
     */
    private transient SharedLabel titleLabelWidget;
    private transient SharedHtmlLabel locationHtmlWidget;

    /**
     * locationHtml stays null when the model object is none of the three handled types.
     */
    private String title;
    private String locationHtml;

    private RpePageSection() {
    }

    public RpePageSection(@NotNull ModelObjectReference reference) {
        super(reference);
    }

    @Override
    public void initializeData(@NotNull InternalReadOnlyTransaction transaction) {
        ModelObject rpeModelObject = reference.get(transaction);
        title = RpeModelAspect.getLabel(rpeModelObject);

        if (rpeModelObject instanceof RichPage) {
            RichPage richPage = (RichPage) rpeModelObject;
            setupLocationLabel(richPage, transaction.context());
        } else if (rpeModelObject instanceof Plan) {
            Plan plan = (Plan) rpeModelObject;
            setupLocationLabel(plan);
        } else if (rpeModelObject instanceof User) {
            // Uses the static Localization lookup rather than the transaction's UI context.
            setupUserHomePageLocationLabel();
        }

    }

    @Override
    @Nullable
    protected String getDisclosurePanelLabel() {
        // This section supplies neither a disclosure label nor a data key.
        return null;
    }

    @Override
    @Nullable
    protected String getDisclosurePanelDataKey() {
        return null;
    }

    @Override
    @NotNull
    protected SharedWidget<?> createWidget() {
        SharedPanel result = composite().verticalPanel();
        result.setStylePrimaryName(STYLE_DOCUMENT_INFO);

        SharedWidget<?> titleComposite = createTitleComposite();
        result.add(titleComposite);

        SharedWidget<?> summaryComposite = createLocationComposite();
        result.add(summaryComposite);

        // Must follow both composite builders, because it uses the two widget fields that they
        // assign.
        initializeWidgets();

        return result;
    }

    private void initializeWidgets() {
        titleLabelWidget.setLabel(title);
        locationHtmlWidget.setHtmlLabel(locationHtml);
    }

    private SharedWidget<?> createTitleComposite() {
        SharedCompositePanel result = composite().flowPanel();
        titleLabelWidget = simple().labelInline("");
        titleLabelWidget.setStylePrimaryName(titleStyle());
        result.add(titleLabelWidget);

        // The rename link appears only for rich-page references. A space home page gets the
        // space-title label instead of the page-title label.
        if (reference instanceof RichPageReference) {
            result.add(simple().labelInline(" ("));
            SharedLocalization localization = context.localization();
            String changeButtonLabel = ((RichPageReference) reference).isSpaceHomePage()
                    ? localization.getString("wiki.toolbar.menuItem.changeSpaceTitle")
                    : localization.getString("richtext.sidebar.richPageProperties.changeTitle");

            result.add(createRenameLink(changeButtonLabel));

            result.add(simple().labelInline(")"));
        }

        return result;
    }

    private SharedWidget<?> createLocationComposite() {
        SharedPanel result = composite().horizontalPanel()
                .setStylePrimaryName("cydevia-rpe-pagePropertiesSidebar-PageInfo-Location");
        result.verticalAlignment().top();
        // The location caption is the localized "definition.location" text followed by
        // "definition.colon". String.valueOf turns a null lookup into "null".
        result.add(simple()
                .label(new StringBuilder(String.valueOf(localization().getString("definition.location"))).append(
                        localization().getString("definition.colon")).toString()));
        locationHtmlWidget = (SharedHtmlLabel) simple().htmlLabel("")
                .setStylePrimaryName("cydevia-rpe-pagePropertiesSidebar-PageInfo-LocationLabel");
        result.add(locationHtmlWidget);

        return result;
    }

    private void setupLocationLabel(@NotNull RichPage richPage, @NotNull UiContext context) {
        String spaceName = escapeHtml(richPage.getReference().spaceReference().spacePath());
        // The check runs on the escaped name; escaping leaves "_default" unchanged, so the
        // comparison still matches.
        if ("_default".equals(spaceName)) {
            spaceName = context.localization().getString("navigation.topic.defaultSpace");
        }

        // Example: space "Docs" and page "A<B" give "Docs<span> > </span>A&lt;B".
        locationHtml = new StringBuilder(String.valueOf(spaceName)).append("<span> > </span>")
                .append(escapeHtml(richPage.getReference().name())).toString();
    }

    private void setupLocationLabel(@NotNull Plan plan) {
        // If getIfCan yields null, escapeHtml returns null and locationHtml is null.
        locationHtml = escapeHtml(plan.fields().name().getIfCan());
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped twice.
     * For example, Tom & 'Jerry' becomes Tom &amp; &#39;Jerry&#39;.
     */
    @Nullable
    private static String escapeHtml(@Nullable String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private void setupUserHomePageLocationLabel() {
        locationHtml = Localization.getString("navigation.topic.myCydevia");
    }

    /**
     * Clicking the link opens the change-title dialog on the model's view.
     */
    private SharedButton createRenameLink(@NotNull String changeButtonLabel) {
        SharedButton result = context.create().button().inline();
        result.setLabel(changeButtonLabel);
        result.setStylePrimaryName(linkStyle());
        result.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                model.getRpeModel().getView().showChangeTitleDialog();
            }
        });
        return result;
    }

    /**
     * Style names are protected methods, so subclasses can override them to restyle the title and
     * link.
     */
    @NotNull
    protected String titleStyle() {
        return "cydevia-dle-SidebarDocumentProperties-Document-title";
    }

    @NotNull
    protected String linkStyle() {
        return "cydevia-dle-SidebarDocumentProperties-Document-link";
    }

}
