// Stand-in for the integration server's adapter API (its maker's, served nowhere): only the members this adapter uses.
package de.lanritro.integration.adapter.core;

public class AdapterExecutionException extends RuntimeException {

	public AdapterExecutionException(Throwable cause) {
		super(cause);
	}

	public AdapterExecutionException(String message) {
		super(message);
	}
}
