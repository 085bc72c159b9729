package com.drarotro.common.utils;

/**
 * Bound as an eager singleton by AppInjector; nothing in the application asks it for anything.
 */
public class ExtractorsProvider {
}
