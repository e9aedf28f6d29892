/*
 * JAXB adapter that trims leading and trailing whitespace from strings, both when reading and when
 * writing. Null stays null, and a blank string becomes empty, not null.
 */
package com.raltafen.clm.cnam.core.adapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang3.StringUtils;

/**
 * Adaptateur des chaines des types du service : les espaces de debut et de fin sont retires.
 */
public class StringAdapter extends XmlAdapter<String, String> {

	@Override
	public String unmarshal(String value) {
		return StringUtils.trim(value);
	}

	@Override
	public String marshal(String value) {
		return StringUtils.trim(value);
	}
}
