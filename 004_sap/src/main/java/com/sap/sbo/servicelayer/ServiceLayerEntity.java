/*
 * Declares an empty class with no fields or methods.
 */
package com.sap.sbo.servicelayer;

public class ServiceLayerEntity {
}
