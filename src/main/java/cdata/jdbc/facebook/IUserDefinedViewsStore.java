/*
 * Lists user-defined view names and returns a string for a named view.
 */
package cdata.jdbc.facebook;

import java.util.List;

public interface IUserDefinedViewsStore {
	public List<String> listViews();

	public String getView(String table);
}
