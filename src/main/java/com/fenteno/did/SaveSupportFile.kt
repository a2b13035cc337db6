package com.fenteno.did

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveSupportFile(context: Context, uri: Uri, item: SupportReceived) {
    SupportUi.transfer.value = "파일 저장 중"
    // The progress text shows first and is then always replaced by either the success or the
    // failure message.
    SupportUi.transfer.value = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream from the resolver becomes an exception, so it reports as a save
            // failure.
            val output = context.contentResolver.openOutputStream(uri) ?: error("저장 위치를 열 수 없습니다.")
            output.use { streamToStream ->
                FileInputStream(item.file).use { file -> file.copyTo(streamToStream) }
            }
            "파일을 저장했습니다."
        }.getOrElse { "저장 실패: ${it.message}" }
    }
}
