/*
 * Returns the token store for a given provider name.
 */
package cdata.jdbc.facebook;

public interface ITokenStoreFactory {
	public ITokenStore getStore(String provider) throws Exception;
}
