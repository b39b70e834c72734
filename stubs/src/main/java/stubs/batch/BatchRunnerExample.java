package stubs.batch;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNmsWorkers.eEventDispatcher.commands.JRubyBatchCommand;
import com.fenberen.bss.scheduler.dto.JobEnvItemDTO;
import com.fenberen.eBatchRunner.JobExecutionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * Example that does the batch runner's part for the Event Dispatcher's JRubyBatchCommand (the batch
 * runner is another program): hands the command the database and NMS settings as the Event
 * Dispatcher does, runs the script file of the command line with the job's environment items
 * (name=value arguments), and prints the result.
 * <p>
 * Usage: <code>BatchRunnerExample script.rb [name=value...]</code>
 */
public class BatchRunnerExample {

	public static void main(String[] args) {
		XmlBeanFactory context = new XmlBeanFactory(new ClassPathResource("applicationContext.xml"));
		VxPropertyConfigurer settings = (VxPropertyConfigurer) context.getBean("propertyConfigurer");
		JRubyBatchCommand.setDatabaseProperties(settings.getProperty("hibernate.connection.url"),
				settings.getProperty("hibernate.connection.username"), settings.getProperty("hibernate.connection.password"),
				settings.getProperty("hibernate.connection.driver_class"), settings.getProperty("jdbc.driverJarPath"));
		JRubyBatchCommand.setNMSServer(settings.getProperty("nmsServer"));

		JRubyBatchCommand command = new JRubyBatchCommand();
		command.init(args[0]);
		List<JobEnvItemDTO> items = new ArrayList<JobEnvItemDTO>();
		for (int i = 1; i < args.length; i++) {
			items.add(new JobEnvItemDTO(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1)));
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("env_array", items);
		command.setParameters(parameters);
		JobExecutionData result = (JobExecutionData) command.execute();
		System.out.println("status: " + (result.getInvocationStatus() == JobExecutionData.INVOCATION_OK ? "INVOCATION_OK"
				: "INVOCATION_FAILED") + ", exit code: " + result.getProcessExitCode() + ", message: "
				+ result.getAdditionalInfo());
	}
}
