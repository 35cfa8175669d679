// Stand-in for the integration server that loads this plug-in: the start. It does the server's part
// for one operation, against the Dropbox stand-in over target/dropbox, which persists between runs.
package standin;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.adapter.dropbox.DropBoxConnector;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class ServerStandIn {

	/**
	 * The one access token that the Dropbox stand-in accepts.
	 */
	public static final String TOKEN = "local-token";

	private ServerStandIn() {
	}

	/**
	 * Runs one operation: args are its name, an input file when the operation takes a document,
	 * then name=value parameters.
	 */
	public static void main(String[] args) throws Exception {
		DropBoxConnector adapter = new DropBoxConnector();
		Reaction reaction = DropBoxConnector.class.getAnnotation(RequiresLicense.class).violationReaction();
		System.err.println("No licence can be had here; reaction: " + reaction);
		if (reaction != Reaction.Log) {
			System.exit(2);
		}
		Method operation = Arrays.stream(DropBoxConnector.class.getMethods())
				.filter(m -> m.isAnnotationPresent(AdapterOperation.class)
						&& m.getAnnotation(AdapterOperation.class).name().trim().equals(args[0]))
				.findFirst().orElseThrow(() -> new IllegalArgumentException("No operation " + args[0]));
		Object[] input = new Object[operation.getParameterCount()];
		if (input.length > 0) {
			input[0] = X4DocumentFactory.createX4Document(Files.newInputStream(Path.of(args[1])), null, null);
		}
		for (int i = 1 + input.length; i < args.length; i++) {
			String[] parameter = args[i].split("=", 2);
			set(adapter.getConfigurationBean(), parameter[0], parameter[1]);
		}
		try (DropboxStandIn dropbox = new DropboxStandIn(Files.createDirectories(Path.of("target", "dropbox")), TOKEN)) {
			Object result = operation.invoke(adapter, input);
			if (result != null) {
				System.out.write(((X4Document) result).getAsInputStream().readAllBytes());
				System.out.println();
			}
		} catch (InvocationTargetException e) {
			System.err.println("Error: " + e.getCause());
			System.err.println("Status error: " + adapter.getStatus().isError());
			System.exit(1);
		}
	}

	private static void set(Object bean, String name, String value) throws IllegalAccessException {
		for (Field field : bean.getClass().getDeclaredFields()) {
			AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
			if (parameter != null && parameter.displayName().equals(name)) {
				field.setAccessible(true);
				field.set(bean, parameter.dataType() == AdapterParameterDataType.BOOLEAN ? Boolean.valueOf(value) : value);
				return;
			}
		}
		throw new IllegalArgumentException("No parameter " + name);
	}
}
