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
    private val dart by lazy { DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor) }
    private val debugFolder get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "orchestration_debug_images")

    private fun identify(photo: String?, pending: String?) = dart.call("flutter_orchestration", "identify_canvases",
        mapOf("orchestration_image_file" to photo, "pending_canvases" to pending))

    private fun pending(vararg canvases: Triple<String, Int, String>) = JSONArray(canvases.map { (label, id, model) ->
        val (w, h) = if (model == "V3") 392.9 to 698.4 else 230.04 to 408.96
        mapOf("label" to label, "device_id" to id, "physical_width" to w, "physical_height" to h, "model" to model)
    }).toString()

    // A wall photo as the README describes it: each canvas a dark bezel around its 2x2 pattern.
    private fun photo(vararg canvases: Pair<String, android.graphics.Rect>): String {
        val patterns = mapOf("party" to "1000", "wedding" to "0110")
        val bitmap = Bitmap.createBitmap(1100, 700, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.rgb(200, 200, 200)) }
        fun fill(l: Int, t: Int, r: Int, b: Int, grey: Int) =
            canvas.drawRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat(), Paint().apply { color = Color.rgb(grey, grey, grey) })
        for ((label, r) in canvases) {
            fill(r.left, r.top, r.right, r.bottom, 15)
            val b = 7
            val midX = (r.left + r.right) / 2
            val midY = (r.top + r.bottom) / 2
            listOf(Rect(r.left + b, r.top + b, midX, midY), Rect(midX, r.top + b, r.right - b, midY),
                Rect(r.left + b, midY, midX, r.bottom - b), Rect(midX, midY, r.right - b, r.bottom - b))
                .forEachIndexed { i, q -> fill(q.x, q.y, q.width, q.height, if (patterns.getValue(label)[i] == '1') 250 else 90) }
        }
        val file = File.createTempFile("wall", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    private val twoCanvases by lazy {
        photo("party" to android.graphics.Rect(100, 120, 335, 539), "wedding" to android.graphics.Rect(500, 200, 638, 445))
    }

    @Test
    fun identifiesTheCanvasesOfAPhoto() {
        val reply = identify(twoCanvases, pending(Triple("wedding", 3, "V2"), Triple("party", 1, "V3"))) as Reply.Success
        val result = reply.value as Map<*, *>
        assertEquals(twoCanvases, result["orchestration_image_path"])
        assertTrue((result["detection_image"] as ByteArray).isNotEmpty())
        val found = JSONArray(result["found_canvases"] as String)
        // Left to right as hung: party, then wedding lower down.
        val canvases = List(found.length()) { found.getJSONObject(it) }.sortedBy { it.getDouble("x") }
        assertEquals(listOf(1, 3), canvases.map { it.getInt("device_id") })
        assertEquals(listOf("PARTY", "WEDDING"), canvases.map { it.getString("label") })
        assertEquals(0.0, canvases[0].getDouble("x"), 0.0)
        assertTrue(canvases[1].getDouble("x") > 600 && canvases[1].getDouble("y") > 100)
        assertEquals(392.0, canvases[0].getDouble("width"), 8.0)
        assertEquals(698.0, canvases[0].getDouble("height"), 8.0)
        assertEquals(230.0, canvases[1].getDouble("width"), 8.0)
        assertEquals(408.0, canvases[1].getDouble("height"), 8.0)
    }

    @Test
    fun debugModeWritesItsImages() {
        assertEquals(Reply.Success(true), dart.call("flutter_orchestration", "toggle_debug_mode", true))
        identify(twoCanvases, pending(Triple("wedding", 3, "V2")))
        assertTrue(debugFolder.list().orEmpty().any { it.startsWith("debug_Phase_1_rects_ID_3") })

        assertEquals(Reply.Success(false), dart.call("flutter_orchestration", "toggle_debug_mode", false))
        identify(twoCanvases, pending(Triple("wedding", 3, "V2")))
        assertFalse(debugFolder.exists() && debugFolder.list().orEmpty().isNotEmpty())
    }

    @Test
    fun errorRepliesAndTheNextCallIsAccepted() {
        assertEquals("orchestration_image_load_error", (identify(null, "[]") as Reply.Error).code)
        val text = File.createTempFile("not-an-image", ".txt").apply { writeText("text") }
        assertEquals(Reply.Error("orchestration_image_load_error", "Failed to rotate bitmap while loading image for path: $text", null),
            identify(text.path, "[]"))
        assertEquals("canvasinfo_json_convert_error", (identify(twoCanvases, "not json") as Reply.Error).code)
        assertEquals(Reply.Error("unknown_error", "No detected result for: singers", "No detected result for: singers"),
            identify(twoCanvases, pending(Triple("singers", 2, "V3"))))

        val first = dart.send("flutter_orchestration", "identify_canvases",
            mapOf("orchestration_image_file" to twoCanvases, "pending_canvases" to pending(Triple("wedding", 3, "V2"))))
        assertEquals("currently_identifying_canvases", (identify(twoCanvases, "[]") as Reply.Error).code)
        DartSide.waitUntil(60_000) { first.get() != Reply.NoReply }
        assertTrue(first.get() is Reply.Success)
        assertTrue(identify(twoCanvases, pending(Triple("wedding", 3, "V2"))) is Reply.Success)
    }

    @Test
    fun pipelineRules() {
        nu.pattern.OpenCV.loadLocally()
        val app = RuntimeEnvironment.getApplication()
        val helper = CanvasRectHelper(OpenCvDebugWriter(FileManager(app, SchedulerProvider.getInstance(), DefaultImgcodecsWrapper()), DefaultImgprocWrapper()))
        fun accept(vararg weights: Int) = helper.acceptableRectResult(
            MatOfRect(*Array(weights.size) { Rect(it * 10, 0, 10, 10) }), MatOfInt(*weights)).rectWithWeightList.map { it.weight.toInt() }
        assertEquals(listOf(200, 150, 120), accept(25, 200, 90, 150, 120))
        assertEquals(listOf(500), accept(480, 500, 300))
        assertEquals(emptyList<Int>(), accept(25, 10))
        assertTrue(helper.isIntersected(Rect(0, 0, 10, 10), Rect(9, 9, 10, 10)))
        assertFalse(helper.isIntersected(Rect(0, 0, 10, 10), Rect(10, 0, 10, 10)))

        fun placed(id: Int, y: Int, model: CanvasModel = CanvasModel.V3) =
            OrchestratedCanvas(CanvasInfo(id, model, FruitImage.PARTY), Rect(id * 500, y, 390, 700))
        val aligned = CanvasDimensionUtil().getMultiCanvasAlignment(listOf(placed(1, 100), placed(2, 141), placed(3, 300), placed(4, 100, CanvasModel.V2)))
        assertEquals(listOf(120, 120, 300, 100), aligned.map { it.canvasRect.y })
        assertEquals(listOf(100, 170), CanvasDimensionUtil().getMultiCanvasAlignment(listOf(placed(1, 100), placed(2, 170))).map { it.canvasRect.y })

        val setup = OrchestrationUtil().canvasInfoListSetup(PendingCanvas().apply {
            add(PendingCanvas.PendingCanvasItem("Party", 1, 392.9, 698.4, "v3"))
            add(PendingCanvas.PendingCanvasItem("theTeam", 2, 698.4, 392.9, "V3"))
            add(PendingCanvas.PendingCanvasItem("unknown", 3, 392.9, 698.4, "V3"))
            add(PendingCanvas.PendingCanvasItem("love", 4, 392.9, 698.4, "V9"))
        })
        assertEquals(listOf(CanvasInfo(1, CanvasModel.V3, FruitImage.PARTY), CanvasInfo(2, CanvasModel.V3_LANDSCAPE, FruitImage.THE_TEAM)), setup)
    }
}
