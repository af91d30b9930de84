// Stand-in for the platform's filter comparison operators.
package kd.bos.orm.query;

/**
 * Holds fewer operators than the platform's QCP, which also defines ones such as not_equals and
 * like.
 */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_equals = ">=";
    public static final String large_than = ">";
    public static final String less_equals = "<=";
    public static final String less_than = "<";
}
