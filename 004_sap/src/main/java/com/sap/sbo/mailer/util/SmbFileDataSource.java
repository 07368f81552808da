/*
 * Empty abstract DataSource; subclasses must implement every DataSource method.
 */
package com.sap.sbo.mailer.util;

import javax.activation.DataSource;

public abstract class SmbFileDataSource implements DataSource {

}
