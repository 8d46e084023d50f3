package cdata.jdbc.facebook;

public abstract interface ITokenStore {
	public abstract String readToken(String type) throws Exception;

	public abstract void writeToken(String type, String value) throws Exception;

	/**
	 * Takes a lock by name for the given number of seconds; pair each call with releaseLock.
	 */
	public abstract void acquireLock(String lock, int seconds) throws Exception;

	public abstract void releaseLock(String lock) throws Exception;
}
