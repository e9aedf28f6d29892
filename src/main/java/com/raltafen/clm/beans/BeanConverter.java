/*
 * Writes values from a map of dotted keys onto a bean graph through a Spring BeanWrapper. Callers
 * set the prefix, policy and editors first, then call putMetadata. For each key that carries the
 * prefix, the prefix is stripped, toPropertyPath turns the rest into a property path, and the
 * value is written. Missing intermediate objects and list elements are created along the way.
 */
package com.raltafen.clm.beans;

import java.beans.Introspector;
import java.beans.PropertyEditor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Remplit un graphe de beans a partir de cles pointees ("a.b[0].c") : les objets intermediaires
 * sont crees et les listes agrandies. Les noms sont ceux du XML (NIR, Q, value...).
 */
public class BeanConverter {

	/**
	 * POLITIQUE pour une cle qui ne correspond a aucune propriete : STRICT echoue, COOL l'ignore.
	 */
	public enum Policy {
		STRICT, COOL
	}

	private Policy policy = Policy.STRICT;

	private String prefix = "";

	/**
	 * These editors are registered on each new wrapper in insertion order; registering a type
	 * again replaces its editor.
	 */
	private final Map<Class<?>, PropertyEditor> editors = new LinkedHashMap<Class<?>, PropertyEditor>();

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
	}

	public void registerCustomEditor(Class<?> type, PropertyEditor editor) {
		editors.put(type, editor);
	}

	/**
	 * RENSEIGNE LE BEAN avec les valeurs non nulles des cles commencant par le prefixe
	 * @param bean
	 * @param metadata
	 */
	public void putMetadata(Object bean, Map<String, String> metadata) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		// Without auto-grow, a path such as "a.b[0].c" would fail whenever b or its element is
		// still null.
		wrapper.setAutoGrowNestedPaths(true);
		for (Map.Entry<Class<?>, PropertyEditor> editor : editors.entrySet()) {
			wrapper.registerCustomEditor(editor.getKey(), editor.getValue());
		}
		for (Map.Entry<String, String> entry : metadata.entrySet()) {
			// The empty default prefix matches every key. Null values are skipped, so they never
			// clear a property that is already set.
			if (!entry.getKey().startsWith(prefix) || entry.getValue() == null) {
				continue;
			}
			try {
				// Example: with prefix "contexteLPS.", the key "contexteLPS.LPS.version" becomes
				// the path "LPS.version".
				wrapper.setPropertyValue(toPropertyPath(entry.getKey().substring(prefix.length())), entry.getValue());
			} catch (BeansException e) {
				// Under COOL any BeansException is swallowed, including a failed type conversion,
				// not only an unknown property.
				if (policy != Policy.COOL) {
					throw e;
				}
			}
		}
	}

	/**
	 * Chemin des proprietes Java : le nom d'une propriete est le nom XML decapitalise a la maniere
	 * des JavaBeans (Q devient q, NIR reste NIR).
	 */
	private static String toPropertyPath(String key) {
		StringBuilder path = new StringBuilder();
		for (String segment : key.split("\\.")) {
			if (path.length() > 0) {
				path.append('.');
			}
			// A segment "Q" becomes "q", while "NIR" and a segment such as "argument[0]" keep
			// their form.
			path.append(Introspector.decapitalize(segment));
		}
		return path.toString();
	}
}
