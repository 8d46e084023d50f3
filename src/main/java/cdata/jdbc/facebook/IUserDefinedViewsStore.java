package cdata.jdbc.facebook;

import java.util.List;

public abstract interface IUserDefinedViewsStore {
	public abstract List<String> listViews();

	/**
	 * Returns the view definition for the named table.
	 */
	public abstract String getView(String table);
}
