package com.quatevo.leengl.wallpaper;

/**
 * How a wallpaper scrolls across home screens. Launcher follows the launcher's offsets, Custom
 * ignores them and moves with the user's horizontal swipes, Auto follows the launcher where it sends
 * offsets and otherwise works as Custom.
 */
public enum ScrollMode {
    /**
     * Reordering these changes each constant's ordinal and compareTo order.
     */
    Launcher, Custom, Auto
}
