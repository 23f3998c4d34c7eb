// Stand-in for Flutter's MethodCall: a method name and its decoded arguments.
package io.flutter.plugin.common;

import androidx.annotation.Nullable;
import java.util.Map;

public final class MethodCall {
    public final String method;
    @Nullable
    public final Object arguments;

    public MethodCall(String method, @Nullable Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value under key when the arguments are a map; null otherwise. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        return null;
    }
}
