package me.obnonia.rk.util;

/**
 * The same helper as GsonUtils, kept under this name for its callers.
 */
public class GsonUtil extends GsonUtils {
}
