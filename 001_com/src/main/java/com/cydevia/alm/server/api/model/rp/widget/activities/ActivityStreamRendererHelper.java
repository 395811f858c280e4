/*
 * Builds the HTML markup and inline JavaScript for one activity-stream widget, using
 * HtmlTagBuilder. Every element id and script function name starts with mainDivId, so several
 * widgets on one page keep separate ids and functions. The text set through filter() fills the
 * search input, decides whether the placeholder overlay and the clear button are visible, and goes
 * into the show-more action id, so filter() has to be called before those parts are rendered. The
 * generated scripts call one another: the refresh and clear handlers use showProgress_ and
 * _filterActivities, which only createFilterScripts defines. The collapse script in
 * renderInitialScript works on the activity divs that appendActivity writes, and the dots from
 * createContentCell call its expand function.
 */
package com.cydevia.alm.server.api.model.rp.widget.activities;

import com.cydevia.alm.shared.api.model.activity.internal.InternalActivity;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.server.wiki.util.DateTimeUtils;
import com.cydevia.core.util.EscapeChars;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityStreamRendererHelper {
    @NotNull
    private final RichPageWidgetCommonContext context;

    /**
     * Prefix for every DOM id and generated JavaScript function name. It is pasted straight into
     * function names such as "colapse" + mainDivId, so it must be a valid part of a JavaScript
     * identifier.
     */
    @NotNull
    private final String mainDivId;

    /**
     * Current search text. It stays null until filter() is called; while it is null the input gets
     * no value attribute.
     */
    @Nullable
    private String filter;

    public ActivityStreamRendererHelper(@NotNull RichPageWidgetCommonContext context, @NotNull String mainDivId) {
        this.context = context;
        this.mainDivId = mainDivId;
    }

    public void filter(@NotNull String filter) {
        this.filter = filter;
    }

    /**
     * The call at the top runs as soon as the script executes, so the element with id mainDivId
     * must already be in the DOM. The script reads the children of that element's second child.
     * Each one with class cydevia-activity_stream_activity whose first child is taller than itself
     * gets the collapsed class. For mainDivId "w1" the functions are colapsew1 and
     * expandContentw1, and expandContentw1 gives an activity the expanded class.
     */
    public void renderInitialScript(@NotNull HtmlTagBuilder builder) {
        String script
                = "colapse" + mainDivId + "();\n"
                + "function colapse" + mainDivId + "() {\n"
                + "var children = document.getElementById('" + mainDivId + "').children[1].children;\n"
                + "var i;\n"
                + "for (i = 0; i < children.length; i++) {\n"
                + "     var child = children[i];\n"
                + "     if (child.tagName == 'DIV' && child.className == 'cydevia-activity_stream_activity') {\n"
                + "         if (child.children[0].clientHeight > child.clientHeight) {\n"
                + "             child.className  = 'cydevia-activity_stream_activity_collapsed';\n"
                + "         }\n"
                + "     }\n"
                + "}\n"
                + "}\n"
                + "function expandContent" + mainDivId + "(parentID) {\n"
                + "     var parent = document.getElementById(parentID);\n"
                + "     parent.className = 'cydevia-activity_stream_activity_expanded';\n"
                + "}\n";
        HtmlTagBuilder tagBuilder = builder.append().tag().script();
        tagBuilder.attributes().javascript();
        tagBuilder.append().javaScript(script);
    }

    /**
     * PDF and print output get no search area. The refresh and clear handlers call functions that
     * only createFilterScripts defines, and that runs only for RP_VIEW. So in other interactive
     * targets those handlers refer to functions the page does not have.
     */
    public void createSearchPart(@NotNull HtmlTagBuilder mainContent) {
        if (context.target().isPdf() || context.target().isPrint()) {
            return;
        }
        HtmlTagBuilder topArea = mainContent.append().tag().div();
        topArea.attributes().className("cydevia-activity_stream_topArea");
        HtmlTagBuilder div = topArea.append().tag().div();
        div.attributes().className("cydevia-activity_stream_filter_wrap");
        createFilterPart(div);
        HtmlTagBuilder buttonWrap = topArea.append().tag().div();
        buttonWrap.attributes().className("cydevia-activity_stream_button_wrap");
        createProgressBar(buttonWrap);
        createRefreshButton(buttonWrap);
        if (context.target() == RichTextRenderTarget.RP_VIEW) {
            createFilterScripts(topArea);
        }
    }

    /**
     * The spinner's id is mainDivId + "progress". The generated showProgress_ and hideProgress_
     * functions switch between this spinner and the refresh button.
     */
    private void createProgressBar(@NotNull HtmlTagBuilder buttonWrap) {
        HtmlTagBuilder div = buttonWrap.append().tag().div();
        div.attributes().className("cydevia-activity_stream_progressBar").id(mainDivId + "progress");
        HtmlTagBuilder img = div.append().tag().img();
        img.attributes().src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/loading16.gif"));

    }

    private void createFilterPart(@NotNull HtmlTagBuilder div) {
        HtmlTagBuilder inputTable = div.append().tag().div();
        inputTable.attributes().className("cydevia-activity_stream_filterField");
        createOverlapSearchPanel(inputTable);
        createInputField(inputTable);
        createClearButton(inputTable);
    }

    /**
     * The click handler shows the spinner and sends the widget action "filter:<mainDivId>
     * <value>". For mainDivId "w1" and input "bug" that is "filter:w1 bug". It then calls
     * _filterActivities. In the editor the handler is replaced by an empty string and the cursor
     * is set to default, so the button does nothing.
     */
    private void createRefreshButton(@NotNull HtmlTagBuilder topArea) {
        HtmlTagBuilder div = topArea.append().tag().div();
        div.attributes().className("cydevia-activity_stream_filterbutton").id(mainDivId + "refresh");
        HtmlTagBuilder img = div.append().tag().img();
        String script
                = "showProgress_" + mainDivId + "();"
                + "var filter = document.getElementById('" + mainDivId + "filter');\n"
                + " executeWidgetAction(filter, false, '" + "filter:" + mainDivId + " ' + filter.value);\n"
                + mainDivId + "_filterActivities();";
        if (context.target() == RichTextRenderTarget.EDITOR) {
            div.attributes().style("cursor: default;");
            script = "";
        }
        img.attributes().src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/actions/refreshActivity.png")).byName("onClick", script);
    }

    /**
     * The editor gets no input. Elsewhere the input's id is mainDivId + "filter", which the
     * scripts use to find it. Focusing the input hides the placeholder overlay. Leaving it shows
     * the overlay again only when the field is empty.
     */
    private void createInputField(@NotNull HtmlTagBuilder tableCol) {
        if (context.target() == RichTextRenderTarget.EDITOR) {
            return;
        }
        String id = mainDivId + "filter";
        HtmlTagBuilder input = tableCol.append().tag().byName("input");

        input.attributes().id(id).type("text").className("cydevia-activity_stream_filterField_input");
        if (filter != null) {
            input.attributes().byName("value", filter);
        }

        String onFocusScript = "var overlap = document.getElementById('" + mainDivId + "overlap');" + "overlap.style.display = 'none';";
        String onFocusLostScript = "if (this.value == '') {var overlap = document.getElementById('" + mainDivId + "overlap');" + "overlap.style.display = 'block';}";

        input.attributes().byName("onfocus", onFocusScript);
        input.attributes().byName("onblur", onFocusLostScript);
    }

    /**
     * Placeholder panel with a search icon and localized text, drawn over the input. It is hidden
     * from the start when the filter has non-blank text, so it does not cover the prefilled value.
     */
    private void createOverlapSearchPanel(@NotNull HtmlTagBuilder inputWrapper) {
        HtmlTagBuilder overlayColumn = inputWrapper.append().tag().div();
        overlayColumn.attributes().className("cydevia-activity_stream_overlayColumn");

        // In Internet Explorer a click on the overlay hides it and moves focus to the filter input
        String script = "var ua = window.navigator.userAgent;"
                + "var msie = ua.indexOf('MSIE ');"
                + "if (msie > 0) { this.style.display = 'none'; document.getElementById('" + mainDivId + "filter').focus();}";
        HtmlTagBuilder overlap = overlayColumn.append().tag().div();
        overlap.attributes().className("cydevia-activity_stream_overlayPanel").id(mainDivId + "overlap").byName("onclick", script);
        HtmlTagBuilder image = overlap.append().tag().img();
        image.attributes().src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/control/search_box.png")).className("cydevia-activity_stream_overlayImage");

        if (!StringUtils.isEmptyTrimmed(filter)) {
            overlap.attributes().style("display:none;");
        }
        HtmlTagBuilder text = overlap.append().tag().span();
        text.attributes().className("cydevia-activity_stream_overlayText");
        text.append().text(context.localization().getString("navigation.topic.search"));
    }

    /**
     * Clicking empties the field, shows the spinner and calls _filterActivities. The new empty
     * value differs from the input's defaultValue, so that call sends an action. The button then
     * hides itself and brings back the overlay. An inline display:block is set only when the
     * filter has non-blank text; otherwise no inline style is written.
     */
    private void createClearButton(@NotNull HtmlTagBuilder tableCol) {
        HtmlTagBuilder clear = tableCol.append().tag().img();
        clear.attributes().id(mainDivId + "clear").className("cydevia-activity_stream_filterField_clear");
        clear.attributes().src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/rpe/crossBlack.png"));
        String function = "var filterField = document.getElementById('" + mainDivId + "filter');"
                + "filterField.value = '';"
                + "showProgress_" + mainDivId + "();"
                + mainDivId + "_filterActivities();"
                + "this.style.display = 'none';"
                + "var overlap = document.getElementById('" + mainDivId + "overlap');"
                + "overlap.style.display = 'block';";
        clear.attributes().byName("onClick", function);
        if (!StringUtils.isEmptyTrimmed(filter)) {
            clear.attributes().style("display:block;");
        }
    }

    /**
     * The keyup handler shows the clear button only while the field has text. It shows the spinner
     * when the value differs from defaultValue, and it restarts a 500 ms timer, so only the last
     * key in a burst calls _filterActivities. That function uses defaultValue to hold the last
     * value it sent: it sends an action only when the text has changed, then stores the new text.
     * The script finds the input when it runs, and works because the input comes earlier in
     * topArea.
     */
    private void createFilterScripts(@NotNull HtmlTagBuilder topArea) {
        String id = mainDivId + "filter";
        HtmlTagBuilder scriptBlock = topArea.append().tag().script();
        // The name already ends in "()", so the generated declaration reads "function
        // w1_filterActivities() {".
        String functionName = mainDivId + "_filterActivities()";
        scriptBlock.attributes().javascript();
        String script = ""
                + "var filterField = document.getElementById('" + id + "');\n"
                + "var timer = null;\n"
                + "filterField.onkeyup = function (e) {\n"
                + "var clearBtn = document.getElementById('" + mainDivId + "clear');\n"
                + "     if (this.value == '') {\n"
                + "         clearBtn.style.display = 'none';\n"
                + "     } else {\n"
                + "         clearBtn.style.display = 'block';\n"
                + "     }\n"
                + "     if (this.value != this.defaultValue) {\n"
                + "         showProgress_" + mainDivId + "();\n"
                + "     }\n"
                + "    clearTimeout(timer);\n"
                + "    timer = setTimeout(function () {\n"
                + functionName + ";\n"
                + "    }, 500);\n"
                + "};\n"
                + "function " + functionName + " {\n"
                + "var filter = document.getElementById('" + id + "');\n"
                + "var oldVal = filter.defaultValue;\n"
                + "var newVal = filter.value;\n"
                + "if (oldVal != newVal) {\n"
                + " executeWidgetAction(filter, false, '" + "filter:" + mainDivId + " ' + filter.value);\n"
                + " filter.defaultValue = newVal;\n"
                + "}}\n"
                + "function hideProgress_" + mainDivId + "() {\n"
                + "var progressBar = document.getElementById('" + mainDivId + "progress');\n"
                + "var refresh = document.getElementById('" + mainDivId + "refresh');\n"
                + "progressBar.style.display = 'none';\n"
                + "refresh.style.display = 'block';\n"
                + "}\n"
                + "function showProgress_" + mainDivId + "() {\n"
                + "var progressBar = document.getElementById('" + mainDivId + "progress');\n"
                + "var refresh = document.getElementById('" + mainDivId + "refresh');\n"
                + "progressBar.style.display = 'block';\n"
                + "refresh.style.display = 'none';\n"
                + "}\n";
        scriptBlock.append().javaScript(script);
    }

    public void appendNoRecentActivity(@NotNull HtmlTagBuilder mainContent) {
        HtmlTagBuilder div = mainContent.append().tag().div();
        div.attributes().className("cydevia-activity_stream_norecentactivity");
        div.append().text(context.localization().getString("macro.activity-stream.noRecentActivityFound"));
    }

    /**
     * PDF output gets no show-more link. The action id joins the next count and the filter with no
     * separator. For showMoreCount 2 and filter "bug" it is "showMore:3filter:bug".
     */
    public void appendShowMoreDiv(@NotNull HtmlTagBuilder mainContent, int showMoreCount) {
        if (context.target().isPdf()) {
            return;
        }
        HtmlTagBuilder div = mainContent.append().tag().div();
        div.attributes().className("cydevia-activity_stream_showmore");
        div.attributes().byName("data-action-id", "showMore:" + (showMoreCount + 1) + "filter:" + StringUtils.getNotNullTrimmed(filter));
        div.append().text(context.localization().getString("macro.activity-stream.showMore"));
    }

    public void appendActivity(@NotNull InternalActivity activity, @NotNull HtmlTagBuilder mainContent) {
        HtmlTagBuilder div = mainContent.append().tag().div();
        // This class is the one the collapse script in renderInitialScript looks for. Changing it
        // turns collapsing off.
        div.attributes().className("cydevia-activity_stream_activity").id(getActivityId(activity));
        createActivityContent(activity, div);
    }

    /**
     * Produces "activity:<escaped globalId>/<mainDivId>". The suffix keeps ids apart when the same
     * activity is shown in two widgets. createContentCell passes the same string to the expand
     * function.
     */
    @NotNull
    private String getActivityId(@NotNull InternalActivity activity) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("activity:");
        stringBuilder.append(EscapeChars.forHTMLTag(activity.get().globalId()));
        stringBuilder.append("/");
        stringBuilder.append(mainDivId);
        return stringBuilder.toString();
    }

    /**
     * When the activity has no user, an empty name and the default avatar image are used. The
     * content div gets no class in PDF output. Children are appended in this order: avatar cell,
     * then the user/time label, then the content cell.
     */
    private void createActivityContent(@NotNull InternalActivity activity, @NotNull HtmlTagBuilder div) {
        HtmlTagBuilder innerDiv = div.append().tag().div();
        innerDiv.attributes().className("cydevia-activity_stream_mainContent");
        User user = activity.get().user();
        String userName;
        HtmlLink avatar;
        if (user != null) {
            userName = user.label();
            avatar = user.fields().avatarFileName().link();
        } else {
            userName = "";
            avatar = HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/avatar.png");
        }
        createImageCell(innerDiv, avatar, userName);
        HtmlTagBuilder contentDiv = innerDiv.append().tag().div();
        if (!context.target().isPdf()) {
            contentDiv.attributes().className("cydevia-activity_stream_content");
        }
        createUserAndTimeCell(activity.get().timestamp(), user, contentDiv.append().tag().div());
        createContentCell(activity, contentDiv);
    }

    private void createContentCell(@NotNull InternalActivity activity, @NotNull HtmlTagBuilder contentDiv) {
        HtmlTagBuilder itemContent = contentDiv.append().tag().div();
        // The id is "<mainDivId>-<globalId>". Unlike getActivityId, the global id goes in without
        // escaping.
        String id = mainDivId + "-" + activity.get().globalId();
        itemContent.attributes().className("cydevia-activity_stream_activity-contentCell cydevia-activity_stream").id(id);
        // The activity info is inserted as HTML, not as text.
        itemContent.append().html(activity.get().info().asHtml());
        // Outside the editor, a dots link is added after the content. Clicking it calls
        // expandContent<mainDivId> with this activity's outer div id.
        if (context.target() != RichTextRenderTarget.EDITOR) {
            HtmlTagBuilder showMoreDots = contentDiv.append().tag().div();
            String expandId = "expandContent" + mainDivId + "('" + getActivityId(activity) + "');";
            showMoreDots.attributes().className("cydevia-activity_stream_dots").onClick(expandId);
            showMoreDots.append().text(context.localization().getString("macro.activity-stream.dotsShowMore"));
        }
    }

    private void createImageCell(@NotNull HtmlTagBuilder innerDiv, @Nullable HtmlLink avatarUrl, @NotNull String name) {
        HtmlTagBuilder imageCol = innerDiv.append().tag().div();
        imageCol.attributes().className("cydevia-activity_stream_imageCol");
        HtmlTagBuilder img = imageCol.append().tag().img();
        img.attributes().className("cydevia-activity_stream_image").src(avatarUrl).title(name);
    }

    /**
     * The user's label is shown, with the plain-text description as a tooltip when it can be read.
     * A relative time is added only when the timestamp is strictly before now, so null or future
     * timestamps show no time. For example, a timestamp five minutes old gets " - " plus the text
     * from DateTimeUtils, with the full localized date and time as its tooltip.
     */
    private void createUserAndTimeCell(@Nullable Date timestamp, @Nullable User user, @NotNull HtmlTagBuilder div) {
        div.attributes().className("cydevia-activity_stream_label");
        HtmlTagBuilder noWrap = div.append().tag().span();
        noWrap.attributes().className("cydevia-activity_stream_label_content");
        HtmlTagBuilder userName = noWrap.append().tag().span();
        userName.attributes().className("cydevia-activity_stream_user");
        if (user != null) {
            userName.append().text(user.label());
            Text description = user.fields().description().getIfCan();
            if (description != null ) {
                userName.attributes().title(description.asPlainText());
            }
        }
        Date now = new Date();
        if (timestamp != null && timestamp.before(now)) {
            String differenceTime = DateTimeUtils.getDifferenceTime(timestamp, now, "macro.activity-stream.timeStamp");
            HtmlTagBuilder span = div.append().tag().span();
            span.append().text(" - " + differenceTime);
            span.attributes().title(context.localization().formatDateAndTime(timestamp));
        }
    }

    @NotNull
    public String getMainDivId() {
        return mainDivId;
    }
}
