package com.quatevo.leengl.schedule;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The handler of SunTimeLocator's looper thread; message 1, sent by finish, ends the looper and so
 * the thread.
 */
class LocatorHandler extends Handler {

	LocatorHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		// Other message codes are ignored. quit drops any messages still queued, and the loop then
		// returns.
		if (msg.what == 1)
			getLooper().quit();
	}
}
