/*
 * Refreshes an OAuth token, taking string arguments and returning string results.
 */
package cdata.jdbc.facebook;

import java.util.Map;

public interface IOAuthTokenRefresh {

    public Map<String, String> refreshToken(Map<String, String> args) throws Exception;

}
