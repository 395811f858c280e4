package com.cydevia.alm.ui.client.forms.extensions.executetest;

// SKELETON h001
public class VerdictSelector {
}
