/*
 * Keeps numbering running across separate top-level ordered lists in rich-text HTML. A top-level
 * OL flagged with the continue class shares a counter class with the top-level OL before it. Each
 * counter id gets its own style element in the head, and one body style element resets every
 * counter. fixNumbering assigns these classes in the document, initializeListStyles and
 * registerNumberingStyles rebuild or add the head styles, and assignNumbering decides at render
 * time whether to emit counter classes, only the continue flag, or a start attribute.
 * TopOLSelector finds the outermost OL above a list, and the previous-list lookups and top-level
 * checks build on it.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;

import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListContinueNumberingHelper {
    /**
     * Given ancestors one at a time through findAncestor. matches returns true only at body, so
     * every node below it is recorded on the way up. lastOL ends as the last OL seen before body,
     * or null when a UL came after the last OL. Example: walking up through UL then body gives
     * null; walking up through UL, OL, body gives that outer OL.
     */
    public static final class TopOLSelector implements ModelNodeSelector<HtmlNode> {
        /**
         * Starts as the list passed in and is read by callers after findAncestor returns; each
         * caller builds a new selector, so the value never carries over between walks.
         */
        public HtmlElement lastOL;

        public TopOLSelector(@NotNull HtmlElement startOL) {
            this.lastOL = startOL;
        }
        @Override
        public boolean matches(@NotNull HtmlNode node) {
            if (node.is().body()) {
                return true;
            }
            // Next line is important if you want to get to the most top OL
            if (node.is().ol()) {
                lastOL = node.asElement();
            }
            // But if this is UL, break the chain!
            if (node.is().ul()) {
                lastOL = null;
            }
            return false;
        }
    }

    private static final Random RANDOM = new Random();

    /**
     * Also the id of that single style element; it does not start with NUMBERING_PREFIX, so
     * updateNumberingBodyStyle and removeAllNumberingStyles never take it for a counter style.
     */
    public static final String NUMBERING_BODY_STYLE = "numbering_body_style"; // Every list uses only its own
    // styles, but just one general style definition

    public static final String NUMBERING_PREFIX = "counter";
    /**
     * Marks a top-level OL whose numbering carries on from the previous top-level OL; unlike
     * counter classes it is still written on SAVE and ROUNDTRIP rendering.
     */
    public static final String CONTINUE_FLAG_CLASSNAME = "continue";

    public static boolean hasNumbering(@NotNull HtmlElement listPart) {
        if (getNumbering(listPart) != null) {
            return true;
        }
        return false;
    }

    public static boolean hasContinueNumbering(@NotNull HtmlElement listPart) {
        ImmutableStrictList<String> classes = listPart.getClasses();
        for (String className : classes) {
            if (CONTINUE_FLAG_CLASSNAME.equals(className)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String getNumbering(@NotNull HtmlElement listPart) {
        ImmutableStrictList<String> classes = listPart.getClasses();
        for (String className : classes) {
            // The first class starting with the prefix wins, whatever follows it. The same string
            // is also used as the id of the matching style element.
            if (className.startsWith(NUMBERING_PREFIX)) {
                return className;
            }
        }
        return null;
    }

    @NotNull
    public static String getNumberingStyle(@NotNull String numberingId, @NotNull UiContext uiContext) {
        // Firefox gets 16px left and 5px right, other browsers 19px and 8px; the left margin is
        // written negative, shifting the generated number left.
        int marginRight = uiContext.browserType().isFF() ? 5 : 8;
        int marginLeft = uiContext.browserType().isFF() ? 16 : 19;

        String listStyle = uiContext.config().getListStyle();
        String counterListStyle = "decimal"; //$NON-NLS-1$
        // Only the first character of the configured style is read; an empty setting or any
        // character other than 1, A, I, a, i keeps decimal.
        if (!listStyle.isEmpty()) {
            char firstLevelConfig = listStyle.charAt(0);
            switch (firstLevelConfig) {
                case '1':
                    counterListStyle = "decimal";
                    break;
                case 'A':
                    counterListStyle = "upper-alpha";
                    break;
                case 'I':
                    counterListStyle = "upper-roman";
                    break;
                case 'a':
                    counterListStyle = "lower-alpha";
                    break;
                case 'i':
                    counterListStyle = "lower-roman";
                    break;
            }
        }

        // Example for id counterAb12C on a non-Firefox browser with decimal:
        // ol.counterAb12C>li:before {counter-increment: counterAb12C;content:
        // counter(counterAb12C, decimal)".";margin-left:-19px;margin-right:8px;}
        // ol.counterAb12C{list-style-type: none;}
        StringBuilder result = new StringBuilder();
        result.append("ol.").append(numberingId).append(">li:before").append(" {counter-increment: ")
        .append(numberingId);
        result.append(";").append("content: counter(").append(numberingId).append(", ").append(counterListStyle)
        .append(")\".\";");
        result.append("margin-left:-").append(marginLeft).append("px;");
        result.append("margin-right:").append(marginRight).append("px;} ");
        result.append("ol.").append(numberingId).append("{list-style-type: none;}");
        return result.toString();
    }

    @NotNull
    public static String getNumberingBodyStyle(@NotNull StrictList<String> numberingIds) {
        // Example: ids counterA, counterB give BODY {counter-reset:counterA counterB ;}; an empty
        // list gives BODY {counter-reset:;}.
        String result = "BODY {counter-reset:";
        for (String numberingId : numberingIds) {
            result += numberingId + " ";
        }
        result += ";}";

        return result;
    }

    @Nullable
    public static HtmlElement getPreviousListElement(@NotNull HtmlElement listElement,
            @NotNull CommonEventContextWithParts context, @NotNull StrictList<HtmlElement> lists) {
        // An element not in lists gives -1 and so null; at index 0 the element itself is returned.
        int index = lists.indexOf(listElement);

        if (index == 0) {
            return listElement;
        }

        if (index > 0) {
            HtmlElement possibleList = lists.get(index - 1);

            TopOLSelector selector = new TopOLSelector(possibleList);
            possibleList.findAncestor(selector);

            // if last (top) element isn't ol, then lastOL would be null and previous would require a search
            // without a short cut
            if (selector.lastOL == null) {
                // Steps one more list back. The chain ends at index 0, which returns that first
                // list, so an element found in lists always yields a non-null result. Example:
                // lists A, B, C with C passed and B under a UL: B is skipped and A's top OL is
                // returned, or A itself if A also sits under a UL.
                return getPreviousListElement(possibleList, context, lists);
            }

            return selector.lastOL;
        }
        return null;
    }

    @Nullable
    public static HtmlElement getPreviousListElementByPart(@NotNull HtmlElement listElement,
            @NotNull CommonEventContextWithParts context, @NotNull CommonRichTextPart part) {

        // Walks back part by part. The searched list is appended to the OLs of a part that does
        // not hold it, so an earlier part is searched from its end.
        CommonRichTextPart partToProcess = part;
        HtmlElement lastPossibleList = listElement;
        do {
            HtmlElement partElement = partToProcess.getElement();
            StrictList<HtmlElement> lists = new StrictListImpl<HtmlElement>(
                    partElement.findElementsByTag(HtmlTag.ol));

            if (partElement.is().ol()) {
                // Put first so an OL that is the part element itself comes before the OLs found
                // inside it.
                lists.add(0, partElement);
            }

            if (!lists.isEmpty()) {
                if (lists.indexOf(lastPossibleList) < 0) {
                    lists.add(lastPossibleList);
                }
                // lastPossibleList is always in lists at this point, so the index is never
                // negative and the first part holding any OL ends the search; parts with no OLs
                // are skipped.
                HtmlElement previousListElement = getPreviousListElement(lastPossibleList, context, lists);
                // Carried into the next earlier part as the list to look before: the appended list
                // when it had to be added, otherwise this part's last OL.
                lastPossibleList = lists.getLast();

                if (previousListElement != null) {
                    return previousListElement;
                }
            }

            partToProcess = partToProcess.getPreviousPart();
        } while (partToProcess != null);

        return null;
    }

    @Nullable
    public static HtmlElement getListElement(@NotNull CommonEventContextWithParts context) {
        CommonSelectionWithParts selection = context.getSelection();
        HtmlRange range = selection.getRange();
        if (range != null) {
            // Returns null when there is no range, the common list is missing or a UL, or a UL
            // lies above the OL.
            HtmlElement list = ListUtils.findCommonParentList(range);
            if (list != null && list.is().ol()) {
                TopOLSelector selector = new TopOLSelector(list);
                list.findAncestor(selector);
                return selector.lastOL;
            }
        }
        return null;
    }

    public static void fixNumbering(@NotNull CommonEventContextBase context) {
        // Example of the chain: top-level A, then B and C both flagged continue. A has no counter,
        // so one is generated on A and given to B; C then copies B's, so all three share A's
        // counter.
        StrictList<HtmlElement> lists = context.getElementsByTagName("ol");
        HtmlElement lastList = null;
        for (HtmlElement list : lists) {
            if (isTopLevelList(list)) {
                if (ListContinueNumberingHelper.hasContinueNumbering(list)) {
                    ListContinueNumberingHelper.removeNumbering(list);

                    // take over the numbering of the previous top level list
                    if (lastList != null) {
                        // lastList may have no counter yet; getNumberingAndRegisterIfNeeded then
                        // generates one on it, so both lists end up with the same id.
                        list.addClass(getNumberingAndRegisterIfNeeded(lastList, context));
                    } else {
                        // With no earlier top-level list the old counter was just removed, so a
                        // fresh one is generated on this list itself.
                        list.addClass(getNumberingAndRegisterIfNeeded(list, context));
                    }
                }
                // Updated for every top-level list, flagged or not, so a flagged list always takes
                // the counter of the top-level list directly before it.
                lastList = list;
            } else {
                if (hasContinueNumbering(list)) {
                    list.removeClass(CONTINUE_FLAG_CLASSNAME);
                }
                // Nested lists lose both the flag and any counter; only top-level lists share
                // numbering.
                removeNumbering(list);
            }

        }

    }

    /**
     * Removes only the first counter-prefixed class, the one getNumbering finds.
     */
    public static void removeNumbering(@NotNull HtmlElement list) {
        String oldNumbering = getNumbering(list);
        if (oldNumbering != null) {
            list.removeClass(oldNumbering);
        }
    }

    public static void initializeListStyles(@NotNull CommonEventContextBase context) {
        StrictList<HtmlElement> heads = context.getElementsByTagName("head");
        // Without a head nothing is rebuilt and existing styles stay as they are.
        if (heads.size() == 0) {
            return;
        }

        removeNumberingBodyStyleIfExists(context);

        HtmlElement head = heads.get(0);
        // All counter styles go first, so ids no longer used by any list are dropped and the rest
        // are rebuilt below.
        removeAllNumberingStyles(head);
        // create new numbering styles first
        StrictList<HtmlElement> elementsWithContinueClassname = context.getElementsByClassNames(new ImmutableStrictList<String>(new String[] { CONTINUE_FLAG_CLASSNAME }));
        StrictList<String> numberingIds = new StrictListImpl<>();
        // Only flagged OLs that have a counter are collected; the list they continue carries the
        // same id, so its style is covered too. When several lists share an id, the id is listed
        // again in the counter-reset.
        for (HtmlElement htmlElement : elementsWithContinueClassname) {
            if (htmlElement.is().ol()) {
                String numbering = ListContinueNumberingHelper.getNumbering(htmlElement);
                if (numbering != null) {
                    numberingIds.add(numbering);
                    // Skips creating a style when any element in the document already has this id.
                    if (context.getElementById(numbering) == null) {
                        HtmlElement style = head.createNewElement().style();
                        style.setId(numbering);
                        style.setInnerHtml(getNumberingStyle(numbering, context.getUiContext()));

                        head.appendChild(style);
                    }
                }
            }
        }

        // create new body style
        HtmlElement bodyStyle = head.createNewElement().style();
        bodyStyle.setId(NUMBERING_BODY_STYLE);
        bodyStyle.setInnerHtml(ListContinueNumberingHelper.getNumberingBodyStyle(numberingIds));
        head.appendChild(bodyStyle);
    }

    private static void removeAllNumberingStyles(@NotNull HtmlElement head) {
        // Nodes are collected first and removed afterwards, so the child list is not changed while
        // it is being iterated.
        StrictListImpl<HtmlNode> nodesToRemove = new StrictListImpl<>();
        for (HtmlNode node : head.getChildNodes()) {
            if (HtmlTag.style.equals(node.getTag()) && node.getId().startsWith(NUMBERING_PREFIX)) {
                nodesToRemove.add(node);
            }
        }
        for (HtmlNode node : nodesToRemove) {
            node.removeFromParent();
        }
    }

    private static void removeNumberingBodyStyleIfExists(@NotNull CommonEventContextBase context) {
        HtmlElement numeringBodyStyleElement = context.getElementById(NUMBERING_BODY_STYLE);
        if (numeringBodyStyleElement != null) {
            numeringBodyStyleElement.removeFromParent();
        }
    }

    public static boolean isTopLevelList(@NotNull HtmlElement listElement) {
        TopOLSelector selector = new TopOLSelector(listElement);
        listElement.findAncestor(selector);
        if (selector.lastOL == listElement) {
            return true;
        }
        return false;
    }

    @NotNull
    public static String getNumberingAndRegisterIfNeeded(@NotNull HtmlElement listPart,
            @NotNull CommonEventContextBase context) {
        ImmutableStrictList<String> classes = listPart.getClasses();
        for (String className : classes) {
            if (className.startsWith(NUMBERING_PREFIX)) {
                // A counter class may exist without its style, for example after
                // removeAllNumberingStyles; registerNumberingStyles returns early when one already
                // exists.
                registerNumberingStyles(context, className);
                return className;
            }
        }

        // Five characters, each one of 62 letters and digits, follow the prefix.
        String numberingId = NUMBERING_PREFIX + randomString(5);
        listPart.addClass(numberingId);
        registerNumberingStyles(context, numberingId);
        return numberingId;
    }

    private static void registerNumberingStyles(@NotNull CommonEventContextBase context,
            @NotNull String numberingId) {
        if (context.getElementById(numberingId) != null) {
            return; // already exists
        }

        StrictList<HtmlElement> heads = context.getElementsByTagName("head");
        // Expects at least one head element; unlike initializeListStyles there is no empty check
        // here.
        HtmlElement head = heads.get(0);
        HtmlElement styleElement = head.createNewElement().style();
        styleElement.setId(numberingId);
        styleElement.setInnerHtml(getNumberingStyle(numberingId, context.getUiContext()));
        head.appendChild(styleElement);
        // The body counter-reset must name the new id, or the new counter is never reset.
        updateNumberingBodyStyle(context, head);
    }

    public static void updateNumberingBodyStyle(CommonEventContextBase context, HtmlElement head) {
        HtmlElement numberingBodyStyle = context.getElementById(NUMBERING_BODY_STYLE);
        StrictList<String> numberingIds = new StrictListImpl<>();
        // Every style element in the document is scanned, not only those in head, and the id list
        // is rebuilt from scratch each time.
        StrictList<HtmlElement> styles = context.getElementsByTagName("style");
        for (HtmlElement element : styles) {
            String id = element.getId();
            if (id.startsWith(NUMBERING_PREFIX)) {
                numberingIds.add(id);
            }
        }

        if (numberingBodyStyle == null) {
            numberingBodyStyle = head.createNewElement().style();
            numberingBodyStyle.setId(NUMBERING_BODY_STYLE);
            head.appendChild(numberingBodyStyle);
        }
        numberingBodyStyle.setInnerHtml(getNumberingBodyStyle(numberingIds));
    }

    public static void assignNumbering(@NotNull HtmlTagBuilder tag, @NotNull RichTextRenderingContext context,
            @NotNull HtmlElement element) {
        // Three paths by render target: EDITOR and COMPARE_CLIENT_CHANGES get counter classes,
        // SAVE and ROUNDTRIP keep only the continue flag, and all other targets get a start
        // attribute.
        if (element.is().ol() && ListContinueNumberingHelper.isTopLevelList(element)) {
            if (!RichTextRenderTarget.EDITOR.equals(context.getRenderTarget()) &&
                    !RichTextRenderTarget.COMPARE_CLIENT_CHANGES.equals(context.getRenderTarget())) {
                if (RichTextRenderTarget.SAVE.equals(context.getRenderTarget())
                        || RichTextRenderTarget.ROUNDTRIP.equals(context.getRenderTarget())) {
                    // on save and roundtrip render only the continue flag is kept, no counter classnames
                    if (hasContinueNumbering(element)) {
                        // add continue keeper classname
                        tag.attributes().className(CONTINUE_FLAG_CLASSNAME);
                    }
                } else {
                    if (hasContinueNumbering(element)) {
                        int lastTopLevelListOffset = context.getLastTopLevelListOffset();
                        // Example: a plain list of 3 items leaves offset 4. A following flagged
                        // list of 2 items gets start=4 and leaves 6. An offset of 1 or less writes
                        // no start.
                        if (lastTopLevelListOffset > 1) {
                            tag.attributes().start(lastTopLevelListOffset);
                        }
                        context.setLastTopLevelListOffset(lastTopLevelListOffset + getItemsCount(element));
                    } else {
                        // A list that does not continue restarts the offset at its own item count
                        // plus one.
                        context.setLastTopLevelListOffset(getItemsCount(element) + 1);
                    }
                }
            } else {
                if (ListContinueNumberingHelper.hasContinueNumbering(element)) {
                    // counter + last list numbering row
                    tag.attributes().className(ListContinueNumberingHelper.NUMBERING_PREFIX +
                            context.getLastListNumberingRow() + " " + ListContinueNumberingHelper.CONTINUE_FLAG_CLASSNAME);
                } else {
                    tag.attributes().className(
                            ListContinueNumberingHelper.NUMBERING_PREFIX + context.getNewListNumberingRow());
                }
            }
        }
    }

    private static int getItemsCount(@NotNull HtmlElement listElement) {
        StrictList<HtmlNode> childNodes = listElement.getChildNodes();
        int result = 0;
        for (HtmlNode node : childNodes) {
            // DOMs can contain <li></li> but it's not a part of moving numbers
            if (node.is().li() && node.hasChildNodes()) {
                result++;
            }
        }
        return result;
    }

    @SuppressWarnings("javadoc")
    @NotNull
    private static String randomString(int l) {
        char[] chars = new char[l];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = getRandomChar();
        }
        return new String(chars);
    }

    @SuppressWarnings("javadoc")
    private static char getRandomChar() {
        // 0-9 map to the characters '0'-'9', 10-35 to 'A'-'Z', and 36-61 to 'a'-'z'.
        int randomChar = RANDOM.nextInt(62);
        if (randomChar < 10) {
            return (char) (randomChar + 48);
        }
        if (randomChar < 36) {
            return (char) (randomChar + 55);
        }
        return (char) (randomChar + 61);
    }

}
