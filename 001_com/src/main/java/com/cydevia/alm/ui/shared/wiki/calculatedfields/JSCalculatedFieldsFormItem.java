package com.cydevia.alm.ui.shared.wiki.calculatedfields;

// SKELETON h001
public class JSCalculatedFieldsFormItem {
}
