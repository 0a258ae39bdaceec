package app.callback;

/**
 * Has a single abstract method taking an int index, usable as a lambda.
 */
public interface IndexCallback {
    /**
     * 回调方法
     *
     * @param index 索引
     */
    void select(int index);
}
