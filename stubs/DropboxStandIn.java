/*
 * Stand-in for www.dropbox.com, which can't be reached here: a small HTTPS file server on
 * 127.0.0.1:443 that serves the files of one folder by URL path (the query is ignored, 404 when
 * missing). Its certificate for www.dropbox.com is made by keytool at run time.
 *
 *     java stubs/DropboxStandIn.java <folder> <keystore> <password>
 *
 * It prints "ready" once it serves, and stops when its standard input ends. The app reaches it
 * through JVM settings alone: -Djdk.net.hosts.file=stubs/hosts and the keystore as
 * javax.net.ssl.trustStore with its password. DropboxStandInListener starts it for `mvn test`.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxStandIn {

	public static void main(String[] args) throws Exception {
		File root = new File(args[0]);
		File keystore = new File(args[1]);
		char[] password = args[2].toCharArray();
		root.mkdirs();
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "dropbox", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=www.dropbox.com",
				"-ext", "SAN=dns:www.dropbox.com", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", args[2]).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// A file may be a pipe that is written slowly, so each request gets its own thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (!file.exists() || file.isDirectory()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// A length of 0 (a pipe or an empty file) sends the body chunked.
				exchange.sendResponseHeaders(200, file.length());
				try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
					in.transferTo(out);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("ready");

		while (System.in.read() != -1) {
		}
		System.exit(0);
	}

}
