package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine, as the Flutter tool generates it.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {}

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.jalsatro.vleprovisioning.VleProvisioningPlugin());
        flutterEngine.getPlugins().add(new com.jalsatro.flutter_orchestration.FlutterOrchestrationPlugin());
    }
}
