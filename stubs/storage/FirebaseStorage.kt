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

class FirebaseStorage private constructor(internal val context: Context) {
    /** Path -> the uploaded bytes. */
    internal val objects = ConcurrentHashMap<String, ByteArray>()

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val instances = PerApp { FirebaseStorage(it.applicationContext) }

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
        storage.objects[path] = bytes
        metadata
    }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = answer {
        val bytes = stored()
        if (bytes.size > maxDownloadSizeBytes) throw FirebaseException("حجم الملف أكبر من الحد المسموح")
        bytes.copyOf()
    }

    /** The object's path: there is no network address to fetch it from here. */
    val downloadUrl: Task<Uri>
        get() = answer {
            stored()
            Uri.parse(path)
        }

    private fun stored() = storage.objects[path] ?: throw FirebaseException("الملف غير موجود")
}

class StorageMetadata private constructor() {
    /** Nothing reads the content type back here, so the builder keeps nothing. */
    class Builder {
        fun setContentType(contentType: String?): Builder = this

        fun build(): StorageMetadata = StorageMetadata()
    }
}
