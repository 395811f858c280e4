package com.cydevia.alm.tracker.web.internal.server.pdfexport;

// SKELETON h001
public interface IPdfProperties {
}
