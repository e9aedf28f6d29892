/*
 * Checks that BeanConverter.putMetadata fills a CreerFluxAATv2Request from dotted, indexed keys.
 * Nested beans and list items are created along the path, dates go through a registered editor,
 * and keys that match no property are passed over under the COOL policy.
 */
package com.raltafen.clm.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltafen.clm.cnam.core.util.DateUtils;

import fr.ixneria.certificatmedical.v2.ArretDeTravail;
import fr.ixneria.certificatmedical.v2.CreerFluxAATv2Request;

import java.beans.PropertyEditorSupport;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.Test;

class BeanConverterTest {

	@Test
	void putMetadataFillsTheRequestFromDottedKeysAndSkipsUnknownOnes() {
		BeanConverter converter = new BeanConverter();
		converter.setPolicy(BeanConverter.Policy.COOL);
		// The editor turns "2026-12-14" into an XMLGregorianCalendar with DateUtils for the
		// dateDeb key.
		converter.registerCustomEditor(XMLGregorianCalendar.class, new PropertyEditorSupport() {
			@Override
			public void setAsText(String text) {
				setValue(DateUtils.INSTANCE.parseToXMLDate(text));
			}
		});
		Map<String, String> keys = new HashMap<>();
		keys.put("avisArretTravail.beneficiaire.NIR", "1800175123456");
		// Index 1 grows the maladie list to two items; item 0 is created, but its classe stays
		// null.
		keys.put("avisArretTravail.beneficiaire.arretDeTravail.maladie[1].classe.Q", "G");
		keys.put("avisArretTravail.beneficiaire.arretDeTravail.maladie[1].classe.value", "O");
		keys.put("avisArretTravail.beneficiaire.arretDeTravail.dateDeb", "2026-12-14");
		// circonstance is a list, so this key without an index is passed over and adds no item.
		keys.put("avisArretTravail.beneficiaire.arretDeTravail.circonstance.at", "O");
		keys.put("contexteLPS.LPS.nom", "LOGICIEL");

		CreerFluxAATv2Request request = new CreerFluxAATv2Request();
		converter.putMetadata(request, keys);

		assertEquals("1800175123456", request.getAvisArretTravail().getBeneficiaire().getNIR());
		ArretDeTravail arret = request.getAvisArretTravail().getBeneficiaire().getArretDeTravail();
		assertEquals(2, arret.getMaladie().size());
		assertNull(arret.getMaladie().get(0).getClasse());
		assertEquals("G", arret.getMaladie().get(1).getClasse().getQ());
		assertEquals("O", arret.getMaladie().get(1).getClasse().getValue());
		assertEquals("2026-12-14", arret.getDateDeb().toXMLFormat());
		assertEquals(0, arret.getCirconstance().size());
	}
}
