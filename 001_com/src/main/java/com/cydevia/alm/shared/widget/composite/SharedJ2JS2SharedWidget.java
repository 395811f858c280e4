package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

/**
 * Цельный виджет, представляющий часть веб части, написанную на нативном JavaScript.
 */
public interface SharedJ2JS2SharedWidget extends SharedWidget<SharedJ2JS2SharedWidget> {
}
