/*
 * Checks that the AAT client fetches the motif and duration referentials from the local service,
 * keeps them under TestService.FILES and answers later calls from those files. The first test
 * starts from an empty directory and then points at an unreachable URL. The second edits the
 * service's data and moves the Joda clock forward so that a new version is fetched. The last two
 * go through callAat.
 */
package com.raltafen.clm.aat.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeUtils;
import org.junit.jupiter.api.Test;

class AATReferentielTest {

	private final AATClient client = AATClient.Factory.getInstance();

	@Test
	void referentielsAreDownloadedThenReadFromTheKeptFiles() throws Exception {
		// Otherwise files from an earlier run would be read, and no download would be shown.
		FileUtils.deleteDirectory(TestService.FILES.toFile());
		client.init(TestService.parameters());
		String motifs = client.getReferentielMotifs();
		assertTrue(motifs.contains("<libelle>Lombalgie commune</libelle>"));
		assertTrue(client.getReferentielDurees().contains("<dureeIndicative>28</dureeIndicative>"));
		assertTrue(Files.exists(TestService.FILES.resolve("clm-aatv2.properties")));

		// checked today: a service that does not answer is not called
		Map<String, String> offline = TestService.parameters();
		// Nothing is expected to listen on port 1, so getting the same motifs back proves they
		// came from the kept files.
		offline.put(AATParameters.AATv2_SERVER_URL, "http://localhost:1/aatv2");
		client.init(offline);
		assertEquals(motifs, client.getReferentielMotifs());
	}

	@Test
	void aVersionChangeIsDownloadedOnceTheCheckIsDue() throws Exception {
		client.init(TestService.parameters());
		client.getReferentielMotifs();
		Path motifsData = TestService.data.resolve("motifs.csv");
		String original = Files.readString(motifsData);
		try {
			Files.writeString(motifsData, original + "M006;Fracture du poignet\n");
			assertFalse(client.getReferentielMotifs().contains("Fracture du poignet"));
			// Joda's clock is shared by the whole JVM and now reads two days later, so the check
			// is due again and the changed version is downloaded.
			DateTimeUtils.setCurrentMillisOffset(TimeUnit.DAYS.toMillis(2));
			assertTrue(client.getReferentielMotifs().contains("Fracture du poignet"));
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
			Files.writeString(motifsData, original);
		}
	}

	@Test
	void callAatWithAReferentielMapAnswersThePathsOfTheKeptFiles() throws Exception {
		String answer = client.callAat(TestService.request("referentiel", TestService.parameters()));
		Path files = TestService.FILES.toAbsolutePath();
		// The answer must carry absolute paths, and it doubles as the failure message.
		assertTrue(answer.contains("<cheminMotifs>" + files.resolve("clm-aatv2-motifs.xml") + "</cheminMotifs>"), answer);
		assertTrue(answer.contains("<cheminDurees>" + files.resolve("clm-aatv2-durees.xml") + "</cheminDurees>"), answer);
		assertTrue(Files.exists(files.resolve("clm-aatv2-motifs.xml")));
	}

	@Test
	void callAatAnswersAnErrorToTextThatIsNotARequest() throws Exception {
		String answer = client.callAat("pas une requête");
		assertTrue(answer.contains("<code>999</code>"), answer);
	}
}
