// Stand-in for the integration server's adapter API (its maker's, served nowhere): only the members this adapter uses.
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
	STRING, BOOLEAN
}
