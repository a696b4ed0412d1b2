/*
 * Starts the stand-in for www.dropbox.com (DropboxStandIn) before the tests and stops it after
 * them. Surefire runs it as a JUnit listener; the stand-in runs in a JVM of its own, since
 * Robolectric changes the security providers of the test JVM. It serves the folder that the
 * system property dropbox.root names, with the trust store that javax.net.ssl.trustStore names.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class DropboxStandInListener extends RunListener {

	private Process standIn;

	@Override
	public void testRunStarted(Description description) throws Exception {
		String classes = new File(DropboxStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "DropboxStandIn",
				System.getProperty("dropbox.root"), System.getProperty("javax.net.ssl.trustStore"),
				System.getProperty("javax.net.ssl.trustStorePassword")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		if (!"ready".equals(line)) {
			throw new IllegalStateException("the stand-in for www.dropbox.com did not start");
		}
	}

	@Override
	public void testRunFinished(Result result) throws Exception {
		standIn.getOutputStream().close();
		standIn.waitFor();
	}

}
