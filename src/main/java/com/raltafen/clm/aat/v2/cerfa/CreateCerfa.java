/*
 * Produces the form PDFs for printing or teletransmission from the parameters of the current CNAM
 * context. Each public entry maps those parameters with CerfaFields.soap2pdf and fills the form.
 * It keeps only some pages and writes the matching notice followed by those pages to the caller's
 * stream. Beneficiaries under the RSI regime ("03"), under NSA ("02" with organisme digit 1 or 2),
 * or with activity status "PI" get pages 1 and 2. All others also get page 3.
 */
package com.raltafen.clm.aat.v2.cerfa;

import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.tools.pdf.PdfUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class CreateCerfa {

	private static final String CODE_REGIME_RSI = "03";
	private static final String CODE_REGIME_NSA = "02";
	private static final String CODE_PROFESSION_INDEPENDANTE = "PI";
	private static final String CERFA_FORM = "models/v2/cerfa-1017005_01.pdf";
	private static final String NOTICE_IMPRESSION = "models/v2/noticeImpression.pdf";
	private static final String NOTICE_TELETRANSMISSION = "models/v2/noticeTeletransmission.pdf";


	public static void createCerfaImpression(OutputStream os) {
		Map<String, String> pdfFields = CerfaFields.soap2pdf(CNAMContextHolder.currentContext().getParameters());

		if (isRegimeRSI() || isRegimeNSA() || isProfessionIndependante()) {
			createCerfa(pdfFields, os, CERFA_FORM, NOTICE_IMPRESSION, 1, 2);
		} else {
			createCerfa(pdfFields, os, CERFA_FORM, NOTICE_IMPRESSION, 1, 2, 3);
		}
	}

	public static void createCerfaTeletransmissionComplet(OutputStream os) {
		Map<String, String> pdfFields = CerfaFields.soap2pdf(CNAMContextHolder.currentContext().getParameters());

		if (isRegimeRSI() || isRegimeNSA() || isProfessionIndependante()) {
			createCerfa(pdfFields, os, CERFA_FORM, NOTICE_TELETRANSMISSION, 1, 2);
		} else {
			createCerfa(pdfFields, os, CERFA_FORM, NOTICE_TELETRANSMISSION, 1, 2, 3);
		}
	}

	public static void createCerfaTeletransmissionPartiel(OutputStream os) {
		Map<String, String> pdfFields = CerfaFields.soap2pdf(CNAMContextHolder.currentContext().getParameters());
		// For RSI, NSA or independent beneficiaries nothing is written, so the stream stays empty.
		if (!isRegimeRSI() && !isRegimeNSA() && !isProfessionIndependante()) {
			createCerfa(pdfFields, os, CERFA_FORM, NOTICE_TELETRANSMISSION, 3);
		}
	}

	/**
	 * The form is filled in memory and trimmed to the requested pages. The notice is then
	 * concatenated before the trimmed form, so the output always opens with the notice.
	 */
	public static void createCerfa(Map<String, String> pdfFields , OutputStream os, String model, String notice, Integer... pages) {
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
		PdfUtil.fillForm(CreateCerfa.class.getClassLoader().getResourceAsStream(model), baos1, pdfFields);

		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
		PdfUtil.selectPages(new ByteArrayInputStream(baos1.toByteArray()), baos2, pages);

		PdfUtil.concat(os,
				new InputStream[] { CreateCerfa.class.getClassLoader().getResourceAsStream(notice),
				new ByteArrayInputStream(baos2.toByteArray()) });

	}

	private static boolean isRegimeRSI() {
        // Compared with equals, so a missing parameter counts as not RSI.
        Object grandRegime = CNAMContextHolder.currentContext().getParameters().get("contexteBAM.COUVERTURE.grandRegime");
        return CODE_REGIME_RSI.equals(grandRegime);
	}

	private static boolean isProfessionIndependante() {
        // Case-insensitive, so "pi" also matches.
        String statutProfession = CNAMContextHolder.currentContext().getParameters().get("avisArretTravail.beneficiaire.activite.statut");
        return CODE_PROFESSION_INDEPENDANTE.equalsIgnoreCase(statutProfession);
	}

	private static boolean isRegimeNSA() {
        Object grandRegime = CNAMContextHolder.currentContext().getParameters().get("contexteBAM.COUVERTURE.grandRegime");
        // Thanks to &&, the organisme is read only when the regime is "02", and it must then hold
        // at least three characters. Its third character decides, e.g. "011234" → "1" → NSA.
        return	CODE_REGIME_NSA.equals(grandRegime) &&
        		("1".equals(CNAMContextHolder.currentContext().getParameters().get("contexteBAM.COUVERTURE.organisme").substring(2, 3)) ||
        		"2".equals(CNAMContextHolder.currentContext().getParameters().get("contexteBAM.COUVERTURE.organisme").substring(2, 3)));
	}


}
