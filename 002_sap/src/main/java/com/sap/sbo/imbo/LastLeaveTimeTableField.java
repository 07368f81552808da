/*
 * Names of the IMLTM table and its columns; LastLeaveTimeObject builds its group delete from the
 * user code and group id constants.
 */
package com.sap.sbo.imbo;

class LastLeaveTimeTableField {
	public static final String lastLeaveTimeTable = "IMLTM";
	public static final String lastLeaveTimeId = "Id";
	public static final String lastLeaveTimeUserCode = "UsrCode";
	public static final String lastLeaveTimePeer = "Peer";
	public static final String lastLeaveTimeGroupId = "GrpId";
	public static final String lastLeaveTimeDepartureTime = "DptTime";
}
