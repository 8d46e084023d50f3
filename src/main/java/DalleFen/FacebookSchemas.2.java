package DalleFen;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class FacebookSchemas {
    /**
     * Holds the script text per target, keyed by the upper-cased target name. Instances get a
     * reference to the inner table, not a copy, so changes to it are seen by every instance for
     * that target.
     */
    private static Hashtable<String, Hashtable<String, String>> definitionsByTarget = new Hashtable<String, Hashtable<String, String>>();

    /**
     * Holds the row lists per target under the same upper-cased keys as definitionsByTarget.
     * forTarget reads both maps with one key, so the two must be filled for the same names.
     */
    private static Hashtable<String, List<String[]>> pairsByName = new Hashtable<String, List<String[]>>();

    /**
     * Starts empty so that an instance for an unknown target answers lookups with null instead of
     * throwing.
     */
    private Hashtable<String, String> tableScripts = new Hashtable<String, String>();
    private List<String[]> attributePairs = new ArrayList<String[]>();

    private FacebookSchemas() {

    }

    /**
     * Returns null for a null or empty target and for a name that has no entry. Matching ignores
     * case because the key is upper-cased first.
     */
    public String getValue(String target) {
        String returnValue = null;

        if ((target != null) && (target.length() > 0)) {
            // Keys are stored in upper case
            String key = target.toUpperCase();
            if (this.tableScripts.containsKey(key)) {
                returnValue = this.tableScripts.get(key);
            }

        }

        return returnValue;
    }

    /**
     * Retrieve the list of rows. Each row starts with the entry kind (TABLE or
     * VIEW), followed by alternating attribute names and values.
     */
    public List<String[]> getRows() {
        // This is the list held in the static map, not a copy, so adding to or removing from it
        // changes the rows for every later caller. For an unknown target it is the instance's own
        // empty list.
        return this.attributePairs;
    }

    public boolean hasValue(String target) {
        // A key stored with a null value cannot exist, because Hashtable rejects null values, so
        // null here always means the key is absent.
        return getValue(target) != null;
    }

    /**
     * The order follows Hashtable enumeration, which is unspecified, so callers must not depend on
     * it. With no entries the array is empty, not null.
     */
    public String[] getKeys() {
        Enumeration<String> e = this.tableScripts.keys();
        String[] keys = new String[this.tableScripts.size()];
        int index = 0;

        while (e.hasMoreElements()) {
            String key = e.nextElement();
            keys[index++] = key;
        }
        return keys;
    }

    /**
     * Returns the schemas registered for the Facebook target.
     */
    public static FacebookSchemas getFacebook() throws SchemaException {
        return forTarget("Facebook");
    }

    /**
     * Throws NullPointerException when name is null. "facebook" and "FACEBOOK" both check the same
     * key.
     */
    public static boolean hasTarget(String name) {
        String key = name.toUpperCase();
        return definitionsByTarget.containsKey(key);
    }

    /**
     * Never returns null. An unknown target yields an instance with no scripts and no rows, so
     * callers use hasTarget to tell the cases apart. A null target throws NullPointerException.
     */
    public static FacebookSchemas forTarget(String target) throws SchemaException {
        String key = target.toUpperCase();
        FacebookSchemas retVal = new FacebookSchemas();

        if (definitionsByTarget.containsKey(key)) {
            // The instance shares both static collections rather than copying them.
            retVal.tableScripts = definitionsByTarget.get(key);
            retVal.attributePairs = pairsByName.get(key);
        }

        return retVal;
    }

    /**
     * The list is put into the map before it is filled. Because it goes in by reference, the
     * filled rows are still visible through the map.
     */
    private static void initFacebook() {
        ArrayList<String[]> t1 = new ArrayList<String[]>();
        // Stored under the upper-cased name so forTarget("Facebook") and hasTarget find it.
        FacebookSchemas.pairsByName.put("Facebook".toUpperCase(), t1);
        FacebookSchemas.addRows(t1);

    }

    // Each row holds the entry kind followed by alternating attribute names and values.
    private static void addRows(List<String[]> table) {
        // Each row has an odd length: the kind at index 0, then names at odd indexes and values at
        // even ones. This row has 13 elements, the kind plus 6 pairs. Values are strings even for
        // flags, and "id,target" is one value naming two identifier fields.
        table.add(new String[] { "TABLE", "title", "Comments", "description", "Create, update, delete, and query the Comments for a Target. Comments may also be inserted based on a Target or deleted based on Id. To write comments, a custom OAuth app with the pages_manage_engagement permission is required.", "other:entityidentifier", "id,target", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
        // Rows without other:entityidentifier leave that attribute out instead of giving it an
        // empty value, so readers must handle its absence.
        table.add(new String[] { "VIEW", "title", "Events", "description", "Query the Events for a Target such as a page id.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "InsightsByActionTypeStory", "description", "Allows retrieval of insights by like story type.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "InsightsByConsumptionType", "description", "Allows retrieval of insights by consumption type.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "InsightsByReactionTotals", "description", "Allows retrieval of insights by like source type.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "InsightsByTabType", "description", "Allows retrieval of insights by tab type..", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "InstagramAccountInsights", "description", "Allows you to get insights for an Instagram Business Account. Requires the instagram_basic and instagram_manage_insights scopes.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "TABLE", "title", "Likes", "description", "Create, delete, and query the Likes for a Target. Alternatively, lists Pages that the specified User or Page Likes. Authentication is required to use this table.", "other:isInsertable", "true", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "PageAndPostInsights", "description", "Allows the retrieval of simple insights with a single value in the response.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "PageLiveVideos", "description", "Live videos on a specified page. This table requires authentication, and the pages_read_engagement (or Page Public Content Access feature if you cannot moderate the page) and pages_show_list permissions. The Page Id must be specified as the Target.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "Pages", "description", "Query the Pages based on the supplied Id.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "Permissions", "description", "Query the Permissions the User has granted the current application.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "Photos", "description", "Query Photos associated with a Target. Accessing Photo information typically requires the user_photos permission.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "Places", "description", "Query the Places based on the supplied Id. Places are stored as Pages in Facebook.", "other:entityidentifier", "id", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "TABLE", "title", "Posts", "description", "Create, delete, and query the Posts for a Target based on either the Target or Id. Posts can also be inserted based on a Target, or deleted based on Id. This table requires authentication.", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
        table.add(new String[] { "VIEW", "title", "PostSponsorTags", "description", "Query the Pages that have sponsored a target post. This table requires authentication, and the Post Id must be specified as the Target.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "Ratings", "description", "List of ratings for a Facebook Page. This view requires authentication.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "SimpleVideoInsights", "description", "Allows the retrieval of simple video insights with a single value in the response.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "StoryAttachments", "description", "Query attachments from a post or comment.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "TaggedBy", "description", "Query information about Posts, Statuses, Photos, and other entities that have tagged the User or Page. This view is a derivative of the Wall connection where only entries that have tagged the Target User or Page will be returned. In general it is only available for Pages.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "Users", "description", "Returns basic information about the authenticated user.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "VideoInsightsByActionType", "description", "Allows the retrieval of video insights by story action type.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "VideoInsightsByDistributionType", "description", "Allows the retrieval of video insights by distribution type.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "VideoInsightsByReactionType", "description", "Allows the retrieval of video insights by reaction type.", "other:entityidentifier", "target", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "VideoReels", "description", "Query reels for a given page.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "Videos", "description", "Query Videos from a Target. Normally requires the user_videos permission.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
        table.add(new String[] { "VIEW", "title", "Wall", "description", "Query Posts from the Wall of a Target.", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
    }
}
