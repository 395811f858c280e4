package com.cydevia.alm.ui.server.impl;

// SKELETON h001
public class URLPartEncoderServer {
}
