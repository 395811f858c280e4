/*
 * Groups the widget factories by kind: buttons, inputs, composites, simple widgets, list boxes,
 * trees, tables and animations. Callers get each specialised factory from this one object. Every
 * accessor is declared NotNull, so callers may chain calls such as factory.button() without null
 * checks.
 */
package com.cydevia.alm.shared.widget;

import com.cydevia.alm.shared.widget.animation.SharedAnimationFactory;
import com.cydevia.alm.shared.widget.button.SharedButtonFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.input.SharedInputFactory;
import com.cydevia.alm.shared.widget.listbox.SharedListBoxFactory;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;
import com.cydevia.alm.shared.widget.table.SharedTableFactory;
import com.cydevia.alm.shared.widget.tree.SharedTreeFactory;

import org.jetbrains.annotations.NotNull;

public interface SharedWidgetFactory {
    @NotNull SharedButtonFactory button();

    @NotNull SharedInputFactory input();
    
    @NotNull SharedCompositeFactory composite();
    
    @NotNull SharedSimpleWidgetFactory simple();
    
    @NotNull SharedListBoxFactory listBox();
    
    @NotNull SharedTreeFactory tree();

    @NotNull SharedTableFactory table();
    
    @NotNull SharedAnimationFactory animation();
}
