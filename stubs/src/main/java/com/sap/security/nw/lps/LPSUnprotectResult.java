// Stand-in for the maker's local protected storage library (result of unprotecting data).
package com.sap.security.nw.lps;

/** Plain data recovered by {@link LocalProtectedStorage#unprotectData}. */
public class LPSUnprotectResult {
    public byte[] unprotdata;

    LPSUnprotectResult(byte[] unprotdata) {
        this.unprotdata = unprotdata;
    }
}
