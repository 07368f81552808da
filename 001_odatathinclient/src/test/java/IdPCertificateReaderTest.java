/*
 * Starts the SLD server in-process and runs IdPCertificateReader's main on its metadata URL with
 * standard output captured. It then checks that the first printed line equals the Base64 encoding
 * of the IdP certificate.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import org.junit.Test;

import stubs.sld.SldServer;

/** IdPCertificateReader prints the Base64 certificate of the SLD stand-in's IdP metadata. */
public class IdPCertificateReaderTest {

	@Test
	public void printsCertificateFromMetadata() throws Exception {
		SldServer sld = SldServer.start(0);
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(out, true, "UTF-8"));
			IdPCertificateReader.main(new String[] { "http://127.0.0.1:" + sld.getPort() + SldServer.METADATA_PATH });
		} finally {
			// Restored in finally so that a failing run does not leave later tests writing into
			// the buffer.
			System.setOut(stdout);
			sld.stop();
		}
		assertEquals(Base64.getEncoder().encodeToString(sld.getIdp().getCertificate().getEncoded()),
				out.toString("UTF-8").split("\\R")[0]);
	}
}
