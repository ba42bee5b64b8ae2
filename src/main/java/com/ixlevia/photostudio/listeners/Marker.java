package com.ixlevia.photostudio.listeners;

/**
 * Marker interface.
 */
public interface Marker {}
