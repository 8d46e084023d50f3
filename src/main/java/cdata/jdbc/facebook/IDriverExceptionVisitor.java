/*
 * Callback contract for walking a driver exception: general exception info, then per-record class,
 * code, function, message and properties.
 */
package cdata.jdbc.facebook;

import java.util.Map;

public interface IDriverExceptionVisitor {
    public void exceptionInfo(String info) throws Exception;
    public void nextRecordFromTop(String className, int errorCode, String function, String message, Map<String, String> properties) throws Exception;
}
