package work.strix.custodydemo

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun AppViewModel.uploadKyc(face: Uri?, document: Uri?) {
    task {
        // A missing image throws IllegalArgumentException with this message, which task catches
        // and passes to fail.
        require(face != null && document != null) {
            getApplication<Application>().getString(R.string.missing_kyc)
        }
        val uploads =
            withContext(
                Dispatchers.IO,
            ) {
                // Both images are read off the main thread before any upload starts.
                Pair(readImage(face), readImage(document))
            }
        val selfie = uploads.first
        val identity = uploads.second
        // A null token throws here and goes to fail, so nothing is uploaded.
        api.upload(
            requireNotNull(token),
            selfie.first,
            selfie.second,
            identity.first,
            identity.second,
        )
        // This runs only after the upload returns without throwing.
        refreshAll()
    }
}
