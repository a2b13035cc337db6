package com.fenteno.did

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Admin(
    central: CentralManager,
    testVoice: (String) -> Unit,
    reloadVoices: () -> Unit,
    onSaveClose: () -> Unit
) {
    // While connected with sync on, the managed screen replaces this whole editor, and returning
    // here keeps the local controls below from also being composed.
    if (central.connected.value && central.syncEnabled.value) {
        ManagedAdmin(central, testVoice, reloadVoices, onSaveClose)
        return
    }
    val ctx = LocalContext.current
    // Keyed on the template, so switching themes re-reads that theme's background. An unparseable
    // color falls back to rgb(11, 11, 11), the same as the first swatch.
    val initialBg = remember(S.template.intValue) { runCatching { android.graphics.Color.parseColor(S.backgroundColor()) }.getOrDefault(android.graphics.Color.rgb(11, 11, 11)) }
    // The R/G/B slider states share that key, so they reset to the new theme's color along with
    // it.
    val bgR = remember(S.template.intValue) { mutableFloatStateOf(android.graphics.Color.red(initialBg).toFloat()) }
    val bgG = remember(S.template.intValue) { mutableFloatStateOf(android.graphics.Color.green(initialBg).toFloat()) }
    val bgB = remember(S.template.intValue) { mutableFloatStateOf(android.graphics.Color.blue(initialBg).toFloat()) }
    fun updateBg() {
        // Slider floats are truncated, not rounded. For example, 12.9, 200.0 and 255.0 give
        // "#0CC8FF".
        S.setBackground(String.format("#%02X%02X%02X", bgR.floatValue.toInt(), bgG.floatValue.toInt(), bgB.floatValue.toInt()))
    }
    // Keeps read access to a picked document after the app restarts.
    fun persist(ctx: Context, u: Uri) {
        // Not every document provider offers persistable grants, and the call throws then. The
        // failure is swallowed, so the URI is still stored even if access may not survive a
        // restart.
        runCatching { ctx.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    }
    // A cancelled pick returns null and leaves the current logo unchanged.
    val logoPick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u -> u?.let { persist(ctx, it); S.logo.value = it.toString() } }
    // An empty result (a cancelled picker) keeps the current ads. A non-empty pick replaces the
    // whole list rather than appending. An item counts as video only when its MIME type starts
    // with "video/", so an unknown type is treated as an image.
    val adPick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { us -> if (us.isNotEmpty()) { us.forEach { persist(ctx, it) }; S.ads.clear(); S.ads.addAll(us.map { AdMedia(it.toString(), ctx.contentResolver.getType(it)?.startsWith("video/") == true) }) } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().background(Color(0xFFF2F5F8)).padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Saving also closes any open popup preview, so the preview overlay does not stay up
            // after this screen closes. The button stays disabled while the announcement is
            // invalid.
            Row(verticalAlignment = Alignment.CenterVertically) { Column { Text("DemoBoard 관리자", fontSize = 30.sp, fontWeight = FontWeight.Black); AppVersionInfo() }; Spacer(Modifier.weight(1f)); Button(onClick = { S.popupPreview.value = false; onSaveClose() }, enabled = S.announcement.value.isValid()) { Text("저장 후 신호 대기") } }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(0.82f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    CentralConnectionCard(central)
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { Text("화면 테마", fontWeight = FontWeight.Bold); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { S.templates.forEachIndexed { i, t -> FilterChip(selected = S.template.intValue == i, onClick = { S.template.intValue = i }, label = { Text(t.label) }) } } } }
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("신호 대기 미리보기", fontWeight = FontWeight.Bold); IdlePreview() } }
                    // With steps = 26 over 3..30, the slider stops on each whole second, giving 28
                    // positions.
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("로고 / 광고 이미지·영상", fontWeight = FontWeight.Bold); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Button(onClick = { logoPick.launch(arrayOf("image/*")) }) { Text("로고 선택") }; Button(onClick = { adPick.launch(arrayOf("image/*", "video/mp4", "video/*")) }) { Text("광고 선택") } }; Text("등록 광고 ${S.ads.size}개 · 이미지는 ${S.adImageSec.intValue}초 · 영상은 끝까지 재생"); Row(verticalAlignment = Alignment.CenterVertically) { Text("광고 표시 방식"); Spacer(Modifier.width(8.dp)); FilterChip(selected = S.adScaleMode.value == "CROP", onClick = { S.adScaleMode.value = "CROP" }, label = { Text("전체 채우기") }); Spacer(Modifier.width(6.dp)); FilterChip(selected = S.adScaleMode.value == "FIT", onClick = { S.adScaleMode.value = "FIT" }, label = { Text("비율 유지") }) }; FilterChip(selected = S.adScaleMode.value == "STRETCH", onClick = { S.adScaleMode.value = "STRETCH" }, label = { Text("꽉 채우기") }); Text("전체 채우기는 영상 전체를 영역에 맞춥니다. 원본 비율과 다르면 늘어나 보일 수 있습니다."); Text("광고 이미지 표시시간 ${S.adImageSec.intValue}초"); Slider(value = S.adImageSec.intValue.toFloat(), onValueChange = { S.adImageSec.intValue = it.toInt() }, valueRange = 3f..30f, steps = 26); Row(verticalAlignment = Alignment.CenterVertically) { Text("영상 소리"); Switch(checked = S.adSound.value, onCheckedChange = { S.adSound.value = it }) } } }
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { Text("업무 / 담당자", fontWeight = FontWeight.Bold); OutlinedTextField(S.company.value, { S.company.value = it }, label = { Text("업무명") }); OutlinedTextField(S.extensions.value, { S.extensions.value = it }, label = { Text("대표 번호") }) } }
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { AnnouncementEditor(); HorizontalDivider(); VoiceSettingsEditor(testVoice, reloadVoices) } }
                    // Swatch taps set the background and move the sliders to match. The HEX field
                    // stores whatever text is typed, but it only moves the sliders when the text
                    // parses as a color. The popup-time slider has 13 stops, one per second from 3
                    // to 15.
                    Card { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("배경색 / 음성 속도", fontWeight = FontWeight.Bold); Text("배경색 선택", fontWeight = FontWeight.SemiBold); Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) { listOf("#0B0B0B", "#000000", "#171717", "#263238", "#0D47A1", "#1B5E20").forEach { BgColorSwatch(it) { S.setBackground(it); val c = android.graphics.Color.parseColor(it); bgR.floatValue = android.graphics.Color.red(c).toFloat(); bgG.floatValue = android.graphics.Color.green(c).toFloat(); bgB.floatValue = android.graphics.Color.blue(c).toFloat() } } }; Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) { listOf("#6A1B9A", "#B71C1C", "#E65100", "#F9A825", "#ECEFF1", "#FFFFFF").forEach { BgColorSwatch(it) { S.setBackground(it); val c = android.graphics.Color.parseColor(it); bgR.floatValue = android.graphics.Color.red(c).toFloat(); bgG.floatValue = android.graphics.Color.green(c).toFloat(); bgB.floatValue = android.graphics.Color.blue(c).toFloat() } } }; Text("R ${bgR.floatValue.toInt()}"); Slider(bgR.floatValue, { bgR.floatValue = it; updateBg() }, valueRange = 0f..255f); Text("G ${bgG.floatValue.toInt()}"); Slider(bgG.floatValue, { bgG.floatValue = it; updateBg() }, valueRange = 0f..255f); Text("B ${bgB.floatValue.toInt()}"); Slider(bgB.floatValue, { bgB.floatValue = it; updateBg() }, valueRange = 0f..255f); val hex = S.backgroundColor(); OutlinedTextField(hex, { S.setBackground(it); runCatching { android.graphics.Color.parseColor(it) }.onSuccess { c -> bgR.floatValue = android.graphics.Color.red(c).toFloat(); bgG.floatValue = android.graphics.Color.green(c).toFloat(); bgB.floatValue = android.graphics.Color.blue(c).toFloat() } }, label = { Text("배경색 HEX") }); Text("음성 속도 ${String.format("%.2f", S.rate.floatValue)}x"); Slider(S.rate.floatValue, { S.rate.floatValue = it }, valueRange = 0.8f..1.6f); Text("호출 팝업 표시시간 ${S.popupSec.intValue}초"); Slider(S.popupSec.intValue.toFloat(), { S.popupSec.intValue = it.toInt() }, valueRange = 3f..15f, steps = 11) } }
                }
                // Preview needs a valid announcement, the same rule as saving.
                Card(Modifier.weight(1.18f).fillMaxHeight()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) { Text("팝업 화면 미리보기", fontWeight = FontWeight.Bold); Text("호출 번호와 함께 실제 팝업이 어떻게 보이는지 확인합니다."); Button(onClick = { S.popupPreview.value = true }, enabled = S.announcement.value.isValid()) { Text("전체화면 팝업 미리보기") } } }
            }
        }
        // Drawn last in the Box, so it overlays the whole editor. It falls back to "1234" when no
        // call number is current.
        if (S.popupPreview.value) CallPopup(S.current.value.ifBlank { "1234" }, preview = true)
    }
}
