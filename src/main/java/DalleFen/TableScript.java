/*
 * Parses an rsb:script text once into a tree of Node tags, then sorts the named rsb:info children
 * into attr columns, inputs and outputs, taking the title from rsb:info or else from the file
 * name. run walks the tree for one method through a new Run. Run evaluates rsb:set, rsb:exists,
 * rsb:check, rsb:equals, rsb:script, rsb:call and rsb:push in document order, reading and writing
 * the caller's input map and collecting pushed rows. rsb:call, and rsb:push with an op, hand the
 * work to the connection: ops starting with core go to callCore and the rest go to
 * getOperations().call.
 */
package DalleFen;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One rsb:script text, parsed leniently: its columns, inputs and outputs, and the statements run
 * for a method (GET, POST, MERGE, DELETE). Attributes live in the one item _input; _connection.x
 * reads a connection property.
 */
public class TableScript {

    /**
     * One tag with its attributes (names ignore case) and children.
     */
    private static class Node {
        final String name;
        /**
         * A TreeMap with CASE_INSENSITIVE_ORDER lets get("Name") find name=; a later attribute
         * differing only by case replaces an earlier one.
         */
        final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        /**
         * Kept in document order, which execute follows when running the statements.
         */
        final List<Node> children = new ArrayList<Node>();

        Node(String name) {
            this.name = name;
        }

        String get(String attribute) {
            return this.attributes.get(attribute);
        }
    }

    private final String fileName;
    /**
     * The single rsb:script element returned by parse, not the unnamed top node parse builds
     * around it.
     */
    private final Node root;
    private String title;
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    private final List<ColumnDefinition> inputs = new ArrayList<ColumnDefinition>();
    private final List<ColumnDefinition> outputs = new ArrayList<ColumnDefinition>();

    /**
     * Only rsb:info tags that are direct children of the root are read. Each rsb:info replaces the
     * title, so the last one decides. Children without a name attribute are skipped. The rest are
     * tested with isColumn first and otherwise sorted by tag name into inputs or outputs; other
     * tags are dropped.
     */
    public TableScript(String fileName, String text) throws SQLException {
        this.fileName = fileName;
        this.root = parse(text);
        for (Node node : this.root.children) {
            if ("rsb:info".equalsIgnoreCase(node.name)) {
                this.title = node.get("title");
                for (Node child : node.children) {
                    ColumnDefinition definition = new ColumnDefinition(child.get("name"), child.name.toLowerCase(), child.attributes);
                    if (null == child.get("name")) {
                        continue;
                    }
                    if (definition.isColumn()) {
                        this.columns.add(definition);
                    } else if ("input".equalsIgnoreCase(child.name)) {
                        this.inputs.add(definition);
                    } else if ("output".equalsIgnoreCase(child.name)) {
                        this.outputs.add(definition);
                    }
                }
            }
        }
        // Fallback title from the file name: Users.rsd gives Users, while a name with no dot, or
        // with its only dot at index 0 such as .rsd, is kept whole.
        if (null == this.title) {
            int dot = fileName.lastIndexOf('.');
            this.title = dot > 0 ? fileName.substring(0, dot) : fileName;
        }
    }

    /**
     * A new item whose attribute names ignore case.
     */
    public static Map<String, Object> newItem() {
        return new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * The script's title, the table or procedure name.
     */
    public String getName() {
        return this.title;
    }

    public List<ColumnDefinition> getColumns() {
        return this.columns;
    }

    public List<ColumnDefinition> getInputs() {
        return this.inputs;
    }

    public List<ColumnDefinition> getOutputs() {
        return this.outputs;
    }

    /**
     * The attr column of that name, ignoring case, or null.
     */
    public ColumnDefinition findColumn(String name) {
        return find(this.columns, name);
    }

    /**
     * The attr, input or output of that name, ignoring case, or null.
     */
    public ColumnDefinition find(String name) {
        // Searches columns, then inputs, then outputs; when a name appears in more than one list,
        // the first of these wins.
        ColumnDefinition found = find(this.columns, name);
        if (null == found) {
            found = find(this.inputs, name);
        }
        return null == found ? find(this.outputs, name) : found;
    }

    private static ColumnDefinition find(List<ColumnDefinition> list, String name) {
        for (ColumnDefinition definition : list) {
            if (definition.getName().equalsIgnoreCase(name)) {
                return definition;
            }
        }
        return null;
    }

    /**
     * True when the script has rsb:script method= blocks but none for this method.
     */
    public boolean lacksMethod(String method) {
        // Gathers the method attributes of rsb:script tags below the root, upper-cased. With
        // blocks for GET and POST, lacksMethod("delete") is true and lacksMethod("get") is false.
        // A script with no method blocks never lacks a method.
        List<String> methods = new ArrayList<String>();
        collectMethods(this.root, methods);
        return !methods.isEmpty() && !methods.contains(method.toUpperCase());
    }

    private static void collectMethods(Node node, List<String> methods) {
        for (Node child : node.children) {
            if ("rsb:script".equalsIgnoreCase(child.name) && null != child.get("method")) {
                methods.add(child.get("method").toUpperCase());
            }
            collectMethods(child, methods);
        }
    }

    /**
     * Runs the script for a method with the given input item and returns the pushed rows.
     */
    public List<Map<String, Object>> run(DriverConnection connection, String method, Map<String, Object> input) throws SQLException {
        // A new Run per call, so pushed rows never carry over between runs; the input map,
        // however, is changed in place by rsb:set.
        Run run = new Run(connection, method, input);
        // Starts at the root's children, so the root's own method attribute is not checked.
        run.execute(this.root.children, null, null);
        return run.pushed;
    }

    /**
     * The state of one run: the input item, the method and the rows pushed so far.
     */
    private class Run {
        final DriverConnection connection;
        final String method;
        final Map<String, Object> input;
        final List<Map<String, Object>> pushed = new ArrayList<Map<String, Object>>();

        Run(DriverConnection connection, String method, Map<String, Object> input) {
            this.connection = connection;
            this.method = method;
            this.input = input;
        }

        /**
         * rowName and row are the current output row of an enclosing rsb:call, and both are null
         * at top level. Tags not listed fall to default, and their children are skipped along with
         * them.
         */
        void execute(List<Node> nodes, String rowName, Map<String, Object> row) throws SQLException {
            for (Node node : nodes) {
                String tag = node.name.toLowerCase();
                switch (tag) {
                    // rsb:set stores the value after [..] substitution; a missing value attribute
                    // stores "".
                    case "rsb:set":
                        set(node.get("attr"), substitute(node.get("value"), rowName, row), rowName, row);
                        break;
                    case "rsb:exists":
                    case "rsb:check":
                        // item and attr combine into item.attr. A value that is present but
                        // converts to an empty string counts as absent.
                        Object present = read(qualify(node.get("item"), node.get("attr")), rowName, row);
                        if (null != present && !String.valueOf(present).isEmpty()) {
                            execute(node.children, rowName, row);
                        }
                        break;
                    case "rsb:equals":
                        Object value = read(qualify(node.get("item"), node.get("attr")), rowName, row);
                        // Compared ignoring case. A null value, or a missing value attribute,
                        // never matches, because equalsIgnoreCase(null) is false.
                        if (null != value && String.valueOf(value).equalsIgnoreCase(node.get("value"))) {
                            execute(node.children, rowName, row);
                        }
                        break;
                    case "rsb:script":
                        // A nested rsb:script runs only for the current method; one without a
                        // method attribute never runs.
                        if (this.method.equalsIgnoreCase(node.get("method"))) {
                            execute(node.children, rowName, row);
                        }
                        break;
                    case "rsb:call":
                        // Children run once per returned row, with the output attribute as the
                        // name that [name.x] references resolve against; when the op returns no
                        // rows, the children do not run.
                        for (Map<String, Object> result : call(node.get("op"))) {
                            execute(node.children, node.get("output"), result);
                        }
                        break;
                    case "rsb:push":
                        // Order of choice: an op's rows, else the current call row, else a copy of
                        // the input. The copy keeps later rsb:set changes to input out of the
                        // pushed row.
                        if (null != node.get("op")) {
                            this.pushed.addAll(call(node.get("op")));
                        } else if (null != row) {
                            this.pushed.add(row);
                        } else {
                            Map<String, Object> copy = newItem();
                            copy.putAll(this.input);
                            this.pushed.add(copy);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * A null result from either source becomes an empty list, so callers can always loop over
         * it.
         */
        List<Map<String, Object>> call(String op) throws SQLException {
            if (null == op) {
                throw new SQLException("rsb:call without op in " + TableScript.this.fileName);
            }
            List<Map<String, Object>> rows;
            // The prefix test ignores case: coreSelect and CoreSelect both go to callCore, and any
            // other op goes to getOperations().
            if (op.toLowerCase().startsWith("core")) {
                rows = this.connection.callCore(op, TableScript.this, this.input);
            } else {
                rows = this.connection.getOperations().call(op, TableScript.this, this.input);
            }
            return null == rows ? new ArrayList<Map<String, Object>>() : rows;
        }

        String qualify(String item, String attribute) {
            // Combines only when both are given; item without attribute gives null, and attribute
            // alone is used bare. item _input with attr id gives _input.id.
            return null == item || null == attribute ? attribute : item + "." + attribute;
        }

        /**
         * Resolves _connection.x to a connection property, rowName.x to the current row, and
         * _input.x to input key x. Anything else is looked up whole in input: with rowName out,
         * out.id reads the row but other.id reads input key other.id. dot > 0 means a leading dot
         * gives no prefix.
         */
        Object read(String reference, String rowName, Map<String, Object> row) {
            if (null == reference) {
                return null;
            }
            int dot = reference.indexOf('.');
            String prefix = dot > 0 ? reference.substring(0, dot) : "";
            String name = dot > 0 ? reference.substring(dot + 1) : reference;
            if ("_connection".equalsIgnoreCase(prefix)) {
                return this.connection.getProperty(name);
            }
            if (null != row && null != rowName && rowName.equalsIgnoreCase(prefix)) {
                return row.get(name);
            }
            return this.input.get("_input".equalsIgnoreCase(prefix) ? name : reference);
        }

        /**
         * Mirrors read but has no _connection branch, so _connection.x is stored in input under
         * the key _connection.x.
         */
        void set(String reference, Object value, String rowName, Map<String, Object> row) {
            if (null == reference) {
                return;
            }
            int dot = reference.indexOf('.');
            String prefix = dot > 0 ? reference.substring(0, dot) : "";
            String name = dot > 0 ? reference.substring(dot + 1) : reference;
            if (null != row && null != rowName && rowName.equalsIgnoreCase(prefix)) {
                row.put(name, value);
            } else {
                this.input.put("_input".equalsIgnoreCase(prefix) ? name : reference, value);
            }
        }

        /**
         * Replaces each [item.name] in the value; a value that is one reference keeps its object.
         */
        Object substitute(String value, String rowName, Map<String, Object> row) {
            if (null == value) {
                return "";
            }
            // A value that is exactly one reference, e.g. [out.count], returns the referenced
            // object unchanged, such as an Integer, and a missing one returns "".
            if (value.startsWith("[") && value.endsWith("]") && value.indexOf('[', 1) < 0) {
                Object whole = read(value.substring(1, value.length() - 1), rowName, row);
                return null == whole ? "" : whole;
            }
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < value.length()) {
                int open = value.indexOf('[', i);
                // A [ with no later ] ends substitution and the rest is copied as is: with x = 1,
                // a[x]b gives a1b, and a[x stays a[x.
                int close = open < 0 ? -1 : value.indexOf(']', open);
                if (close < 0) {
                    sb.append(value.substring(i));
                    break;
                }
                sb.append(value, i, open);
                Object found = read(value.substring(open + 1, close), rowName, row);
                sb.append(null == found ? "" : String.valueOf(found));
                i = close + 1;
            }
            return sb.toString();
        }
    }

    /**
     * Reads the tags of a script: attribute values may be quoted with " or ' or unquoted, text
     * between tags is ignored.
     */
    private static Node parse(String text) throws SQLException {
        // stack holds the open tags; top is an unnamed node that collects the document's outermost
        // tags.
        Node top = new Node("");
        List<Node> stack = new ArrayList<Node>();
        stack.add(top);
        int i = 0;
        int length = text.length();
        while (i < length) {
            int open = text.indexOf('<', i);
            if (open < 0) {
                break;
            }
            i = open + 1;
            // Skips <!-- --> comments and <? > declarations; an unterminated one ends parsing.
            if (text.startsWith("!--", i) || text.startsWith("?", i)) {
                int end = text.indexOf(text.charAt(i) == '!' ? "-->" : ">", i);
                i = end < 0 ? length : end + 1;
                continue;
            }
            boolean closing = i < length && text.charAt(i) == '/';
            if (closing) {
                i++;
            }
            int start = i;
            // The tag name ends at whitespace, > or /.
            while (i < length && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '>' && text.charAt(i) != '/') {
                i++;
            }
            String name = text.substring(start, i);
            Node node = new Node(name);
            boolean selfClosing = false;
            while (i < length && text.charAt(i) != '>') {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '/') {
                    // Any / inside the tag marks it self-closing, as in <rsb:push/>.
                    selfClosing = true;
                    i++;
                } else {
                    int nameStart = i;
                    while (i < length && text.charAt(i) != '=' && text.charAt(i) != '>' && !Character.isWhitespace(text.charAt(i))) {
                        i++;
                    }
                    String attribute = text.substring(nameStart, i);
                    // An attribute written without = gets the empty string.
                    String value = "";
                    if (i < length && text.charAt(i) == '=') {
                        i++;
                        char quote = i < length ? text.charAt(i) : ' ';
                        if (quote == '"' || quote == '\'') {
                            int end = text.indexOf(quote, i + 1);
                            if (end < 0) {
                                throw new SQLException("Unterminated attribute value in script tag " + name);
                            }
                            value = text.substring(i + 1, end);
                            i = end + 1;
                        } else {
                            // An unquoted value ends at whitespace, >, or />, so op=x/> gives x
                            // and still closes the tag.
                            int valueStart = i;
                            while (i < length && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '>'
                                    && !text.startsWith("/>", i)) {
                                i++;
                            }
                            value = text.substring(valueStart, i);
                        }
                    }
                    node.attributes.put(attribute, decode(value));
                }
            }
            // Steps past >; if the text ended inside the tag, i goes beyond length and the loop
            // stops.
            i++;
            Node parent = stack.get(stack.size() - 1);
            if (closing) {
                // A closing tag pops back to the nearest open tag of that name, closing any inner
                // tags left open; one with no match is ignored, and s > 0 keeps top on the stack.
                for (int s = stack.size() - 1; s > 0; s--) {
                    if (stack.get(s).name.equalsIgnoreCase(name)) {
                        while (stack.size() > s) {
                            stack.remove(stack.size() - 1);
                        }
                        break;
                    }
                }
            } else {
                // Added to its parent even when self-closing; only tags left open go on the stack
                // to receive children.
                parent.children.add(node);
                if (!selfClosing) {
                    stack.add(node);
                }
            }
        }
        // The document must have exactly one outermost tag, and it must be rsb:script.
        if (top.children.size() != 1 || !"rsb:script".equalsIgnoreCase(top.children.get(0).name)) {
            throw new SQLException("The script is not an rsb:script document.");
        }
        return top.children.get(0);
    }

    private static String decode(String value) {
        // &amp; is replaced last, so &amp;lt; becomes &lt; and not <.
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

}
