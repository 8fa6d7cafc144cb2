/*
 * Parses a where clause once into a tree of Node objects and evaluates that tree on each row under
 * SQL's three-valued logic, with null standing for unknown. tokenize splits the text into tokens:
 * string literals keep a leading single quote and quoted names a leading double quote, so later
 * steps can tell them apart from keywords. A recursive descent from parseOr down to parsePrimary
 * then consumes the tokens through the shared pos, each level binding tighter than the one above
 * it: OR, AND, NOT, predicates, + - ||, * /, unary minus, then values. Column names become row
 * indexes while parsing, so matches only reads the row array and keeps a row only when eval yields
 * TRUE.
 */
package com.esri.sde.sdk.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Part of the in-process replacement of an ArcSDE server (the ArcSDE client,
 * com.esri.sde.sdk.client): the where clause of an SeSqlConstruct, of an update or delete, or of
 * SeConnection.getVersionList, parsed once and evaluated on each stored row.
 * <p>
 * It takes the SQL a where clause is written in: OR, AND, NOT, parentheses, the comparisons =,
 * &lt;&gt;, !=, &lt;, &lt;=, &gt;, &gt;=, IS [NOT] NULL, [NOT] LIKE (with % and _, and ESCAPE),
 * [NOT] IN (list), [NOT] BETWEEN x AND y, the arithmetic +, -, *, / and the string concatenation
 * ||. Operands are column names (without case, optionally after a table name and a dot, or in
 * double quotes), 'string' literals (a doubled quote stands for one), numbers and NULL. A
 * comparison with NULL is unknown, and a row matches only where the clause is true. Strings
 * compare without case, as under a case-insensitive collation; a date compares with a string
 * written as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss, and a number with a string holding a number.
 */
class SeWhere {

	private static final int CONST = 0, COLUMN = 1, NEGATE = 2, ARITH = 3, CONCAT = 4, COMPARE = 5,
			IS_NULL = 6, LIKE = 7, IN = 8, BETWEEN = 9, AND = 10, OR = 11, NOT = 12;

	/** One node of the parsed clause. */
	private static class Node {
		int kind;
		String op;
		Object value;
		int column;
		boolean negated;
		Node[] args;

		Node(int kind, String op, Node[] args) {
			this.kind = kind;
			this.op = op;
			this.args = args;
		}
	}

	private Node root;
	private String text;

	// parser state
	private List<String> tokens = new ArrayList<String>();
	private int pos = 0;
	private String[] columnNames;

	/**
	 * Parses the clause against the given column names; a column the clause names must be one of
	 * them. A null or blank clause matches every row.
	 */
	SeWhere(String where, String[] columnNames) throws SeException {
		this.text = where;
		this.columnNames = columnNames;
		if (where == null || where.trim().equals("")) {
			return;
		}
		tokenize(where);
		root = parseOr();
		if (pos < tokens.size()) {
			throw error("unexpected '" + tokens.get(pos) + "'");
		}
	}

	/**
	 * True only where the clause is true for the row, whose values are in the order of the column
	 * names given when parsing.
	 */
	boolean matches(Object[] row) throws SeException {
		if (root == null) {
			return true;
		}
		return Boolean.TRUE.equals(condition(eval(root, row)));
	}

	// ---------------------------------------------------------------- tokens

	private void tokenize(String s) throws SeException {
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder sb = new StringBuilder("'");
				i++;
				while (true) {
					if (i >= s.length()) {
						throw error("unterminated string");
					}
					if (s.charAt(i) == '\'') {
						if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
							sb.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					sb.append(s.charAt(i++));
				}
				tokens.add(sb.toString());
			} else if (c == '"') {
				int end = s.indexOf('"', i + 1);
				if (end < 0) {
					throw error("unterminated quoted name");
				}
				tokens.add("\"" + s.substring(i + 1, end));
				i = end + 1;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
				int start = i;
				while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
					i++;
				}
				if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
					int j = i + 1;
					if (j < s.length() && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
						j++;
					}
					if (j < s.length() && Character.isDigit(s.charAt(j))) {
						i = j;
						while (i < s.length() && Character.isDigit(s.charAt(i))) {
							i++;
						}
					}
				}
				tokens.add(s.substring(start, i));
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_$#.".indexOf(s.charAt(i)) >= 0)) {
					i++;
				}
				tokens.add(s.substring(start, i));
			} else {
				String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("||")) {
					tokens.add(two);
					i += 2;
				} else if ("=<>()+-*/,".indexOf(c) >= 0) {
					tokens.add(String.valueOf(c));
					i++;
				} else {
					throw error("unexpected character '" + c + "'");
				}
			}
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean isKeyword(String token, String keyword) {
		return token != null && token.equalsIgnoreCase(keyword);
	}

	/** Takes the next token when it is the given keyword or symbol. */
	private boolean accept(String keyword) {
		if (isKeyword(peek(), keyword)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String keyword) throws SeException {
		if (!accept(keyword)) {
			throw error("'" + keyword + "' expected" + (peek() == null ? " at the end" : " before '" + peek() + "'"));
		}
	}

	// ---------------------------------------------------------------- parser

	private Node parseOr() throws SeException {
		Node left = parseAnd();
		while (accept("OR")) {
			left = new Node(OR, null, new Node[] { left, parseAnd() });
		}
		return left;
	}

	private Node parseAnd() throws SeException {
		Node left = parseNot();
		while (accept("AND")) {
			left = new Node(AND, null, new Node[] { left, parseNot() });
		}
		return left;
	}

	private Node parseNot() throws SeException {
		if (accept("NOT")) {
			return new Node(NOT, null, new Node[] { parseNot() });
		}
		return parsePredicate();
	}

	private Node parsePredicate() throws SeException {
		Node left = parseAdditive();
		String t = peek();
		if (t == null) {
			return left;
		}
		if (t.equals("=") || t.equals("<>") || t.equals("!=") || t.equals("<") || t.equals("<=") || t.equals(">") || t.equals(">=")) {
			pos++;
			return new Node(COMPARE, t.equals("!=") ? "<>" : t, new Node[] { left, parseAdditive() });
		}
		if (accept("IS")) {
			Node n = new Node(IS_NULL, null, new Node[] { left });
			n.negated = accept("NOT");
			expect("NULL");
			return n;
		}
		boolean negated = accept("NOT");
		Node n;
		if (accept("LIKE")) {
			Node pattern = parseAdditive();
			Node escape = accept("ESCAPE") ? parseAdditive() : null;
			n = new Node(LIKE, null, escape == null ? new Node[] { left, pattern } : new Node[] { left, pattern, escape });
		} else if (accept("IN")) {
			expect("(");
			List<Node> list = new ArrayList<Node>();
			list.add(left);
			do {
				list.add(parseAdditive());
			} while (accept(","));
			expect(")");
			n = new Node(IN, null, list.toArray(new Node[list.size()]));
		} else if (accept("BETWEEN")) {
			Node low = parseAdditive();
			expect("AND");
			n = new Node(BETWEEN, null, new Node[] { left, low, parseAdditive() });
		} else if (negated) {
			throw error("LIKE, IN or BETWEEN expected after NOT");
		} else {
			return left;
		}
		n.negated = negated;
		return n;
	}

	private Node parseAdditive() throws SeException {
		Node left = parseMultiplicative();
		while (true) {
			String t = peek();
			if ("+".equals(t) || "-".equals(t)) {
				pos++;
				left = new Node(ARITH, t, new Node[] { left, parseMultiplicative() });
			} else if ("||".equals(t)) {
				pos++;
				left = new Node(CONCAT, t, new Node[] { left, parseMultiplicative() });
			} else {
				return left;
			}
		}
	}

	private Node parseMultiplicative() throws SeException {
		Node left = parseUnary();
		while ("*".equals(peek()) || "/".equals(peek())) {
			String op = tokens.get(pos++);
			left = new Node(ARITH, op, new Node[] { left, parseUnary() });
		}
		return left;
	}

	private Node parseUnary() throws SeException {
		if (accept("-")) {
			return new Node(NEGATE, null, new Node[] { parseUnary() });
		}
		accept("+");
		return parsePrimary();
	}

	private Node parsePrimary() throws SeException {
		String t = peek();
		if (t == null) {
			throw error("value expected at the end");
		}
		pos++;
		if (t.equals("(")) {
			Node n = parseOr();
			expect(")");
			return n;
		}
		if (t.startsWith("'")) {
			return constant(t.substring(1));
		}
		if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
			try {
				return constant(Double.valueOf(t));
			} catch (NumberFormatException e) {
				throw error("bad number '" + t + "'");
			}
		}
		if (t.equalsIgnoreCase("NULL")) {
			return constant(null);
		}
		String name = t.startsWith("\"") ? t.substring(1) : t;
		if (!t.startsWith("\"") && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_')) {
			if (isKeyword(t, "AND") || isKeyword(t, "OR") || isKeyword(t, "NOT") || isKeyword(t, "IS") || isKeyword(t, "LIKE")
					|| isKeyword(t, "IN") || isKeyword(t, "BETWEEN")) {
				throw error("value expected before '" + t + "'");
			}
		} else if (!t.startsWith("\"")) {
			throw error("value expected before '" + t + "'");
		}
		Node n = new Node(COLUMN, null, null);
		n.column = columnIndex(name);
		return n;
	}

	private Node constant(Object value) {
		Node n = new Node(CONST, null, null);
		n.value = value;
		return n;
	}

	/** The column of the name, tried whole and then after the last dot (a table prefix). */
	private int columnIndex(String name) throws SeException {
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < columnNames.length; i++) {
				if (columnNames[i].equalsIgnoreCase(name)) {
					return i;
				}
			}
			if (name.indexOf('.') < 0) {
				break;
			}
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		throw new SeException(SeError.NO_COLUMN, "Unknown column '" + name + "'", "The where clause '" + text + "' names a column the table does not have");
	}

	// ---------------------------------------------------------------- evaluation

	private Object eval(Node n, Object[] row) throws SeException {
		switch (n.kind) {
		case CONST:
			return n.value;
		case COLUMN:
			return normalize(row[n.column]);
		case NEGATE: {
			Object v = eval(n.args[0], row);
			return v == null ? null : Double.valueOf(-number(v));
		}
		case ARITH: {
			Object a = eval(n.args[0], row);
			Object b = eval(n.args[1], row);
			if (a == null || b == null) {
				return null;
			}
			double x = number(a);
			double y = number(b);
			if (n.op.equals("+")) {
				return Double.valueOf(x + y);
			} else if (n.op.equals("-")) {
				return Double.valueOf(x - y);
			} else if (n.op.equals("*")) {
				return Double.valueOf(x * y);
			}
			if (y == 0) {
				throw error("division by zero");
			}
			return Double.valueOf(x / y);
		}
		case CONCAT: {
			Object a = eval(n.args[0], row);
			Object b = eval(n.args[1], row);
			return a == null || b == null ? null : text(a) + text(b);
		}
		case COMPARE: {
			Integer c = compare(eval(n.args[0], row), eval(n.args[1], row));
			if (c == null) {
				return null;
			}
			int r = c.intValue();
			String op = n.op;
			boolean result = op.equals("=") ? r == 0 : op.equals("<>") ? r != 0 : op.equals("<") ? r < 0 : op.equals("<=") ? r <= 0 : op.equals(">") ? r > 0 : r >= 0;
			return Boolean.valueOf(result);
		}
		case IS_NULL:
			return Boolean.valueOf((eval(n.args[0], row) == null) != n.negated);
		case LIKE: {
			Object v = eval(n.args[0], row);
			Object p = eval(n.args[1], row);
			Object e = n.args.length > 2 ? eval(n.args[2], row) : null;
			if (v == null || p == null || (n.args.length > 2 && e == null)) {
				return null;
			}
			boolean found = likePattern(text(p), e == null ? null : text(e)).matcher(text(v)).matches();
			return Boolean.valueOf(found != n.negated);
		}
		case IN: {
			Object v = eval(n.args[0], row);
			if (v == null) {
				return null;
			}
			Boolean result = Boolean.FALSE;
			for (int i = 1; i < n.args.length; i++) {
				Integer c = compare(v, eval(n.args[i], row));
				if (c == null) {
					result = null;
				} else if (c.intValue() == 0) {
					result = Boolean.TRUE;
					break;
				}
			}
			return result == null ? null : Boolean.valueOf(result.booleanValue() != n.negated);
		}
		case BETWEEN: {
			Object v = eval(n.args[0], row);
			Integer low = compare(v, eval(n.args[1], row));
			Integer high = compare(v, eval(n.args[2], row));
			Boolean result = and(low == null ? null : Boolean.valueOf(low.intValue() >= 0), high == null ? null : Boolean.valueOf(high.intValue() <= 0));
			return result == null ? null : Boolean.valueOf(result.booleanValue() != n.negated);
		}
		case AND: {
			Boolean a = condition(eval(n.args[0], row));
			if (Boolean.FALSE.equals(a)) {
				return a;
			}
			return and(a, condition(eval(n.args[1], row)));
		}
		case OR: {
			Boolean a = condition(eval(n.args[0], row));
			if (Boolean.TRUE.equals(a)) {
				return a;
			}
			Boolean b = condition(eval(n.args[1], row));
			if (Boolean.TRUE.equals(b)) {
				return b;
			}
			return a == null || b == null ? null : Boolean.FALSE;
		}
		default: { // NOT
			Boolean a = condition(eval(n.args[0], row));
			return a == null ? null : Boolean.valueOf(!a.booleanValue());
		}
		}
	}

	/** Three-valued AND: false wins, then unknown. */
	private static Boolean and(Boolean a, Boolean b) {
		if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) {
			return Boolean.FALSE;
		}
		return a == null || b == null ? null : Boolean.TRUE;
	}

	private Boolean condition(Object v) throws SeException {
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		throw error("'" + v + "' is a value, not a condition");
	}

	/** Numbers become Double, dates Date; a shape can't take part. */
	private Object normalize(Object v) throws SeException {
		if (v instanceof Number) {
			return Double.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Calendar) {
			return ((Calendar) v).getTime();
		}
		if (v instanceof SeShape || v instanceof byte[]) {
			throw error("a shape or blob column can't be compared");
		}
		return v;
	}

	private double number(Object v) throws SeException {
		if (v instanceof Double) {
			return ((Double) v).doubleValue();
		}
		if (v instanceof String) {
			try {
				return Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				// falls through to the error below
			}
		}
		throw error("'" + v + "' is not a number");
	}

	private static String text(Object v) {
		if (v instanceof Double) {
			double d = ((Double) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return String.valueOf(v);
	}

	/** The order of two values, or null when either is null (unknown). */
	private Integer compare(Object a, Object b) throws SeException {
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			throw error("a condition can't be compared");
		}
		if (a instanceof Date || b instanceof Date) {
			long x = date(a).getTime();
			long y = date(b).getTime();
			return Integer.valueOf(x < y ? -1 : x == y ? 0 : 1);
		}
		if (a instanceof Double || b instanceof Double) {
			return Integer.valueOf(Double.compare(number(a), number(b)));
		}
		return Integer.valueOf(Integer.signum(((String) a).compareToIgnoreCase((String) b)));
	}

	private Date date(Object v) throws SeException {
		if (v instanceof Date) {
			return (Date) v;
		}
		String s = String.valueOf(v).trim();
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (int i = 0; i < formats.length; i++) {
			SimpleDateFormat f = new SimpleDateFormat(formats[i]);
			f.setLenient(false);
			try {
				return f.parse(s);
			} catch (ParseException e) {
				// try the next format
			}
		}
		throw error("'" + s + "' is not a date");
	}

	/** The regular expression of a LIKE pattern, without case. */
	private Pattern likePattern(String pattern, String escape) throws SeException {
		if (escape != null && escape.length() != 1) {
			throw error("the ESCAPE of LIKE must be one character");
		}
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (escape != null && c == escape.charAt(0) && i + 1 < pattern.length()) {
				re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	private SeException error(String problem) {
		return new SeException(SeError.BAD_WHERE, "Invalid where clause: " + problem, "Where clause: " + text);
	}
}
