/*
 * Runs an external command given as argument strings, collects its standard error and standard
 * output into one buffer, and returns that text trimmed. Three helper threads share the process,
 * the buffer and a flag object. Two of them drain the streams, and the third waits for the process
 * to exit and then for the output to finish before it notifies the caller through a lock. The
 * caller waits on that lock for up to one day and destroys the process if it is still marked as
 * running.
 */
package com.sap.sbo.mailer.util;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CMDUtils {
	
	private CMDUtils() {
	}
	
	private static final Logger logger = LoggerFactory.getLogger(CMDUtils.class);
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, which is one day; this is the longest the caller blocks on
	 * the lock.
	 */
	private static final int TIMEOUT = 24 * 3600 * 1000;
	
	public static String runCmd(final int id, String... args) throws IOException {
		StringBuilder cmdLine = new StringBuilder();
		// The id only labels the log lines and the helper thread names.
		cmdLine.append("runCmd ").append(id);
		for (String arg : args) {
			cmdLine.append(" ").append(arg);
		}
		logger.info(cmdLine.toString());
		
		// The fields are volatile so that changes made by the helper threads are visible to the
		// caller and to each other.
		final class Flag { volatile boolean running = true; volatile boolean outputfinish = false; }
		final Flag flag = new Flag();
		// A StringBuffer is used because both reader threads append to it concurrently, so chunks
		// from the two streams may interleave.
		final StringBuffer sb = new StringBuffer();
		final ProcessBuilder pb = new ProcessBuilder(args);
		final Process p = pb.start();
		final Object lock = new Object();
		
		new Thread("Error Stream " + id) {
			public void run() {
				byte[] buf = new byte[256];
				while (true) {
					try {
						int len = p.getErrorStream().read(buf);
						if (len < 0)
							return;
						sb.append(new String(buf, 0, len));
					} catch (IOException e) {
						continue;
					}
				}
			}
		}.start();

		new Thread("Output Stream " + id) {
			public void run() {
				byte[] buf = new byte[256];
				while (true) {
					try {
						int len = p.getInputStream().read(buf);
						if (len < 0)
							break;
						sb.append(new String(buf, 0, len));
					} catch (IOException e) {
						continue;
					}
				}
				flag.outputfinish = true;
			}
		}.start();
		
		new Thread("Wait For Process " + id) {
			public void run() {
				try {
					p.waitFor();
				} catch (InterruptedException e) {}
				flag.running = false;

				// Polls every 200 ms, so the caller is woken only after all standard output has
				// been appended.
				while (!flag.outputfinish) {
					try {
						sleep(200);
					} catch (InterruptedException e) {}
				}
				
				synchronized (lock) {
					lock.notify();
				}
			}
		}.start();
		
		synchronized (lock) {
			try {
				// The waiter may have notified already (a quick command): wait only while it has not.
				if (flag.running || !flag.outputfinish)
					lock.wait(TIMEOUT);
			} catch (Exception e) {
			}
		}
		
		// This flag is still set only when the wait ended before the waiter thread cleared it, as
		// on a timeout, so the process is killed.
		if (flag.running) {
			flag.running = false;
			p.destroy();
		}
		
		String result = sb.toString().trim();
		logger.info("runCmd " + id + " result: \n" + result);
		return result;
	}

}
