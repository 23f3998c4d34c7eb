/*
 * Lists three image orientations and looks one up by name, ignoring case.
 */
package com.jalsatro.orchestration_android_lib.model.enums

import java.util.Locale

enum class OrientationType(val orientationName: String) {
  PORTRAIT("PORTRAIT"), LANDSCAPE("LANDSCAPE"), SQUARE("SQUARE");

  fun findByName(orientationName: String):OrientationType?{
    // Uppercasing with Locale.ROOT lets "square" match SQUARE; any unknown name gives null.
    return  when(orientationName.uppercase(Locale.ROOT)){
      LANDSCAPE.toString()->LANDSCAPE
      PORTRAIT.toString()->PORTRAIT
      SQUARE.toString()->SQUARE
      else -> null
    }
  }
}
