/*
 * Writes the script files that filters' scenarios need into a directory on disk. updateScripts
 * walks the filters and, for scenario type 1 only, calls saveInternalScripts. That method reads
 * the resource paths listed in the internalScripts of the rule class's Rule annotation and copies
 * each resource from the context class loader into the directory. saveUserScripts separately
 * writes the values of JRUBY_SCRIPT parameters as .rb files. Both build file names with
 * formatScenarioNameToFileName, which removes spaces.
 */
package com.brireria.eNmsWorkers.eEventDispatcher.model;

import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ScriptParameterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleInvoker;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/** This class updates all JRuby scenarios external and internal scripts. */
public class JRubyScriptUpdater {
    private static final Logger logger = Logger.getLogger(JRubyScriptUpdater.class);
    /**
     * Target directory; when it is null, updateScripts writes nothing.
     */
    private File scriptsPath;

    public JRubyScriptUpdater(File scriptsPath) {
        this.scriptsPath = scriptsPath;
    }

    public void updateScripts(Collection<FilterDTO> filters) {
        if (scriptsPath != null) {
            if (filters != null && !filters.isEmpty()) {
                logger.trace(String.format("%d filter(s) found.", filters.size()));
                for (FilterDTO filter: filters) {
                    if (filter.getScenario() != null){
                        // Only type 1 leads to files being written; 0 and 2 are accepted without
                        // action, and any other value is logged as an error.
                        switch (filter.getScenario().getType()) {
                            case 1: {
                                /** this is internal script */
                                saveInternalScripts(scriptsPath.getAbsolutePath(), filter);
                                break;
                            }
                            /** Nothing to save as file for these types. */
                            case 0:
                            case 2: {
                                break;
                            }
                            default: {
                                logger.error("Rule with unknown scenario type found. Scenario type = "+filter.getScenario().getType());
                                break;
                            }
                        }
                    } else
                        logger.warn("prevented NPE for filter id="+filter.getId()+", affected path: filter.getFilterScript().getScenario().getId()");
                }
            } else
                logger.trace("Filters not found.");
        }
    }

    public static void saveInternalScripts(String rootScriptsPath, FilterDTO filter) {
        /**
         * Write internal scripts to infrastructure
         */
        RuleInvoker ruleInvoker = new RuleInvoker(null, null, filter);
        // The invoker is used here only to find the rule class whose Rule annotation lists the
        // internal script resources.
        Rule ruleAnnotation = (Rule) ruleInvoker.getRuleClass().getAnnotation(Rule.class);
        if (ruleAnnotation.internalScripts() != null) {
            for (String internalScriptPath : ruleAnnotation.internalScripts()) {
                // Resources are looked up on the current thread's context class loader; a null
                // stream means the resource was not found and is logged in the else branch.
                InputStream internalScriptIS = Thread
                        .currentThread()
                        .getContextClassLoader()
                        .getResourceAsStream(internalScriptPath);
                OutputStream internalScriptOS = null;
                if (internalScriptIS != null) try {
                    File fs = new File(internalScriptPath);
                    // Example: root /s, scenario id 7, name " My Rule " and resource
                    // scripts/helper.rb give /s/7_MyRule_helper.rb. The name is trimmed and its
                    // spaces removed, and only the last path part of the resource is kept.
                    String name = rootScriptsPath + File.separator + filter.getScenario().getId() + "_" + formatScenarioNameToFileName(filter.getScenario().getName().trim())+ "_" + fs.getName();
                    File fd = new File(name);
                    // An existing file is left untouched, so a changed resource is not written out
                    // again while the old file exists.
                    if (!fd.exists()) {
                        internalScriptOS = new FileOutputStream(fd);
                        IOUtils.copy(internalScriptIS, internalScriptOS);
                    }
                } catch (Throwable e) {
                    logger.error("Cannot copy JRuby internal script: "+internalScriptPath, e);
                } finally {
                    // Each stream is closed in its own try, so a failing close on one does not
                    // skip the other.
                    try {
                        internalScriptIS.close();
                    } catch (Throwable e) {}
                    try {
                        internalScriptOS.close();
                    } catch (Throwable e) {}
                    internalScriptIS = null;
                    internalScriptOS = null;
                } else {
                    logger.error("Internal script: "+internalScriptPath+" not found on rule classpath.");
                }
            }
        }
    }

    public static void saveUserScripts(String rootScriptsPath, FilterDTO script) {
        for (ScriptParameterDTO scriptParameter: script.getParameters()) {
            if (scriptParameter.getDefinition().getType() == RuleParameterTypes.JRUBY_SCRIPT) {
                String scriptContent = scriptParameter.getValue();
                String name = rootScriptsPath + File.separator + script.getId() + "-" + formatScenarioNameToFileName(scriptParameter.getDefinition().getName().trim()) + ".rb";
                BufferedWriter out = null;
                try {
                    out = new BufferedWriter(new FileWriter(name));
                    if (scriptContent != null)
                        out.write(scriptContent);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                    } catch (Throwable e) {
                    }
                    out = null;
                }
            }
        }
    }

    public static String formatScenarioNameToFileName(String scenarioName) {
        // Splits on spaces only and joins the pieces, so "a  b c" gives "abc" while tabs stay; an
        // empty or all-space name gives an empty string.
        StringTokenizer st = new StringTokenizer(scenarioName, " ", false);
        String t = "";
        while (st.hasMoreElements()) {
            t+=st.nextElement();
        }
        return t;
    }
}
