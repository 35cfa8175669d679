// Stand-in for the integration server's adapter API (its maker's, served nowhere): only the members this adapter uses.
package de.lanritro.integration.adapter.core;

public abstract class BaseAdapter {

	private final AdapterStatus status = new AdapterStatus();

	/**
	 * The bean whose @AdapterParameter fields the server fills before an operation.
	 */
	public abstract Object getConfigurationBean();

	/**
	 * The status of the current operation.
	 */
	public AdapterStatus getStatus() {
		return status;
	}
}
