package com.ireasoning.protocol.snmp;

import com.ireasoning.util.MibTreeNode;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.phase.xref.RFC1155_SMISymbolDefiner;
import org.jsmiparser.phase.xref.RFC_1212SymbolDefiner;
import org.jsmiparser.phase.xref.RFC_1215SymbolDefiner;
import org.jsmiparser.phase.xref.SNMPv2_CONFSymbolDefiner;
import org.jsmiparser.phase.xref.SNMPv2_SMISymbolDefiner;
import org.jsmiparser.phase.xref.SNMPv2_TCSymbolDefiner;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiTrapType;
import org.jsmiparser.util.location.Location;
import org.jsmiparser.util.pair.StringIntPair;

/**
 * Stand-in for the MIB library that no registry serves: it keeps the MIB texts loaded into the
 * process and hands the parsing on to jsmiparser. The second argument of loadMib and parseMib is
 * accepted and not used. A module a text imports is looked up among the loaded texts; the base SMI
 * modules (SNMPv2-SMI, -TC, -CONF, RFC1155-SMI, RFC-1212, RFC-1215) are built in.
 */
public final class MibUtil {

	private static final List<String> loadedMibs = new ArrayList<String>();
	private static Parsed loaded;

	private MibUtil() {
	}

	public static synchronized void loadMib(Reader reader, boolean flag) throws IOException {
		loadedMibs.add(read(reader));
		loaded = null;
	}

	public static synchronized void unloadMibs() {
		loadedMibs.clear();
		loaded = null;
	}

	/**
	 * Names of the modules loaded so far.
	 */
	public static synchronized Set<String> getModulesInfo() throws IOException {
		return getLoaded().modules;
	}

	/**
	 * The tree of all loaded modules.
	 */
	public static synchronized MibTreeNode getMibTree() throws IOException {
		return getLoaded().tree;
	}

	/**
	 * The tree of the modules of this one text, which is not loaded.
	 */
	public static synchronized MibTreeNode parseMib(Reader reader, boolean flag) throws IOException {
		String text = read(reader);
		List<String> texts = new ArrayList<String>(loadedMibs);
		texts.remove(text);
		texts.add(text);
		return parse(texts, texts.size() - 1).tree;
	}

	private static Parsed getLoaded() throws IOException {
		if (loaded == null) {
			loaded = parse(loadedMibs, -1);
		}
		return loaded;
	}

	private static String read(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[8192];
		for (int n; (n = reader.read(buffer)) != -1;) {
			text.append(buffer, 0, n);
		}
		return text.toString();
	}

	/**
	 * Parses the texts together and keeps the symbols of all their modules, or of the one text at
	 * index only.
	 */
	private static Parsed parse(List<String> texts, int only) throws IOException {
		File dir = Files.createTempDirectory("mibs").toFile();
		try {
			List<URL> urls = new ArrayList<URL>();
			for (int i = 0; i < texts.size(); i++) {
				File file = new File(dir, i + ".mib");
				Files.write(file.toPath(), texts.get(i).getBytes(StandardCharsets.UTF_8));
				urls.add(file.toURI().toURL());
			}
			SmiDefaultParser parser = new SmiDefaultParser();
			parser.setFailOnError(false);
			parser.getFileParserPhase().setInputUrls(urls);
			parser.getXRefPhase().addSymbolDefiners(new Smiv2(), new SNMPv2_TCSymbolDefiner(),
					new SNMPv2_CONFSymbolDefiner(), new Smiv1(), new RFC_1212SymbolDefiner(),
					new RFC_1215SymbolDefiner());
			SmiMib mib = parser.parse();

			Parsed result = new Parsed();
			Map<String, MibTreeNode> symbols = new HashMap<String, MibTreeNode>();
			for (SmiModule module : mib.getModules()) {
				// the built-in modules have no file
				Location location = module.getIdToken().getLocation();
				String source = location == null ? null : location.getSource();
				if (source == null || !source.startsWith("file:")
						|| (only >= 0 && !source.endsWith("/" + only + ".mib"))) {
					continue;
				}
				result.modules.add(module.getId());
				for (SmiOidValue value : module.getOidValues()) {
					add(symbols, value.getId(), value.getOidStr());
				}
				for (SmiTrapType trap : module.getTrapTypes()) {
					// a v1 trap's OID in SNMPv2 terms: enterprise.0.specific
					if (trap.getEnterpriseOid() != null) {
						add(symbols, trap.getId(),
								trap.getEnterpriseOid().getOidStr() + ".0." + trap.getSpecificType());
					}
				}
			}
			result.tree = new MibTreeNode(null, null, symbols);
			return result;
		} finally {
			for (File file : dir.listFiles()) {
				file.delete();
			}
			dir.delete();
		}
	}

	private static void add(Map<String, MibTreeNode> symbols, String name, String oid) {
		MibTreeNode node = new MibTreeNode(name, oid, symbols);
		symbols.putIfAbsent(name.toLowerCase(), node);
		symbols.putIfAbsent(oid, node);
	}

	private static class Parsed {
		Set<String> modules = new LinkedHashSet<String>();
		MibTreeNode tree;
	}

	private static StringIntPair[] arcs(int... arcs) {
		StringIntPair[] result = new StringIntPair[arcs.length];
		for (int i = 0; i < arcs.length; i++) {
			result[i] = new StringIntPair(arcs[i]);
		}
		return result;
	}

	/**
	 * jsmiparser's built-in SMI modules write iso.org.dod.internet inline, which its resolver reads
	 * as org = 3 and internet = 1.1; these give the arcs as numbers.
	 */
	private static class Smiv2 extends SNMPv2_SMISymbolDefiner {
		@Override
		public void addOrgOid() {
			addOid("org", arcs(1, 3));
		}

		@Override
		public void addDodOid() {
			addOid("dod", arcs(1, 3, 6));
		}

		@Override
		public void addInternetOid() {
			addOid("internet", arcs(1, 3, 6, 1));
		}
	}

	private static class Smiv1 extends RFC1155_SMISymbolDefiner {
		@Override
		public void addInternetOid() {
			addOid("internet", arcs(1, 3, 6, 1));
		}
	}
}
