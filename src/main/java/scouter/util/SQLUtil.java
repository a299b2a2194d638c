package scouter.util;

/**
 * SQL text helpers for the slow query log.
 */
public class SQLUtil {

	/**
	 * The SQL with each literal value (a quoted string or a number) made "?" and each run of white
	 * space made one space, so statements that differ only in their values read the same. Names in
	 * backquotes and digits inside names (t2, col1) stay.
	 */
	public static String normalize(String sql) {
		StringBuilder sb = new StringBuilder();
		int len = sql.length();
		int i = 0;
		while (i < len) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				// a string ends at its quote that is neither doubled nor after a backslash
				i++;
				while (i < len) {
					char d = sql.charAt(i++);
					if (d == '\\') {
						i++;
					} else if (d == c) {
						if (i < len && sql.charAt(i) == c) {
							i++;
						} else {
							break;
						}
					}
				}
				sb.append('?');
			} else if (c == '`') {
				int end = sql.indexOf('`', i + 1);
				end = end < 0 ? len : end + 1;
				sb.append(sql, i, end);
				i = end;
			} else if (Character.isDigit(c) && !isNamePart(sb)) {
				// digits, a point, an exponent or hex digits: 12, 2.5, 1e3, 0x1F
				while (i < len && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
					i++;
				}
				sb.append('?');
			} else if (Character.isWhitespace(c)) {
				while (i < len && Character.isWhitespace(sql.charAt(i))) {
					i++;
				}
				sb.append(' ');
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString().trim();
	}

	private static boolean isNamePart(StringBuilder sb) {
		if (sb.length() == 0) {
			return false;
		}
		char p = sb.charAt(sb.length() - 1);
		return Character.isLetterOrDigit(p) || p == '_' || p == '$';
	}
}
