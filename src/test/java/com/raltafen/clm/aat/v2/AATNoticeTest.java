/*
 * Tests the sending of a work stoppage notice through AATClient. Each test merges
 * TestService.parameters() with AATCerfaTest.notice() and calls init, then creerFluxAAT or
 * callAat. It then checks the AATResult, the deposit receipt PDF, or the notice and contexteBAM
 * that TestService recorded as last received. Those recorded values are static fields, so tests
 * reset lastNotice before sending; a null afterwards then proves the service was not called. The
 * tests also cover refusals made before the service, service faults, log masking, card-dependent
 * defaults and dropped sortie data.
 */
package com.raltafen.clm.aat.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.aat.v2.cerfa.CreateAccuseDepot;
import com.raltafen.clm.aat.v2.impl.AATClientImpl;
import com.raltafen.clm.aat.v2.model.AATResult;
import com.raltafen.clm.cnam.core.util.DateUtils;

import fr.ixneria.certificatmedical.v2.Accusev2DepotAAT;
import fr.ixneria.certificatmedical.v2.AvisArretTravailSEAvisArretTravail;
import fr.ixneria.certificatmedical.v2.BeneficiaireDepot;
import fr.ixneria.certificatmedical.v2.Qualifie;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AATNoticeTest {

	private final AATClient client = AATClient.Factory.getInstance();

	/**
	 * Notice keys are added last, so they override any same key from TestService.parameters().
	 */
	private static Map<String, String> notice() throws Exception {
		Map<String, String> parameters = TestService.parameters();
		parameters.putAll(AATCerfaTest.notice());
		return parameters;
	}

	private AvisArretTravailSEAvisArretTravail send(Map<String, String> parameters) throws Exception {
		// Cleared first so that a notice left by an earlier test cannot be returned.
		TestService.lastNotice = null;
		// init is called before creerFluxAAT, as in every test here.
		client.init(parameters);
		AATResult result = client.creerFluxAAT(parameters);
		// The error message also serves as the failure text, so an unexpected refusal shows its
		// reason.
		assertNull(result.getErreurMessage(), result.getErreurMessage());
		return TestService.lastNotice.getAvisArretTravail();
	}

	private static String classes(List<Qualifie> identities) {
		// Each identity prints as Q=value in list order, and the identities are joined by commas;
		// for example, Q A with value O gives A=O.
		return identities.stream().map(q -> q.getQ() + "=" + q.getValue()).collect(Collectors.joining(","));
	}

	private static String diseaseClasses(AvisArretTravailSEAvisArretTravail avis) {
		// This takes the classe of each disease entry of the stoppage.
		return classes(avis.getBeneficiaire().getArretDeTravail().getMaladie().stream().map(m -> m.getClasse()).collect(Collectors.toList()));
	}

	@Test
	void creerFluxAATAnswersTheReceiptComputedByTheService() throws Exception {
		Map<String, String> parameters = notice();
		client.init(parameters);
		AATResult result = client.creerFluxAAT(parameters);

		// The identification is set by the service, so only its prefix is checked.
		assertTrue(result.getIdentification().startsWith("AAT-"), result.getIdentification());
		assertEquals("TC", result.getNature());
		assertEquals("I", result.getType());
		assertEquals("1800175123456", result.getNIR());
		assertEquals("DUPONT", result.getNomFamille());
		assertEquals("JEAN", result.getPrenom());
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		// The creation date is today's date in dd/MM/yyyy form. The deposit date must be four, two
		// and two digits, then six digits, joined by hyphens.
		assertEquals(today, result.getDateCreation());
		assertTrue(result.getDateDepot().matches("\\d{4}-\\d{2}-\\d{2}-\\d{6}"), result.getDateDepot());
		// The issuer is not in the map, while the organism is the contexteBAM.couverture.organisme
		// value passed through.
		assertEquals("CPS-810001234567", TestService.lastContexteBAM.getEmetteur());
		assertEquals("751", TestService.lastContexteBAM.getCOUVERTURE().getOrganisme());
		// The receipt from getAvisDepot is a one-page PDF form whose fields repeat the result.
		try (PDDocument receipt = Loader.loadPDF(result.getAvisDepot())) {
			assertEquals(1, receipt.getNumberOfPages());
			assertEquals(result.getIdentification(), AATCerfaTest.field(receipt, "reference"));
			// The nature field joins the AATNature label of TC with the label of type I.
			assertEquals("Temps complet - Initial", AATCerfaTest.field(receipt, "nature"));
			assertEquals(today, AATCerfaTest.field(receipt, "dateCreation"));
			assertEquals("DUPONT JEAN", AATCerfaTest.field(receipt, "assure"));
			assertEquals("1800175123456", AATCerfaTest.field(receipt, "nir"));
		}
	}

	@Test
	void aReceiptWithoutItsDepositDateStillGivesTheReceiptPdf() throws Exception {
		// The receipt bean is built by hand and CreateAccuseDepot is called directly, with no
		// service call and no deposit date set.
		Accusev2DepotAAT.AvisArretTravail depot = new Accusev2DepotAAT.AvisArretTravail();
		depot.setIdentification("AAT-0001");
		depot.setNature("TC");
		depot.setType("P");
		depot.setDateCreation(DateUtils.INSTANCE.parseToXMLDate("2026-12-14"));
		BeneficiaireDepot beneficiaire = new BeneficiaireDepot();
		beneficiaire.setNir("1800175123456");
		beneficiaire.setNomBeneficiaire("DUPONT");
		beneficiaire.setPrenomBeneficiaire("JEAN");
		Accusev2DepotAAT accuse = new Accusev2DepotAAT();
		accuse.setAvisArretTravail(depot);
		accuse.setBeneficiaire(beneficiaire);

		try (PDDocument receipt = Loader.loadPDF(CreateAccuseDepot.createAccuseDepot(accuse))) {
			assertEquals(1, receipt.getNumberOfPages());
			assertEquals("AAT-0001", AATCerfaTest.field(receipt, "reference"));
			// Type P gives the Prolongation label after the same nature label.
			assertEquals("Temps complet - Prolongation", AATCerfaTest.field(receipt, "nature"));
			// The XML creation date is shown as dd/MM/yyyy.
			assertEquals("14/12/2026", AATCerfaTest.field(receipt, "dateCreation"));
			assertEquals("1800175123456", AATCerfaTest.field(receipt, "nir"));
			assertEquals("DUPONT JEAN", AATCerfaTest.field(receipt, "assure"));
			// An unset deposit date leaves the field empty instead of failing.
			assertEquals("", AATCerfaTest.field(receipt, "dateDepot"));
		}
	}

	@Test
	void aBeneficiaryOtherThanTheInsuredIsRefusedBeforeTheService() throws Exception {
		Map<String, String> parameters = notice();
		// Making the insured NIR differ from the beneficiary NIR triggers a refusal made by the
		// client itself.
		parameters.put(AATParameters.AAT_ASSURE_NIR, "2850275123456");
		TestService.lastNotice = null;
		client.init(parameters);
		AATResult result = client.creerFluxAAT(parameters);
		assertTrue(result.getErreurMessage().contains("Le NIR bénéficiaire doit être identique au NIR assuré"));
		assertNull(result.getIdentification());
		// lastNotice still being null proves the service was never called.
		assertNull(TestService.lastNotice);
	}

	@Test
	void aServiceFaultComesBackInTheResult() throws Exception {
		Map<String, String> parameters = notice();
		// Without the end date the service answers with a fault. Its message, detail code and
		// detail label are copied into the result rather than thrown.
		parameters.remove(AATParameters.AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_DATE_FIN);
		client.init(parameters);
		AATResult result = client.creerFluxAAT(parameters);
		assertEquals("Avis d'arrêt de travail incomplet", result.getErreurMessage());
		assertEquals("AAT-001", result.getErreurDetailCode());
		assertEquals("Champ obligatoire absent : avisArretTravail.beneficiaire.arretDeTravail.dateFin", result.getErreurDetailLabel());
	}

	@Test
	void callAatWithATransmettreMapWritesTheReceiptThenThePartialCerfa(@TempDir Path directory) throws Exception {
		Path avis = directory.resolve("avis.pdf");
		Map<String, String> parameters = notice();
		// The receipt path key makes callAat write the output file.
		parameters.put(AATParameters.AAT_CHEMIN_AVIS, avis.toString());
		String answer = client.callAat(TestService.request("transmettre", parameters));
		assertTrue(answer.contains("<identification>AAT-"), answer);
		try (PDDocument document = Loader.loadPDF(Files.readAllBytes(avis))) {
			// Three pages: the one-page receipt, followed by the two-page partial cerfa that ends
			// with the employer volet.
			assertEquals(3, document.getNumberOfPages());
			assertTrue(AATCerfaTest.pageText(document, 3).contains("Volet 3"));
		}

		// With regime 03 the partial cerfa is empty, so the file holds only the receipt.
		parameters.put("contexteBAM.couverture.grandRegime", "03");
		client.callAat(TestService.request("transmettre", parameters));
		try (PDDocument document = Loader.loadPDF(Files.readAllBytes(avis))) {
			assertEquals(1, document.getNumberOfPages());
		}

		parameters.put(AATParameters.AAT_ASSURE_NIR, "2850275123456");
		answer = client.callAat(TestService.request("transmettre", parameters));
		// A client-side refusal comes back as erreurAAT XML text, not as an exception.
		assertTrue(answer.contains("<erreurAAT>") && answer.contains("identique au NIR assuré"), answer);
	}

	@Test
	void theNoticeCarriesTheOrgirTheDiseaseClassesAndThePractitionerIdentities() throws Exception {
		Map<String, String> parameters = notice();
		// The lowercase keys a, p and g become the classes A, P and G, which are expected in that
		// order.
		parameters.put("avisArretTravail.beneficiaire.arretDeTravail.maladie.a", "O");
		parameters.put("avisArretTravail.beneficiaire.arretDeTravail.maladie.p", "N");
		parameters.put("avisArretTravail.beneficiaire.arretDeTravail.maladie.g", "N");
		parameters.put("avisArretTravail.prescripteur.structure.identite.siret", "SIRET1");
		parameters.put("avisArretTravail.prescripteur.structure.identite.finess", "FINESS1");
		AvisArretTravailSEAvisArretTravail avis = send(parameters);

		// ORGIR is derived from the coverage keys, like the cerfa's organism field.
		assertEquals("0175100010", avis.getBeneficiaire().getAssureur().getORGIR());
		assertEquals("A=O,P=N,G=N", diseaseClasses(avis));
		// The prescriber name and identities are not in the map and come from the card; the Adeli
		// card test below shows a different card changing them.
		assertEquals("MARTIN", avis.getPrescripteur().getNom());
		assertEquals("PSAM=123456789,RPPS=10001234567", classes(avis.getPrescripteur().getIdentite()));
		// Structure identities are expected with FINESS before SIRET, whatever the insertion
		// order.
		assertEquals("FINESS=FINESS1,SIRET=SIRET1", classes(avis.getPrescripteur().getStructure().getIdentite()));
	}

	@Test
	void aSingleDiseaseClassIsSentAsGiven() throws Exception {
		Map<String, String> parameters = notice();
		parameters.put("avisArretTravail.beneficiaire.arretDeTravail.maladie.g", "O");
		// Only the given class is sent, and no default classes are added next to it.
		assertEquals("G=O", diseaseClasses(send(parameters)));
	}

	@Test
	void theNoticeParametersAreLoggedWithThePatientMasked() throws Exception {
		StringWriter log = new StringWriter();
		Logger logger = (Logger) LogManager.getLogger(AATClientImpl.class);
		// The appender writes the default layout into the StringWriter and is started before being
		// attached.
		Appender appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, log, "notice-log", false, true);
		appender.start();
		logger.addAppender(appender);
		Level level = logger.getLevel();
		// INFO makes sure the parameter trace is emitted. The level and the appender are restored
		// in finally so that other tests see no change.
		logger.setLevel(Level.INFO);
		try {
			send(notice());
		} finally {
			logger.removeAppender(appender);
			logger.setLevel(level);
		}
		assertTrue(log.toString().contains("creerFluxAATv2 parameters"), log.toString());
		// Both values sit under keys containing nir or nom, which the masking pattern of
		// AbstractCNAMService matches.
		assertFalse(log.toString().contains("1800175123456") || log.toString().contains("DUPONT"), log.toString());
	}

	@Test
	void withoutDiseaseClassesAndWithAnAdeliCardTheDefaultsAreSent(@TempDir Path directory) throws Exception {
		Path card = directory.resolve("card.properties");
		// The card is a properties file named by the clm.cps.card system property. The property is
		// cleared in finally so that later tests use the usual card.
		Files.writeString(card, "nameId=CPS-012345678\nporteur.caracteristiquesNationales.identifiantNational.value=012345678\n"
				+ "porteur.situationExercice.situationFacturation.identifiantFacturation.value=87654321\n"
				+ "porteur.situationExercice.situationFacturation.identifiantFacturation.cle=0\n");
		System.setProperty("clm.cps.card", card.toString());
		try {
			AvisArretTravailSEAvisArretTravail avis = send(notice());
			// With no disease class given, the defaults A=N and G=N are sent.
			assertEquals("A=N,G=N", diseaseClasses(avis));
			// The PSAM identity joins the billing identifier and its key: 87654321 and 0 give
			// 876543210. No RPPS identity is sent for this card.
			assertEquals("PSAM=876543210", classes(avis.getPrescripteur().getIdentite()));
		} finally {
			System.clearProperty("clm.cps.card");
		}
	}

	@Test
	void sortiesAreDroppedWhenNotAllowedOrForAPartTimeStop() throws Exception {
		Map<String, String> parameters = notice();
		parameters.put("avisArretTravail.beneficiaire.sortieStandard.autorise", "O");
		parameters.put("avisArretTravail.beneficiaire.sortieStandard.date", "2026-12-15");
		parameters.put("avisArretTravail.beneficiaire.sortieException.autorise", "N");
		parameters.put("avisArretTravail.beneficiaire.sortieException.date", "2026-12-15");
		parameters.put("avisArretTravail.beneficiaire.activite.fin", "2026-11-30");
		AvisArretTravailSEAvisArretTravail avis = send(parameters);
		// An authorised standard sortie keeps its date and an unauthorised exceptional one is
		// dropped; the activity end date is expected to be dropped too.
		assertEquals("2026-12-15", avis.getBeneficiaire().getSortieStandard().getDate().toXMLFormat());
		assertNull(avis.getBeneficiaire().getSortieException());
		assertNull(avis.getBeneficiaire().getActivite().getFin());

		// Switching the nature to TP, a part-time stoppage, drops the standard sortie as well.
		parameters.put(AATParameters.AAT_BENEFICIAIRE_ARRET_DE_TRAVAIL_NATURE, "TP");
		avis = send(parameters);
		assertEquals("TP", avis.getBeneficiaire().getArretDeTravail().getNature());
		assertNull(avis.getBeneficiaire().getSortieStandard());
	}
}
