/*
 * Reads and writes token strings keyed by type, and acquires or releases named locks with a
 * seconds argument.
 */
package cdata.jdbc.facebook;

public interface ITokenStore {
	public String readToken(String type) throws Exception;

	public void writeToken(String type, String value) throws Exception;

	public void acquireLock(String lock, int seconds) throws Exception;

	public void releaseLock(String lock) throws Exception;
}
