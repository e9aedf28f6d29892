/*
 * Checks how CerfaFields.soap2pdf turns dotted SOAP keys into the fields of the PDF form. Each
 * test starts from a one-week full-time stop (nature TC, 14 to 20 December 2026) set before it,
 * adds or removes keys, and reads the returned map. Dates come out as ddMMyyyy, so 2026-12-20
 * gives "20122026".
 */
package com.raltafen.clm.aat.v2.cerfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltafen.clm.cnam.core.CNAMContextHolder;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CerfaFieldsTest {

	/**
	 * JUnit makes a new instance for each test by default, so each test starts from its own map.
	 */
	private final Map<String, String> f = new HashMap<>();

	@BeforeEach
	void aStopOfOneWeek() {
		CNAMContextHolder.currentContext().clear();
		f.put("avisArretTravail.beneficiaire.arretDeTravail.nature", "TC");
		f.put("avisArretTravail.beneficiaire.arretDeTravail.dateDeb", "2026-12-14");
		f.put("avisArretTravail.beneficiaire.arretDeTravail.dateFin", "2026-12-20");
	}

	@Test
	void onlyTypeIMarksAnInitialStop() {
		// Lower-case "i" is expected to count as an initial stop, so the type is compared without
		// regard to case; "P" gives a prolongation.
		f.put("avisArretTravail.type", "i");
		assertEquals(CerfaFields.ARRET_INITIAL, CerfaFields.soap2pdf(f).get(CerfaFields.TYPE));
		f.put("avisArretTravail.type", "P");
		assertEquals(CerfaFields.ARRET_PROLONGATION, CerfaFields.soap2pdf(f).get(CerfaFields.TYPE));
	}

	@Test
	void theUsageNameIsJoinedOnlyWhenItDiffersFromTheFamilyName() {
		f.put("avisArretTravail.beneficiaire.nomFamille", "DUPONT");
		// "dupont" differs from "DUPONT" only in case and counts as the same name, giving "DUPONT
		// JEAN"; with "DURAND" the usage name goes between the family name and the given name.
		f.put("avisArretTravail.beneficiaire.nomUsage", "dupont");
		f.put("avisArretTravail.beneficiaire.prenom", "JEAN");
		assertEquals("DUPONT JEAN", CerfaFields.soap2pdf(f).get(CerfaFields.NOM_ET_PRENOM_ASSURE));
		f.put("avisArretTravail.beneficiaire.nomUsage", "DURAND");
		assertEquals("DUPONT DURAND JEAN", CerfaFields.soap2pdf(f).get(CerfaFields.NOM_ET_PRENOM_BENEFICIAIRE));
	}

	@Test
	void complementAndPointOfDeliveryAreSplitOnPipes() {
		// A trailing empty part leaves its field out ("B2|" gives no CODE_RESIDENCE), while an
		// empty part between pipes gives an empty field ("E1||12" gives ETAGE "").
		f.put("avisArretTravail.beneficiaire.adresseVisite.complement", "B2|");
		f.put("avisArretTravail.beneficiaire.adresseVisite.pointRemise", "E1||12");
		Map<String, String> pdf = CerfaFields.soap2pdf(f);
		assertEquals("B2", pdf.get(CerfaFields.BATIMENT));
		assertFalse(pdf.containsKey(CerfaFields.CODE_RESIDENCE));
		assertEquals("E1", pdf.get(CerfaFields.ESCALIER));
		assertEquals("", pdf.get(CerfaFields.ETAGE));
		assertEquals("12", pdf.get(CerfaFields.APPARTEMENT));
	}

	@Test
	void withoutEmploymentTheEndDateAndSituationLabelArePrinted() {
		f.put("avisArretTravail.beneficiaire.activite.statut", "se");
		f.put("avisArretTravail.beneficiaire.activite.fin", "2026-11-30");
		f.put("avisArretTravail.beneficiaire.activite.info", "CH");
		Map<String, String> pdf = CerfaFields.soap2pdf(f);
		assertEquals(CerfaFields.ACTIVITE_SANS, pdf.get(CerfaFields.ACTIVITE_CHECK));
		assertEquals("30112026", pdf.get(CerfaFields.DATE_CESSATION_ACTIVITE));
		assertEquals("Chômage indemnisé", pdf.get(CerfaFields.PRECISION_SITUATION));
		// The situation code is matched with its case: "CH" has a label, and "ch" gives none.
		f.put("avisArretTravail.beneficiaire.activite.info", "ch");
		assertFalse(CerfaFields.soap2pdf(f).containsKey(CerfaFields.PRECISION_SITUATION));
	}

	@Test
	void sortiesAreAnsweredExceptForAPartTimeStop() {
		f.put("avisArretTravail.beneficiaire.sortieStandard.autorise", "O");
		f.put("avisArretTravail.beneficiaire.sortieStandard.date", "2026-12-15");
		Map<String, String> pdf = CerfaFields.soap2pdf(f);
		assertEquals(CerfaFields.SORTIES_AUTORISEES_OUI, pdf.get(CerfaFields.SORTIES_AUTORISEES_CHECK));
		assertEquals("15122026", pdf.get(CerfaFields.DATE_DEPART_SORTIES_AUTORISEES));
		// No sans-restriction key was given, yet the answer is expected to be NON; the end date
		// also comes in French words.
		assertEquals(CerfaFields.SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_NON, pdf.get(CerfaFields.SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_CHECK));
		assertEquals("20122026", pdf.get(CerfaFields.DATE_FIN_ARRET));
		assertEquals("20 décembre 2026", pdf.get(CerfaFields.DATE_FIN_ARRET_EN_LETTRES));

		// A part-time stop has no sorties and no full-time end, and its own dates go to the
		// part-time fields instead.
		f.put("avisArretTravail.beneficiaire.arretDeTravail.nature", "TP");
		f.remove("avisArretTravail.beneficiaire.sortieStandard.autorise");
		pdf = CerfaFields.soap2pdf(f);
		assertFalse(pdf.containsKey(CerfaFields.SORTIES_AUTORISEES_CHECK));
		assertFalse(pdf.containsKey(CerfaFields.DATE_FIN_ARRET));
		assertEquals("14122026", pdf.get(CerfaFields.DATE_DEBUT_TEMPS_PARTIEL));
		assertEquals("20122026", pdf.get(CerfaFields.DATE_FIN_TEMPS_PARTIEL));
	}

	@Test
	void aFullTimeStopAfterPartTimeTakesThePartTimeDatesFromTheResumption() {
		// For TCP the part-time period comes from repriseActivite (1 October to 13 December),
		// while the stop's own dateFin still gives the end of the full-time stop.
		f.put("avisArretTravail.beneficiaire.arretDeTravail.nature", "TCP");
		f.put("avisArretTravail.beneficiaire.arretDeTravail.repriseActivite.date", "2026-10-01");
		f.put("avisArretTravail.beneficiaire.arretDeTravail.repriseActivite.dateFin", "2026-12-13");
		Map<String, String> pdf = CerfaFields.soap2pdf(f);
		assertEquals("01102026", pdf.get(CerfaFields.DATE_DEBUT_TEMPS_PARTIEL));
		assertEquals("13122026", pdf.get(CerfaFields.DATE_FIN_TEMPS_PARTIEL));
		assertEquals("20122026", pdf.get(CerfaFields.DATE_FIN_ARRET));
	}

	@Test
	void aMissingOrUnparsablePartTimeDateLeavesItsFieldEmpty() {
		f.put("avisArretTravail.beneficiaire.arretDeTravail.nature", "TP");
		// A date not in yyyy-MM-dd form leaves its field empty instead of failing the whole
		// mapping.
		f.put("avisArretTravail.beneficiaire.arretDeTravail.dateFin", "20/12/2026");
		assertNull(CerfaFields.soap2pdf(f).get(CerfaFields.DATE_FIN_TEMPS_PARTIEL));
		// Without dateDeb the signature date is expected to be empty too.
		f.remove("avisArretTravail.beneficiaire.arretDeTravail.dateDeb");
		Map<String, String> pdf = CerfaFields.soap2pdf(f);
		assertNull(pdf.get(CerfaFields.DATE_DEBUT_TEMPS_PARTIEL));
		assertNull(pdf.get(CerfaFields.DATE_SIGNATURE));

		// With only repriseActivite.date given, the start is filled and the end stays empty.
		f.put("avisArretTravail.beneficiaire.arretDeTravail.nature", "TCP");
		f.put("avisArretTravail.beneficiaire.arretDeTravail.repriseActivite.date", "2026-10-01");
		pdf = CerfaFields.soap2pdf(f);
		assertEquals("01102026", pdf.get(CerfaFields.DATE_DEBUT_TEMPS_PARTIEL));
		assertNull(pdf.get(CerfaFields.DATE_FIN_TEMPS_PARTIEL));
	}

	@Test
	void theStructureIdentifierIsSiretThenFinessThenPsam() {
		// With PSAM and FINESS given, FINESS wins; SIRET then wins over both.
		f.put("avisArretTravail.prescripteur.structure.identite.psam", "PSAM1");
		f.put("avisArretTravail.prescripteur.structure.identite.finess", "FINESS1");
		assertEquals("FINESS1", CerfaFields.soap2pdf(f).get(CerfaFields.CODE_IDENTIFICATION_STRUCTURE));
		f.put("avisArretTravail.prescripteur.structure.identite.siret", "SIRET1");
		assertEquals("SIRET1", CerfaFields.soap2pdf(f).get(CerfaFields.CODE_IDENTIFICATION_STRUCTURE));
	}

	@Test
	void theRsiFlagFollowsTheRegime() {
		// With no grandRegime key the flag is "N". Regime "03" gives "O", read from the same map
		// under the contexteBAM prefix.
		assertEquals("N", CerfaFields.soap2pdf(f).get(CerfaFields.RSI));
		f.put("contexteBAM.couverture.grandRegime", "03");
		assertEquals("O", CerfaFields.soap2pdf(f).get(CerfaFields.RSI));
	}
}
