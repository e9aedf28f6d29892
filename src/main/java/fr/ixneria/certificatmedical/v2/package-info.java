/**
 * Puts every element of this package in one fixed namespace with qualified element names, and
 * routes each String property through StringAdapter when marshalling and unmarshalling.
 */
@XmlSchema(namespace = "http://www.ixneria.fr/CertificatMedical", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(value = StringAdapter.class, type = String.class))
package fr.ixneria.certificatmedical.v2;

import com.raltafen.clm.cnam.core.adapter.StringAdapter;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
