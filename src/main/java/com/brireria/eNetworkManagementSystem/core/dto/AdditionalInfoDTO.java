/*
 * Builds a single growing text: addInfo appends one line, and getVariableBindings parses the lines
 * back into OID and value pairs. getInfoByKeyOID filters those pairs, so every read parses the
 * whole text again. The text is never null, since both the constructor and the setter turn null
 * into "".
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Additional info of an event or alarm: named values, each under an OID, such as the variable
 * bindings of a trap. It is kept as text, one entry per line in the form
 * <code>name (oid) = value</code>, which is also what the databases store and search.
 */
public class AdditionalInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String OID_START = " (";
	private static final String VALUE_START = ") = ";

	private String info = "";

	public AdditionalInfoDTO() {
	}

	public AdditionalInfoDTO(String info) {
		this.info = info == null ? "" : info;
	}

	public void addInfo(String name, String oid, String value) {
		// Each entry ends with "\n", e.g. addInfo("a", "1.2.3", "x") appends "a (1.2.3) = x\n".
		info += name + OID_START + oid + VALUE_START + value + "\n";
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info == null ? "" : info;
	}

	/**
	 * The values of the entries under the given OID, in their order.
	 */
	public Collection<String> getInfoByKeyOID(String oid) {
		Collection<String> result = new ArrayList<String>();
		for (VariableBindingDTO binding : getVariableBindings()) {
			// Matches the OID text exactly, so "1.2.3" and ".1.2.3" are different keys.
			if (binding.getOid().equals(oid)) {
				result.add(binding.getValue());
			}
		}
		return result;
	}

	/**
	 * The entries as OID and value pairs; a line not in the entry form is skipped.
	 */
	public List<VariableBindingDTO> getVariableBindings() {
		List<VariableBindingDTO> result = new ArrayList<VariableBindingDTO>();
		// split drops the trailing empty string after the last "\n". An empty info gives one empty
		// line, which matches nothing.
		for (String line : info.split("\n")) {
			int oidStart = line.indexOf(OID_START);
			// The OID runs from the first " (" to the first ") = " after it. A value may therefore
			// contain either marker, but a name containing " (" shifts where the OID starts.
			int valueStart = oidStart < 0 ? -1 : line.indexOf(VALUE_START, oidStart);
			if (valueStart >= 0) {
				result.add(new VariableBindingDTO(line.substring(oidStart + OID_START.length(), valueStart),
						line.substring(valueStart + VALUE_START.length())));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return info;
	}
}
