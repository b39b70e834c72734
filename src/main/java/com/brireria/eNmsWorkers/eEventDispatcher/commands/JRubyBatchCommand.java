/*
 * Runs a JRuby script read from the file path passed to init and reports the outcome as a
 * JobExecutionData. The script sees the static database and NMS settings as engine variables, plus
 * each named item of the "env_array" collection from setParameters. The static setters are shared
 * by every instance and must be called before execute for the script to see their values. init and
 * setParameters set per-instance state that is read on each execute.
 */
package com.brireria.eNmsWorkers.eEventDispatcher.commands;

import com.fenberen.bss.scheduler.dto.JobEnvItemDTO;
import com.fenberen.eBatchRunner.BatchCommand;
import com.fenberen.eBatchRunner.JobExecutionData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Batch command that runs a JRuby script read from the file given to {@link #init(String)}.
 */
public class JRubyBatchCommand implements BatchCommand, Serializable {
    /**
     * Class-wide settings shared by all instances. Because they are static, they are not carried
     * along when an instance is serialized; execute reads them on each run.
     */
    private static String serverUrl;
    private static String userName;
    private static String password;
    private static String driverClass;
    private static String driverJarPath;
    private static String nmsServer;

    public static void setDatabaseProperties(String url, String user, String pass, String driverClassName, String driverPath) {
        serverUrl = url;
        userName = user;
        password = pass;
        driverClass = driverClassName;
        driverJarPath = driverPath;

    }

    public static void setNMSServer(String url) {
        nmsServer = url;
    }

    private String description = "Sample command unknown at target host, returns a string";
    public String kom = "(default)";
    public String met = "";
    /**
     * Set by setParameters; execute reads only its "env_array" entry, cast to a collection of
     * JobEnvItemDTO.
     */
    private Map m_params;
    public ScriptEngine engine;

    public java.io.Serializable execute() {
        JobExecutionData result = new JobExecutionData();
        // Failed is the default, so an unreadable file or a ScriptException returns this status;
        // only a completed eval switches it to OK.
        result.setInvocationStatus(JobExecutionData.INVOCATION_FAILED);
        // kom is the path given to init, or "(default)" before init. If the file cannot be opened
        // or read, the run ends with the failed status.
        String script = readFile(this.kom);
        if (script == null) {
            result.setAdditionalInfo("Cannot read script file " + this.kom);
            return result;
        }
        ScriptEngineManager factory = new ScriptEngineManager();

        // A new manager and engine are created on each execute, so no variables carry over between
        // runs; the field keeps the last one.
        engine = factory.getEngineByName("jruby");

        // These keys are the names the script uses, e.g. "username" rather than the field name
        // userName.
        engine.put("serverUrl", serverUrl);
        engine.put("username", userName);
        engine.put("password", password);
        engine.put("driverClass", driverClass);
        engine.put("driverJarPath", driverJarPath);
        engine.put("nmsServer", nmsServer);
        /**
         * Add custom parameters to rule execution engine
         */
        if (m_params != null) {
            // Items are put after the fixed settings, so an env item named "serverUrl" replaces
            // the database URL. Items with a null name are skipped, and for a repeated name the
            // later item wins.
            Collection<JobEnvItemDTO> col = (Collection<JobEnvItemDTO>) m_params.get("env_array");
            if (col != null) {
                Iterator<JobEnvItemDTO> i = col.iterator();
                while (i.hasNext()) {
                    JobEnvItemDTO jei = i.next();
                    if (jei.getName() != null)
                        engine.put(jei.getName(), jei.getValue());
                }
            } else
                System.out.println("env_array is null");
        }
        Object scriptResult = null;
        try {
            scriptResult = engine.eval(script);
            System.out.println("before Executing JRubyBatchCommand");
            result.setInvocationStatus(JobExecutionData.INVOCATION_OK);
            // Only an integer result becomes the exit code (JRuby hands a Ruby integer over as a
            // Long). Any other result leaves the exit code unset.
            if (scriptResult instanceof Integer || scriptResult instanceof Long) result.setProcessExitCode(((Number) scriptResult).intValue());
        } catch (ScriptException exception) {
            exception.printStackTrace();
            // The status stays failed and the exception message becomes the additional info.
            result.setAdditionalInfo(exception.getMessage());
        }
        return result;
    }

    @Override
    public void setMax_proc_time(long max_proc_time) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void init(String arguments) {
        // The whole argument string is kept as the script file path.
        this.kom = arguments;
    }

    @Override
    public void setParameters(Map parameters) {
        m_params = parameters;
    }

    /**
     * Rebuilds the file text line by line, ending every line with '\n', so "a\r\nb" becomes
     * "a\nb\n". Returns null when the file is missing or unreadable, which execute turns into a
     * failed result.
     */
    private String readFile(String path) {
        File file = new File(path);
        FileReader fr = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            fr.close();
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }

    /**
     * Not implemented
     */
    @Override
    public void terminate() {
        throw new RuntimeException("not implemented");
    }
}
