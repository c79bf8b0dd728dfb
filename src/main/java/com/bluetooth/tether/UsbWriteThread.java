/*
 * Writes queued ByteCursor packets from a SyncQueue to the PC output stream on its own thread. In
 * waitMode each write first waits for signal(), which readProtocol calls on every 0xEEEEEEEE
 * header, so the PC paces delivery; pending holds a signal that arrived before the wait began.
 * Each packet stays in lastPacket until it is flushed, so setOutput can requeue it on a reconnect.
 */
package com.bluetooth.tether;

import com.net.codec.ByteCursor;
import com.net.codec.SyncQueue;

import java.io.OutputStream;

public final class UsbWriteThread extends Thread {
	private OutputStream output;
	public SyncQueue queue = null;
	public boolean closed = false;
	private boolean pending = false;
	private boolean waiting = false;
	private ByteCursor lastPacket = null;
	public boolean waitMode = false;

	public UsbWriteThread(OutputStream output) {
		this.output = output;
		this.queue = new SyncQueue();
		this.waitMode = false;
	}

	/**
	 * When interrupted it returns without clearing pending, and run then sees closed and stops.
	 */
	private synchronized void waitForSignal() {
		if (!pending) {
			try {
				waiting = true;
				this.wait();
				waiting = false;
			} catch (InterruptedException e1) {
				waiting = false;
				return;
			}
		}
		pending = false;
	}

	public final void close() {
		if (!closed) {
			closed = true;

			// The interrupt wakes the thread from either the signal wait or a blocking dequeue, so
			// that run can notice the close.
			if (waiting)
				this.interrupt();

			if (queue.waiting)
				this.interrupt();
			queue = null;

			if (output != null) {
				try {
					output.close();
				} catch (Throwable e) {
				}
				this.output = null;
			}
		}
	}
	
	public final void setOutput(OutputStream output) {
		this.output = output;
		// the packet taken before the connection dropped is sent again first
		if(this.lastPacket != null)
			this.queue.add(0, this.lastPacket);
	}

	public final synchronized void signal() {
		if(waitMode) {
			pending = true;
			this.notify();
		}
	}

	public final void run() {

		try {
			ByteCursor packet;

			while (TetherServer.running) {
				if(waitMode)
					this.waitForSignal();

				if (closed)
					return;

				TetherUtils.noOp();

				packet = (ByteCursor) this.queue.dequeue();

				// Kept until the flush succeeds, so a packet lost when its write fails is resent
				// after a reconnect.
				this.lastPacket = packet;
				if (packet == null || !TetherServer.running)
					break;

				if (output == null)
					break;

				try {
					output.write(packet.data, 0, packet.length);
					output.flush();
					this.lastPacket = null;
				} catch (Exception ex) {
					break;
				}
			}
		} catch (Exception e1) {
			if (TetherServer.instance != null)
				TetherServer.instance.disconnect("Usb write thread", false);
		}

		close();
	}
}
