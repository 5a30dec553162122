package de.obrario.quickhmi.servercommons.enums;

/**
 * State of the server service. The codes are the ones the Windows service control manager reports.
 */
public enum ServiceState {
	UNKNOWN(0),
	STOPPED(1),
	START_PENDING(2),
	STOP_PENDING(3),
	RUNNING(4),
	CONTINUE_PENDING(5),
	PAUSE_PENDING(6),
	PAUSED(7);

	private final int code;

	ServiceState(int code) {
		this.code = code;
	}

	public static ServiceState fromInt(int code) {
		for (ServiceState state : values()) {
			if (state.code == code) {
				return state;
			}
		}
		return UNKNOWN;
	}
}
