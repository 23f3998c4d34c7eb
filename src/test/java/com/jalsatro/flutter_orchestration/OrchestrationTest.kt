/*
 * Tests the orchestration plugin through its channel and its pipeline helpers directly. identify
 * sends identify_canvases with an image path and a JSON list of pending canvases that pending
 * builds. photo draws a wall of canvases into a temporary PNG. The channel tests cover the found
 * canvases, debug images, error codes and the refusal of a second identification while one runs.
 * pipelineRules loads OpenCV itself and checks weight filtering, intersection, row alignment,
 * bitmap bounds and the mapping of pending canvases to CanvasInfo.
 */
package com.jalsatro.flutter_orchestration

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.jalsatro.flutter_orchestration.model.PendingCanvas
import com.jalsatro.orchestration_android_lib.CanvasRectHelper
import com.jalsatro.orchestration_android_lib.FileManager
import com.jalsatro.orchestration_android_lib.OpenCvDebugWriter
import com.jalsatro.orchestration_android_lib.util.schedulers.SchedulerProvider
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultImgcodecsWrapper
import com.jalsatro.orchestration_android_lib.util.wrappers.DefaultImgprocWrapper
import com.jalsatro.orchestration_android_lib.model.CanvasInfo
import com.jalsatro.orchestration_android_lib.model.CanvasModel
import com.jalsatro.orchestration_android_lib.model.OrchestratedCanvas
import com.jalsatro.orchestration_android_lib.model.enums.FruitImage
import com.jalsatro.orchestration_android_lib.util.CanvasDimensionUtil
import com.jalsatro.orchestration_android_lib.util.createBitmapForByteArray
import com.jalsatro.provisioning.app.MainActivity
import com.jalsatro.provisioning.example.DartSide
import com.jalsatro.provisioning.example.Reply
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfRect
import org.opencv.core.Rect
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OrchestrationTest {
    /**
     * Lazy, so a test that never calls the channel never starts an activity; JUnit makes a new
     * instance for each test, so each test gets its own engine.
     */
    private val dart by lazy { DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor) }
    /**
     * A getter, so the File is built anew on each use; it is the same folder that the example
     * lists after its run.
     */
    private val debugFolder get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "orchestration_debug_images")

    /**
     * Either argument may be null, which is how the error test gets a load error for a missing
     * image.
     */
    private fun identify(photo: String?, pending: String?) = dart.call("flutter_orchestration", "identify_canvases",
        mapOf("orchestration_image_file" to photo, "pending_canvases" to pending))

    // model is "V2" or "V3", with " landscape" for a canvas hung on its side.
    private fun pending(vararg canvases: Triple<String, Int, String>) = JSONArray(canvases.map { (label, id, model) ->
        val (w, h) = if (model.startsWith("V3")) 392.9 to 698.4 else 230.04 to 408.96
        // Landscape swaps the sides: "V2 landscape" gives a width of 408.96 and a height of
        // 230.04, and only "V2" is sent as the model.
        val landscape = model.endsWith("landscape")
        mapOf("label" to label, "device_id" to id, "physical_width" to if (landscape) h else w,
            "physical_height" to if (landscape) w else h, "model" to model.substringBefore(' '))
    }).toString()

    // A wall photo as the README describes it: each canvas a dark bezel around a light screen that shows
    // its image's figure, 0.76 of the shorter side, on a 24x24 grid: dark from 4 to 20, shaded 8x8 corners.
    private fun photo(vararg canvases: Pair<String, android.graphics.Rect>): String {
        // Each string gives the corners in the order drawn below (top-left, top-right,
        // bottom-left, bottom-right): '1' is a light corner (250), '0' a dark one (90). A label
        // missing from the map throws in getValue.
        val corners = mapOf("party" to "1000", "love" to "1110", "wedding" to "0110")
        val bitmap = Bitmap.createBitmap(1100, 700, Bitmap.Config.ARGB_8888)
        // The wall is mid grey (200), so that the dark bezels stand out from it.
        val canvas = Canvas(bitmap).apply { drawColor(Color.rgb(200, 200, 200)) }
        fun fill(l: Float, t: Float, r: Float, b: Float, grey: Int) =
            canvas.drawRect(l, t, r, b, Paint().apply { color = Color.rgb(grey, grey, grey) })
        for ((label, r) in canvases) {
            // Bezel first, then a light screen inset by 7 pixels on each side, so a 7-pixel dark
            // frame stays visible.
            fill(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat(), 15)
            fill(r.left + 7f, r.top + 7f, r.right - 7f, r.bottom - 7f, 250)
            // For love's 138x245 rectangle, unit = 0.76 * 138 / 24 ≈ 4.37, so the figure is about
            // 105 pixels square and centred on the screen.
            val unit = 0.76f * minOf(r.width(), r.height()) / 24
            val x0 = r.exactCenterX() - 12 * unit
            val y0 = r.exactCenterY() - 12 * unit
            fun cells(x: Int, y: Int, size: Int, grey: Int) =
                fill(x0 + x * unit, y0 + y * unit, x0 + (x + size) * unit, y0 + (y + size) * unit, grey)
            // The dark square covers cells 4 to 20. The corners are drawn after it and overlap it
            // from 4 to 8 and from 16 to 20, so a light corner cuts into the square.
            cells(4, 4, 16, 90)
            listOf(0 to 0, 16 to 0, 0 to 16, 16 to 16).forEachIndexed { i, (x, y) ->
                cells(x, y, 8, if (corners.getValue(label)[i] == '1') 250 else 90)
            }
        }
        // The caller gets the path, which identifiesTheCanvasesOfAPhoto expects back unchanged as
        // orchestration_image_path.
        val file = File.createTempFile("wall", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    // Love (one dark corner) beside wedding, hung landscape: a canvas's corner must not pass for love.
    private val threeCanvases by lazy {
        // Party is 235x419 (portrait), love 138x245 (portrait), and wedding 245x138, which is
        // wider than it is high to match "V2 landscape".
        photo("party" to android.graphics.Rect(80, 120, 315, 539), "love" to android.graphics.Rect(420, 150, 558, 395),
            "wedding" to android.graphics.Rect(600, 300, 845, 438))
    }

    @Test
    fun identifiesTheCanvasesOfAPhoto() {
        // The pending order differs from the order in the photo, so the result is matched by
        // position, not by list order.
        val reply = identify(threeCanvases,
            pending(Triple("wedding", 3, "V2 landscape"), Triple("party", 1, "V3"), Triple("love", 4, "V2"))) as Reply.Success
        val result = reply.value as Map<*, *>
        assertEquals(threeCanvases, result["orchestration_image_path"])
        assertTrue((result["detection_image"] as ByteArray).isNotEmpty())
        val found = JSONArray(result["found_canvases"] as String)
        // Left to right as hung: party, love, then wedding lower down.
        val canvases = List(found.length()) { found.getJSONObject(it) }.sortedBy { it.getDouble("x") }
        assertEquals(listOf(1, 4, 3), canvases.map { it.getInt("device_id") })
        assertEquals(listOf("PARTY", "LOVE", "WEDDING"), canvases.map { it.getString("label") })
        // Party, the leftmost, must come back at x exactly 0, so the returned x values are not the
        // photo's pixel columns.
        assertEquals(0.0, canvases[0].getDouble("x"), 0.0)
        assertTrue(canvases[2].getDouble("x") > 800 && canvases[2].getDouble("y") > 250)
        // Sizes are in the physical units sent: V3 392.9x698.4 is expected as about 392x698 and V2
        // 230.04x408.96 as about 230x408, swapped for wedding, within 8.
        for ((canvas, size) in canvases.zip(listOf(392.0 to 698.0, 230.0 to 408.0, 408.0 to 230.0))) {
            assertEquals(size.first, canvas.getDouble("width"), 8.0)
            assertEquals(size.second, canvas.getDouble("height"), 8.0)
        }
    }

    @Test
    fun debugModeWritesItsImages() {
        // The toggle replies with the flag it was given.
        assertEquals(Reply.Success(true), dart.call("flutter_orchestration", "toggle_debug_mode", true))
        identify(threeCanvases, pending(Triple("wedding", 3, "V2 landscape")))
        // Names of the phase-1 debug images carry the device id, here 3 for wedding.
        assertTrue(debugFolder.list().orEmpty().any { it.startsWith("debug_Phase_1_rects_ID_3") })

        assertEquals(Reply.Success(false), dart.call("flutter_orchestration", "toggle_debug_mode", false))
        identify(threeCanvases, pending(Triple("wedding", 3, "V2 landscape")))
        // Once debug mode is off and another run is done, the folder is either gone or empty:
        // earlier images don't remain.
        assertFalse(debugFolder.exists() && debugFolder.list().orEmpty().isNotEmpty())
    }

    @Test
    fun errorRepliesAndTheNextCallIsAccepted() {
        assertEquals("orchestration_image_load_error", (identify(null, "[]") as Reply.Error).code)
        val text = File.createTempFile("not-an-image", ".txt").apply { writeText("text") }
        // The message carries the path as File.toString gives it.
        assertEquals(Reply.Error("orchestration_image_load_error", "Failed to rotate bitmap while loading image for path: $text", null),
            identify(text.path, "[]"))
        assertEquals("canvasinfo_json_convert_error", (identify(threeCanvases, "not json") as Reply.Error).code)
        // An image not in the photo: no detection, no group or no acceptable group, by how near a window came.
        val absent = identify(threeCanvases, pending(Triple("singers", 2, "V3"))) as Reply.Error
        assertEquals("unknown_error", absent.code)
        assertTrue(absent.message!!.contains("singers"))

        // Sent without waiting, so the call on the next line arrives while this one is still
        // running and must get currently_identifying_canvases.
        val first = dart.send("flutter_orchestration", "identify_canvases",
            mapOf("orchestration_image_file" to threeCanvases, "pending_canvases" to pending(Triple("wedding", 3, "V2 landscape"))))
        assertEquals("currently_identifying_canvases", (identify(threeCanvases, "[]") as Reply.Error).code)
        // Once the first call has its reply, the busy state must be cleared: the next
        // identification succeeds.
        DartSide.waitUntil(60_000) { first.get() != Reply.NoReply }
        assertTrue(first.get() is Reply.Success)
        assertTrue(identify(threeCanvases, pending(Triple("wedding", 3, "V2 landscape"))) is Reply.Success)
    }

    @Test
    fun pipelineRules() {
        // The helpers below use OpenCV types directly, so the native library is loaded here
        // instead of through the plugin.
        nu.pattern.OpenCV.loadLocally()
        val app = RuntimeEnvironment.getApplication()
        val helper = CanvasRectHelper(OpenCvDebugWriter(FileManager(app, SchedulerProvider.getInstance(), DefaultImgcodecsWrapper()), DefaultImgprocWrapper()))
        // Weight i gets a 10x10 rectangle at x = 10 * i, side by side; the result gives the
        // weights of the rectangles kept.
        fun accept(vararg weights: Int) = helper.acceptableRectResult(
            MatOfRect(*Array(weights.size) { Rect(it * 10, 0, 10, 10) }), MatOfInt(*weights)).rectWithWeightList.map { it.weight.toInt() }
        // The kept weights come back highest first: from 25, 200, 90, 150, 120 only 200, 150 and
        // 120 stay, and from 480, 500, 300 only 500.
        assertEquals(listOf(200, 150, 120), accept(25, 200, 90, 150, 120))
        assertEquals(listOf(500), accept(480, 500, 300))
        assertEquals(emptyList<Int>(), accept(25, 10))
        // Sharing a single pixel at (9, 9) counts as intersecting; the rectangle starting at x =
        // 10 only touches the first one's edge, which does not count.
        assertTrue(helper.isIntersected(Rect(0, 0, 10, 10), Rect(9, 9, 10, 10)))
        assertFalse(helper.isIntersected(Rect(0, 0, 10, 10), Rect(10, 0, 10, 10)))

        // The id sets x = id * 500, so the canvases stand side by side, each 390x700.
        fun placed(id: Int, y: Int, model: CanvasModel = CanvasModel.V3) =
            OrchestratedCanvas(CanvasInfo(id, model, FruitImage.PARTY), Rect(id * 500, y, 390, 700))
        val aligned = CanvasDimensionUtil().getMultiCanvasAlignment(listOf(placed(1, 100), placed(2, 141), placed(3, 300), placed(4, 100, CanvasModel.V2)))
        // The V3 canvases at y 100 and 141 both move to 120, the mean of 120.5 cut down. The V3 at
        // 300 stays put, and so does the V2 at 100, although it is level with the first.
        assertEquals(listOf(120, 120, 300, 100), aligned.map { it.canvasRect.y })
        // At 100 and 170 the two are too far apart to be aligned, and both keep their y.
        assertEquals(listOf(100, 170), CanvasDimensionUtil().getMultiCanvasAlignment(listOf(placed(1, 100), placed(2, 170))).map { it.canvasRect.y })
        // Three in a row: all partners of the first canvas end on one line.
        assertEquals(listOf(105, 105, 105), CanvasDimensionUtil().getMultiCanvasAlignment(listOf(placed(1, 100), placed(2, 110), placed(3, 120))).map { it.canvasRect.y })

        // Canvases away from the photo's origin: the image spans them, with the margin on each side.
        val model = CanvasModel("T", 400.0, 700.0, 10.0)
        val drawn = listOf(OrchestratedCanvas(CanvasInfo(1, model, FruitImage.PARTY), Rect(500, 100, 400, 700)),
            OrchestratedCanvas(CanvasInfo(2, model, FruitImage.LOVE), Rect(1000, 141, 400, 700))).createBitmapForByteArray(50)
        // The rectangles span x 500 to 1400 and y 100 to 841; with a 50 margin on each side that
        // gives (900 + 100) by (741 + 100) = 1000x841.
        assertEquals(1000 to 841, drawn.width to drawn.height)

        val setup = OrchestrationUtil().canvasInfoListSetup(PendingCanvas().apply {
            add(PendingCanvas.PendingCanvasItem("Party", 1, 392.9, 698.4, "v3"))
            add(PendingCanvas.PendingCanvasItem("theTeam", 2, 698.4, 392.9, "V3"))
            add(PendingCanvas.PendingCanvasItem("unknown", 3, 392.9, 698.4, "V3"))
            add(PendingCanvas.PendingCanvasItem("love", 4, 392.9, 698.4, "V9"))
        })
        // "Party" and "v3" match despite their case. theTeam, wider than high, becomes
        // V3_LANDSCAPE. The unknown label and the unknown model V9 drop those canvases from the
        // list.
        assertEquals(listOf(CanvasInfo(1, CanvasModel.V3, FruitImage.PARTY), CanvasInfo(2, CanvasModel.V3_LANDSCAPE, FruitImage.THE_TEAM)), setup)
    }
}
