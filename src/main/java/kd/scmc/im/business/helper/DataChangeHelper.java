/*
 * Holds a flag per thread; each thread sees only its own value, which is null until set.
 */
package kd.scmc.im.business.helper;

/**
 * 值改变开关：为 FALSE 时，插件的值改变事件不做处理
 */
public class DataChangeHelper {
    public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();
}
