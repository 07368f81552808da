package com.sap.sbo.imdb;

/**
 * The enum of the supported db types
 */

public enum DBType {
    /**
     * Invalid is not Hana, so createConnection handles it like SqlServer.
     */
    Invalid,
    SqlServer,
    Hana;
}
