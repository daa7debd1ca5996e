// Stand-in for Cloud Storage for Firebase (not served here): bytes kept in memory per path, see README.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.example.localdelivery.backend.PerApp
import com.example.localdelivery.backend.answer
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.concurrent.ConcurrentHashMap

class FirebaseStorage private constructor(internal val context: Context, internal val bucket: String) {
    /** Path -> (bytes, metadata of the upload). */
    internal val objects = ConcurrentHashMap<String, Pair<ByteArray, StorageMetadata>>()

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val instances = PerApp { FirebaseStorage(it.applicationContext, "${it.options.projectId}.appspot.com") }

        @JvmStatic
        fun getInstance(): FirebaseStorage = instances.of(FirebaseApp.getInstance())
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    fun child(pathString: String): StorageReference =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putFile(uri: Uri, metadata: StorageMetadata): Task<StorageMetadata> = answer {
        val bytes = storage.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw FirebaseException("تعذر قراءة الملف")
        storage.objects[path] = bytes to metadata
        metadata
    }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = answer {
        val bytes = stored().first
        if (bytes.size > maxDownloadSizeBytes) throw FirebaseException("حجم الملف أكبر من الحد المسموح")
        bytes.copyOf()
    }

    /** Names the object; there is no network address to fetch it from here. */
    val downloadUrl: Task<Uri>
        get() = answer {
            stored()
            Uri.parse("gs://${storage.bucket}/$path")
        }

    private fun stored() = storage.objects[path] ?: throw FirebaseException("الملف غير موجود")
}

class StorageMetadata private constructor(val contentType: String?) {
    class Builder {
        private var contentType: String? = null

        fun setContentType(contentType: String?): Builder = apply { this.contentType = contentType }

        fun build(): StorageMetadata = StorageMetadata(contentType)
    }
}
