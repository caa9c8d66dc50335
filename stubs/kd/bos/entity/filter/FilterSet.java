/* Stand-in for the kd.bos platform: a plain in-memory replacement, not the real host. */
package kd.bos.entity.filter;

import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;

/** A rule's condition: a structured filter or an expression. */
public class FilterSet {
    private FilterCondition filterCondition;
    private String expression;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** Joins the rows into one condition, e.g. amount > 100 &amp;&amp; org.number == 'A'. */
    public String buildFullFormula(MainEntityType entityType) {
        return filterCondition.getRows().stream()
            .map(r -> r[0] + " " + r[1] + " " + (r[2] instanceof String ? "'" + r[2] + "'" : r[2]))
            .collect(Collectors.joining(" && "));
    }
}
