/*
 * parameters() starts one AATv2ServiceReplacement on its first call, and later calls only build a
 * fresh parameter map that points at it. The subclass records each notice it receives in static
 * fields that tests read after a call, and request() builds the text that callAat takes.
 */
package com.raltafen.clm.aat.v2;

import com.raltafen.clm.stubs.AATv2ServiceReplacement;

import fr.ixneria.certificatmedical.v2.CreerFluxAATv2Request;
import fr.ixneria.certificatmedical.v2.CreerFluxAATv2Response;
import fr.ixneria.certificatmedical.v2.Erreur;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import siram.bam.ctxbam.v2.ContexteBAM;
import siram.lps.ctxlps.v2.ContexteLPS;

/**
 * Starts the notice service replacement once for all tests, on a free localhost port, over a
 * copy of stubs/data, and gives the parameters that point the client at it. The notices that
 * reach the service are kept.
 */
final class TestService {

	/** the client keeps the first directory it is given: every test uses this one */
	static final Path FILES = Paths.get("target", "aat-files-test");

	/**
	 * Temporary copy of the two CSV files, which the service reads at each call, so a test may
	 * edit it; it is null until parameters() first runs.
	 */
	static Path data;

	static CreerFluxAATv2Request lastNotice;
	static ContexteBAM lastContexteBAM;

	private static String url;

	private TestService() {
	}

	/**
	 * The lock makes the null check and the start happen once, even when tests run in parallel.
	 */
	static synchronized Map<String, String> parameters() throws IOException {
		if (url == null) {
			data = Files.createTempDirectory("aat-data");
			for (String file : new String[] { "motifs.csv", "durees.csv" }) {
				Files.copy(Paths.get("stubs", "data", file), data.resolve(file));
			}
			int port;
			// Port 0 lets the system pick a free port, and the socket is closed here so the
			// service can bind it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			new AATv2ServiceReplacement(data) {
				@Override
				public CreerFluxAATv2Response creerFluxAAT(CreerFluxAATv2Request notice, String routage, ContexteLPS contexteLPS,
						String jeton, ContexteBAM contexteBAM) throws Erreur {
					// These are recorded before the call to super, so a notice the service rejects
					// with Erreur is still kept.
					lastNotice = notice;
					lastContexteBAM = contexteBAM;
					return super.creerFluxAAT(notice, routage, contexteLPS, jeton, contexteBAM);
				}
			}.start(port);
			url = "http://localhost:" + port + "/aatv2";
		}
		Map<String, String> parameters = new HashMap<>();
		parameters.put(AATParameters.AATv2_SERVER_URL, url);
		parameters.put(AATParameters.AAT_FILES_DIRECTORY, FILES.toString());
		parameters.put("contexteLPS.lps.nom", "LOGICIEL-TEST");
		parameters.put("contexteLPS.lps.version", "4.2");
		return parameters;
	}

	/** the requeteAAT text holding one map */
	static String request(String map, Map<String, String> entries) {
		// For example, request("referentiel", {k=v}) gives <requeteAAT><referentiel><entry
		// key="k">v</entry></referentiel></requeteAAT>; the map name is not escaped, unlike keys
		// and values.
		StringBuilder xml = new StringBuilder("<requeteAAT><").append(map).append('>');
		entries.forEach((key, value) -> xml.append("<entry key=\"").append(StringEscapeUtils.escapeXml10(key)).append("\">")
				.append(StringEscapeUtils.escapeXml10(value)).append("</entry>"));
		return xml.append("</").append(map).append("></requeteAAT>").toString();
	}
}
