package de.obrario.quickhmi.servercommons;

/**
 * The program's own keys: one AES key and IV for every password it stores, and one RSA key pair
 * with which it signs and checks its own files.
 */
public final class CipherKeys {
	public static final byte[] key = { -120, -64, -97, -84, -23, 52, 1, 39, 111, -16, 115, -79, -20, -30, -65, -105 };
	public static final byte[] iv = { -46, -55, 46, -103, -43, -71, -15, 101, -123, 43, -110, 109, -97, -122, 49, 116 };

	public static final String modulus = "p8okkjCokfBMWJfB6q3oXJXcvUzLlh71u61tcyAhOHT8u0t8oyh8UN9ss7cjZjWGvkIut2y0YXm/++MQM0SWS8vVZtsb7tRz"
			+ "Y9yQjHd1VKkJST10mO0avaY6oQH/cjNOHZs7PrHA//mLrXz3rd82/GdsEphgj/k+y9Tu2VomR6KZetzRxEtKt/yuwWgNNyGE"
			+ "u36SKUsxr/evz0s20ks6lyn79oPHPwMcWqN5FYtqTqWlltmPtnHBYSz+pA/63srPy2GDWdA5EHStJWveGVljVF4aQoVaM08Z"
			+ "sjP6rf0kjF82oE9NDPsQ4tluK7OHDJZmZ9/8GWSMfL6NBpmNN/4ZuQ==";
	public static final String publicExponent = "AQAB";
	public static final String privateExponent = "AoSn0fWln32dcdHiuNjV2dE9jFZk0sECg1VM421vmPANl5mX5vXqe+3r9xdcwXzIzEgXDRV5n5EZQwzUgkFPXnWIRR3cTXXw"
			+ "RWb8jn1yYEwpKFwHIJVF+eOEx9haxzOSIPqRwKJ+hmZuRm+nLQJVBtMNRXARfDKfvqVLC1ZcgBUFXiN2U5a5aWiW/f3XqzIG"
			+ "4KNpBsi9ubQ4HazWwVV39lMQuUUEj/AvP3Q0O64EGi7gyfr6NxwsP6YrLaC6wgdjvduD+KNY2uklvtKSIoZLaVzqXFV6386l"
			+ "tpX4hKVlgXedv0/75nLU45eGDfJXYzKbt12jOy+wK2EO/rwKzYvx";

	private CipherKeys() {
	}
}
