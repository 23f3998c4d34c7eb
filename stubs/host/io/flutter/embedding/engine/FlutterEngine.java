// Stand-in for Flutter's engine: an application context, a BinaryMessenger and the attached plugins.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final Plugins registry = new Plugins();

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), new BinaryMessenger());
    }

    public BinaryMessenger getDartExecutor() {
        return binding.getBinaryMessenger();
    }

    public Plugins getPlugins() {
        return registry;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }

    /** The engine's plugin registry: adding a plugin attaches it to the engine. */
    public class Plugins {
        /**
         * Adding a plugin of a class that is already added attaches it again here, whereas
         * Flutter's registry logs a warning and skips it.
         */
        public void add(FlutterPlugin plugin) {
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
        }

        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            for (FlutterPlugin plugin : plugins) {
                if (pluginClass.isInstance(plugin)) return true;
            }
            return false;
        }
    }
}
