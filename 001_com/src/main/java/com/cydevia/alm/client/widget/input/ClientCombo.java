package com.cydevia.alm.client.widget.input;

// SKELETON h001
public class ClientCombo {
}
