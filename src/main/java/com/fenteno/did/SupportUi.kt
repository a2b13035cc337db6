package com.fenteno.did

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

/**
 * 원격지원 상태를 공유하기 위한 단일 객체.
 * Compose 상태로 보관되어 값이 바뀌면 UI 에 반영된다.
 */
object SupportUi {
    /** 수신된 새 요청. */
    val pending: MutableState<SupportRequest?> = mutableStateOf<SupportRequest?>(null)
    /** 현재 원격지원 세션 활성 여부. */
    val active = mutableStateOf(false)
    /** 상태 메시지. */
    val status = mutableStateOf("원격지원 요청 대기")
    /** 수신 항목 목록. */
    val received = mutableStateListOf<SupportReceived>()
    /** 전송 상태 메시지. */
    val transfer = mutableStateOf("")
}

/** A remote-support request from the central configuration, with the server to answer it through. */
data class SupportRequest(val id: String, val operator: String, val expires: Long, val url: String, val token: String)

/** A file the operator sent during a session, kept in the app's storage. */
data class SupportReceived(val name: String, val file: java.io.File)
