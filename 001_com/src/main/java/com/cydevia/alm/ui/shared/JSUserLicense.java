package com.cydevia.alm.ui.shared;

// SKELETON h001
public class JSUserLicense {
}
