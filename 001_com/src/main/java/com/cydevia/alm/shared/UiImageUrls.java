/*
 * Root-relative image paths for toolbar and UI buttons, so the browser resolves them against the
 * current host. As compile-time String constants they are copied into the classes that use them,
 * so changing a path here needs those classes recompiled too.
 */
package com.cydevia.alm.shared;

public class UiImageUrls {

    /**
     * Toolbar divider image; it is a GIF while most entries are PNG, so file extensions cannot be
     * assumed.
     */
    public static final String SEPARATOR = "/cydevia/ria/images/toolbar_splitter_gray.gif";

    /**
     * Text formatting, list, indent, alignment, undo and redo, colour, table and operations-menu
     * icons kept in the dle folder.
     */
    public static final String BOLD = "/cydevia/ria/images/dle/bold.png";
    public static final String ITALIC = "/cydevia/ria/images/dle/italic.png";
    public static final String UNDERLINE = "/cydevia/ria/images/dle/underline.png";
    public static final String STRIKE = "/cydevia/ria/images/dle/strike.png";
    public static final String SUPERSCRIPT = "/cydevia/ria/images/dle/superscript.png";
    public static final String SUBSCRIPT = "/cydevia/ria/images/dle/subscript.png";
    public static final String REMOVE_FORMATTING = "/cydevia/ria/images/dle/remove_formatting.png";
    public static final String CONVERT_TO_PLAIN_TEXT = "/cydevia/ria/images/dle/convert_to_plain_text.png";
    public static final String ORDERED_LIST = "/cydevia/ria/images/dle/ordered_list.png";
    public static final String UNORDERED_LIST = "/cydevia/ria/images/dle/unordered_list.png";
    public static final String OUTDENT = "/cydevia/ria/images/dle/outdent.png";
    public static final String INDENT = "/cydevia/ria/images/dle/indent.png";
    /**
     * The WITHARROW variants are separate image files from the plain alignment icons below them.
     */
    public static final String ALIGNMENT = "/cydevia/ria/images/dle/alignment_witharrow.png";
    public static final String ALIGN_LEFT_WITHARROW = "/cydevia/ria/images/dle/align_left_witharrow.png";
    public static final String ALIGN_CENTER_WITHARROW = "/cydevia/ria/images/dle/align_center_witharrow.png";
    public static final String ALIGN_RIGHT_WITHARROW = "/cydevia/ria/images/dle/align_right_witharrow.png";
    public static final String ALIGN_LEFT = "/cydevia/ria/images/dle/align_left.png";
    public static final String ALIGN_CENTER = "/cydevia/ria/images/dle/align_center.png";
    public static final String ALIGN_RIGHT = "/cydevia/ria/images/dle/align_right.png";
    /**
     * Icons from the dle/insert subfolder; paths differ per subfolder, so match the folder exactly
     * when adding entries.
     */
    public static final String LINK = "/cydevia/ria/images/dle/insert/link.png";
    public static final String IMAGE = "/cydevia/ria/images/dle/image.png";
    /**
     * This one lives in the images root, not in dle, unlike the icons around it.
     */
    public static final String COMBO_BOX_ARROW_SMALL = "/cydevia/ria/images/combo_box_arrow_small.png";
    public static final String UNDO = "/cydevia/ria/images/dle/undo.png";
    public static final String REDO = "/cydevia/ria/images/dle/redo.png";
    public static final String OPERATIONS = "/cydevia/ria/images/dle/operations.png";
    public static final String FONT_BACKGROUND_COLOR_WITHARROW = "/cydevia/ria/images/dle/font_background_color_witharrow.png";
    public static final String FONT_COLOR_WITHARROW = "/cydevia/ria/images/dle/font_color_witharrow.png";
    public static final String TABLE = "/cydevia/ria/images/dle/table.png";

    /**
     * Insert and operations icons; RENAME uses the file named move.png, so the constant name and
     * file name differ.
     */
    public static final String DIAGRAM = "/cydevia/ria/images/dle/insert/diagram.png";
    public static final String FILTER = "/cydevia/ria/images/dle/operations/filter.png";
    public static final String RENAME = "/cydevia/ria/images/dle/operations/move.png";
    public static final String FIND_AND_REPLACE = "/cydevia/ria/images/dle/operations/find_and_replace.png";
    public static final String COMPARE = "/cydevia/ria/images/dle/operations/compare.png";
    public static final String REUSE = "/cydevia/ria/images/dle/operations/reuse.png";
    public static final String BRANCH = "/cydevia/ria/images/dle/operations/branch.png";
    public static final String UPDATE_DERIVED_DOCUMENT = "/cydevia/ria/images/dle/update_derived_document.png";
    public static final String WORD = "/cydevia/ria/images/dle/operations/word.png";
    public static final String EXPORT_ROUNDTRIP = "/cydevia/ria/images/dle/operations/export_roundtrip.png";
    public static final String IMPORT_ROUNDTRIP = "/cydevia/ria/images/dle/operations/import_roundtrip.png";
    public static final String PRINT = "/cydevia/ria/images/dle/operations/print.png";
    public static final String PDF = "/cydevia/ria/images/dle/operations/pdf.png";
    public static final String EXPORT = "/cydevia/ria/images/dle/operations/export.png";
    public static final String IMPORT = "/cydevia/ria/images/dle/operations/import.png";
    /**
     * REFRESH comes from the actions folder while SAVE stays in dle.
     */
    public static final String REFRESH = "/cydevia/ria/images/actions/refreshBtn.png";
    public static final String SAVE = "/cydevia/ria/images/dle/save.png";

    /**
     * Sidebar, comment, history and navigation arrow icons from several folders; ARROW_LEFT is a
     * GIF.
     */
    public static final String SIDEBAR_SELECTOR = "/cydevia/ria/images/sidebars/sidebar_selector.png";
    public static final String COMMENT = "/cydevia/ria/images/dle/comment.png";
    public static final String HISTORY = "/cydevia/ria/images/control/history.png";
    public static final String ARROW_LEFT = "/cydevia/ria/images/control/arrow_left.gif";
    public static final String ARROW_DOWN_SMALL = "/cydevia/ria/images/dle/arrow_down_small.png";

    /**
     * Insert-menu icons for tables of contents and figures, wiki content and page breaks, then
     * roundtrip and direction arrows.
     */
    public static final String TABLE_OF_CONTENTS = "/cydevia/ria/images/dle/insert/table_of_contents.png";
    public static final String TABLE_OF_FIGURES = "/cydevia/ria/images/dle/insert/table_of_figures.png";
    public static final String WIKI_CONTENT = "/cydevia/ria/images/dle/insert/wiki_content.png";
    public static final String PAGE_BREAK = "/cydevia/ria/images/dle/insert/page_break.png";
    /**
     * The file name Reqif.png has a capital R; paths are matched exactly as written.
     */
    public static final String REQ_IF_ROUNDTRIP = "/cydevia/ria/images/control/Reqif.png";
    public static final String LEFT_RIGHT_ARROW = "/cydevia/ria/images/leftright.png";
    public static final String RIGHT_LEFT_ARROW = "/cydevia/ria/images/rightleft.png";

    /**
     * Menu button icon.
     */
    public static final String HAMBURGER_BUTTON = "/cydevia/ria/images/control/hamburgericon.png";

    /**
     * Grey plus and minus control icons.
     */
    public static final String PLUS = "/cydevia/ria/images/control/plusGrey.png";
    public static final String MINUS = "/cydevia/ria/images/control/minusGrey.png";

    /**
     * Icons kept in the actions folder.
     */
    public static final String EXPORT_REQIF = "/cydevia/ria/images/actions/export_reqif.png";
    public static final String DOWNLOAD = "/cydevia/ria/images/actions/download.png";
    public static final String CUSTOMIZE_EDIT = "/cydevia/ria/images/actions/customize_edit.png";

    /**
     * Error indicator, a GIF.
     */
    public static final String ERROR = "/cydevia/ria/images/error_occured.gif";

    /**
     * Topic icons; SPACE and DOCUMENT come from two different topic icon folders.
     */
    public static final String SPACE = "/cydevia/ria/images/topicIcons/space.png";
    public static final String DOCUMENT = "/cydevia/ria/images/topicIconsSmall/document.png";

    /**
     * Link icon in the images root.
     */
    public static final String WORLD_LINK = "/cydevia/ria/images/world_link.png";

    /**
     * Animated-style progress image, a GIF.
     */
    public static final String PROGRESS = "/cydevia/ria/images/progress.gif";

    /**
     * Icon for picking a link of the OSLC kind.
     */
    public static final String PICK_OSLC_LINK = "/cydevia/ria/images/pick_oslc_link.png";
}
