/*
 * Declares an empty package-private class with no members.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

class Placeholder {
}
