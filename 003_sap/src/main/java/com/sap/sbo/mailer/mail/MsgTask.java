package com.sap.sbo.mailer.mail;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One scheduled run of a MsgTaskListener on the Timer that MessageMgr shares between all
 * companies.
 */
public class MsgTask extends TimerTask {

	private static final Logger logger = LoggerFactory.getLogger(MsgTask.class);

	private final MsgTaskListener listener;
	private volatile boolean killAfterNextCall = false;

	public MsgTask(MsgTaskListener listener) {
		this.listener = listener;
	}

	public void setKillAfterNextCall(boolean killAfterNextCall) {
		this.killAfterNextCall = killAfterNextCall;
	}

	@Override
	public void run() {
		try {
			listener.handleTask(!killAfterNextCall);
		} catch (Throwable t) {
			// Anything thrown out of run() would end the shared Timer thread and stop every
			// company's schedule.
			logger.error("handleTask failed", t);
		}
	}
}
