package com.jalsatro.orchestration_android_lib.model.enums

import com.jalsatro.orchestration_android_lib.R

/**
 * Predefined images, each with its orchestration name, raw resource and file name.
 */
enum class FruitImage(val orchestrationName: String, val rawResourceId: Int, val fileName: String) {
  PARTY("party",R.raw.party,"party.xml"), THE_TEAM("theTeam",R.raw.team,"team.xml"), MEETING("meeting",R.raw.meeting,"meeting.xml"), FIGHTING("fighting",R.raw.fighting,"fighting.xml"), LONELY("lonely",R.raw.lonely,"lonely.xml"),LOVE("love",R.raw.love,"love.xml"), SINGERS("singers",R.raw.singer,"singer.xml"),WEDDING("wedding",R.raw.wedding,"wedding.xml")
}

/**
 * Exhaustive when, so a new constant fails to compile until it gets a name here. The name becomes
 * the file stem in generateImageUrl.
 */
val FruitImage.imageName get(): String {
  return when (this) {
    FruitImage.PARTY -> "5_t"
    FruitImage.THE_TEAM -> "1_8_t"
    FruitImage.MEETING -> "1_4_t"
    FruitImage.FIGHTING -> "1_1_t"
    FruitImage.LONELY -> "1_2_t"
    FruitImage.LOVE -> "2_t"
    FruitImage.SINGERS -> "1_3_t"
    FruitImage.WEDDING -> "2_3_t"
  }
}

/**
 *  Provides methods to generate url from fruit image name and orientation
 * @receiver FruitImage
 * @param orientationType OrientationType
 * @return url String
 */
fun FruitImage.generateImageUrl(orientationType: OrientationType): String {
  // The segment is width x height, so LANDSCAPE for PARTY gives a URL ending in
  // /1920x1080/5_t.jpg.
  val orientationPath = when (orientationType) {
    OrientationType.PORTRAIT -> "1080x1920"
    OrientationType.LANDSCAPE -> "1920x1080"
    OrientationType.SQUARE -> "1080x1080"
  }
  //TODO: Don't ever hard code URLs
  return "https://images.example/$orientationPath/$imageName.jpg"
}
