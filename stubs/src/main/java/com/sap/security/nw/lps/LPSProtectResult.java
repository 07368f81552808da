// Stand-in for the maker's local protected storage library (result of protecting data).
package com.sap.security.nw.lps;

/** Protected form of the data handed to {@link LocalProtectedStorage#protectData}. */
public class LPSProtectResult {
    public byte[] protdata;

    LPSProtectResult(byte[] protdata) {
        this.protdata = protdata;
    }
}
