package cdata.jdbc.facebook;

public abstract interface ITokenStoreFactory {
	/**
	 * Returns the token store for the named provider.
	 */
	public abstract ITokenStore getStore(String provider) throws Exception;
}
