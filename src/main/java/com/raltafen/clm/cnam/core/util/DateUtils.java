/*
 * Converts XML date text of the form yyyy-MM-dd to a Date or to a date-only XMLGregorianCalendar,
 * and gives the current UTC date-time. parseToXMLDate builds on parseToDate, and all methods reuse
 * one DatatypeFactory. Callers use the shared INSTANCE, and invalid text yields null rather than
 * an exception.
 */
package com.raltafen.clm.cnam.core.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Conversions des dates XML (yyyy-MM-dd).
 */
public final class DateUtils {

	public static final DateUtils INSTANCE = new DateUtils();

	/**
	 * There is one formatter per thread because SimpleDateFormat keeps parse state and must not be
	 * shared across threads. It is non-lenient, so a month 13 is refused instead of rolling into
	 * the next year.
	 */
	private static final ThreadLocal<DateFormat> DF_XML_DATE = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.setLenient(false);
			return df;
		}
	};

	private final DatatypeFactory datatypeFactory;

	private DateUtils() {
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			// A factory failure surfaces when the class is first loaded, which leaves DateUtils
			// unusable.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * DATE XML (yyyy-MM-dd) EN DATE, null si le texte est null ou invalide
	 * @param xmlDate
	 * @return
	 */
	public Date parseToDate(String xmlDate) {
		if (xmlDate == null) {
			return null;
		}
		try {
			// Surrounding spaces are trimmed before parsing.
			return DF_XML_DATE.get().parse(xmlDate.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * DATE XML (yyyy-MM-dd) EN XMLGregorianCalendar sans heure, null si le texte est null ou invalide
	 * @param xmlDate
	 * @return
	 */
	public XMLGregorianCalendar parseToXMLDate(String xmlDate) {
		Date date = parseToDate(xmlDate);
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar months start at 0, hence the +1 (Calendar value 11 gives month 12). The
		// undefined timezone makes toXMLFormat print only the date, with no offset.
		return datatypeFactory.newXMLGregorianCalendarDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), DatatypeConstants.FIELD_UNDEFINED);
	}

	/**
	 * DATE ET HEURE COURANTES EN UTC
	 * @return
	 */
	public XMLGregorianCalendar currentXMLDateUTC() {
		// The value includes the time and the UTC offset, printed as Z.
		return datatypeFactory.newXMLGregorianCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
	}
}
