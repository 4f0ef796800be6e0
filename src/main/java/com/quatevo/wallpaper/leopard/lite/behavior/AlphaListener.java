/*
 * Callback taking one float; ParticleSystem sends each new particle's depth through it.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

public  interface AlphaListener
{
	   public void setAlpha(float alpha);
}
