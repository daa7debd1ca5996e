/*
 * Stores and fetches order receipt images in Firebase Storage. Each method wraps its task's
 * success or failure in a Result passed to the callback. uploadReceipt writes to a fixed per-order
 * path and returns that path. downloadReceiptBytes and getDownloadUrl take that path as input.
 */
package com.example.localdelivery.data

import android.net.Uri
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata

class ReceiptStorageRepository(
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
) {

    fun uploadReceipt(
        orderId: String,
        uri: Uri,
        onResult: (Result<String>) -> Unit
    ) {
        // Each order has one fixed file name, so a second upload for the same order replaces the
        // first.
        val storagePath = "orderReceipts/$orderId/receipt.jpg"
        val reference = storage.reference.child(storagePath)
        val metadata = StorageMetadata.Builder()
            .setContentType("image/jpeg")
            .build()

        reference.putFile(uri, metadata)
            .addOnSuccessListener {
                // The result is the storage path, not a URL; callers resolve it later with
                // getDownloadUrl.
                onResult(Result.success(storagePath))
            }
            .addOnFailureListener { error ->
                onResult(Result.failure(error))
            }
    }

    fun downloadReceiptBytes(
        storagePath: String,
        maxBytes: Long = 15 * 1024 * 1024,
        onResult: (Result<ByteArray>) -> Unit
    ) {
        storage.reference
            .child(storagePath)
            .getBytes(maxBytes)
            .addOnSuccessListener { bytes ->
                onResult(Result.success(bytes))
            }
            .addOnFailureListener { error ->
                onResult(Result.failure(error))
            }
    }

    fun getDownloadUrl(
        storagePath: String,
        onResult: (Result<Uri>) -> Unit
    ) {
        storage.reference
            .child(storagePath)
            .downloadUrl
            .addOnSuccessListener { uri ->
                onResult(Result.success(uri))
            }
            .addOnFailureListener { error ->
                onResult(Result.failure(error))
            }
    }
}
