// Stand-in for the integration server's adapter API (its maker's, served nowhere): only the members this adapter uses.
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class X4Document {

	private final byte[] content;

	X4Document(byte[] content) {
		this.content = content;
	}

	/**
	 * The bytes the document was made from.
	 */
	public InputStream getAsInputStream() {
		return new ByteArrayInputStream(content);
	}
}
