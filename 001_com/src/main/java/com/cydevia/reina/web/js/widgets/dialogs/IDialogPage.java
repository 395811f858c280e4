package com.cydevia.reina.web.js.widgets.dialogs;

// SKELETON h001
public interface IDialogPage {
}
