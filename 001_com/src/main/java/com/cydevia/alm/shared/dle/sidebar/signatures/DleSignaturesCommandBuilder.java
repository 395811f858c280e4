package com.cydevia.alm.shared.dle.sidebar.signatures;

// SKELETON h001
public class DleSignaturesCommandBuilder {
}
