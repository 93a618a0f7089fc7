/*
 * Declares JsonUtil as a public class with no fields or methods.
 */
package me.obnonia.rk.util;

public class JsonUtil {
}
