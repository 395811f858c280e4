package com.cydevia.alm.client.widget.composite.resizer;

// SKELETON h001
public class ClientResizerGrid {
}
