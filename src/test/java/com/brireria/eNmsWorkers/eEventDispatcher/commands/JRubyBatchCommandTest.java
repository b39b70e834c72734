/*
 * Writes a Ruby script to a temporary file and runs it through JRubyBatchCommand in the order
 * init, setParameters, execute. The outcome is read from the JobExecutionData that execute
 * returns.
 */
package com.brireria.eNmsWorkers.eEventDispatcher.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenberen.bss.scheduler.dto.JobEnvItemDTO;
import com.fenberen.eBatchRunner.JobExecutionData;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch command run as the batch runner runs it: init with the script file, the job's
 * environment items as parameters, then execute.
 */
public class JRubyBatchCommandTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static JobExecutionData run(String script) throws Exception {
		File file = folder.newFile();
		FileWriter writer = new FileWriter(file);
		writer.write(script);
		writer.close();
		// The database properties are set on the class, not on an instance, so they also apply to
		// commands made later, such as the one for the missing file.
		JRubyBatchCommand.setDatabaseProperties("jdbc:mysql://127.0.0.1:3306/enms_test_core", "enms", "enms",
				"com.mysql.cj.jdbc.Driver", null);
		JRubyBatchCommand command = new JRubyBatchCommand();
		command.init(file.getPath());
		// The job items arrive as a list under "env_array". The script reads each item's value
		// through a variable named after its key.
		command.setParameters(Collections.singletonMap("env_array", Arrays.asList(new JobEnvItemDTO("site", "Prague"))));
		return (JobExecutionData) command.execute();
	}

	@Test
	public void aScriptsIntegerResultIsTheExitCodeAndItSeesTheJobsItems() throws Exception {
		// The script's last value is 3 only when it sees both the job item and the database URL
		// under serverUrl. A result of 4 would show that one of them was missing.
		JobExecutionData result = run("site == 'Prague' && serverUrl.end_with?('enms_test_core') ? 3 : 4\n");

		assertEquals(JobExecutionData.INVOCATION_OK, result.getInvocationStatus());
		assertEquals(Integer.valueOf(3), result.getProcessExitCode());
	}

	@Test
	public void aBrokenScriptFailsWithItsError() throws Exception {
		JobExecutionData result = run("def broken(\n");

		assertEquals(JobExecutionData.INVOCATION_FAILED, result.getInvocationStatus());
		assertTrue(result.getAdditionalInfo(), result.getAdditionalInfo().contains("syntax error"));

		// so does a script file that cannot be read
		JRubyBatchCommand missing = new JRubyBatchCommand();
		// init accepts a path that was never created. The failure shows only in what execute
		// returns.
		missing.init(new File(folder.getRoot(), "missing.rb").getPath());
		assertEquals(JobExecutionData.INVOCATION_FAILED, ((JobExecutionData) missing.execute()).getInvocationStatus());
	}
}
