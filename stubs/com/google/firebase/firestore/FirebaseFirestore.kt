// Stand-in for Cloud Firestore, the licence server, which can't be had here. It holds no licence
// documents: a look-up finds none and an update fails, as Firestore fails one on a missing document.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance() = instance
    }
}

class CollectionReference(private val path: String) {
    fun document(documentPath: String) = DocumentReference("$path/$documentPath")
}

class DocumentReference(private val path: String) {
    /** Finds no document, as none is held. */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(null))

    /** Fails, as the document to update is missing. */
    fun update(data: Map<String, Any>): Task<Void> =
        Tasks.forException(Exception("NOT_FOUND: No document to update: $path"))
}

class DocumentSnapshot(private val data: Map<String, Any>?) {
    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?

    fun getBoolean(field: String) = data?.get(field) as Boolean?
}
