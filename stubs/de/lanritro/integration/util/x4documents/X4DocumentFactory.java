// Stand-in for the integration server's adapter API (its maker's, served nowhere): only the members this adapter uses.
package de.lanritro.integration.util.x4documents;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.dom4j.Document;

public final class X4DocumentFactory {

	private X4DocumentFactory() {
	}

	/**
	 * Reads the stream to its end into a document.
	 */
	public static X4Document createX4Document(InputStream in, String charset, String mimeType) {
		try (in) {
			return new X4Document(in.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the XML document out in the given charset.
	 */
	public static X4Document createX4Document(Document doc, String charset, String mimeType) {
		try {
			return new X4Document(doc.asXML().getBytes(charset));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
