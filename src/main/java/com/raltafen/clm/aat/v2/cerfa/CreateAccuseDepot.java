/*
 * Builds the filled PDF receipt for a filed work-stoppage notice (avis d'arrêt de travail) and
 * returns it as bytes. createAccuseDepot reads the notice and beneficiary from the SOAP DTO and
 * puts their values into a map keyed by the form field names. It then fills the bundled template
 * through PdfUtil. Dates pass through formatDate using per-thread formats.
 */
package com.raltafen.clm.aat.v2.cerfa;

import com.raltafen.clm.aat.v2.model.AATNature;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.tools.pdf.PdfUtil;

import fr.ixneria.certificatmedical.v2.Accusev2DepotAAT;
import fr.ixneria.certificatmedical.v2.BeneficiaireDepot;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;

public class CreateAccuseDepot {

	/**
	 * Each thread gets its own SimpleDateFormat, because that class keeps mutable state and cannot
	 * be shared between threads. This one gives e.g. "05/03/2021".
	 */
	private static final ThreadLocal<DateFormat> DF_SHORT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("dd/MM/yyyy");
		}
	};

	private static final ThreadLocal<DateFormat> DF_LONG = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			// Gives the deposit date with time, e.g. "05/03/2021 à 14:30".
			return new SimpleDateFormat("dd/MM/yyyy à HH:mm");
		}
	};

	private static final String ACCUSE_DEPOT_FORM = "models/v2/accuseDepot.pdf";
	// noms des champs du formulaire PDF
	public static final String REFERENCE = "reference";
	public static final String NATURE = "nature";
	public static final String DATE_DEPOT = "dateDepot";
	public static final String DATE_CREATION = "dateCreation";
	public static final String NIR = "nir";
	public static final String ASSURE = "assure";
	/**
	 * Code désignant une prolongation dans le DTO SOAP.
	 */
	public static final String Prolongation = "P";

	public static byte[] createAccuseDepot(Accusev2DepotAAT accuseDepotAAT) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Map<String, String> pdfFields = new HashMap<String, String>();

		// Any type other than "P", null included, labels the notice "Initial".
		String typeAccuseDepotAAT = Prolongation.equals(accuseDepotAAT.getAvisArretTravail().getType()) ? "Prolongation"
				: "Initial";

		pdfFields.put(REFERENCE, accuseDepotAAT.getAvisArretTravail().getIdentification());
		// StringUtils.join writes a null element as empty, so an unknown nature code gives " -
		// Initial" instead of failing.
		pdfFields.put(NATURE, StringUtils.join(new String[] {
				AATNature.getLabelByCode(accuseDepotAAT.getAvisArretTravail().getNature()), typeAccuseDepotAAT }, " - "));
		// A null date stays null in the map rather than becoming text.
		pdfFields.put(DATE_DEPOT, formatDate(accuseDepotAAT.getAvisArretTravail().getDateDepot(), DF_LONG.get()));
		pdfFields.put(DATE_CREATION,
				formatDate(accuseDepotAAT.getAvisArretTravail().getDateCreation(), DF_SHORT.get()));

		BeneficiaireDepot beneficiaire = accuseDepotAAT.getBeneficiaire();
		pdfFields.put(NIR, beneficiaire.getNir());
		// Falls back to the context's usage name when the DTO name is blank. If both are blank the
		// result is null, and the join below yields " " plus the first name.
		String nomBeneficiaire = StringUtils.firstNonBlank(beneficiaire.getNomBeneficiaire(),
				CNAMContextHolder.currentContext().getParameters().get("avisArretTravail.beneficiaire.nomUsage"));
		pdfFields.put(ASSURE,
				StringUtils.join(new String[] { nomBeneficiaire, beneficiaire.getPrenomBeneficiaire() }, " "));

		// The template is read from the classpath, and the filled result goes into the in-memory
		// stream returned below.
		PdfUtil.fillForm(CreateAccuseDepot.class.getClassLoader().getResourceAsStream(ACCUSE_DEPOT_FORM), baos,
				pdfFields);

		return baos.toByteArray();
	}

	/**
	 * Returns null for a null date. It converts to the JVM's default time zone so that the printed
	 * time is local rather than the offset carried by the XML value.
	 */
	private static String formatDate(XMLGregorianCalendar xmlGregorianCalendar, DateFormat df) {
		if (xmlGregorianCalendar != null) {
			GregorianCalendar gregorianCalendar = xmlGregorianCalendar.toGregorianCalendar();
			gregorianCalendar.setTimeZone(TimeZone.getDefault());
			return df.format(gregorianCalendar.getTime());
		}
		return null;
	}
}
