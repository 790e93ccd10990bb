/*
 * Holds a single mutable static app mode flag, 1 by default.
 */
package com.obmetra.config;

public class AppFlags {
    // 应用模式
    public static int appMode = 1;
}
