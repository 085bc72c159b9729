/*
 * Evaluates scripted index expressions with a recursive-descent parser whose levels run
 * comparison, sum, term, unary, primary, each calling the next for its operands. Identifiers are
 * resolved through a lookup function that the caller supplies. The two evaluateScriptedIndex
 * methods build that lookup from row or article-line values. build then turns the evaluated value
 * into a scripted IndexInfo. variablesOf reuses the same parse with a recording lookup.
 */
package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.business.document.builder.DocIndexScriptExtractor;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Computes scripted indexes from the other indexes. A script is an expression over index ids:
 * numbers, 'text', ( ), + (sum, or concatenation when a side is not a number), - * /, comparisons = != < > <= >=
 * (numbers equal within 0.01). An index id stands for the text of its value; the result is null when one
 * of them has no value.
 */
public class ScriptService {

    /**
     * No sign, exponent or bare leading dot: a leading minus goes through unary, and ".5" matches
     * nothing and makes the whole script fail.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * The tolerance is inclusive: 10.01 compared with 10 differs by exactly 0.01, so the two count
     * as equal.
     */
    private static final BigDecimal TOLERANCE = new BigDecimal("0.01");

    /**
     * The value of a script in that row of a group, or at the root of the template (row 0): an index id reads that
     * row's value, else the value outside rows.
     */
    public IndexInfo evaluateScriptedIndex(final DocIndexScriptExtractor pExtractor, final List<AIndexInfo> pInfos, final int pRow) {
        // Only plain IndexInfo entries take part here; article lines and other AIndexInfo kinds
        // are dropped.
        final List<IndexInfo> infos = ListOperationUtils.filterAndCastList(pInfos.stream(), IndexInfo.class).collect(Collectors.toList());
        // The row is used as the idUnit of the result, and its page is 0.
        return build(pExtractor, id -> rowText(infos, id, pRow), pRow, 0);
    }

    /**
     * The value of a script in an article line: an index id reads the line's value, else the document's one.
     */
    public IndexInfo evaluateScriptedIndex(final DocIndexScriptExtractor pExtractor, final List<AIndexInfo> pInfos, final int pIdUnit,
            final String pArticleLineId) {
        // The first article line with that unit and id is used; when none matches, cells stays
        // empty and every id falls back to the document values.
        final ArticleLineInfo line = ListOperationUtils.filterAndCastList(pInfos.stream(), ArticleLineInfo.class)
                .filter(l -> l.getIdUnit() == pIdUnit && l.getId().equals(pArticleLineId)).findFirst().orElse(null);
        final List<IndexInfo> cells = line != null ? line.getIndexInfos() : Collections.emptyList();
        final List<IndexInfo> infos = ListOperationUtils.filterAndCastList(pInfos.stream(), IndexInfo.class).collect(Collectors.toList());
        return build(pExtractor, id -> {
            final String text = IndexInfo.textOf(cells, id);
            // The fallback reads row 1 first and then values with idUnit 0 or below, so a row-1
            // value wins over a root value.
            return text != null ? text : rowText(infos, id, 1);
        }, pIdUnit, line != null ? line.getNumPage() : 0);
    }

    /**
     * A null result yields no index at all; otherwise the result is formatted for the extractor's
     * type and wrapped as a SCRIPTED value.
     */
    private static IndexInfo build(final DocIndexScriptExtractor pExtractor, final Function<String, String> pVariables, final int pIdUnit,
            final int pNumPage) {
        final Object result = evaluate(pExtractor.getScript(), pVariables);
        if (result == null) {
            return null;
        }
        final IndexInfo info = new IndexInfo(pExtractor.getId(), pNumPage, IndexInfoSource.SCRIPTED, pExtractor.getType(),
                new DetectionUnitSource(format(pExtractor.getType(), result)), null);
        info.setIdUnit(pIdUnit);
        return info;
    }

    private static String rowText(final List<IndexInfo> pInfos, final String pId, final int pRow) {
        // The value in the requested row wins; otherwise any value with idUnit 0 or below is read,
        // including negative units.
        final String inRow = IndexInfo.textOf(pInfos.stream().filter(i -> i.getIdUnit() == pRow).collect(Collectors.toList()), pId);
        return inRow != null ? inRow : IndexInfo.textOf(pInfos.stream().filter(i -> i.getIdUnit() <= 0).collect(Collectors.toList()), pId);
    }

    /**
     * The value of the expression: a BigDecimal, a String or a Boolean; null when an index it reads has no value
     * or when it can't be read.
     */
    public static Object evaluate(final String pExpression, final Function<String, String> pVariables) {
        // A null or blank script is treated like an unreadable one.
        if (pExpression == null || pExpression.trim().isEmpty()) {
            return null;
        }
        try {
            final Parser parser = new Parser(pExpression, pVariables);
            final Object result = parser.comparison();
            parser.skipSpaces();
            // Leftover text voids the whole result: for "1 2" the parse stops after "1" with pos
            // at 2, short of length 3, so the result is null.
            return parser.pos == pExpression.length() ? result : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The index ids the expression reads.
     */
    public static Set<String> variablesOf(final String pExpression) {
        final Set<String> ids = new HashSet<>();
        // Returning null makes every identifier evaluate to null. Null propagates through the
        // operators instead of throwing, so parsing continues and each id is recorded. Ids read
        // before a parse error are still kept.
        evaluate(pExpression, id -> {
            ids.add(id);
            return null;
        });
        return ids;
    }

    /**
     * The result as the text of an index of that type: a number result of an AMOUNT is rounded to two decimals as a number,
     * not read back from its text (where "2.468" would group thousands).
     */
    public static String format(final DocIndexType pType, final Object pResult) {
        // For example, 1.234 + 1.234 gives 2.468, which becomes "2.47". Other types go through
        // toText and then the type's own format.
        return pType == DocIndexType.AMOUNT && pResult instanceof BigDecimal
                ? ((BigDecimal) pResult).setScale(2, RoundingMode.HALF_UP).toPlainString() : pType.format(toText(pResult));
    }

    private static String toText(final Object pValue) {
        if (pValue instanceof BigDecimal) {
            // stripTrailingZeros turns 2.50 into 2.5, but 100 into 1E+2; toPlainString brings that
            // back to "100".
            return ((BigDecimal) pValue).stripTrailingZeros().toPlainString();
        }
        // Booleans become "true" or "false", and strings stay as they are.
        return String.valueOf(pValue);
    }

    private static BigDecimal toNumber(final Object pValue) {
        // Booleans and null are never numbers; strings are converted by DocIndexType.toNumber.
        return pValue instanceof BigDecimal ? (BigDecimal) pValue : pValue instanceof String ? DocIndexType.toNumber((String) pValue) : null;
    }

    /**
     * pos is the one cursor shared by all levels; each method consumes its construct and leaves
     * pos just after it.
     */
    private static final class Parser {
        private final String text;
        private final Function<String, String> variables;
        private int pos;

        private Parser(final String pText, final Function<String, String> pVariables) {
            this.text = pText;
            this.variables = pVariables;
        }

        private Object comparison() {
            final Object left = sum();
            // The two-character operators are tried first so "<=" is not read as "<" followed by a
            // stray "=". Only one comparison is parsed, so in "a = b = c" the "= c" is left over
            // and the script evaluates to null.
            for (final String operator : new String[] {"==", "!=", "<=", ">=", "=", "<", ">"}) {
                if (eat(operator)) {
                    return compare(left, operator, sum());
                }
            }
            return left;
        }

        private Object sum() {
            Object left = term();
            while (true) {
                if (eat("+")) {
                    final Object right = term();
                    final BigDecimal a = toNumber(left);
                    final BigDecimal b = toNumber(right);
                    // A null side gives null; two numbers are added; otherwise both sides are
                    // joined as text, so 'A' + 1 gives "A1".
                    left = left == null || right == null ? null : a != null && b != null ? a.add(b) : toText(left) + toText(right);
                } else if (eat("-")) {
                    // Subtraction is numeric only; a text side gives null.
                    left = arithmetic(left, '-', term());
                } else {
                    return left;
                }
            }
        }

        /**
         * Because term is below sum, "1 + 2 * 3" gives 7.
         */
        private Object term() {
            Object left = unary();
            while (true) {
                if (eat("*")) {
                    left = arithmetic(left, '*', unary());
                } else if (eat("/")) {
                    left = arithmetic(left, '/', unary());
                } else {
                    return left;
                }
            }
        }

        private Object unary() {
            // Unary minus recurses, so "--2" gives 2; a non-number gives null.
            if (eat("-")) {
                final BigDecimal value = toNumber(unary());
                return value == null ? null : value.negate();
            }
            return primary();
        }

        private Object primary() {
            skipSpaces();
            // Parentheses restart at the comparison level, so a comparison can be nested inside an
            // expression.
            if (eat("(")) {
                final Object value = comparison();
                if (!eat(")")) {
                    throw new IllegalArgumentException("Missing ) in " + text);
                }
                return value;
            }
            // At the end of the text the space fails the quote and both patterns, which leads to
            // the exception below.
            final char quote = pos < text.length() ? text.charAt(pos) : ' ';
            if (quote == '\'' || quote == '"') {
                // There is no escaping: the literal ends at the next matching quote. With no
                // closing quote, end is -1 and substring throws.
                final int end = text.indexOf(quote, pos + 1);
                final String literal = text.substring(pos + 1, end);
                pos = end + 1;
                return literal;
            }
            Matcher matcher = NUMBER.matcher(text).region(pos, text.length());
            if (matcher.lookingAt()) {
                pos = matcher.end();
                return new BigDecimal(matcher.group());
            }
            matcher = IDENTIFIER.matcher(text).region(pos, text.length());
            if (matcher.lookingAt()) {
                pos = matcher.end();
                final String value = variables.apply(matcher.group());
                // An empty value counts as missing, so the whole expression turns null.
                return value == null || value.isEmpty() ? null : value;
            }
            throw new IllegalArgumentException("Unexpected character at " + pos + " in " + text);
        }

        private static Object arithmetic(final Object pLeft, final char pOperator, final Object pRight) {
            final BigDecimal a = toNumber(pLeft);
            final BigDecimal b = toNumber(pRight);
            if (a == null || b == null) {
                return null;
            }
            // DECIMAL64 keeps 16 digits, so 1 / 3 gives 0.3333333333333333; dividing by zero
            // throws, and evaluate returns null.
            return pOperator == '-' ? a.subtract(b) : pOperator == '*' ? a.multiply(b) : a.divide(b, MathContext.DECIMAL64);
        }

        private static Boolean compare(final Object pLeft, final String pOperator, final Object pRight) {
            if (pLeft == null || pRight == null) {
                return null;
            }
            final BigDecimal a = toNumber(pLeft);
            final BigDecimal b = toNumber(pRight);
            final int comparison;
            if (a != null && b != null) {
                // Outside the tolerance, compareTo ignores scale, so 2.0 and 2 also compare as
                // equal.
                comparison = a.subtract(b).abs().compareTo(TOLERANCE) <= 0 ? 0 : a.compareTo(b);
            } else {
                // When either side is not a number, both are compared as text ignoring case, so
                // 'abc' = 'ABC' is true.
                comparison = toText(pLeft).compareToIgnoreCase(toText(pRight));
            }
            switch (pOperator) {
                case "!=":
                    return comparison != 0;
                case "<":
                    return comparison < 0;
                case ">":
                    return comparison > 0;
                case "<=":
                    return comparison <= 0;
                case ">=":
                    return comparison >= 0;
                // This covers both "=" and "==".
                default:
                    return comparison == 0;
            }
        }

        /**
         * Spaces before the token are skipped even when it does not match; the token itself is
         * consumed only on a match.
         */
        private boolean eat(final String pToken) {
            skipSpaces();
            if (text.startsWith(pToken, pos)) {
                pos += pToken.length();
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
