/*
 * Draws one large background quad, anchored to the right edge at depth -30. Each tick it blends
 * the StateManager's current colours toward the next state's colours by the state's progress, and
 * after each draw it sends the result as the hueColor uniform. draw applies a fixed scroll offset
 * that depends on the large flag.
 */
package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.wallpaper.EdgeAlignment;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;
import com.quatevo.wallpaper.sprite.OverlaySprite;

public class MiddleBackgroundActor extends QuadLayer {

    private boolean large;

    private float[] hueRgb = new float[3];

    public MiddleBackgroundActor(LeenSurfaceView view, int program, boolean large) {
        super(program);
    	this.large = large;
        // The quad is square, 112 units when large and 52 otherwise.
        float width = large ? 112.0f : 52.0f;
    	addQuad(view, "main", width, width);
        setQuadAnchor(getName(), EdgeAlignment.RightOf, null);
        setQuadDepth(getName(), -30.0f);
    }

    @Override
    protected TexturedSprite createSprite(LeenSurfaceView view, float width, float height) {
        return new OverlaySprite(view, width, height);
    }

    @Override
    public void onTick(long time, boolean phaseChanged) {
		// A state with no duration uses its colours directly; otherwise each channel is a·(1 − p)
		// + b·p, so at p = 0.5 the values 0.2 and 0.8 give 0.5.
		if(!StateManager.getCurrent().hasDuration()) {
    		System.arraycopy(StateManager.currentColors(), 0, hueRgb, 0, 3);
    	}
    	else {
        	float progress = StateManager.progress(0); 

    		float[] a = StateManager.currentColors();
    		float[] b = StateManager.colorsOf(StateManager.getCurrent().next());

        	hueRgb[0] = a[0] * (1.0f - progress) + b[0] * progress;
    		hueRgb[1] = a[1] * (1.0f - progress) + b[1] * progress;
    		hueRgb[2] = a[2] * (1.0f - progress) + b[2] * progress;
    	}
    }
    
	@Override
	protected void onAfterDraw(String name) {
		setUniform3f("hueColor", hueRgb[0], hueRgb[1], hueRgb[2]);
    }

	@Override
	public void applySetting(String name, boolean visible) {
		unloadTextures();
        // For example, name "x" loads Background/middle_x.pkm with Background/middle_x_alpha.pkm.
        String tex = "Background/middle_" + name;
    	setQuadTextures("main", tex + ".pkm", tex + "_alpha.pkm");
    	getSprite("main").bindTextureToUnit(0, 0);
    	getSprite("main").bindTextureToUnit(1, 1);
    }
	
	@Override
	public TexturedSprite getQuad(String name) {
		return getSprite(name);
	}

    public OverlaySprite getSprite(String name) {
		return (OverlaySprite)super.getQuad(name);
	}

	@Override
	public void draw() {
    	// The scroll offset's second argument is 20 when large and 4 otherwise.
    	setScrollOffset(0, large ? 20.0f : 4.0f);
    	super.draw();
	}

	@Override
	public String getLayerName() {
		return "MiddleBackground";
	}

}
