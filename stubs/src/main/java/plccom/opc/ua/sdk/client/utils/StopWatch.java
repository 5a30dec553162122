package plccom.opc.ua.sdk.client.utils;

/**
 * Stand-in for the PLC library's stop watch (no registry serves that library): measures the time
 * since start.
 */
public class StopWatch {
	private long startTime;
	private boolean running;

	public void start() {
		startTime = System.currentTimeMillis();
		running = true;
	}

	public void reset() {
		running = false;
	}

	public long getElapsedMilliseconds() {
		return running ? System.currentTimeMillis() - startTime : 0;
	}
}
