/*
 * Builds the formatting toolbar of a rich-text editor and keeps its buttons in step with the
 * editor's selection. The constructor fills a JSToolbar with undo/redo, formatting, justify, list,
 * colour, image, diagram and clear-format controls. Which controls appear depends on whether the
 * editor is in wiki mode. Each command becomes either a RichTextAction or a RichTextFormatter,
 * held in two lists. On every selection change both lists are refreshed. The selection's ancestor
 * elements are then walked up to the body, between startUpdateState and finishUpdateState calls on
 * every formatter. The same formatter list turns HTML elements into wiki nodes. A lazily built
 * popup grid applies a text colour.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.cydevia.alm.tracker.web.js.internal.forms.PDFDialog;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.WikiListItem;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLPopupContainer;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarControlContainer;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedArrow;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The toolbar widget wraps an inner JSToolbar, which it registers as a child and to which it
 * delegates rendering, visibility and added controls.
 */
public class JSRichTextToolbar extends HTMLJsContainerWidget {

    ////////////////////////////////////////////////////////////////////
    // Fields
    
    private final JSRichTextEditor editor;
    protected boolean inBaseline;
    protected JSToolbar toolbar;
    
    /**
     * Plain command buttons; updateActions refreshes them in the order they were added.
     */
    private final List<RichTextAction> actions = new ArrayList<>();
    /**
     * State-aware buttons. Each selection change runs startUpdateState, then readStateFrom for
     * every ancestor element, then finishUpdateState over this list. The list also drives wiki
     * node creation and is cleaned up on unregistered.
     */
    private final List<RichTextFormatter> formatters = new ArrayList<>();

    /**
     * Becomes true once the colour grid HTML has been put into the popup, so later openings reuse
     * that content.
     */
    private boolean colorDialogCreated;
    /**
     * Also kept in formatters, but held separately so setLivedocType can disable it and
     * getTableFormater can return it.
     */
    private RTFTable tableFormatter;
    /**
     * Stays null in wiki mode, because addImageButton is only called for non-wiki editors.
     */
    private ToolbarButton imageButton;
    /**
     * Holds a mix of ToolbarButton and ContextMenuItem objects, which is why setDiagramsDisabled
     * checks each item's type.
     */
    private final List insertDiagramItems = new ArrayList();
    
    protected PDFDialog pdfDialog;
    /**
     * Created on the first colour-button click and registered as a child widget.
     */
    private HTMLPopupContainer colorPickerContainer;

    private JIconAction arrowButton;
    /**
     * Set only by addInsertPopup when it builds a menu of more than one item; diagram click
     * handlers hide it if present.
     */
    private ToolbarMergedArrow insertMenuArrow = null;
    
    /**
     * Static, so the value is shared by every toolbar instance. When it is non-null, render wraps
     * the toolbar in a numbered div.
     */
    private static Integer toolbarCount = null;
    
    protected Timer timer;

    /**
     * Recomputed on each handleSelectionChange; a flag is true when any element between the
     * selection and the body matches.
     */
    private boolean selectionInsideHeading;
    private boolean selectionInsideList;
    private boolean selectionInsideTable;

    
    /**
     * Builds every control at once, so the editor must already answer isWiki. In non-wiki mode the
     * Workbench init data must also be ready for the diagram editors.
     */
    public JSRichTextToolbar(final JSRichTextEditor editor, boolean inBaseline) {
        this.editor = editor;
        this.inBaseline = inBaseline;
        
        createToolbar();
    }

    /**
     * The toolbar field must be assigned before createWikiAndWIToolbar runs, because every add
     * method puts its controls into it.
     */
    protected void createToolbar() {
        toolbar = new JSToolbar();
        toolbar.setCssClass(JSToolbar.css().CssNoBackground());
        
        createWikiAndWIToolbar();
    }

    
    ////////////////////////////////////////////////////////////////////
    // Toolbar creation
    
    private void createWikiAndWIToolbar() {
        // Registered before the controls are added, so the inner toolbar is a child of this
        // widget.
        registerChild(toolbar);
        addUndoRedoButtons();
        
        // Formatting Buttons 1
        addBasicFormatingButtonsWI();
        
        // Adds nothing in wiki mode, because addJustifyButtons returns early there.
        addJustifyButtons(); // 3 buttons [left-center-right]
        
        
        // Wiki mode gets a horizontal-rule command; the non-wiki toolbar does not.
        if (editor.isWiki()) {
            addAction("insertHorizontalRule", "/cydevia/ria/images/RTF/UI_hr.gif", toolbar);
        }
        
         // Ordered List (#)
    if (editor.isWiki()) {
            // Ordered lists are offered only in wiki mode, while the bullet list below is added in
            // both modes.
            formatters.add(new RTFOrderedList(editor, this, toolbar));
    }
    
    // Bullet List (*)
    formatters.add(new RTFUnorderedList(editor, this, toolbar));
    
    // Two instances of the same class, told apart only by the boolean flag, give the
    // indent/outdent pair.
    formatters.add(new RTFIndentOutdent(editor, this, toolbar, false));
    formatters.add(new RTFIndentOutdent(editor, this, toolbar, true));

        // Adds a button only for non-wiki editors.
        addColorButton();
        
       
        
        // Image and diagram insertion exist only outside wiki mode; wiki mode gets a
        // RichTextWikiAction instead.
        if (!editor.isWiki()) {
            addImageButton(toolbar);
            addDiagramButton(toolbar);
        }
        if (editor.isWiki()) {
            actions.add(new RichTextWikiAction(editor, toolbar));
        }
        
        addAction("removeFormat", "/cydevia/ria/images/RTF/remove_format.gif", toolbar);
        // Takes an undo snapshot before removeAllFormatting when an undo handler exists, so the
        // removal can be undone.
        final ToolbarButton removeAllFormattingButton = new ToolbarButton(null, "/cydevia/ria/images/RTF/remove_all_format.gif", Localization.getString("richtext.toolbar.removeFormatAll.tooltip"), new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                if (editor.undoRedoHandler != null) {
                    editor.undoRedoHandler.snapshot();
                }
                editor.removeAllFormatting();
            }
        }, false);
        toolbar.addControl(removeAllFormattingButton);
        
        // Unlike the other formatters, it is given no container, and it is added last, so its
        // state is read after all the others.
        tableFormatter = new RTFTable(editor, this);
        formatters.add(tableFormatter);
    }
    
    
    /**
     * Zero editors add nothing and one editor adds a plain button. With several, a merged button
     * for the first is followed by an arrow menu listing the rest. For example, three editors give
     * a button for index 0 and a menu with entries 1 and 2.
     */
    private void addDiagramButton(JSToolbar toolbar) {
        List<JSDiagramEditor> diagramEditors = Workbench.getInstance().getInitData().diagramEditors;
        if (diagramEditors.size() == 1) {
            toolbar.addControl(createDiagramButton(diagramEditors.get(0), false));
        } else if (diagramEditors.size() > 1) {
            ToolbarControlContainer insertContainer = new ToolbarControlContainer();
            insertContainer.addControl(createDiagramButton(diagramEditors.get(0), true));
            insertContainer.addSpliter();
            
            ArrayList<IContextMenuItem> items = new ArrayList<>();
            for (int i = 1; i < diagramEditors.size(); i++) {
                items.add(createDiagramMenuItem(diagramEditors.get(i)));
            }
            ToolbarMergedArrow arrow = new ToolbarMergedArrow(items);
            insertContainer.addControl(arrow);
            
            toolbar.addControl(insertContainer);
        }
    }

    /**
     * Wiki mode gets heading, bold, italic, underline, strike, superscript and subscript;
     * otherwise only bold, italic and underline. Each formatter receives the shared container, and
     * splitters go only between neighbours.
     */
    private void addBasicFormatingButtonsWI() {
        ToolbarControlContainer container = new ToolbarControlContainer();
        
        // Headings list
        if (editor.isWiki()) {
            formatters.add(new RTFHeading(editor, this, container));
            container.addSpliter();   
            }

        // Bold: B
        formatters.add(new RTFBold(editor, this, container));
        container.addSpliter();
        
        // Italic: I
        formatters.add(new RTFItalic(editor, this, container));
        container.addSpliter();
        
        // Underlined: U
        formatters.add(new RTFUnderline(editor, this, container));
        
        if(editor.isWiki()) {
            container.addSpliter();
            // Strike through: S
            formatters.add(new RTFStriked(editor, this, container));
            container.addSpliter();
            // Superscript: S^
            formatters.add(new RTFSuperscript(editor, this, container));
            container.addSpliter();
            //subscript: Sub
            formatters.add(new RTFSubscript(editor, this, container));
        }
        
        toolbar.addControl(container);
    }
    
    /**
     * The button class follows the container: a JSToolbar gets a plain ToolbarButton, and any
     * other container gets a ToolbarMergedButton.
     */
    private void addImageButton(IControlContainer container) {
        IJSEventHandler clickHandler = new IJSEventHandler() {
            
            @Override
            public void handleEvent(Event event, Node target) {
        	// The editor's saved selection is restored before the image dialog opens.
        	editor.restoreIESelection();
        	if (!canBeExecuted()) {
        	    alertActionDenied();
                    return;
        	}
        	editor.showInsertImageDialog();
            }

            protected boolean canBeExecuted() {
                return true;
            }
        };
        if (container instanceof JSToolbar) {
            imageButton = new ToolbarButton(null, "/cydevia/ria/images/RTF/image.gif",
                Localization.getString("richtext.toolbar.insertImage.tooltip"),
                clickHandler, false);
        } else {
            imageButton = new ToolbarMergedButton(null, "/cydevia/ria/images/RTF/image.gif",
                Localization.getString("richtext.toolbar.insertImage.tooltip"),
                clickHandler, false);
        }

        container.addControl(imageButton);
    }
    
    /**
     * Non-wiki only. The click toggles the colour popup, anchored at the clicked element.
     */
    private void addColorButton() {
        if (!editor.isWiki()) {
            ToolbarButton button = new ToolbarButton(null, "/cydevia/ria/images/RTF/UI_text.gif",
                    Localization.getString("richtext.toolbar.textColor.tooltip"), new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node target) {
                            handleColorClick(target);
                        }
                    }, false);
            button.setIconWider(true);
            toolbar.addControl(button);
        }
    }

    
    private void addJustifyButtons() {
        if (editor.isWiki()) { return; }
        
        ToolbarControlContainer container = new ToolbarControlContainer();
        // JustifyLeft
        formatters.add(new RTFJustify(editor, "justifyLeft", this, container, "/cydevia/ria/images/RTF/UI_leftalign.gif"));
        container.addSpliter();         
      
        // JustifyCenter
        formatters.add(new RTFJustify(editor, "justifyCenter", this, container, "/cydevia/ria/images/RTF/UI_centeralign.gif"));
        container.addSpliter();         
      
        // JustifyRight
        formatters.add(new RTFJustify(editor, "justifyRight", this, container, "/cydevia/ria/images/RTF/UI_rightalign.gif"));
      
        toolbar.addControl(container);
    }
    
    protected JSToolbar getToolbar() {
        return toolbar;
    }
    
    /**
     * The command string is passed twice to the action: once as the command and again as its last
     * argument.
     */
    private void addAction(String command, String icon, IControlContainer controlContainer) {
        RichTextAction action = new RichTextAction(editor, controlContainer, command, icon, command);
        actions.add(action);
    }
    
    private void addUndoRedoAction(String command, String icon, IControlContainer controlContainer) {
        RichTextUndoRedoAction action = new RichTextUndoRedoAction(editor, controlContainer, command, icon);
        actions.add(action);
    }

    /**
     * On MSIE, undo/redo use RichTextUndoRedoAction. Other browsers use plain RichTextAction with
     * the "undo" and "redo" commands.
     */
    private void addUndoRedoButtons() {
        ToolbarControlContainer container = new ToolbarControlContainer();
        if (JSUtil.isMSIE) {
            addUndoRedoAction("undo", "/cydevia/ria/images/RTF/UI_undo.gif", container);
            container.addSpliter();
            addUndoRedoAction("redo", "/cydevia/ria/images/RTF/UI_redo.gif", container);
        } else {
            addAction("undo", "/cydevia/ria/images/RTF/UI_undo.gif", container);
            container.addSpliter();
            addAction("redo", "/cydevia/ria/images/RTF/UI_redo.gif", container);
        }
        toolbar.addControl(container);
    }

    /**
     * Returns true only in wiki mode when the init data's canUseModules is set.
     */
    protected boolean addReuseMenuAction() {
        if (!editor.isWiki()) {
            return false;
        }
        return Workbench.getInstance().getInitData().canUseModules;
    }

    /**
     * A click hides the insert arrow menu if it exists, restores the selection, then opens the
     * insert dialog for this diagram editor.
     */
    private IJSEventHandler createDiagramClickHandler(final JSDiagramEditor diagramEditor) {
        return new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (JSRichTextToolbar.this.insertMenuArrow != null) {
                    insertMenuArrow.hide();
                }
                editor.restoreIESelection();
                editor.showInsertDiagramDialog(diagramEditor);
            }
        };
    }

    /**
     * Each item is recorded in insertDiagramItems so that heading and document-type state can
     * disable it later.
     */
    private IContextMenuItem createDiagramMenuItem(final JSDiagramEditor diagramEditor) {
        IJSEventHandler clickHandler = createDiagramClickHandler(diagramEditor);
        ContextMenuItem contextMenuItem = new ContextMenuItem(diagramEditor.getLabel(), diagramEditor.getIcon(), diagramEditor.getDescription(), 
                clickHandler);
        insertDiagramItems.add(contextMenuItem);
        return contextMenuItem;
    }

    /**
     * Merged buttons are used inside a ToolbarControlContainer next to an arrow; plain buttons
     * stand alone.
     */
    private ToolbarButton createDiagramButton(final JSDiagramEditor diagramEditor, boolean merged) {
        IJSEventHandler clickHandler = createDiagramClickHandler(diagramEditor);
        ToolbarButton button;
        if (merged) {
            button = new ToolbarMergedButton(null, diagramEditor.getIcon(), diagramEditor.getDescription(), 
                clickHandler, false);
        } else {
            button = new ToolbarButton(null, diagramEditor.getIcon(), diagramEditor.getDescription(), 
                clickHandler, false);
        }
        insertDiagramItems.add(button);
        return button;
    }
    
    /**
     * With two or more diagram items, they are grouped under an arrow menu that is kept in
     * insertMenuArrow. With exactly one, that item is added directly.
     */
    protected void addInsertPopup(final IControlContainer container) {
        List<IContextMenuItem> items = new ArrayList<>();
        
        if (!editor.isWiki() ) {
            List<JSDiagramEditor> diagramEditors = Workbench.getInstance().getInitData().diagramEditors;
            for (JSDiagramEditor diagramEditor : diagramEditors) {
                items.add(createDiagramMenuItem(diagramEditor));
            }
        }
        
        // With zero items nothing is added. This always happens in wiki mode, where no diagram
        // items are added.
        if(items.size() > 1) {
             insertMenuArrow = new ToolbarMergedArrow(items);
            container.addControl(insertMenuArrow);
        } else if (!items.isEmpty()) {
            container.addControl(items.get(0));
        } 
    }

    
    /**
     * Expects pdfDialog to have been assigned already, since this class does not create it.
     */
    protected void handlePDF() {
        runWithSavedChanges(new IRunnable() {
            
            @Override
            public void run() {
                pdfDialog.show();
            }
        });
    }
    
    /**
     * Runs the task immediately on the calling thread.
     */
    private void runWithSavedChanges(IRunnable runnable) {
        runnable.run();
    }

    
    ////////////////////////////////////////////////////////////////////
    // Buttons update 
    
    public void updateActions() {
        for (RichTextAction action : actions) {
            action.update();
        }
    }
    
    /**
     * Formatters that report no browser support are skipped and keep their previous appearance.
     */
    private void updateFormatters() {
	for (RichTextFormatter formatter : formatters ) { 
	    if (formatter.isSupportedByBrowser()) {
		formatter.update();
	    }
	}
    }
    
    ////////////////////////////////////////////////////////////////////
    // Setters
    
    public void setToolbarCount(Integer toolbarCount) {
        JSRichTextToolbar.toolbarCount = toolbarCount;
    }
    
    ////////////////////////////////////////////////////////////////////
    // Rendering
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        // For example, a count of 2 wraps the toolbar in a 46px-high div with id
        // RICH_TEXT_TOOLBAR_2.
        if (toolbarCount != null) {
            builder.appendElementStart("div", null, "height: 46px;", "id=\"RICH_TEXT_TOOLBAR_" + toolbarCount + "\"");
        }
        
        toolbar.render(builder);
        
        if (toolbarCount != null) {
            builder.appendElementEnd("div");
        }
    }
    
    /**
     * Actions and formatters are refreshed first, then the element state is rebuilt. If there is
     * no selection parent, the method returns before startUpdateState, so the heading, list and
     * table flags keep their previous values.
     */
    public void handleSelectionChange() {
   
   	updateActions();
   	updateFormatters();
	
	Node domNode = editor.getSelectionHelper().getSelectionParentNode();
	
	if (domNode == null) {
	    return;
	}
	
	// When the selection's parent is the body, a single selected top-level node is used as the
	// start instead. Otherwise the loop below never runs, and all state stays reset.
	if (RichTextDOMUtils.isBody(domNode)) {
	    List<Node> nodes = editor.getSelectionHelper().getSelectedTopLevelNodes();
	    
	    if (nodes.size() == 1) {
	        domNode = nodes.get(0);
	    }
	}
	
        startUpdateState();
        
	//We looking for preselected node tags to detect the state of text 
	while (domNode != null && !RichTextDOMUtils.isBody(domNode)) {
	    // Node type 1 is the DOM element type, so text and comment nodes are skipped while the
	    // walk continues through their parents.
	    if (Element.is(domNode) && domNode.getNodeType() == 1) {
		readFormattingState(Element.as(domNode));
	    }
	    domNode = domNode.getParentNode();
	}
        
        // Runs even when the walk found no elements, so the formatters always receive a matching
        // finish call.
        finishUpdateState();
    }
    
    public boolean isSelectionInsideHeading() {
        return selectionInsideHeading;
    }

    public boolean isSelectionInsideList() {
        return selectionInsideList;
    }

    public boolean isSelectionInsideTable() {
        return selectionInsideTable;
    }

    private void startUpdateState() {
        selectionInsideHeading = false;
        selectionInsideList = false;
        selectionInsideTable = false;
        
        for (RichTextFormatter formatter : formatters) {
            formatter.startUpdateState();
        }
    }
    
    /**
     * The image button and all diagram items are disabled while the selection is inside a heading,
     * and re-enabled otherwise.
     */
    private void finishUpdateState() {
        for (RichTextFormatter formatter : formatters) {
            formatter.finishUpdateState();
        }
        
        if (imageButton != null) {
            imageButton.setEnabled(!this.selectionInsideHeading);
        }
        
        setDiagramsDisabled(this.selectionInsideHeading);
    }

    private void setDiagramsDisabled(boolean disabled) {
        for (Object diagramItem : insertDiagramItems) {
            if (diagramItem instanceof ToolbarButton) {
                ((ToolbarButton)diagramItem).setDisabled(disabled);
            } else {
                ((ContextMenuItem)diagramItem).setDisabled(disabled);
            }
        }
    }

    /**
     * Each flag only moves from false to true during one walk, so it ends up as an OR over all
     * ancestors. The name is lowercased before the list and table checks and the formatters see
     * it.
     */
    private void readFormattingState(Element domNode) {
        String nodeName = domNode.getNodeName();
        if (nodeName == null) {
            return;
        }
        nodeName = nodeName.toLowerCase();
        
        if (!this.selectionInsideHeading) {
            this.selectionInsideHeading = RichTextDOMUtils.isHeading(domNode);
        }
        
        if (!this.selectionInsideList) {
            this.selectionInsideList = RichTextDOMUtils.isListTag(nodeName);
        }
        
        if (!this.selectionInsideTable) {
            this.selectionInsideTable = RichTextDOMUtils.isTableTag(nodeName);
        }
        
        for (RichTextFormatter formatter : formatters) {
            formatter.readStateFrom(domNode, nodeName);
        }
    }

    /**
     * Each formatter gets a cleanUp call after the base class has handled unregistration.
     */
    @Override
    public void unregistered() {
        super.unregistered();
        
        for (RichTextFormatter formatter : formatters) {
            formatter.cleanUp();
        }
    }

    
    ////////////////////////////////////////////////////////////////////
    // Wiki utils

    /**
     * All formatting buttons could be selected in one place. 
     * One HTML tag may have several wikistyle: <strong><em> => ['*','_']
     */
    public List<WikiNode> createWikiNodeFrom(Element childNode, String nodeName, String wikiNodeName, Map<String, String> params) {
        // Results follow the order of the formatters. A plain list item node is produced only when
        // no formatter matched an element whose name is a list item.
        List<WikiNode> result = new ArrayList<>();
        
        for (RichTextFormatter formatter : formatters) {
            WikiNode wikiNode = formatter.createWikiNodeFrom(childNode, nodeName, params);
            if (wikiNode != null) {
                result.add(wikiNode);
            }
        }
        
        if(result.size() == 0 && WikiListItem.isListItemHTMLNode(nodeName)) {
            result.add(new WikiListItem(params));
        }
        return result;
    }
    
    
    ////////////////////////////////////////////////////////////////////
    // Color dialog
    
    protected void renderColorDialog(final IHTMLJsBuilder builder) {
        // A single handler on the table reads the clicked cell's name attribute and passes it to
        // setColor. It listens for mousedown on MSIE and for click elsewhere.
        List<HandlerReference> handlers = new ArrayList();
        
        handlers.add(registerEventHandler((JSUtil.isMSIE ? "mousedown" : "click"), new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                TableCellElement cell = (TableCellElement) target;
                String backgroundColor = cell.getAttribute("name");
                if (cell != null && cell.getStyle() != null && !"".equals(backgroundColor)) {
                    setColor(backgroundColor);
                }
            }
        }, false));
        
        builder.appendTable("0", "0", null, null, false, handlers);
        // Seven rows of ten hex colours; each becomes one table cell.
        String[][] colors = new String[][] { 
                { "FFFFFF", "FFCCCC", "FFCC99", "FFFF99", "FFFFCC", "99FF99", "99FFFF", "CCFFFF", "CCCCFF", "FFCCFF" },
                { "CCCCCC", "FF6666", "FF9966", "FFFF66", "FFFF33", "66FF99", "33FFFF", "66FFFF", "9999FF", "FF99FF" },
                { "C0C0C0", "FF0000", "FF9900", "FFCC66", "FFFF00", "33FF33", "66CCCC", "33CCFF", "6666CC", "CC66CC" },
                { "999999", "CC0000", "FF6600", "FFCC33", "FFCC00", "33CC00", "00CCCC", "3366FF", "6633FF", "CC33CC" },
                { "666666", "990000", "CC6600", "CC9933", "999900", "009900", "339999", "3333FF", "6600CC", "993399" },
                { "333333", "660000", "993300", "996633", "666600", "006600", "336666", "000099", "333399", "663366" },
                { "000000", "330000", "663300", "663333", "333300", "003300", "003333", "000066", "330099", "330033" } };

        for (String[] row: colors) {
            builder.appendElementStart("tr", null, null, null, false, null);
            for (String color: row) {
                // For example, "FF0000" yields style background-color:#FF0000 and name="#FF0000",
                // and that name is what the click handler passes on.
                builder.appendElementStart("td", css().ColorPickerCell(), "background-color:#" + color, "name=\"#" + color + "\"");
                builder.appendText(" ");
                builder.appendElementEnd("td");
            }
            builder.appendElementEnd("tr");
        }
        builder.appendElementEnd("table");
    }
    
    /**
     * Each click toggles the popup; the grid HTML is built only on the first opening.
     */
    protected void handleColorClick(Node target) {
        if (colorPickerContainer == null) {
            colorPickerContainer = new HTMLPopupContainer();
            registerChild(colorPickerContainer);
            colorPickerContainer.setDoNotUseWorkaroundFrame(true);
            colorPickerContainer.setCssClass(css().ColorPicker());
        }
        if (colorPickerContainer.isShown()) {
            colorPickerContainer.hide();
        } else {
            if (!colorDialogCreated) {
                // the color table is rendered only once, on first show
                colorDialogCreated = true;
                
                HTMLBuilder b = new HTMLBuilder();
                renderColorDialog(b);
                String content = b.toString();
                
                colorPickerContainer.setHTMLContent(content);
            }
            colorPickerContainer.show(Element.as(target));
        }
    }

    /**
     * The editor is focused first so forecolor applies to its content. The value is then copied to
     * the model, the buttons are refreshed and the popup closes.
     */
    private void setColor(String color) {
        try {
            editor.focus();            
            editor.execCommand("forecolor", color);
            editor.copyValueToModel();
            
            handleSelectionChange();
            colorPickerContainer.hide();            
        } catch (Exception e) {
        }
    }
    
    
    @Override
    public void setVisible(boolean visible) {
        // Only the inner toolbar's visibility changes.
        toolbar.setVisible(visible);
    }

    /**
     * "word" disables the table formatter. "excel" also disables the image button and all diagram
     * items. Any other value changes nothing.
     */
    public void setLivedocType(String type) {
        if ("word".equals(type)) {
            tableFormatter.setEnabled(false);
        }
        
        if ("excel".equals(type)) {
            tableFormatter.setEnabled(false);
            imageButton.setEnabled(false);
            setDiagramsDisabled(true);
        }
    }
    
    public void addControl(HTMLJsWidget control) {
        toolbar.addControl(control);
    }
    
    public void addWidget(HTMLJsWidget widget) {
        toolbar.addWidget(widget);
    }
    
    /**
     * Keeps every current page parameter except "language", preserving their order, and navigates
     * to the same page. Null parameters lead to navigation with an empty map.
     */
    public void switchToDefaultLanguage() {
        NavigationControler instance = NavigationControler.getInstance();
        Map<String, String> newParams = new LinkedHashMap<>();
        // keep all current page parameters except the language
        Map<String, String> parameters = instance.getCurrentPage().getParameters();
        if (parameters != null) {
            newParams.putAll(parameters);
            if (newParams.containsKey("language")) {
                newParams.remove("language");
            }
        }
        instance.navigateToCurrentPageWithParameters(newParams);
    }

    public static void alertActionDenied() {
        JSSharedUtil.alert(Localization.getString("richtext.toolbar.message.actionDenied"));
    }
    
    public RTFTable getTableFormater() {
	return tableFormatter;
    }
    
    private interface IRunnable {
        
        public void run();
    }

    ////////////////////////////////////////////////////////////////////
    // CSS
    
    private static CssBundle CSSB;
    
    /**
     * The first call creates the bundle and injects its stylesheet; later calls reuse it.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    /**
     * Class names come from JSRichTextToolbar.css through the bundle below.
     */
    public interface CSS extends CssResource {

        String ColorPickerCell();
        
        String ColorPicker();

            String showCurrentVersion();

            String showCurrentVersionLabel();

        String backWithArrowBackground();

        String iconMultiHeight20();

        String currentRevision();

        String filterButton();

        String historyBackground();

        String settingsButton();

        String settingsButtonSplitter();

        String fixedPosition();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSRichTextToolbar.css")
        CSS css();
    }
}
