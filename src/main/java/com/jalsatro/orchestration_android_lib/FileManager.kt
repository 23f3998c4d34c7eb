/*
 * Manages two app folders: debug images under the external files directory, written and cleared by
 * Completables on the io scheduler, and cascade classifier copies in the cache directory, filled
 * from raw resources. saveCascadeClassifiers runs createCascadeClassifierDirectory,
 * getCascadeClassifierFile and createFile for each FruitImage value, and getCascadeClassifierFile
 * later locates those copies. Most failures are logged rather than thrown.
 */
package com.jalsatro.orchestration_android_lib

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaScannerConnection
import com.jalsatro.orchestration_android_lib.model.enums.FruitImage
import com.jalsatro.orchestration_android_lib.util.schedulers.SchedulerProvider
import com.jalsatro.orchestration_android_lib.util.wrappers.ImgcodecsWrapper
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import org.opencv.core.Mat
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileManager(
    private val context: Context,
    private val schedulerProvider: SchedulerProvider,
    private val imgcodecsWrapper: ImgcodecsWrapper
) {
    /**
     * Creates only the last path segment (mkdir, not mkdirs) and leaves an existing folder alone;
     * a failure or any exception is only logged, so callers carry on.
     */
    @SuppressLint("BinaryOperationInTimber")
    fun createDebugPictureDirectory() {
        try {
            val folder =
                File(context.getExternalFilesDir(null), "/$FOLDER_ORCHESTRATION_DEBUG_IMAGES")
            if (!folder.exists() && !folder.isDirectory) {
                Timber.d("Attempting to create Orchestration Debug Images folder at %s", folder.path)
                if (folder.mkdir()) {
                    Timber.d("Created Orchestration Debug Images folder at %s", folder.path)
                } else {
                    Timber.d("Could not create Orchestration Debug Images folder at %s", folder.path)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Caught while trying to create Orchestration Debug Images folder: %s", e.message)
        }
    }

    /**
     * Save an [Mat] Image to the debug images folder under the given image file name.
     *
     * @param mat       image as an [Mat]
     * @param fileName       String name of image
     */
    fun saveImage(mat: Mat?, fileName: String): Completable {
        // Runs only when subscribed, on the io scheduler, and re-ensures the folder each time so
        // saving still works after deleteDebugFolder. A fileName of "Phase_1_rects_ID_3" is
        // written as debug_Phase_1_rects_ID_3.jpg. Failures are logged and the Completable still
        // completes.
        return Completable.fromAction {
            Timber.d("saveImage called: %s", fileName)
            try {
                createDebugPictureDirectory()
                val file = File("${context.getExternalFilesDir(null)}/$FOLDER_ORCHESTRATION_DEBUG_IMAGES", "debug_$fileName.jpg")
                Timber.d("Saving Mat Image named \"%s\" to: %s", fileName, file.path)
                imgcodecsWrapper.imwrite(file.absolutePath, mat)
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(file.toString()),
                    arrayOf(file.name),
                    null
                )
            } catch (e: Exception) {
                Timber.e(e, "Caught while trying to save Mat Image named \"%s\": %s", fileName, e.message)
            }
        }.subscribeOn(schedulerProvider.io())
    }

    /**
     * Deletes only the folder's direct entries and keeps the folder itself; individual delete
     * results are not checked. A missing or unlistable folder makes this a no-op.
     */
    @SuppressLint("BinaryOperationInTimber")
    fun deleteDebugFolder(): Completable {
        return Completable.fromAction {
            try {
                val folder =
                    File(context.getExternalFilesDir(null), "/$FOLDER_ORCHESTRATION_DEBUG_IMAGES")
                if (folder.isDirectory) {
                    val names = folder.list()
                    if (names != null) {
                        for (name in names) {
                            File(folder, name).delete()
                        }
                        Timber.i("Deleted orchestration_debug_images folder.")
                    }
                }
            } catch (e: Exception) {
                Timber.e("Failed to delete orchestration_debug_images folder: %s", e.toString())
            }
        }.subscribeOn(schedulerProvider.io())
    }

    /**
     * True when the path already exists or mkdirs created it; saveCascadeClassifiers skips copying
     * when this is false.
     */
    fun createCascadeClassifierDirectory(): Boolean {
        val directory = File(context.cacheDir, FOLDER_CASCADE_CLASSIFIER)
        return directory.exists() || directory.mkdirs()
    }

    /**
     * Only builds the path <cache>/cascade_classifier/<fileName>; nothing is created or checked.
     */
    fun getCascadeClassifierFile(fileName: String): File {
        return File(context.cacheDir, "$FOLDER_CASCADE_CLASSIFIER/$fileName")
    }

    /**
     * Copies only when the file is absent, so an existing copy is never refreshed. Reads go in
     * 8192-byte chunks until read returns -1 or 0: a 20000-byte resource is written as 8192, 8192
     * and 3616 bytes.
     */
    @Throws(IOException::class)
    fun createFile(file: File, inputStream: InputStream) {
        if (!file.exists()) {
            val fileOutputStream = FileOutputStream(file)
            try {
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    val readLength = inputStream.read(buffer)
                    if (readLength <= 0) {
                        break
                    }
                    fileOutputStream.write(buffer, 0, readLength)
                }
            } catch (e: IOException) {
                // A partial file would pass the exists check from then on, so it is removed.
                file.delete()
                throw e
            } finally {
                fileOutputStream.close()
            }

            // Reached only after a successful copy; when the file already exists or the copy
            // fails, the stream is left open here and the caller's use block closes it.
            inputStream.close()
        }
    }

    /**
     * Copies every FruitImage's raw resource once subscribed, on the io scheduler. An IOException
     * for one value is logged and the next value still runs; any other exception ends the
     * Completable with an error. ignoreElements keeps only completion.
     */
    fun saveCascadeClassifiers(): Completable {
        return Observable.fromArray(*FruitImage.values())
            .doOnNext { fruitStory ->
                try {
                    if (createCascadeClassifierDirectory()) {
                        val resources = context.resources
                        val cascadeClassifierFile = getCascadeClassifierFile(fruitStory.fileName)
                        val cascadeClassifierInputStream = resources.openRawResource(fruitStory.rawResourceId)
                        cascadeClassifierInputStream.use { createFile(cascadeClassifierFile, it) }
                    }
                } catch (e: IOException) {
                    Timber.w("Caught while trying to save Cascade Classifiers: %s", e.message)
                }
            }
            .subscribeOn(schedulerProvider.io())
            .ignoreElements()
    }

    companion object {
        private const val BUFFER_SIZE = 8192
        private const val FOLDER_CASCADE_CLASSIFIER = "cascade_classifier"
        private const val FOLDER_ORCHESTRATION_DEBUG_IMAGES = "orchestration_debug_images"
    }
}
