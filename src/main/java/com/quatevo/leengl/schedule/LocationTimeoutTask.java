/*
 * Ends the owning location lookup by calling its finish method from the Timer's thread once the
 * delay runs out.
 */
package com.quatevo.leengl.schedule;

import java.util.TimerTask;

class LocationTimeoutTask extends TimerTask {
	final SunTimeLocator owner;

	LocationTimeoutTask(SunTimeLocator owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.finish();
	}
}
