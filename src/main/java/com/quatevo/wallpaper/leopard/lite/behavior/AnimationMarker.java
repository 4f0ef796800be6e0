/*
 * An empty class with no members or behavior.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

class AnimationMarker {}
