/*
 * Tests the cerfa PDFs that AATClient.creerCerfa builds from a parameter map describing a work
 * stoppage notice. Each test starts from notice(), sets the cerfa type and overrides some keys,
 * then loads the bytes with PDFBox and checks the page count, page text and form fields. Printing
 * and complete teletransmission give a notice page plus three volets. Partial teletransmission
 * gives the notice page plus the employer volet. Some coverage or status cases drop the employer
 * volet.
 */
package com.raltafen.clm.aat.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AATCerfaTest {

	private final AATClient client = AATClient.Factory.getInstance();

	/**
	 * A new mutable map is returned on each call, so tests may change it; AATNoticeTest reuses it
	 * too. Keys are dotted property paths, with [0] indexing a list.
	 */
	static Map<String, String> notice() {
		Map<String, String> p = new HashMap<>();
		p.put("avisArretTravail.type", "I");
		p.put("avisArretTravail.assure.NIR", "1800175123456");
		p.put("avisArretTravail.beneficiaire.NIR", "1800175123456");
		p.put("avisArretTravail.beneficiaire.NIR.cle", "12");
		p.put("avisArretTravail.beneficiaire.nomFamille", "DUPONT");
		p.put("avisArretTravail.beneficiaire.prenom", "JEAN");
		p.put("avisArretTravail.beneficiaire.activite.statut", "SA");
		p.put("avisArretTravail.beneficiaire.arretDeTravail.nature", "TC");
		p.put("avisArretTravail.beneficiaire.arretDeTravail.dateDeb", "2026-12-14");
		p.put("avisArretTravail.beneficiaire.arretDeTravail.dateFin", "2026-12-20");
		p.put("avisArretTravail.beneficiaire.arretDeTravail.argument[0].libelle", "Lombalgie commune");
		p.put("avisArretTravail.employeur.raisonSociale", "ACME");
		p.put("contexteBAM.couverture.grandRegime", "01");
		p.put("contexteBAM.couverture.organisme", "751");
		p.put("contexteBAM.couverture.codeCentre", "0001");
		return p;
	}

	/**
	 * putAll runs after the type is set, so changes may override it, and a null value replaces a
	 * notice entry with null.
	 */
	private byte[] cerfa(String type, Map<String, String> changes) throws Exception {
		Map<String, String> p = notice();
		p.put(AATParameters.AAT_CERFA_TYPE, type);
		p.putAll(changes);
		return client.creerCerfa(p);
	}

	static String field(PDDocument document, String name) {
		// Fields are found by full name. getValueAsString gives an empty string for an unfilled
		// field, which the tests compare against.
		return document.getDocumentCatalog().getAcroForm().getField(name).getValueAsString();
	}

	static String pageText(PDDocument document, int page) throws IOException {
		PDFTextStripper stripper = new PDFTextStripper();
		// Start and end pages are 1-based and inclusive, so only that one page's text is
		// extracted.
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		return stripper.getText(document);
	}

	@Test
	void printedCerfaIsTheNoticeThenTheThreeFilledPages() throws Exception {
		try (PDDocument document = Loader.loadPDF(cerfa(AATParameters.AAT_CERFA_IMPRESSION, Map.of()))) {
			assertEquals(4, document.getNumberOfPages());
			assertTrue(pageText(document, 1).contains("imprimé"));
			assertTrue(pageText(document, 4).contains("Volet 3"));
			// Family name and first name are joined with a space in one field.
			assertEquals("DUPONT JEAN", field(document, "NOM_PRENOM_ASSURE"));
			assertEquals("20122026", field(document, "DATE_FIN_ARRET"));
			// This value is built from the contexteBAM.couverture values, and the same value is
			// expected as ORGIR in AATNoticeTest.
			assertEquals("0175100010", field(document, "ORGANISME_RATTACHEMENT"));
			// The practitioner fields are not in the map; the test expects them from the card the
			// client reads.
			assertEquals("MARTIN CLAIRE", field(document, "LIBELLE_IDENTIFICATION_PRATICIEN"));
			assertEquals("10001234567", field(document, "CODE_IDENTIFICATION_PRATICIEN"));
			// The map's first argument entry fills the first medical motive field.
			assertEquals("Lombalgie commune", field(document, "LIBELLE_MOTIF_MEDICAL_1"));
		}
	}

	@Test
	void completeTeletransmittedCerfaIsTheTeletransmissionNoticeThenTheThreePages() throws Exception {
		try (PDDocument document = Loader.loadPDF(cerfa(AATParameters.AAT_CERFA_TELETRANSMISSION_COMPLET, Map.of()))) {
			assertEquals(4, document.getNumberOfPages());
			// Complete teletransmission keeps four pages but opens with a different notice text.
			assertTrue(pageText(document, 1).contains("télétransmis"));
		}
	}

	@Test
	void partialTeletransmittedCerfaIsTheNoticeThenTheEmployerPage() throws Exception {
		try (PDDocument document = Loader.loadPDF(cerfa(AATParameters.AAT_CERFA_TELETRANSMISSION_PARTIEL, Map.of()))) {
			// Two pages: the notice page followed by the employer volet.
			assertEquals(2, document.getNumberOfPages());
			assertTrue(pageText(document, 2).contains("Volet 3"));
			assertEquals("ACME", field(document, "NOM_EMPLOYEUR"));
		}
	}

	@ParameterizedTest
	@CsvSource({ "03, 751, SA", "02, 011, SA", "01, 751, pi" })
	void rsiNsaAndIndependentsHaveNoEmployerPage(String regime, String organisme, String statut) throws Exception {
		Map<String, String> changes = Map.of("contexteBAM.couverture.grandRegime", regime, "contexteBAM.couverture.organisme", organisme,
				"avisArretTravail.beneficiaire.activite.statut", statut);
		try (PDDocument document = Loader.loadPDF(cerfa(AATParameters.AAT_CERFA_IMPRESSION, changes))) {
			// Three pages, because the employer volet is left out in each of these coverage or
			// status cases.
			assertEquals(3, document.getNumberOfPages());
		}
		// For partial teletransmission nothing remains, and the result is an empty array rather
		// than null.
		assertEquals(0, cerfa(AATParameters.AAT_CERFA_TELETRANSMISSION_PARTIEL, changes).length);
	}

	@Test
	void aCerfaWithoutAStartDateOrNamesAfterAnotherKeepsThoseFieldsEmpty() throws Exception {
		// A first full cerfa is made so that any value left over from it would show in the second
		// one.
		cerfa(AATParameters.AAT_CERFA_IMPRESSION, Map.of());
		Map<String, String> changes = new HashMap<>();
		changes.put(AATParameters.AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_DATE_DEB, null);
		changes.put("avisArretTravail.beneficiaire.nomFamille", null);
		changes.put("avisArretTravail.beneficiaire.prenom", null);
		try (PDDocument document = Loader.loadPDF(cerfa(AATParameters.AAT_CERFA_IMPRESSION, changes))) {
			assertEquals(4, document.getNumberOfPages());
			// The signature date is expected to be empty when the start date is null.
			assertEquals("", field(document, "DATE_SIGNATURE"));
			assertEquals("", field(document, "NOM_PRENOM_ASSURE"));
			// The end date, still given, stays filled, which shows that only the nulled fields go
			// blank.
			assertEquals("20122026", field(document, "DATE_FIN_ARRET"));
		}
	}

	@Test
	void anotherTypeGivesNoCerfa() throws Exception {
		// An unknown type gives null, unlike the empty array of the partial case above.
		assertNull(cerfa("aat.cerfa.autre", Map.of()));
	}

	@Test
	void callAatWithACerfaMapWritesTheCerfa(@TempDir Path directory) throws Exception {
		Path cerfa = directory.resolve("cerfa.pdf");
		Map<String, String> p = notice();
		p.put(AATParameters.AAT_CERFA_TYPE, AATParameters.AAT_CERFA_IMPRESSION);
		// The path key makes callAat write the PDF to that file; the answer text is not checked.
		p.put(AATParameters.AAT_CHEMIN_CERFA, cerfa.toString());
		client.callAat(TestService.request("cerfa", p));
		try (PDDocument document = Loader.loadPDF(Files.readAllBytes(cerfa))) {
			assertEquals(4, document.getNumberOfPages());
			// The NIR field is filled from the notice's NIR value.
			assertEquals("1800175123456", field(document, "NIR"));
		}
	}
}
