/*
 * Runs the facebookado* operations that table scripts call, turning each into Graph API requests
 * and returning rows. call picks a handler by the lower-cased operation name. Each handler reads
 * the item through value, required and flag, builds a URL with graphUrl and withQuery, and sends
 * it through send, which turns Graph error bodies and failing statuses into DriverException.
 * Results are rows from TableScript.newItem, filled by put or toRow, which convert each value by
 * its ColumnDefinition. The connection supplies GraphURL, the OAuth client settings, AccessToken,
 * CallbackURL and Location, and every request goes through the one HttpClient built in the
 * constructor.
 */
package DalleFen;

import cdata.jdbc.facebook.IOAuthTokenRefresh;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The facebookado* operations that scripts call: each turns the script's item into Graph API
 * requests (HTTP with the JDK, JSON with org.json) and returns rows keyed by the script's column
 * or output names, with values converted by the column's xs:type.
 */
public class FacebookOperations implements IOAuthTokenRefresh {

    /**
     * Base that authorizationUrl appends its query to; unlike every other request URL, it is not
     * built from the GraphURL property.
     */
    private static final String AUTHORIZATION_URL = "https://www.facebook.com/dialog/oauth";
    /**
     * Operation name put on errors from refreshToken and refreshAccessToken, because refreshToken
     * is reached through IOAuthTokenRefresh and has no op argument of its own.
     */
    private static final String REFRESH_OPERATION = "facebookadoRefreshOAuthAccessToken";

    /**
     * Item attributes a select never sends as Graph query parameters. A select sends every item
     * attribute that is not empty, not a column of the script and not in this set: the scripts'
     * control attributes, and the inputs that the script turns into a Target (TaggedUser,
     * LocationUser). So start_time, end_time, offset or Distance go to the Graph as given.
     */
    private static final Set<String> SELECT_CONTROL = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    static {
        // The set compares ignoring case, so item keys such as AccessToken or TargetRequired are
        // skipped exactly like their lower-case forms.
        SELECT_CONTROL.addAll(Arrays.asList("relationtype", "operationname", "targetrequired", "defaulttarget",
                "reflectid", "accesstoken", "taggeduser", "locationuser"));
    }

    /**
     * Read through getProperty at each use, not cached here.
     */
    private final DriverConnection connection;
    private final HttpClient client;

    public FacebookOperations(DriverConnection connection) {
        this.connection = connection;
        // Connect timeout of 30 seconds and normal redirects, which do not go from HTTPS to HTTP;
        // no per-request timeout is set, so send waits for the whole response.
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    /**
     * Runs the named facebookado* operation (name ignoring case) with the script's item.
     */
    public List<Map<String, Object>> call(String operation, TableScript script, Map<String, Object> item) throws SQLException {
        // String.valueOf turns a null name into the text null, which falls to the default branch
        // and reports Unknown operation: null. Locale.ROOT keeps the lower-casing from depending
        // on the default locale.
        switch (String.valueOf(operation).toLowerCase(Locale.ROOT)) {
            case "facebookadoselectoperation":
                // Each handler gets the canonical spelling as op, so errors from send carry it
                // whatever case the caller used.
                return select("facebookadoSelectOperation", script, item);
            case "facebookadoinsertoperation":
                return insert("facebookadoInsertOperation", script, item);
            case "facebookadoupdateoperation":
                return update("facebookadoUpdateOperation", script, item);
            case "facebookadodeleteoperation":
                return delete("facebookadoDeleteOperation", script, item);
            case "facebookadoretrieveinsights":
                return retrieveInsights("facebookadoRetrieveInsights", script, item);
            case "facebookadocreateinsightschema":
                return createInsightSchema("facebookadoCreateInsightSchema", script, item);
            case "facebookadouploadphoto":
                return uploadPhoto("facebookadoUploadPhoto", script, item);
            case "facebookadogetuserauthorizationurl":
                // authorizationUrl only builds a URL and sends nothing, so it needs no op name.
                return authorizationUrl(script, item);
            case "facebookadogetaccesstoken":
                return accessToken("facebookadoGetAccessToken", script, item);
            case "facebookadorefreshoauthaccesstoken":
                return refreshAccessToken(script, item);
            case "facebookadotestconnection":
                get("facebookadoTestConnection", graphUrl("me"), new LinkedHashMap<String, String>(), token(item));
                return new ArrayList<Map<String, Object>>();
            default:
                throw new SQLException("Unknown operation: " + operation);
        }
    }

    /**
     * Exchanges args' OAuthRefreshToken (a long-lived token) for a new token; returns
     * OAuthAccessToken, OAuthRefreshToken (the same token) and ExpiresIn (-1 when not given).
     */
    @Override
    public Map<String, String> refreshToken(Map<String, String> args) throws Exception {
        // Copying into a case-insensitive map lets callers pass the refresh token key in any case;
        // keys that differ only in case collapse to one entry.
        Map<String, String> arguments = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        arguments.putAll(args);
        String refresh = arguments.get("OAuthRefreshToken");
        if (null == refresh || refresh.isEmpty()) {
            throw new SQLException("OAuthRefreshToken is required");
        }
        Map<String, String> query = new LinkedHashMap<String, String>();
        // Exchange grant: the given token is sent as fb_exchange_token. A null client id or secret
        // is dropped later by withQuery, which skips null values.
        query.put("grant_type", "fb_exchange_token");
        query.put("client_id", this.connection.getProperty("OAuthClientId"));
        query.put("client_secret", this.connection.getProperty("OAuthClientSecret"));
        query.put("fb_exchange_token", refresh);
        // A null token leaves access_token out of the query; the client id and secret are the only
        // credentials sent.
        return tokens(get(REFRESH_OPERATION, graphUrl("oauth", "access_token"), query, null));
    }

    // ---- tables

    /**
     * GET /{ID}, or GET /{Target}/{relationtype} (facebookGetRelationship), or GET /me or
     * /me/{relationtype} (facebookSearch), following paging.next to the end.
     */
    private List<Map<String, Object>> select(String op, TableScript script, Map<String, Object> item) throws SQLException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        Set<String> fields = new LinkedHashSet<String>();
        for (ColumnDefinition column : script.getColumns()) {
            // Only the part of other:selectname before a dash is requested, so from-name asks for
            // from. The LinkedHashSet drops repeats and keeps column order, so two columns from-id
            // and from-name give fields=from.
            String field = column.text("other:selectname").trim();
            int dash = field.indexOf('-');
            field = dash >= 0 ? field.substring(0, dash) : field;
            if (!field.isEmpty()) {
                fields.add(field);
            }
        }
        // With no select name at all, the fields parameter is left out.
        if (!fields.isEmpty()) {
            query.put("fields", String.join(",", fields));
        }
        // Every other non-empty item value becomes a query parameter. text turns dates into unix
        // seconds, so a Date for since is sent as seconds.
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            String value = text(entry.getValue());
            if (null != value && !value.isEmpty() && null == script.findColumn(entry.getKey())
                    && !SELECT_CONTROL.contains(entry.getKey())) {
                // Keys are lower-cased, so an item key Since is sent as since.
                query.put(entry.getKey().toLowerCase(Locale.ROOT), value);
            }
        }

        // An ID takes precedence over facebookSearch and over the Target relationship.
        String id = value(item, "ID");
        String target = value(item, "Target");
        String url;
        if (null != id) {
            url = graphUrl(id);
        } else if ("facebookSearch".equalsIgnoreCase(value(item, "operationname"))) {
            // A relationtype of users reads /me itself; any other relation, say photos, reads
            // /me/photos.
            String relation = required(item, "relationtype");
            url = "users".equalsIgnoreCase(relation) ? graphUrl("me") : graphUrl("me", relation);
        } else {
            ColumnDefinition targetColumn = script.findColumn("Target");
            // A missing Target is an error only when the script declares a Target column marked
            // required. Otherwise it falls back to me.
            if (null == target && null != targetColumn && targetColumn.isRequired()) {
                throw new SQLException("Target is required");
            }
            // This resolved target also fills the Target column of every row through toRow.
            target = null == target ? "me" : target;
            url = graphUrl(target, required(item, "relationtype"));
        }

        String token = token(item);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // The token joins the first URL's query. Later pages come from paging.next, which may or
        // may not carry it.
        String next = withQuery(url, withToken(query, token));
        while (null != next) {
            // current is kept so that a next link pointing back at the same page can end the loop.
            String current = next;
            JSONObject page;
            try {
                page = send(op, "GET", current, null, null);
            } catch (DriverException e) {
                // An ID that names no object (code 100, subcode 33) selects no rows.
                if (null != id && e.containsErrorCode(100) && "33".equals(e.findErrorProperty("error_subcode"))) {
                    // Ends paging and returns any rows already collected.
                    break;
                }
                // Any other failure, or the same code for a select without an ID, propagates.
                throw e;
            }
            JSONArray data = page.optJSONArray("data");
            // A response without a data array is a single object, such as a read by ID, so it
            // becomes one row and paging stops.
            if (null == data) {
                rows.add(toRow(script, page, target));
                break;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.optJSONObject(i);
                if (null != object) {
                    rows.add(toRow(script, object, target));
                }
            }
            JSONObject paging = page.optJSONObject("paging");
            // Paging stops when there is no paging object, when this page's data array is empty,
            // or when next is absent. optString with a null default gives null rather than empty
            // text.
            next = null == paging || data.isEmpty() ? null : paging.optString("next", null);
            // A next link without access_token gets the token appended with &, because the link
            // already has a query, or with ? if it has none.
            if (null != next && !next.contains("access_token=") && null != token) {
                next = withQuery(next, withToken(new LinkedHashMap<String, String>(), token));
            }
            // A next link equal to the page just read would repeat forever, so it also ends the
            // loop.
            next = current.equals(next) ? null : next;
        }
        return rows;
    }

    /**
     * POST /{Target}/{relationtype} with the insertable values; returns ID and Target.
     */
    private List<Map<String, Object>> insert(String op, TableScript script, Map<String, Object> item) throws SQLException {
        String target = value(item, "Target");
        // The script's defaulttarget stands in when no Target is given. With neither,
        // TargetRequired=true makes this an error; otherwise the target is me.
        target = null == target ? value(item, "defaulttarget") : target;
        if (null == target) {
            if (flag(item, "TargetRequired")) {
                throw new SQLException("Target is required");
            }
            target = "me";
        }
        // Only columns and inputs flagged other:isInsertable that have a value are sent.
        Map<String, String> form = writeParameters(script, item, "other:isInsertable");
        // The form goes in the body and the token in the URL query (see post).
        JSONObject response = post(op, graphUrl(target, required(item, "relationtype")), form, token(item));
        Map<String, Object> row = TableScript.newItem();
        // opt gives null when the response has no id; put stores the converted null, or nothing if
        // the script has no ID column.
        put(script, row, "ID", response.opt("id"));
        put(script, row, "Target", target);
        return single(row);
    }

    /**
     * POST /{ID} with the updateable values; returns ID.
     */
    private List<Map<String, Object>> update(String op, TableScript script, Map<String, Object> item) throws SQLException {
        // The response body is only checked for errors by send. The returned row echoes the given
        // ID.
        String id = required(item, "ID");
        post(op, graphUrl(id), writeParameters(script, item, "other:isUpdateable"), token(item));
        Map<String, Object> row = TableScript.newItem();
        put(script, row, "ID", id);
        return single(row);
    }

    /**
     * DELETE /{ID}; returns ID.
     */
    private List<Map<String, Object>> delete(String op, TableScript script, Map<String, Object> item) throws SQLException {
        String id = required(item, "ID");
        // DELETE carries no body, so the token goes in the URL query.
        send(op, "DELETE", withQuery(graphUrl(id), withToken(new LinkedHashMap<String, String>(), token(item))), null, null);
        Map<String, Object> row = TableScript.newItem();
        put(script, row, "ID", id);
        return single(row);
    }

    /**
     * The given values of the columns and inputs carrying the flag (other:isInsertable or
     * other:isUpdateable), Target excepted, each under its Graph parameter name: the select name
     * when it is a plain name, else the internal column name, else the name, both in lower case.
     */
    private static Map<String, String> writeParameters(TableScript script, Map<String, Object> item, String flag) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        // Inputs come after columns, so an input that maps to the same parameter name as a column
        // replaces that column's value in the form.
        List<ColumnDefinition> candidates = new ArrayList<ColumnDefinition>(script.getColumns());
        candidates.addAll(script.getInputs());
        for (ColumnDefinition column : candidates) {
            String value = value(item, column.getName());
            // Target is never sent as a form field because it already names the path.
            if (!column.flag(flag) || null == value || "Target".equalsIgnoreCase(column.getName())) {
                continue;
            }
            String select = column.text("other:selectname").trim();
            String internal = column.text("other:internalcolumnname").trim();
            String name;
            // A select name containing -, . or ( is not sent as a name. Then internalcolumnname,
            // else the column name, lower-cased, is used: a column Message with select name
            // message-text and no internal name goes out as message. A plain select name keeps its
            // own case.
            if (!select.isEmpty() && select.chars().noneMatch(c -> c == '-' || c == '.' || c == '(')) {
                name = select;
            } else {
                name = (internal.isEmpty() ? column.getName() : internal).toLowerCase(Locale.ROOT);
            }
            form.put(name, value);
        }
        return form;
    }

    /**
     * One row from a Graph object: nested keys flattened with `_` (objects and arrays also kept
     * as JSON text under their own key) and matched ignoring case to each column's
     * aggregatexpath (`/` read as `_`), else internalcolumnname, else name. The Target column
     * (one without internalcolumnname) gets the target.
     */
    private static Map<String, Object> toRow(TableScript script, JSONObject object, String target) throws SQLException {
        // Case-insensitive, so a path spelled From/Name matches the flattened key from_name.
        Map<String, Object> flat = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        flatten("", object, flat);
        Map<String, Object> row = TableScript.newItem();
        for (ColumnDefinition column : script.getColumns()) {
            String path = column.text("other:aggregatexpath").trim();
            String internal = column.text("other:internalcolumnname").trim();
            Object raw;
            // Target is filled from the request's target, not from the object, unless it maps to
            // an internal column.
            if ("Target".equalsIgnoreCase(column.getName()) && internal.isEmpty()) {
                raw = target;
            } else if (!path.isEmpty()) {
                // An aggregatexpath of from/name reads from_name, the key that flatten gives to
                // the name field nested in from.
                raw = flat.get(path.replace('/', '_'));
            } else {
                raw = flat.get(internal.isEmpty() ? column.getName() : internal);
            }
            // Every column is put, so a field missing from the object gives the column's
            // conversion of null.
            row.put(column.getName(), convert(column, raw));
        }
        return row;
    }

    /**
     * Copies fields into flat under names joined with _: {"from":{"id":"1"}} gives from as the
     * JSON text {"id":"1"} and from_id as 1. Arrays are kept only as JSON text and are not
     * entered. JSON null values are skipped, so their columns read as null.
     */
    private static void flatten(String prefix, JSONObject object, Map<String, Object> flat) {
        for (String key : object.keySet()) {
            String name = prefix.isEmpty() ? key : prefix + "_" + key;
            Object value = object.opt(key);
            if (value instanceof JSONObject) {
                flat.put(name, value.toString());
                flatten(name, (JSONObject) value, flat);
            } else if (value instanceof JSONArray) {
                flat.put(name, value.toString());
            } else if (null != value && JSONObject.NULL != value) {
                flat.put(name, value);
            }
        }
    }

    // ---- insights

    /**
     * One row per value of each data entry of the insight: RowNumber from 1, EndTime, Value (a
     * plain value) or the measure columns (an object value, by key ignoring case, and ignoring
     * underscores when removeunderscores is set), Target, InsightName, Period, Description.
     */
    private List<Map<String, Object>> retrieveInsights(String op, TableScript script, Map<String, Object> item) throws SQLException {
        String target = insightTarget(item);
        String name = required(item, "InsightName");
        // squash lets a measure key such as page_views match a column PageViews, which is the
        // spelling that createInsightSchema writes.
        boolean squash = flag(item, "removeunderscores");
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (JSONObject entry : readInsight(op, item, target, name)) {
            JSONArray values = entry.optJSONArray("values");
            // An entry without a values array, or a value that is not an object, adds no row.
            for (int i = 0; null != values && i < values.length(); i++) {
                JSONObject point = values.optJSONObject(i);
                if (null == point) {
                    continue;
                }
                Map<String, Object> row = TableScript.newItem();
                Object value = point.opt("value");
                // An object value spreads over the matching measure columns; keys with no matching
                // column are dropped. The whole object is also kept as JSON text when the script
                // declares InsightBreakdownValue.
                if (value instanceof JSONObject) {
                    JSONObject measures = (JSONObject) value;
                    for (String key : measures.keySet()) {
                        ColumnDefinition column = measureColumn(script, key, squash);
                        if (null != column) {
                            row.put(column.getName(), convert(column, plain(measures.opt(key))));
                        }
                    }
                    put(script, row, "InsightBreakdownValue", measures.toString());
                } else {
                    // plain turns JSON null into null before conversion.
                    put(script, row, "Value", plain(value));
                }
                // RowNumber counts across all entries, starting at 1: two entries with three
                // values each give rows 1 to 6.
                put(script, row, "RowNumber", rows.size() + 1);
                put(script, row, "EndTime", plain(point.opt("end_time")));
                put(script, row, "Target", target);
                put(script, row, "InsightName", name);
                // The item's period and Description take precedence over the entry's own values.
                put(script, row, "Period", firstOf(value(item, "period"), entry.optString("period", null)));
                put(script, row, "Description", firstOf(value(item, "Description"), entry.optString("description", null)));
                put(script, row, "Timeframe", value(item, "timeframe"));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Reads the data entries of an insight: GET /{Target}/video_insights/{name} (isvideo),
     * /{Target}/insights?metric={name} (IsInstagramInsights) or /{Target}/insights/{name}, with
     * period, timeframe and since/until from FromDateTime/ToDateTime when given. The name is sent
     * in lower case, as the Graph names metrics.
     */
    private List<JSONObject> readInsight(String op, Map<String, Object> item, String target, String name) throws SQLException {
        String metric = name.toLowerCase(Locale.ROOT);
        Map<String, String> query = new LinkedHashMap<String, String>();
        String url;
        // isvideo is checked first, so when both flags are set the video path is used.
        if (flag(item, "isvideo")) {
            url = graphUrl(target, "video_insights", metric);
        } else if (flag(item, "IsInstagramInsights")) {
            url = graphUrl(target, "insights");
            query.put("metric", metric);
        } else {
            url = graphUrl(target, "insights", metric);
        }
        putIfGiven(query, "period", value(item, "period"));
        putIfGiven(query, "timeframe", value(item, "timeframe"));
        // FromDateTime and ToDateTime pass through text, so Date values go out as unix seconds for
        // since and until.
        putIfGiven(query, "since", value(item, "FromDateTime"));
        putIfGiven(query, "until", value(item, "ToDateTime"));
        // Only the data of this one response is read.
        JSONArray data = get(op, url, query, token(item)).optJSONArray("data");
        List<JSONObject> entries = new ArrayList<JSONObject>();
        // Non-object entries in data are skipped.
        for (int i = 0; null != data && i < data.length(); i++) {
            if (null != data.optJSONObject(i)) {
                entries.add(data.optJSONObject(i));
            }
        }
        return entries;
    }

    /**
     * Returns the first column whose name equals the key ignoring case, or, with squash, equals
     * the key with all underscores removed: page_fans matches PageFans. Returns null when none
     * matches, and the caller drops that measure.
     */
    private static ColumnDefinition measureColumn(TableScript script, String key, boolean squash) {
        for (ColumnDefinition column : script.getColumns()) {
            if (column.getName().equalsIgnoreCase(key) || squash && column.getName().equalsIgnoreCase(key.replace("_", ""))) {
                return column;
            }
        }
        return null;
    }

    /**
     * The item's Target, else its defaulttarget (set by scripts that CreateInsightSchema writes).
     */
    private static String insightTarget(Map<String, Object> item) throws SQLException {
        String target = firstOf(value(item, "Target"), value(item, "defaulttarget"));
        // An empty Target or defaulttarget counts as absent, because value returns null for empty
        // text.
        if (null == target) {
            throw new SQLException("Target is required");
        }
        return target;
    }

    /**
     * Reads the insight once and writes {InsightName}.rsd (to the FileStream OutputStream when
     * given, else into the Location folder) with RowNumber, EndTime, Value or one long column per
     * measure key found, Target, InsightName and Period, and a GET that sets InsightName,
     * defaulttarget (the Target given) and calls facebookadoRetrieveInsights.
     */
    private List<Map<String, Object>> createInsightSchema(String op, TableScript script, Map<String, Object> item) throws SQLException {
        String name = required(item, "InsightName");
        // Here Target is required and defaulttarget is not consulted; the value given is written
        // into the schema as its defaulttarget.
        String target = required(item, "Target");
        Object stream = item.get("FileStream");
        String location = this.connection.getProperty("Location");
        // The destination is checked before the Graph request, so a missing Location fails without
        // a network call.
        if (!(stream instanceof OutputStream) && (null == location || location.isEmpty())) {
            throw new SQLException("Set the Location property or give a FileStream to write the schema of " + name);
        }
        // The item's Description wins; otherwise the first entry with a non-empty description
        // supplies it.
        String description = value(item, "Description");
        Set<String> measures = new LinkedHashSet<String>();
        boolean plainValue = false;
        for (JSONObject entry : readInsight(op, item, target, name)) {
            description = firstOf(description, entry.optString("description", null));
            JSONArray values = entry.optJSONArray("values");
            for (int i = 0; null != values && i < values.length(); i++) {
                JSONObject point = values.optJSONObject(i);
                Object value = null == point ? null : point.opt("value");
                if (value instanceof JSONObject) {
                    for (String key : ((JSONObject) value).keySet()) {
                        // measureName makes each key a column name. The set keeps the order first
                        // seen and drops repeats across values and entries.
                        measures.add(measureName(key));
                    }
                } else if (null != point) {
                    // A point whose value is not an object, null included, means the plain Value
                    // column is needed.
                    plainValue = true;
                }
            }
        }
        List<String> attrs = new ArrayList<String>();
        attrs.add("<attr name=\"RowNumber\" xs:type=\"int\" key=\"true\" description=\"The row number of the result.\" />");
        attrs.add("<attr name=\"EndTime\" xs:type=\"datetime\" description=\"The most recent date this insight data is relevant for.\" />");
        // Value is also written when no measure key was seen, so an insight that returned no data
        // still gets a value column.
        if (plainValue || measures.isEmpty()) {
            attrs.add("<attr name=\"Value\" xs:type=\"long\" description=\"The value of the insight.\" />");
        }
        for (String measure : measures) {
            // Measure names are XML-escaped because they come from the response.
            attrs.add("<attr name=\"" + xml(measure) + "\" xs:type=\"long\" />");
        }
        attrs.add("<attr name=\"Target\" xs:type=\"string\" description=\"The target of the insight.\" />");
        attrs.add("<attr name=\"InsightName\" xs:type=\"string\" description=\"The name of the insight.\" />");
        attrs.add("<attr name=\"Period\" xs:type=\"string\" description=\"The period of the insight.\" />");

        StringBuilder text = new StringBuilder();
        text.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\n");
        text.append("<rsb:info title=\"").append(xml(name)).append("\" description=\"")
                .append(xml(null == description ? "" : description)).append("\">\n");
        for (String attr : attrs) {
            text.append(attr).append('\n');
        }
        text.append("<input name=\"FromDateTime\" description=\"The earliest time for insight data to have been collected.\" />\n");
        text.append("<input name=\"ToDateTime\" description=\"The latest time for insight data to have been collected.\" />\n");
        text.append("</rsb:info>\n");
        text.append("<rsb:set attr=\"InsightName\" value=\"").append(xml(name)).append("\" />\n");
        text.append("<rsb:set attr=\"defaulttarget\" value=\"").append(xml(target)).append("\" />\n");
        // removeunderscores is set only when there are measure columns, so that retrieveInsights
        // matches keys such as page_views to the written PageViews.
        if (!measures.isEmpty()) {
            text.append("<rsb:set attr=\"removeunderscores\" value=\"true\" />\n");
        }
        // The generated GET runs facebookadoRetrieveInsights, so reading the new table comes back
        // through retrieveInsights with InsightName and defaulttarget already set.
        text.append("<rsb:script method=\"GET\">\n<rsb:call op=\"facebookadoRetrieveInsights\">\n<rsb:push />\n")
                .append("</rsb:call>\n</rsb:script>\n</rsb:script>\n");

        // The insight name is used unchanged as the file name. When a stream is given, only this
        // relative name is reported.
        String schemaFile = name + ".rsd";
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // The caller's stream is written and flushed but not closed.
            if (stream instanceof OutputStream) {
                ((OutputStream) stream).write(bytes);
                ((OutputStream) stream).flush();
            } else {
                Path path = Paths.get(location, schemaFile).toAbsolutePath();
                // Missing folders under Location are created first, so a new Location path works.
                Files.createDirectories(path.getParent());
                Files.write(path, bytes);
                // When the schema is written to disk, SchemaFile reports the absolute path.
                schemaFile = path.toString();
            }
        } catch (IOException e) {
            throw new SQLException("Cannot write the schema " + schemaFile + ": " + e, e);
        }
        Map<String, Object> row = TableScript.newItem();
        put(script, row, "Result", "Success");
        put(script, row, "SchemaFile", schemaFile);
        // Columns counts the attr lines: RowNumber, EndTime, Target, InsightName and Period, plus
        // Value when written and one per measure. Measures a and b with no plain value give 7.
        put(script, row, "Columns", attrs.size());
        return single(row);
    }

    /**
     * A measure key as a column name: underscores removed, each piece capitalised
     * (profile_about gives ProfileAbout).
     */
    private static String measureName(String key) {
        // Splits on _ and upper-cases the first character of each piece: page_post_engagements
        // gives PagePostEngagements. Empty pieces from doubled underscores are skipped.
        StringBuilder name = new StringBuilder();
        for (String piece : key.split("_")) {
            if (!piece.isEmpty()) {
                name.append(Character.toUpperCase(piece.charAt(0))).append(piece.substring(1));
            }
        }
        // A key made only of underscores yields no piece, so the key is returned unchanged.
        return name.length() == 0 ? key : name.toString();
    }

    // ---- procedures

    /**
     * Multipart POST /{Target}/photos with source (the bytes of the FileSource file) or url,
     * caption and published (Publish, default true); returns Id, Post_Id.
     */
    private List<Map<String, Object>> uploadPhoto(String op, TableScript script, Map<String, Object> item) throws SQLException {
        String target = required(item, "Target");
        byte[] bytes = null;
        String fileName = null;
        try {
            // FileSource is a local path read whole into memory. Its last path element becomes the
            // filename in the part header.
            if (null != value(item, "FileSource")) {
                Path path = Paths.get(value(item, "FileSource"));
                bytes = Files.readAllBytes(path);
                fileName = path.getFileName().toString();
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read FileSource: " + e, e);
        }
        String url = value(item, "URL");
        // Either source is enough; when both are given, both url and source are sent.
        if (null == bytes && null == url) {
            throw new SQLException("FileSource or URL is required");
        }
        // A random boundary makes it unlikely to appear inside the photo bytes.
        String boundary = "----FacebookJdbc" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> fields = new LinkedHashMap<String, String>();
        putIfGiven(fields, "url", url);
        putIfGiven(fields, "caption", value(item, "Caption"));
        // published is true unless Publish is given.
        fields.put("published", firstOf(value(item, "Publish"), "true"));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Each text field is one part: the boundary line, Content-Disposition, a blank line,
            // the value in UTF-8, then CRLF.
            writeAscii(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n");
            body.writeBytes(field.getValue().getBytes(StandardCharsets.UTF_8));
            writeAscii(body, "\r\n");
        }
        if (null != bytes) {
            // The content type is guessed from the file extension; an unknown type falls back to
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(fileName);
            // Quotes are stripped from the file name so that it cannot close the quoted filename
            // parameter early.
            writeAscii(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"source\"; filename=\""
                    + fileName.replace("\"", "") + "\"\r\nContent-Type: " + (null == type ? "application/octet-stream" : type) + "\r\n\r\n");
            body.writeBytes(bytes);
            writeAscii(body, "\r\n");
        }
        // The closing boundary ends with two dashes and marks the end of the body.
        writeAscii(body, "--" + boundary + "--\r\n");
        // The token goes in the query because the body is multipart.
        String photos = withQuery(graphUrl(target, "photos"), withToken(new LinkedHashMap<String, String>(), token(item)));
        JSONObject response = send(op, "POST", photos, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        Map<String, Object> row = TableScript.newItem();
        put(script, row, "Id", response.opt("id"));
        put(script, row, "Post_Id", response.opt("post_id"));
        return single(row);
    }

    /**
     * The authorization dialog URL from OAuthClientId, CallbackUrl (input, else the CallbackURL
     * property), Scope, State and AuthType; sends no request.
     */
    private List<Map<String, Object>> authorizationUrl(TableScript script, Map<String, Object> item) throws SQLException {
        // Absent settings are left out of the URL rather than sent empty.
        Map<String, String> query = new LinkedHashMap<String, String>();
        putIfGiven(query, "client_id", this.connection.getProperty("OAuthClientId"));
        putIfGiven(query, "redirect_uri", callbackUrl(item));
        putIfGiven(query, "scope", value(item, "Scope"));
        putIfGiven(query, "state", value(item, "State"));
        putIfGiven(query, "auth_type", value(item, "AuthType"));
        Map<String, Object> row = TableScript.newItem();
        put(script, row, "URL", withQuery(AUTHORIZATION_URL, query));
        return single(row);
    }

    /**
     * Exchanges the Verifier code at GET {GraphURL}/oauth/access_token.
     */
    private List<Map<String, Object>> accessToken(String op, TableScript script, Map<String, Object> item) throws SQLException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        putIfGiven(query, "client_id", this.connection.getProperty("OAuthClientId"));
        putIfGiven(query, "client_secret", this.connection.getProperty("OAuthClientSecret"));
        putIfGiven(query, "redirect_uri", callbackUrl(item));
        // Verifier is the code returned to the callback; without it the exchange is refused before
        // any request.
        query.put("code", required(item, "Verifier"));
        // No access token is sent: the client id and secret authenticate the exchange. The row
        // gets OAuthAccessToken, OAuthRefreshToken and ExpiresIn where the script declares them.
        return tokenRow(script, tokens(get(op, graphUrl("oauth", "access_token"), query, null)));
    }

    /**
     * Adapts the table operation to refreshToken: item values become text, dates as unix seconds,
     * and empty values are dropped.
     */
    private List<Map<String, Object>> refreshAccessToken(TableScript script, Map<String, Object> item) throws SQLException {
        Map<String, String> args = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            putIfGiven(args, entry.getKey(), text(entry.getValue()));
        }
        try {
            return tokenRow(script, refreshToken(args));
        } catch (SQLException e) {
            // SQLException, including DriverException from send, passes through unchanged.
            throw e;
        } catch (Exception e) {
            // Any other exception becomes a record with its simple class name and code -1.
            throw new DriverException(e.getClass().getSimpleName(), -1, REFRESH_OPERATION, String.valueOf(e.getMessage()), null);
        }
    }

    /**
     * The same access token fills both OAuthAccessToken and OAuthRefreshToken, so the next refresh
     * exchanges the token just received. ExpiresIn is the response's value as text, or -1 when the
     * response has none.
     */
    private static Map<String, String> tokens(JSONObject response) {
        Map<String, String> tokens = new LinkedHashMap<String, String>();
        String token = response.optString("access_token", null);
        tokens.put("OAuthAccessToken", token);
        tokens.put("OAuthRefreshToken", token);
        tokens.put("ExpiresIn", response.has("expires_in") ? String.valueOf(response.opt("expires_in")) : "-1");
        return tokens;
    }

    /**
     * Names the script does not declare are skipped by put.
     */
    private static List<Map<String, Object>> tokenRow(TableScript script, Map<String, String> tokens) throws SQLException {
        Map<String, Object> row = TableScript.newItem();
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            put(script, row, entry.getKey(), entry.getValue());
        }
        return single(row);
    }

    /**
     * A given CallbackUrl input takes precedence over the CallbackURL property; an empty input
     * counts as absent.
     */
    private String callbackUrl(Map<String, Object> item) {
        return firstOf(value(item, "CallbackUrl"), this.connection.getProperty("CallbackURL"));
    }

    // ---- HTTP

    /**
     * GraphURL (trailing / removed) followed by the path segments, each URL-encoded.
     */
    private String graphUrl(String... segments) {
        StringBuilder url = new StringBuilder(this.connection.getProperty("GraphURL"));
        // Trailing slashes are removed so that a GraphURL ending in / does not produce an empty
        // path segment.
        while (url.length() > 0 && url.charAt(url.length() - 1) == '/') {
            url.setLength(url.length() - 1);
        }
        for (String segment : segments) {
            // URLEncoder encodes for forms and turns spaces into +, so + is replaced with %20 for
            // path use. A literal + has already become %2B and is unaffected, and a / inside a
            // segment becomes %2F, so each argument stays a single segment.
            url.append('/').append(encode(segment).replace("+", "%20"));
        }
        return url.toString();
    }

    /**
     * Query entries with null values are dropped by withQuery.
     */
    private JSONObject get(String op, String url, Map<String, String> query, String token) throws SQLException {
        return send(op, "GET", withQuery(url, withToken(query, token)), null, null);
    }

    private JSONObject post(String op, String url, Map<String, String> form, String token) throws SQLException {
        // withQuery on an empty URL yields ?a=1&b=2; dropping the leading ? leaves the form body
        // a=1&b=2. An empty form gives an empty body.
        String body = withQuery("", form);
        body = body.startsWith("?") ? body.substring(1) : body;
        return send(op, "POST", withQuery(url, withToken(new LinkedHashMap<String, String>(), token)),
                "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends one request and returns its JSON object. A Graph error body (any status) becomes a
     * DriverException with the error's type, code and message, and its other fields as
     * properties; another failing status, a body that is not a JSON object, or a connection
     * failure becomes a DriverException too.
     */
    private JSONObject send(String op, String method, String url, String contentType, byte[] body) throws SQLException {
        // Only Accept is always set; Content-Type is added only when there is a body type.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json");
        if (null != contentType) {
            builder.header("Content-Type", contentType);
        }
        // A null body still sends the verb with no content, as used for GET and DELETE.
        builder.method(method, null == body ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        HttpResponse<String> response;
        try {
            // The whole body is read as UTF-8 text before any checks.
            response = this.client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A connection failure becomes a record with the exception's simple class name and
            // code -1; the message names only the host.
            throw new DriverException(e.getClass().getSimpleName(), -1, op,
                    "Cannot reach the Graph API at " + URI.create(url).getHost() + ": " + e, null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new DriverException("InterruptedException", -1, op, "Interrupted while waiting for the Graph API", null);
        }
        int status = response.statusCode();
        // An empty or blank body is treated as an empty JSON object, so a successful empty reply
        // returns {}.
        String text = null == response.body() ? "" : response.body().trim();
        JSONObject json = null;
        try {
            // nextValue parses the first JSON value. An array or a bare string parses but is not
            // an object, so json stays null.
            Object parsed = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
            json = parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (JSONException e) {
            // Unparseable text also leaves json null, which the status check below reports.
            json = null;
        }
        // The error object is checked before the status, so a Graph error sent with status 200
        // still throws.
        JSONObject error = null == json ? null : json.optJSONObject("error");
        if (null != error) {
            Map<String, String> properties = new LinkedHashMap<String, String>();
            for (String key : error.keySet()) {
                // message, type and code fill the record itself. Other fields, such as
                // error_subcode, become text properties, which select reads to treat subcode 33 as
                // no rows.
                if (!"message".equals(key) && !"type".equals(key) && !"code".equals(key)) {
                    properties.put(key, String.valueOf(error.opt(key)));
                }
            }
            // The code falls back to the HTTP status and the type to GraphException when the error
            // object lacks them.
            throw new DriverException(error.optString("type", "GraphException"), error.optInt("code", status), op,
                    error.optString("message", "Graph API error"), properties);
        }
        // A body that is not a JSON object fails even with a success status. The message includes
        // at most the first 500 characters of the body.
        if (status >= 400 || null == json) {
            throw new DriverException("HttpException", status, op, "Graph API answered " + status + ": "
                    + (text.length() > 500 ? text.substring(0, 500) : text), null);
        }
        return json;
    }

    /**
     * The query plus access_token when there is a token.
     */
    private static Map<String, String> withToken(Map<String, String> query, String token) {
        // Copies the query so the caller's map is left unchanged; a null or empty token adds
        // nothing.
        Map<String, String> all = new LinkedHashMap<String, String>(query);
        putIfGiven(all, "access_token", token);
        return all;
    }

    /**
     * Uses & when the URL already has a query: .../me?fields=id with {a=1} gives
     * .../me?fields=id&a=1. Entries with null values are skipped, empty values are kept as a=, and
     * keys and values are both encoded.
     */
    private static String withQuery(String url, Map<String, String> query) {
        StringBuilder result = new StringBuilder(url);
        char separator = url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (null != entry.getValue()) {
                result.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        return result.toString();
    }

    /**
     * Form encoding in UTF-8. Spaces become +, which graphUrl rewrites for path segments.
     */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * The multipart headers are plain ASCII, for which UTF-8 gives the same bytes.
     */
    private static void writeAscii(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- item and row helpers

    /**
     * The item's accesstoken, else the AccessToken property.
     */
    private String token(Map<String, Object> item) {
        // A non-empty accesstoken in the item takes precedence over the connection's AccessToken
        // property.
        return firstOf(value(item, "accesstoken"), this.connection.getProperty("AccessToken"));
    }

    /**
     * An item value as request text: a date as unix seconds, anything else as String.valueOf.
     */
    private static String text(Object value) {
        // Null stays null, so value and putIfGiven treat it as absent.
        if (null == value) {
            return null;
        }
        if (value instanceof java.util.Date) {
            // Milliseconds divided by 1000 drop the fraction: 1500 ms gives 1.
            return String.valueOf(((java.util.Date) value).getTime() / 1000);
        }
        return String.valueOf(value);
    }

    /**
     * The item's value as text, or null when absent or empty.
     */
    private static String value(Map<String, Object> item, String name) {
        // Empty text counts as absent, so every caller treats an empty item value like a missing
        // one.
        String text = text(item.get(name));
        return null == text || text.isEmpty() ? null : text;
    }

    /**
     * Throws with the attribute's name, such as ID is required, for a missing or empty value.
     */
    private static String required(Map<String, Object> item, String name) throws SQLException {
        String value = value(item, name);
        if (null == value) {
            throw new SQLException(name + " is required");
        }
        return value;
    }

    /**
     * Only the text true, in any case, counts as set; 1 or yes reads as false.
     */
    private static boolean flag(Map<String, Object> item, String name) {
        return "true".equalsIgnoreCase(value(item, name));
    }

    /**
     * An empty first value counts as absent; the second is returned as is, even when it is null.
     */
    private static String firstOf(String first, String second) {
        return null == first || first.isEmpty() ? second : first;
    }

    /**
     * Null and empty values are never put, so they never reach a query or form.
     */
    private static void putIfGiven(Map<String, String> map, String name, String value) {
        if (null != value && !value.isEmpty()) {
            map.put(name, value);
        }
    }

    /**
     * Maps JSON null to null so that convert sees a real null instead of the JSONObject.NULL
     * marker.
     */
    private static Object plain(Object value) {
        return JSONObject.NULL == value ? null : value;
    }

    /**
     * Puts a value under the script's attr, input or output of that name, converted by its
     * xs:type; does nothing when the script declares no such name.
     */
    private static void put(TableScript script, Map<String, Object> row, String name, Object value) throws SQLException {
        // The value is stored under the script's own spelling of the name, whatever case the
        // caller used.
        ColumnDefinition column = script.find(name);
        if (null != column) {
            row.put(column.getName(), convert(column, plain(value)));
        }
    }

    /**
     * An IllegalArgumentException from the column's conversion becomes an SQLException that names
     * the column.
     */
    private static Object convert(ColumnDefinition column, Object value) throws SQLException {
        try {
            return column.convert(value);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Column " + column.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Wraps the row in a resizable list rather than the fixed singleton list.
     */
    private static List<Map<String, Object>> single(Map<String, Object> row) {
        return new ArrayList<Map<String, Object>>(Collections.singletonList(row));
    }

    /**
     * & is replaced first so that entities added later are not escaped twice: a<b gives a&lt;b,
     * not a&amp;lt;b. Apostrophes are left as they are because the values sit in double-quoted
     * attributes.
     */
    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
