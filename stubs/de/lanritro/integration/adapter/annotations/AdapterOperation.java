// Stand-in for the integration server's adapter API (its maker's, served nowhere): only the members this adapter uses.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterOperation {
	String name();
}
