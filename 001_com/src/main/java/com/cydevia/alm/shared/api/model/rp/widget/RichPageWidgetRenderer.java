package com.cydevia.alm.shared.api.model.rp.widget;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fluent builder: every setter returns this renderer, and renderHtml is the terminal call. Set the
 * context map before rendering, since it is to be cleared before widget processing starts.
 */
public interface RichPageWidgetRenderer {
    /**
     * The output target for rendered widget.
     *
     * @param target the target
     * @return the API part for chaining
     */
    public @NotNull RichPageWidgetRenderer target(final @NotNull RichTextRenderTarget target);
    /**
     * Set Rich Page within rendering takes place.
     *
     * @param page the Rich Page, may be absent
     * @return the API part for chaining
     */
    public @NotNull RichPageWidgetRenderer page(final @Nullable RichPage page);
    /**
     * Set object (work item, document, Rich Page, document part) to be used for parameter access.
     *
     * @param object the object, may be absent
     * @return the API part for chaining
     */
    public @NotNull RichPageWidgetRenderer object(final @Nullable ModelObject object);
    /**
     * Set the scope to be used for automatically searching parameter values.
     *
     * @param scope the scope to be used, may be absent
     * @return the API part for chaining
     */
    public @NotNull RichPageWidgetRenderer scope(final @Nullable Scope scope);
    /**
     * The width of the column on the Rich Page where the widget is displayed. May be needed to render a nice width for widgets like charts or bars.
     * Return the interval 1 to 12 or -1 to denote unknown or unlimited (for default HTML full renderer, tables, optional groups, etc)
     *
     * @param columnWidth the column width on the Rich Page
     * @return the API part for chaining
     */
    public @NotNull RichPageWidgetRenderer columnWidth(final int columnWidth);
    /**
     * The map of parameters including UI control values to be passed into the renderer.
     *
     * @param parameters the parameters
     * @return the API part for chaining
     */
    public @NotNull RichPageWidgetRenderer parameters(final @NotNull ReadOnlyStrictMap<String, RichPageParameter> parameters);
    /**
     * Sets the page parameters (the definitions, no values/model objects passed)
     *
     * @param pageParameters the page parameters
     * @return the API part for chaining
     */
    public @NotNull RichPageWidgetRenderer pageParameters(final @NotNull ReadOnlyStrictMap<String, RichPageParameter> pageParameters);
    /**
     * The map of URL parameters to be passed into the renderer. The map contains application read-only map that should not be modified by the extension.
     *
     * @param urlParameters the URL parameters
     * @return the API part for chaining
     */
    public @NotNull RichPageWidgetRenderer urlParameters(final @NotNull ReadOnlyStrictMap<String, String> urlParameters);
    /**
     * Set the context map that is passed to the widget. The map should be cleared before the processing of the widget starts.
     *
     * @param pageContext the mutable map for the context passing
     * @return the API part for chaining
     */
    @NotNull RichPageWidgetRenderer pageContext(@NotNull Map<Object, Object> pageContext);
    /**
     * Renders the HTML for the widget based on passed properties.
     *
     * @return the rendered fragment
     */
    public @NotNull String renderHtml();
    /**
     * Checks and returns whether the configuration requires inline widgets.
     *
     * @return true if inline mode
     */
    public boolean isInlineBlockStyle();
}
