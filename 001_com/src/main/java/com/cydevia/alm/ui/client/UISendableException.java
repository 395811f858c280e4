package com.cydevia.alm.ui.client;

// SKELETON h001
public class UISendableException {
}
