/*
 * Converts between the XML form of a parameter map and a Map<String, String>. In XML the map is a
 * list of entry elements, each with a key attribute and a text value. JAXB calls unmarshal when
 * reading and marshal when writing.
 */
package com.raltafen.clm.cnam.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adaptateur JAXB entre une liste d'entrees &lt;entry key="cle"&gt;valeur&lt;/entry&gt; et une
 * Map de parametres.
 */
public class MetadataAdapter extends XmlAdapter<MetadataAdapter.Metadata, Map<String, String>> {

	/**
	 * LISTE DES ENTREES
	 */
	public static class Metadata {
		@XmlElement(name = "entry")
		public List<Entry> entries = new ArrayList<Entry>();
	}

	/**
	 * ENTREE CLE / VALEUR
	 */
	public static class Entry {
		@XmlAttribute(name = "key", required = true)
		public String key;
		@XmlValue
		public String value;
	}

	@Override
	public Map<String, String> unmarshal(Metadata metadata) {
		// A HashMap is used, so entry order is lost and, for a duplicated key, the last entry
		// wins.
		Map<String, String> map = new HashMap<String, String>();
		for (Entry entry : metadata.entries) {
			map.put(entry.key, entry.value);
		}
		return map;
	}

	@Override
	public Metadata marshal(Map<String, String> map) {
		// Returning null for a null map makes JAXB leave the element out.
		if (map == null) {
			return null;
		}
		Metadata metadata = new Metadata();
		// Entries are written in the map's iteration order, one entry element per key.
		for (Map.Entry<String, String> mapEntry : map.entrySet()) {
			Entry entry = new Entry();
			entry.key = mapEntry.getKey();
			entry.value = mapEntry.getValue();
			metadata.entries.add(entry);
		}
		return metadata;
	}
}
