package cdata.jdbc.facebook;

import java.util.List;

public abstract interface ISchemaDefinition {
	public abstract List<String> listSchemas();

	/**
	 * Returns the schema text for the named table.
	 */
	public abstract String getSchema(String table) throws Exception;
}
