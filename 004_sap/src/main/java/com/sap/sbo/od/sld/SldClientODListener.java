package com.sap.sbo.od.sld;

/**
 * Changes SldClientOD's monitoring sees on the SLD: this job service moved to another service unit,
 * or a tenant joined or left its service unit.
 */
public interface SldClientODListener {
	void suChanged(int oldVal, int newVal);

	void TenantAdded(int tenantId);

	void tenantRemoved(int tenantId);
}
