/*
 * Lists schema names and returns a schema string for a table.
 */
package cdata.jdbc.facebook;

import java.util.List;

public interface ISchemaDefinition {
	public List<String> listSchemas();

	public String getSchema(String table) throws Exception;
}
