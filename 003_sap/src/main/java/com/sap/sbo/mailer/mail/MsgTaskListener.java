package com.sap.sbo.mailer.mail;

/**
 * Called by MsgTask when its timer fires; reschedule is false on the last call.
 */
public interface MsgTaskListener {
	void handleTask(boolean reschedule);
}
