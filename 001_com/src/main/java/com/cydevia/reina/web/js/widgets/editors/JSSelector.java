/*
 * Edits one value of type T, showing it as rendered read-only text in one div and, when the editor
 * is active and editable, as a single-select JComboBox in a sibling div. render() writes both divs
 * and records their ids, and the DOM elements are then looked up lazily by id, so activate() and
 * deactivate() can only toggle display after render has produced that markup. The combo is built
 * on first activation and filled from the model's allowed values plus optional leading and
 * trailing special items. A user's pick flows to model.setData, and model changes flow back
 * through dataChanged2 into updateSelection, which rerenders the text and reselects the combo.
 * Lazy allowed values show a loading item until the base class loads them when the combo opens.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style.Display;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JComboBox.Item;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.IJSRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides simple way to select certain values from a predefined list.
 * <p>
 * Implementation is based on readonly text and a combo box. In non-edit mode,
 * the selected values are shown as read-only text. While in edit mode, it is possible to
 * select new values by combo box.
 * </p> 
 * 
 */
public class JSSelector<T> extends JSSingleEditor<T>
{
    public interface CSS extends CssResource
    {
        /**
         * @return css class for selector image (button)
         */
        String Image();
        
        /**
         * @return css class for selector image (button), when combo is visible and user can click to hide it
         */
        String ImageOn();
        
        /**
         * @return css class for selector image (button), when combo is hidden and user can click to show it
         */
        String ImageOff();
        
        /**
         * @return css class for readonly state
         */
        String ReadOnly();
    }

    protected interface CssBundle extends ClientBundle
    {
        @Source("JSSelector.css")
        CSS css();
    }
    
    /**
     * Shared by every selector instance; css() creates it on first use.
     */
    private static CssBundle CSSB = null;

    /**
     * @return - the CSS resource
     */
    public static final CSS css()
    {
        // Only the first call creates the bundle and injects its stylesheet; later calls return
        // the same resource without injecting again.
        if (CSSB == null)
        {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Set by render(); textContainer caches the element found by this id and is reset to null on
     * each render so the new markup is looked up.
     */
    protected String textContainerId;
    protected DivElement textContainer;
    
    private JIcon icon = new JIcon("", true);
    
    protected JComboBox<T> comboBox;
    /**
     * createModel sets specialItemStart to the "not selected" item when the initial data is null
     * or the field is not required; allowedValuesChanged2 puts it first and specialItemEnd, when
     * non-null, last.
     */
    protected JComboBox.ComboBoxItem<T> specialItemStart;
    protected JComboBox.ComboBoxItem<T> specialItemEnd;
    
    /**
     * While true, dataChanged2 skips updateSelection.
     */
    protected boolean updateByMe;
    
    protected String comboContainerId;
    private DivElement comboContainer;
    /**
     * Whether the current combo's markup is inside the combo container; render() clears it because
     * it writes fresh markup, and activate() renders the combo only while it is false.
     */
    protected boolean comboRendered;
    private String  cssStyle;
    
    /**
     * Default constructor.
     */
    public JSSelector()
    {
        registerChild(icon);
    }
    
    protected void createCombo()
    {
        // Search starts disabled and is enabled later by allowedValuesLoaded2, or by
        // convertAllowedValues once the allowed values are not lazy loaded.
        comboBox = new JComboBox<T>("", new ArrayList<JComboBox.ComboBoxItem<T>>(), 150, false, false);
        if(cssStyle != null)
            comboBox.setCssClass(cssStyle);
        comboBox.disableSearch();
        registerChild(comboBox);
        // Items and selection are set before the listener is attached, so this initial fill cannot
        // reach selectionChanged2 and write back to the model.
        allowedValuesChanged2();
        updateComboSelection();

        comboBox.addListener(new JComboBox.Listener()
        {
            @Override
            public void selectionChanged()
            {
                JSSelector.this.selectionChanged2();
            }
            
            @Override
            public void openChanged()
            {
                JSSelector.this.openChanged2();
            }
        });
    }

    @Override
    protected boolean isOpened()
    {
        // Without a combo the dropdown counts as closed; the base class's openChanged2 uses this
        // to decide whether to load allowed values.
        if (comboBox != null && comboBox.isOpened())
        {
            return true;
        }
        return false;
    }

    @Override
    protected void allowedValuesLoaded2(IAllowedValues data)
    {
        super.allowedValuesLoaded2(data);
        if (comboBox != null)
        {
            // Reselects the current data in the refreshed list; the base class sets
            // ignoreSelectionChanged around this call, so the reselection does not write to the
            // model.
            comboBox.select(model.getData());
            comboBox.enableSearch();
        }
    }
    /** {@inheritDoc} */
    @Override 
    public void setMultiEditStyle()
    {
        super.setMultiEditStyle();
        if (comboBox != null)
        {
            comboBox.setWidth(-1);
        }
    }

    /**
     * Set css style for combo box and recreate the combo box.
     */
    public void setComboCssStyle(String cssStyle)
    {
        this.cssStyle = cssStyle;
        // Dropping the combo makes activate() create a new one with the new class; comboRendered
        // is cleared, so the new combo replaces the old markup.
        this.comboBox = null;
        this.comboRendered = false;
        activate();
    }
    
    protected final DivElement getComboContainer()
    {
        if (comboContainer == null)
        {
            // Null until render() has produced the element with this id; a found element stays
            // cached until render() clears it.
            comboContainer = (DivElement) Document.get().getElementById(comboContainerId);
        }
        return comboContainer;
    }

    protected void renderCombo()
    {
        // Used when the combo is rendered after the editor's own render, for example on first
        // activation; the container's old content is replaced.
        IHTMLJsBuilder builder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        renderCombo(builder);
        getComboContainer().setInnerHTML(builder.toString());
    }
    
    protected void renderCombo(IHTMLJsBuilder builder)
    {
        comboBox.render(builder);
        comboRendered = true;
    }

    protected void selectionChanged2()
    {
        // Skipped while the base class applies loaded allowed values; an empty selection sets the
        // model data to null.
        if (!ignoreSelectionChanged)
        {
            ComboBoxItem<T> selectedItem = comboBox.getSelectedItem();
            T data = null;
            if (selectedItem != null)
            {
                data = selectedItem.getData();
            }
            model.setData(data);
        }
    }
    
    protected void updateSelection()
    {
        // The text is updated only once the element exists; with no renderer for the value, the
        // text is left empty.
        if (getTextContainer() != null)
        {
            T item = model.getData();
    
            IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(item);
            IHTMLBuilder builder = (IHTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
            if (renderer != null)
            {
                renderer.render(builder, item, false, true);
            }
            textContainer.setInnerHTML(builder.toString());
        }

        if (comboBox != null)
        {
            updateComboSelection();
        }
    }

    protected void updateComboSelection()
    {
        T item = model.getData();
        // Reselecting is enough when the value is already listed; a null value is only tried when
        // the list starts with the "not selected" item. Otherwise the list is rebuilt.
        if ((item != null || comboHasNotSelectedItem()) && comboBox.select(item))
        {
            return;
        }

        List<ComboBoxItem<T>> items = convertAllowedValues(true);
        // Starts at 1 for a non-empty list; for a null value, allowed values A and B give [not
        // selected, A, B] with index 0, so "not selected" is shown.
        int index = items.isEmpty() ? 0 : 1;

        if (item == null)
        {
            index = 0;
            items.add(0, createNotSelectedItem());
        }
        comboBox.setItems(items);
        comboBox.select(index);
    }

    /**
     * @return true if combo starts with special item, where data is null and label is "not selected"
     */
    private boolean comboHasNotSelectedItem()
    {
        // A first item with null data but another label, such as the loading placeholder from
        // handleAllowedValuesLoader, does not count.
        List<? extends Item<T>> items = comboBox.getItems();
        if (items != null && !items.isEmpty())
        {
            Item<T> firstItem = items.get(0);
            if (firstItem instanceof ComboBoxItem)
            {
                if (((ComboBoxItem) firstItem).getData() == null)
                {
                    return getNotSelectedItemLabel().equals(firstItem.getText());
                }
            }
        }
        return false;
    }

    private List<ComboBoxItem<T>> convertAllowedValues(boolean showSelectedItemFirst)
    {    
        T item = model.getData();
        boolean found = false;
        IAllowedValues allowedValues = model.getAllowedValues(); 
        
        List<ComboBoxItem<T>> result = new ArrayList<ComboBoxItem<T>>();
        if(item != null && showSelectedItemFirst)
        {
            result.add(createComboBoxItem(item));
        }
        // For lazy loaded values only a loading item is added and the loader is stored, so the
        // values themselves are not iterated.
        if(allowedValues != null && !handleAllowedValuesLoader(allowedValues, result))
        {
            if(allowedValues.get() != null)
            {
                
                for (IJSUIValue value : allowedValues.get())
                {
                    // Hidden enum options never appear as choices.
                    if (JSEnumOption.isHiddenEnumOption(value))
                    {
                        continue;
                    }
                    // Each allowed value is cast to T; equals against the current data marks it as
                    // present in the list.
                    T element = (T) value;
                    if (element != null)
                    {
                        if (element.equals(item))
                        {
                            found = true;
                        }
                        ComboBoxItem<T> comboBoxItem = createComboBoxItem(element);
    
                        result.add(comboBoxItem);
                    }
                }
            }
        }
        // A current value missing from the allowed values, or not yet loaded, is still put first
        // so it stays selectable; without a renderer its label, icon and tooltip stay empty
        // strings.
        if(!found && item != null)
        {
            IJSRenderer itemRenderer = JSRendererFactory.getInstance().getRenderer(item);
            
            String label = "";
            String iconUrl = "";
            String tooltip = "";
            if(itemRenderer != null)
            {
                label = itemRenderer.getLabel(item);
                iconUrl = itemRenderer.getIconUrl(item);
                tooltip = itemRenderer.getTooltip(item);
            }
            result.add(0, new ComboBoxItem<T>(
                    label,
                    null, 
                    iconUrl,
                    tooltip,
                    item, 
                    null));
        }
        // Search is enabled only when the full list is already known.
        if(allowedValues != null && !allowedValues.isLazyLoaded())
        {
            if(comboBox != null)
            {
                comboBox.enableSearch();
            }
        }
        return result;
    }
    
    @NotNull
    private ComboBoxItem<T> createComboBoxItem(@NotNull T element)
    {
        // The renderer is used without a null check, so each element must have one. Disabled enum
        // options show their disabled message as tooltip instead of the renderer's, and a
        // JSEnumOption's uiLink is passed as the item's url hash.
        IJSRenderer itemRenderer = JSRendererFactory.getInstance().getRenderer(element);
        boolean itemDisabled = JSEnumOption.isDisabledEnumOption((IJSUIValue) element);
        String itemTooltip = itemDisabled ? JSEnumOption.getDisabledMessage((IJSUIValue) element) : itemRenderer.getTooltip(element);
        
        String urlHash = null;
        if (element instanceof JSEnumOption)
        {
            urlHash = ((JSEnumOption) element).uiLink;
        }
        ComboBoxItem<T> comboBoxItem = new ComboBoxItem<T>(itemRenderer.getLabel(element), null, itemRenderer.getIconUrl(element), itemTooltip, element, null, null, urlHash);
        comboBoxItem.disabled = itemDisabled;
        return comboBoxItem;
    }

    @Override
    protected void activate()
    {
        // Swaps text for combo: hides the text, creates the combo if needed, renders it once into
        // its container and shows it. Before render() has run only the active state changes, and
        // render() then shows the combo directly.
        super.activate();
        if (getTextContainer() != null)
        {
            getTextContainer().getStyle().setDisplay(Display.NONE);
        }
        if (comboBox == null)
        {
            createCombo();
        }
        if (getComboContainer() != null)
        {
            if (!comboRendered)
            {
                renderCombo();    
            }
            getComboContainer().getStyle().setDisplay(Display.BLOCK);
        }

    }
    
    @Override
    protected void deactivate()
    {
        // The combo's markup stays in its hidden container, so a later activate() shows it without
        // rendering again.
        super.deactivate();
        if (getTextContainer() != null)
        {
            getTextContainer().getStyle().setDisplay(Display.BLOCK);
        }
        if (getComboContainer() != null)
        {
            getComboContainer().getStyle().setDisplay(Display.NONE);
        }
    }
    
    public final void tryExpand()
    {
        // Read-only editors are never expanded; activate() guarantees the combo exists before
        // show() is called.
        if (!model.isReadOnly())
        {
            activate();
            comboBox.show();
        }
    }
    
    private DivElement getTextContainer()
    {
        if (textContainer == null)
        {
            textContainer = (DivElement) Document.get().getElementById(textContainerId);
        }
        return textContainer;
    }
    
    @Override
    public JSEditorModel<T> createModel(T data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required)
    {
        // A required field that starts with data gets no leading "not selected" item, so the value
        // cannot be cleared back to null from the combo.
        if (data == null || required == false)
        {
            specialItemStart = createNotSelectedItem();
        }
        
        model = new JSEditorModel<T>(data, fieldLabel, allowedValues, readOnly,canAdd,canRemove, required);
        
        // Runs before the model listener is added, so this initial sync does not trigger the
        // editor's own change handlers.
        updateSelection();
        
        addModelListener();
        return model;
    }

    @NotNull
    private ComboBoxItem<T> createNotSelectedItem()
    {
        return new ComboBoxItem<T>(getNotSelectedItemLabel(), "", "", null, null, null);
    }

    @NotNull
    protected String getNotSelectedItemLabel()
    {
        return Localization.getString("definition.notSelected");
    }

    @Override
    protected void allowedValuesChanged2()
    {
        if (comboBox != null)
        {
            // Order is special start item, allowed values without the selected value forced first,
            // then special end item; updateSelection then syncs text and selection.
            List<ComboBoxItem<T>> items = new ArrayList<ComboBoxItem<T>>();
            if(specialItemStart != null)
            {
                items.add(specialItemStart);
            }
            items.addAll(convertAllowedValues(false));
            if(specialItemEnd != null)
            {
                items.add(specialItemEnd);
            }
            comboBox.setItems(items);
        }

        updateSelection();
    }

    
    @Override
    public void render(IHTMLJsBuilder builder)
    {
        renderContainerStart(builder);
        
        // Fresh markup is written below, so any earlier combo markup is gone until renderCombo
        // runs again.
        comboRendered = false;
        
        String textContainerStyle = null;
        // Under Internet Explorer the combo wrapper gets a transparent one-pixel border.
        String comboContainerStyle = JSUtil.isMSIE?"border:1px solid transparent;":"";

        // Only one of the two divs is visible: the combo when active and editable, otherwise the
        // text.
        boolean displayCombo = (isActive() && !model.isReadOnly());
        if (displayCombo)
        {
            textContainerStyle = "display:none;";
        }
        else
        {
            comboContainerStyle += "display:none;";
        }

        textContainerId = builder.appendElementStart("div", css().ReadOnly(), textContainerStyle, null, true, null);
        // Cleared so getTextContainer looks the element up again by the new id after this markup
        // is attached.
        textContainer = null;
        
        // Selected value is rendered as text.
        JSRendererFactory.getInstance().render(builder, model.getData(), true, true);
        builder.appendHTML("</div>");

        // Combo is wrapped inside a div.
        comboContainerId = builder.appendElementStart("div", null, comboContainerStyle, null, true, null);
        comboContainer = null;
        
        if (displayCombo)
        {
            // isActive() being true means activate() already ran here and created the combo; when
            // hidden, activate() renders it later into this empty div.
            renderCombo(builder);
        }
        builder.appendHTML("</div>");

        renderContainerEnd(builder);
    }

    @Override
    protected boolean canBeDeactivated()
    {
        // An open dropdown keeps the editor active even when the base rules would allow
        // deactivation.
        if (super.canBeDeactivated() &&
            (comboBox == null || !isOpened()))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void dataChanged2()
    {
        // The selection is refreshed before the base class schedules its modified check.
        if (!updateByMe)
        {
            updateSelection();
        }
        super.dataChanged2();
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public String validate()
    {
        // No validation error is ever reported.
        return null;
    }

    @Override
    public void focus()
    {
        // Before the combo exists there is nothing to focus, so the call does nothing.
        if(comboBox != null)
        {
            comboBox.focus();
        }
    }
}
