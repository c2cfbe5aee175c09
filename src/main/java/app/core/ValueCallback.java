/*
 * Callback that receives a context object and a value and may throw IOException.
 */
package app.core;

import java.io.IOException;

public interface ValueCallback<T> {

    void accept(Object ctx, Object var) throws IOException;
}
