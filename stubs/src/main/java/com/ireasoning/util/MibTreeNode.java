package com.ireasoning.util;

import java.util.Map;

/**
 * Stand-in for the tree node of the MIB library that no registry serves (see MibUtil): a named
 * OID of parsed MIB modules, which also finds the other symbols of those modules.
 */
public class MibTreeNode {

	private final String name;
	private final String oid;
	private final Map<String, MibTreeNode> symbols;

	public MibTreeNode(String name, String oid, Map<String, MibTreeNode> symbols) {
		this.name = name;
		this.oid = oid;
		this.symbols = symbols;
	}

	/**
	 * The symbol with this name, in any case, or with this OID (a leading dot is ignored); null
	 * when the modules hold none.
	 */
	public MibTreeNode searchIgnoreCase(String nameOrOid) {
		String key = nameOrOid.startsWith(".") ? nameOrOid.substring(1) : nameOrOid;
		return symbols.get(key.toLowerCase());
	}

	public String getName() {
		return name;
	}

	public String getOID() {
		return oid;
	}
}
