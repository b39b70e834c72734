/*
 * Sends SMS messages by running an external script, with callers queueing work and a background
 * daemon thread doing the sending. send pairs each message with the script path from the given
 * profile and puts it on an in-memory queue. The worker started in the constructor takes entries
 * one at a time, skips messages with no recipients or no text, and turns line breaks into spaces.
 * It then runs the script once for each recipient that has a phone number. The queue is the only
 * state shared between callers and the worker.
 */
package com.brireria.eadministratorconsole.communication.module.smsScript;

import com.brireria.common.dto.UserDTO;
import com.brireria.commons.communication.dto.CommunicationModuleDTO;
import com.brireria.commons.communication.dto.CommunicationModuleProfileDTO;
import com.brireria.commons.communication.sms.service.SmsCommunicationService;
import com.brireria.eadministratorconsole.core.communication.AbstractCommunicationProvider;
import com.brireria.eadministratorconsole.core.communication.CommunicationProviderTestResult;
import com.brireria.eadministratorconsole.core.communication.OldCommunicatinoProvider;
import com.brireria.eadministratorconsole.core.notifications.Message;

import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SmsScriptCommunicationProvider extends AbstractCommunicationProvider<SmsCommunicationService>
		implements SmsCommunicationService, OldCommunicatinoProvider<SmsCommunicationService> {
	private static final Logger logger = Logger.getLogger(SmsScriptCommunicationProvider.class);

	private static final String COMMUNICATION_MODULE_KEY = "FenberenSmsScript";
	private static final String COMMUNICATION_MODULE_NAME = "SMS Gateway";
	private static final String SPECIFIC_VIEW_CLASS = "SmsScriptPlugin";
	static final String SCRIPT_PATH_PARAM_KEY = "scriptPath";

	private static final String SCRIPT_INVOKER_THREAD_NAME = "SmsScriptSendingThread";

	/**
	 * The no-argument LinkedBlockingQueue has a capacity of Integer.MAX_VALUE, so offer fails only
	 * when that many messages are waiting.
	 */
	private final BlockingQueue<ScriptInvocationData> messages = new LinkedBlockingQueue<ScriptInvocationData>();

	private volatile boolean shutdown = false;
	
	public SmsScriptCommunicationProvider() {
		super("SmsScriptPlugin.swf", "SmsScriptPluginLocale.swf");
		
		// Each instance starts its own worker. Being a daemon, it does not keep the JVM alive.
		Thread thread = new Thread(new ScriptInvoker(), SCRIPT_INVOKER_THREAD_NAME);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public CommunicationModuleDTO getDefinition() {
		CommunicationModuleDTO definition = new CommunicationModuleDTO();
		definition.setName(COMMUNICATION_MODULE_NAME);
		definition.setKey(COMMUNICATION_MODULE_KEY);
		definition.setCommunicationInterface(getServiceInterface().getName());
		definition.setSpecificViewClass(SPECIFIC_VIEW_CLASS);
		return definition;
	}

	@Override
	public SmsCommunicationService getService() {
		return this;
	}

	@Override
	public Class<SmsCommunicationService> getServiceInterface() {
		return SmsCommunicationService.class;
	}

	@Override
	public CommunicationProviderTestResult test(CommunicationModuleProfileDTO profile) {
		// Always reports result 0 without running or checking the script.
		return new CommunicationProviderTestResult(0, null);
	}

	@Override
	public void send(Message message, CommunicationModuleProfileDTO profile) {
		if (message == null) {
			throw new IllegalArgumentException("Message must not be null.");
		}
		try {
			logger.info("Adding message to queue.");

			// The script path is read when the message is queued, so later profile changes do not
			// affect messages already waiting.
			if (!messages.offer(new ScriptInvocationData(message, getParameterValue(profile, SCRIPT_PATH_PARAM_KEY)))) {
				throw new RuntimeException("Cannot send messaged. Queue with waiting messages is too long.");
			}

			logger.debug("Message queued");
		} catch (Throwable e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}
	}

	private class ScriptInvocationData {
		
		private Message message;
		private String scriptPath;
		
		public ScriptInvocationData(Message message, String scriptPath) {
			super();
			this.message = message;
			this.scriptPath = scriptPath;
		}

		public Message getMessage() {
			return message;
		}
		public void setMessage(Message message) {
			this.message = message;
		}
		public String getScriptPath() {
			return scriptPath;
		}
		public void setScriptPath(String scriptPath) {
			this.scriptPath = scriptPath;
		}
			
	}
	
	private class ScriptInvoker implements Runnable {

		@Override
		public void run() {
			while (!shutdown) {
				try {
					logger.trace("Waiting for new message to send.");
					// Blocks until an entry is available.
					ScriptInvocationData data = messages.take();
					logger.debug("New message taken from the queue.");
					
					if (data.getMessage() == null) {
						logger.warn("Message must not be null.");
						continue;
					}
					
					Set<UserDTO> recipients = data.getMessage().getAllRecipients();
					
					if (recipients == null || recipients.isEmpty()) {
						logger.warn("List of message recipients is empty.");
						continue;
					}
					logger.debug(String.format("Sending message to %d recipients", recipients.size()));
								
					// Null content counts as empty text, so the message is skipped.
					String messageText = data.getMessage().getContent() != null ? data.getMessage().getContent().getPlainText() : null;
					
					if (messageText == null || messageText.isEmpty()) {
						logger.warn("Message content is empty.");
						continue;
					}
					
					// The "\r\n" pair is replaced first so it becomes one space; "a\r\nb" gives "a
					// b" rather than two spaces.
					messageText = messageText.replaceAll("\r\n", " ");
					messageText = messageText.replaceAll("\n", " ");
					
					// sendSms catches every failure except interruption, so one failed recipient
					// does not stop the rest.
					for (UserDTO recipient : recipients) {
						if (recipient.getUser_phone() != null && !recipient.getUser_phone().isEmpty()) {
							sendSms(data.getScriptPath(), recipient.getUser_phone(), messageText);
						} else {
							logger.debug(String.format("%s phone number not found.", recipient.getUser_login()));
						}
					}
					
				} catch(InterruptedException e) {
					// An interrupt while not shutting down is only logged, and the loop waits for
					// the next entry.
					if (!shutdown) {
						logger.error(e, e);
					} else {
						break;
					}
				} catch (Throwable e) {
					// Pauses ten seconds after an unexpected error so repeated failures do not
					// spin the loop.
					logger.error(e, e);
					try {
						TimeUnit.SECONDS.sleep(10);
					} catch (InterruptedException e1) {
						if (!shutdown) {
							logger.error(e, e);
						} else {
							break;
						}
					}
				}
			}
		}
		
		private void sendSms(String scriptPath, String phoneNumber, String message) throws InterruptedException {
			Process process = null;
			try {
				logger.info(String.format("Sending message to %s", phoneNumber));

				// The array form runs the script without a shell, so the whole text arrives as one
				// argument.
				String[] cmd = {scriptPath, phoneNumber, message};

				// stderr is merged into stdout so draining a single stream is enough.
				process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
				InputStream output = process.getInputStream();
				byte[] buffer = new byte[1024];
				while (output.read(buffer) != -1) {
					// script output is read and discarded so the script never blocks on a full pipe
				}
				// Exit code 0 counts as a successful send; any other code is logged as an error.
				int result = process.waitFor();
				// Cleared so the finally block destroys the process only when something failed
				// before it finished.
				process = null;
				
				if (result == 0) {
					logger.debug(String.format("Message sent to %s", phoneNumber));
				} else {
					logger.error(String.format("Cannot sent message to %s", phoneNumber));
				}
			} catch(InterruptedException e) {
				logger.warn(String.format("Sending message to %s interrupted.", phoneNumber));
				// Rethrown so the run loop decides whether the interrupt ends the worker.
				throw e;
			} catch (Throwable e) {
				logger.error(String.format("Cannot sent message to %s", phoneNumber), e);
			} finally {
				if (process != null) {
					process.destroy();
				}
			}
		}
		
	}
}
