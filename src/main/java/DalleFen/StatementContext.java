/*
 * Turns one SQL string into a StatementContext in two passes. tokenize splits the text into
 * tokens, with a parallel flag list marking bracketed or double-quoted names. parseStatement then
 * walks the tokens with the position cursor through small recursive-descent helpers (next, peek,
 * accept, expect, name, value). The quoted flag makes such names act only as names, never as
 * keywords, operators or literals. Each ? met by value becomes a QueryParameter, numbered from 1
 * in order of appearance and tagged with the column it is assigned to or compared with. resolve
 * later turns such a parameter into its bound value.
 */
package DalleFen;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One parsed statement of the driver's SQL subset: kind, table, columns, conditions, values and
 * the ? parameters. A value is a String (text or number as written), null for NULL, or the
 * QueryParameter of a ?.
 */
public class StatementContext {

    /**
     * The statement kinds of the subset.
     */
    public enum Kind {
        SELECT, INSERT, UPDATE, DELETE, EXEC
    }

    /**
     * One WHERE condition: column, operator (= != <> < <= > >= IN) and its values.
     */
    public static class Condition {
        private final String column;
        private final String operator;
        /**
         * One operand for the comparison operators and one or more for IN; each is a String, null
         * or QueryParameter, as produced by value.
         */
        private final List<Object> values;

        Condition(String column, String operator, List<Object> values) {
            this.column = column;
            this.operator = operator;
            this.values = values;
        }

        public String getColumn() {
            return this.column;
        }

        public String getOperator() {
            return this.operator;
        }

        public List<Object> getValues() {
            return this.values;
        }
    }

    /**
     * IN is not listed because parseWhere handles it apart, with a parenthesised list. The
     * two-character operators reach parseWhere as single tokens because tokenize joins <=, >=, <>
     * and !=.
     */
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=");

    private final List<String> tokens = new ArrayList<String>();
    /**
     * Parallel to tokens: quoted.get(i) is true when tokens.get(i) came from [..] or "..", so that
     * token may only be used as a name.
     */
    private final List<Boolean> quoted = new ArrayList<Boolean>();
    /**
     * Index of the next unread token, advanced only by next and accept.
     */
    private int position;

    private Kind kind;
    private String table;
    private final List<String> columns = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();
    private final List<Condition> conditions = new ArrayList<Condition>();
    private final List<QueryParameter> parameters = new ArrayList<QueryParameter>();

    /**
     * Instances are built only through parse, so every context has been filled by parseStatement.
     */
    private StatementContext() {
    }

    /**
     * Parses one statement; anything outside the subset is a SQLException naming the token where
     * parsing stopped.
     */
    public static StatementContext parse(String sql) throws SQLException {
        if (null == sql) {
            throw new SQLSyntaxErrorException("The SQL statement is null.");
        }
        StatementContext context = new StatementContext();
        context.tokenize(sql);
        context.parseStatement();
        return context;
    }

    public Kind getKind() {
        return this.kind;
    }

    /**
     * The table or procedure name.
     */
    public String getTable() {
        return this.table;
    }

    /**
     * SELECT: the selected columns, empty for *. INSERT and UPDATE: the assigned columns. EXEC:
     * the input names.
     */
    public List<String> getColumns() {
        return this.columns;
    }

    /**
     * The values matching getColumns() for INSERT, UPDATE and EXEC.
     */
    public List<Object> getValues() {
        return this.values;
    }

    public List<Condition> getConditions() {
        return this.conditions;
    }

    public List<QueryParameter> getParameters() {
        return this.parameters;
    }

    /**
     * Gives the bound value of a parameter, or the value itself.
     */
    public static Object resolve(Object value) {
        return value instanceof QueryParameter ? ((QueryParameter) value).getValue() : value;
    }

    /**
     * Scans left to right in one pass. A string literal is stored with a leading ' marker and no
     * closing quote, so 'it''s' becomes the token 'it's. Later code recognises literals by that
     * prefix, together with a false quoted flag.
     */
    private void tokenize(String sql) throws SQLException {
        int i = 0;
        int length = sql.length();
        while (i < length) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= length) {
                        throw new SQLSyntaxErrorException("Unterminated string literal in: " + sql);
                    }
                    if (sql.charAt(i) == '\'') {
                        // A doubled quote inside a literal is an escaped quote: one ' is appended
                        // and both characters are skipped.
                        if (i + 1 < length && sql.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(sql.charAt(i++));
                }
                // The leading ' is the marker that value strips; the false flag keeps this apart
                // from a bracketed name whose text happens to begin with '.
                add("'" + sb, false);
            } else if (c == '[' || c == '"') {
                char close = c == '[' ? ']' : '"';
                // A quoted name ends at the first closing character, with no escape for it. For
                // example, [Order Id] becomes the token Order Id, flagged quoted so that its space
                // or a keyword inside is kept as part of the name.
                int end = sql.indexOf(close, i + 1);
                if (end < 0) {
                    throw new SQLSyntaxErrorException("Unterminated quoted name in: " + sql);
                }
                add(sql.substring(i + 1, end), true);
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '.'
                    || (c == '-' && i + 1 < length && Character.isDigit(sql.charAt(i + 1)))) {
                // Words start with a letter, digit, _, @ or ., or with - directly before a digit,
                // so -5 is one token. The continuation loop accepts no @, so @ can appear only
                // first; dots are kept inside, so 1.5 and a.b each stay one token.
                int start = i++;
                while (i < length && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '.')) {
                    i++;
                }
                add(sql.substring(start, i), false);
            } else if ((c == '<' || c == '>' || c == '!') && i + 1 < length && (sql.charAt(i + 1) == '=' || (c == '<' && sql.charAt(i + 1) == '>'))) {
                add(sql.substring(i, i + 2), false);
                i += 2;
            } else {
                // Every other character, such as ( ) , ; * ? and =, becomes a token of its own.
                add(String.valueOf(c), false);
                i++;
            }
        }
    }

    /**
     * Appending to both lists together keeps them the same length, so the one index position
     * addresses both.
     */
    private void add(String token, boolean isQuoted) {
        this.tokens.add(token);
        this.quoted.add(isQuoted);
    }

    /**
     * Dispatches on the first token, ignoring case, and fills kind, table, columns, values and
     * conditions. After the statement a single ; may follow, and any token left after that is a
     * syntax error, so a string holds exactly one statement.
     */
    private void parseStatement() throws SQLException {
        String first = next();
        if (is(first, "SELECT")) {
            this.kind = Kind.SELECT;
            if (accept("*")) {
                // SELECT * leaves columns empty, which is how getColumns reports all columns.
                this.columns.clear();
            } else {
                do {
                    this.columns.add(name());
                } while (accept(","));
            }
            expect("FROM");
            this.table = name();
            parseWhere();
        } else if (is(first, "INSERT")) {
            this.kind = Kind.INSERT;
            expect("INTO");
            this.table = name();
            expect("(");
            do {
                this.columns.add(name());
            } while (accept(","));
            expect(")");
            expect("VALUES");
            expect("(");
            int index = 0;
            do {
                // Each value is tagged with the column at the same index, so a ? there records its
                // target column. For example, INSERT INTO t (a, b) VALUES (?, ?) gives parameter 1
                // for a and 2 for b. Surplus values get null and are then rejected by the count
                // check.
                this.values.add(value(index < this.columns.size() ? this.columns.get(index) : null));
                index++;
            } while (accept(","));
            expect(")");
            // Checked only after the whole list is read, so both too few and too many values end
            // here.
            if (this.values.size() != this.columns.size()) {
                throw new SQLSyntaxErrorException("The number of values does not match the number of columns.");
            }
        } else if (is(first, "UPDATE")) {
            this.kind = Kind.UPDATE;
            this.table = name();
            expect("SET");
            do {
                String column = name();
                expect("=");
                this.columns.add(column);
                this.values.add(value(column));
            } while (accept(","));
            parseWhere();
        } else if (is(first, "DELETE")) {
            this.kind = Kind.DELETE;
            expect("FROM");
            this.table = name();
            parseWhere();
        } else if (is(first, "EXEC") || is(first, "EXECUTE")) {
            this.kind = Kind.EXEC;
            this.table = name();
            // EXEC with nothing after the name, or with only ;, records no inputs.
            if (this.position < this.tokens.size() && !";".equals(peek())) {
                do {
                    String input = name();
                    // The leading @ is dropped, so EXEC p @x = 1 and EXEC p x = 1 both record
                    // input x.
                    if (input.startsWith("@")) {
                        input = input.substring(1);
                    }
                    expect("=");
                    this.columns.add(input);
                    this.values.add(value(input));
                } while (accept(","));
            }
        } else {
            throw unexpected(first);
        }
        accept(";");
        if (this.position < this.tokens.size()) {
            throw unexpected(peek());
        }
    }

    /**
     * WHERE is optional. Conditions can be joined only by AND, so there is no OR and no grouping
     * with parentheses.
     */
    private void parseWhere() throws SQLException {
        if (!accept("WHERE")) {
            return;
        }
        do {
            String column = name();
            String operator = next();
            List<Object> operands = new ArrayList<Object>();
            if (is(operator, "IN")) {
                // IN is matched ignoring case and then stored upper case, so getOperator gives the
                // same text for in and IN.
                operator = "IN";
                expect("(");
                do {
                    operands.add(value(column));
                } while (accept(","));
                expect(")");
            } else if (OPERATORS.contains(operator) && !this.quoted.get(this.position - 1)) {
                operands.add(value(column));
            } else {
                throw unexpected(operator);
            }
            this.conditions.add(new Condition(column, operator, operands));
        } while (accept("AND"));
    }

    /**
     * Reads one literal: a '-prefixed string with its marker stripped, ? as a new parameter, NULL
     * as null, or a number kept as its text, e.g. -12.5 stays the String "-12.5". The flag is read
     * before next moves the cursor. At the end of the tokens it is false, and next then throws.
     */
    private Object value(String column) throws SQLException {
        boolean isQuoted = this.position < this.tokens.size() && this.quoted.get(this.position);
        String token = next();
        if (!isQuoted && token.startsWith("'")) {
            return token.substring(1);
        }
        if (!isQuoted && "?".equals(token)) {
            // Numbered size + 1, so parameters count from 1 across the whole statement; UPDATE t
            // SET a = ? WHERE b = ? gives a parameter 1 and b parameter 2.
            QueryParameter parameter = new QueryParameter(this.parameters.size() + 1);
            parameter.setColumn(column);
            this.parameters.add(parameter);
            return parameter;
        }
        if (!isQuoted && is(token, "NULL")) {
            return null;
        }
        // Only an optional minus, digits and an optional fraction pass; forms such as .5 or 1e3
        // are rejected.
        if (!isQuoted && token.matches("-?\\d+(\\.\\d+)?")) {
            return token;
        }
        throw unexpected(token);
    }

    /**
     * An unquoted name must be an identifier, optionally prefixed with @, so dbo.Users is rejected
     * unless quoted; a quoted name may hold any text.
     */
    private String name() throws SQLException {
        boolean isQuoted = this.position < this.tokens.size() && this.quoted.get(this.position);
        String token = next();
        if (!isQuoted && !token.matches("@?[A-Za-z_][A-Za-z0-9_]*")) {
            throw unexpected(token);
        }
        return token;
    }

    /**
     * Throws at the end of the tokens instead of an index error, which turns truncated statements
     * into syntax errors.
     */
    private String next() throws SQLException {
        if (this.position >= this.tokens.size()) {
            throw new SQLSyntaxErrorException("Unexpected end of the SQL statement.");
        }
        return this.tokens.get(this.position++);
    }

    /**
     * No bounds check: every caller tests position against tokens.size() first.
     */
    private String peek() {
        return this.tokens.get(this.position);
    }

    /**
     * Quoted tokens never match a keyword, so [FROM] can serve as a name; keywords are compared
     * ignoring case.
     */
    private boolean accept(String keyword) {
        if (this.position < this.tokens.size() && !this.quoted.get(this.position) && is(peek(), keyword)) {
            this.position++;
            return true;
        }
        return false;
    }

    /**
     * Separates running out of input from a wrong token, so the message either names the expected
     * keyword or shows the token found.
     */
    private void expect(String keyword) throws SQLException {
        if (this.position >= this.tokens.size()) {
            throw new SQLSyntaxErrorException("Unexpected end of the SQL statement; expected " + keyword + ".");
        }
        if (!accept(keyword)) {
            throw unexpected(peek());
        }
    }

    private static boolean is(String token, String keyword) {
        return token.equalsIgnoreCase(keyword);
    }

    private SQLException unexpected(String token) {
        // A string literal token gets its closing quote back for display, so the token 'abc is
        // shown as 'abc'.
        String shown = token.startsWith("'") ? token + "'" : token;
        return new SQLSyntaxErrorException("Syntax error near '" + shown + "'.");
    }

}
