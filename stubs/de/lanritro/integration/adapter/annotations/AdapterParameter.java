// Stand-in for the integration server's adapter API (its maker's, served nowhere): only the members this adapter uses.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterParameter {
	String displayName();

	AdapterParameterDataType dataType();

	String description();

	boolean optional() default false;
}
