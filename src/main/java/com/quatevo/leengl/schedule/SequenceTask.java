/*
 * Callable that advances one SceneSequence slot by the elapsed time set before the batch is
 * invoked; its byte result is always 0 and only lets invokeAll wait.
 */
package com.quatevo.leengl.schedule;

import java.util.concurrent.Callable;

class SequenceTask implements Callable<Byte> {
	final SceneSequence owner;
	private final int slot;
	private long elapsed;

	public SequenceTask(SceneSequence owner, int slot) {

		this.owner = owner;
		this.slot = slot;
	}

	public Byte runStep() {

		this.owner.advance(this.slot, this.elapsed);

		return (byte) 0;
	}

	/**
	 * Written by the frame thread before invokeAll and read by the pool thread inside that call.
	 */
	public void setElapsed(long value) {
		elapsed = value;
	}

	@Override
	public Byte call() {
		return runStep();
	}
}
