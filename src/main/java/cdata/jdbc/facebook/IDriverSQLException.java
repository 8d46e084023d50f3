/*
 * Contract over a driver exception's error records: search them by source, code or property,
 * format them as text, accept a visitor, or return the underlying DriverException.
 */
package cdata.jdbc.facebook;

import DalleFen.DriverException;

public interface IDriverSQLException {
	public boolean containsErrorSource(String source);

	public int getErrorCodeFromSource(String className);

	public boolean containsErrorCode(int errorCode);

	public String findErrorProperty(String property);

	public String formatErrorRecords();

	public void visit(Object visitor) throws Exception;

	public DriverException unwrap();
}
