/*
 * Shows Flutter content through FlutterActivity unchanged, with no overrides of its own.
 */
package com.jalsatro.provisioning.app

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
}
