/*
 * Controls the local SBOJobServiceBackEnd service through the sc command. Each call runs a
 * command, reads its whole standard output as text, and parses the state number from it. start and
 * stop first query the state and act only from the opposite settled state. They then poll once a
 * second, up to MAX_WAIT times, until the target state appears. A service already in the target
 * state counts as success, while any other state or a timeout gives false.
 */
package com.sap.sbo.servicelayer;

import com.sap.sbo.service.ServiceStatus;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLayerController {
	private static volatile ServiceLayerController instance = null;
	private static final String SL_SERVICE = "SBOJobServiceBackEnd";
	private static final String QUERY_CMD = "sc query " + SL_SERVICE;
	private static final String START_CMD = "sc start " + SL_SERVICE;
	private static final String STOP_CMD = "sc stop " + SL_SERVICE;
	private static final int MAX_WAIT = 30;
	private Logger logger = LoggerFactory.getLogger(ServiceLayerController.class);
	
	
	public static ServiceLayerController getInstance() {
		if (instance == null) {
			synchronized (ServiceLayerController.class) {
				if (instance == null) {
					instance = new ServiceLayerController();
				}
			}
		}
		return instance;
	}

	/**
	 * Joins output chunks until read returns a count of zero or less; on IOException it logs and
	 * returns the text collected so far.
	 */
	private String Exec(String cmd) {
		String ret = "";
		try {
			Process process;

			process = Runtime.getRuntime().exec(cmd);

			InputStream istream = process.getInputStream();

			byte b[] = new byte[1024];

			int count;
			while ((count = istream.read(b)) > 0) {
				ret += new String(b, 0, count);
			}

			istream.read(b);
			// the output has ended: destroy releases the process's streams
			process.destroy();
		} catch (IOException e) {
			logger.error(e.getMessage(),e);
			 
		}
		return ret;
	}

	// parses the numeric state from the fourth line of "sc query" output
	private ServiceStatus StringToStatus(String s) {
		ServiceStatus ss = ServiceStatus.ERROR;
		int statusCode = 0;
		try{
		// For example, the line "STATE : 4 RUNNING" splits to parts[1] " 4 RUNNING", which trims
		// and splits to code 4; short or unexpected output throws and yields ERROR.
		String[] lines = s.split("\r\n");
		
		String[] parts = lines[3].split(":");		
		String statewithdescription = parts[1].trim();
		String[] parts2 = statewithdescription.split(" ");
		 statusCode = Integer.parseInt(parts2[0]);
		}
		catch(Exception ex){
			logger.error(ex.getMessage(),ex);
			return ss;
		}
		
		// Codes 1 to 4 map to stopped, starting, stopping and running; any other code becomes
		// ERROR.
		switch (statusCode) {
		
		case 1:
			ss = ServiceStatus.STOPPED;
			break;

		case 2:
			ss = ServiceStatus.STARTING;
			break;

		case 3:
			ss = ServiceStatus.STOPPING;
			break;

		case 4:
			ss = ServiceStatus.RUNNING;
			break;

		default:
			ss = ServiceStatus.ERROR;
			break;
		}
		return ss;
	}

	public ServiceStatus getStatus() {

		return StringToStatus(this.Exec(QUERY_CMD));

	}

	public boolean start() {
		boolean b = false;

		ServiceStatus s = ServiceStatus.ERROR;

		s = this.getStatus();

		if (s == ServiceStatus.STOPPED) {
			// start the service
			s = StringToStatus(this.Exec(START_CMD));

			// validate
			int second = 0;
			// Begins with the state parsed from the start command's own output; with MAX_WAIT at
			// 30, it waits about 30 seconds at most before giving up.
			while ((s != ServiceStatus.RUNNING) && second < MAX_WAIT) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				s = this.getStatus();
				second++;
			}
			if (s == ServiceStatus.RUNNING) {
				b = true;
			}

		} else if (s == ServiceStatus.RUNNING) {
			// Does nothing because the status was matched.
			b = true;

		}

		return b;
	}

	public boolean stop() {
		boolean b = false;

		ServiceStatus s = ServiceStatus.ERROR;

		s = this.getStatus();

		if (s == ServiceStatus.RUNNING) {
			// stop the service
			s = StringToStatus(this.Exec(STOP_CMD));

			// validate
			int second = 0;
			// Works like the wait in start, but ends early as soon as STOPPED is seen.
			while ((s != ServiceStatus.STOPPED) && second < MAX_WAIT) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				s = this.getStatus();
				second++;
			}
			if (s == ServiceStatus.STOPPED) {
				b = true;
			}

		} else if (s == ServiceStatus.STOPPED) {
			// Does nothing because the status was matched.
			b = true;
		}

		return b;
	}
	
	
	public static void main(String args[]) {
		boolean ret = ServiceLayerController.getInstance().start();
		ret = ServiceLayerController.getInstance().stop();
	}

}
