/*
 * Shows and edits the driver's auto boost setting; the activity only hosts AutoBoostScreen and
 * finishes when the header's back arrow is tapped. The screen reads enabled, mode, confirmed and
 * locked from the "driver_auto_boost_v1" preferences, reads them again whenever backendRevision
 * reports a change, and keeps a local saving flag. The switch and both mode cards go through
 * updateAutoBoost, which calls DriverRuntime.acceptance. The screen never writes the new value
 * itself, so what it shows changes only after the preferences file is updated. The remaining
 * composables draw the header, rocket, mode cards, benefit tiles and notes.
 */
package id.biz.satset.driver.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.biz.satset.driver.R
import id.biz.satset.driver.backend.CompatiblePreferences
import id.biz.satset.driver.backend.DriverRuntime

class ComposeAutoBoostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SatSetDesign {
                val activity = this
                // onBack is remembered with the activity as key, so recompositions reuse one
                // lambda instead of allocating a new one.
                AutoBoostScreen(context = activity, onBack = remember(activity) { { activity.finish() } })
            }
        }
    }
}

@Composable
internal fun AutoBoostScreen(context: Context, onBack: () -> Unit) {
    // Opened once for the screen's lifetime; the remember has no key, so later values come from
    // reading this same object again rather than reopening it.
    val preferences = remember { CompatiblePreferences.open(context, "driver_auto_boost_v1") }
    // Both strings must match: revision only bumps for the file named here, and each read below is
    // keyed on it.
    val revision = backendRevision(context, "driver_auto_boost_v1")
    // Each flag is read again only when revision changes, so recompositions between writes reuse
    // the cached values; a missing mode reads as an empty string.
    val enabled = remember(revision) { preferences.getBoolean("enabled", false) }
    val mode = remember(revision) { preferences.getString("mode", "") ?: "" }
    val confirmed = remember(revision) { preferences.getBoolean("confirmed", false) }
    val locked = remember(revision) { preferences.getBoolean("locked", false) }
    // saving is not persisted: it is true only while an acceptance request started here is
    // pending, and it is lost if the screen leaves composition.
    var saving by remember { mutableStateOf(false) }
    val purple = Color(0xFF8D00A8)
    Column(Modifier.fillMaxSize().background(Color(0xFFFCF9FF)).verticalScroll(rememberScrollState())) {
        AutoBoostHeader(onBack)
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp).padding(top = 12.dp),
            shape = RoundedCornerShape(22.dp),
            color = Color.White,
            shadowElevation = 6.dp,
        ) {
            Row(Modifier.fillMaxWidth().padding(17.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(61.dp).background(purple, CircleShape), contentAlignment = Alignment.Center) {
                    Text("\u03DF", color = Color.White, fontSize = 43.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(13.dp))
                Column(Modifier.weight(1f)) {
                    Text("Status Auto Boost", color = Color(0xFF171432), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Order sets precedence: unsynced beats everything, then a pending request,
                    // then mode "default". For example confirmed true, saving false, mode
                    // "default" and enabled true shows "Per Layanan", yet the colour below is
                    // still green because it depends only on enabled.
                    Text(
                        when {
                            !confirmed -> "Belum tersinkron"
                            saving -> "Menyinkronkan\u2026"
                            mode == "default" -> "Per Layanan"
                            enabled -> "ON (Aktif)"
                            else -> "OFF (Nonaktif)"
                        },
                        color = if (enabled) Color(0xFF08A52A) else Color(0xFF5A5D65),
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // mode "default" is checked before enabled here too, so the per-service
                    // explanation wins even when enabled is true.
                    Text(
                        when {
                            mode == "default" -> "Penerimaan mengikuti pengaturan masing-masing layanan."
                            enabled -> "Orderan akan diterima otomatis sesuai preferensi layanan Anda."
                            else -> "Orderan ditampilkan agar dapat dipilih secara manual."
                        },
                        color = Color(0xFF24233B),
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                    )
                }
                // checked follows the stored value, not the tap, so after a tap the switch stays
                // put until the preferences change and revision bumps. Its enabled rule mirrors
                // the guard in updateAutoBoost, so a disabled switch never reaches that early
                // return.
                Switch(
                    checked = enabled,
                    onCheckedChange = { value -> updateAutoBoost(confirmed, locked, context, saving, { saving = it }, value) },
                    enabled = confirmed && !locked && !saving,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF05A91C)),
                )
            }
        }
        Text(
            "\u2699  Mode Penerimaan Orderan",
            modifier = Modifier.padding(start = 18.dp, top = 20.dp, bottom = 9.dp),
            color = purple,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two cards take their selected state from different keys, enabled and mode ==
            // "manual", so both or neither can be highlighted; for example mode "default" with
            // enabled false highlights neither.
            ModeCard(
                title = "Otomatis\n(Auto Boost ON)",
                icon = "\u2699",
                description = "Orderan diterima otomatis oleh sistem sesuai layanan yang aktif.",
                selected = enabled,
                color = purple,
                modifier = Modifier.weight(1f),
            ) { updateAutoBoost(confirmed, locked, context, saving, { saving = it }, true) }
            // Sends false; as with the first card, tapping it while already selected still issues
            // a request, since updateAutoBoost checks only sync, lock and pending state.
            ModeCard(
                title = "Manual\n(Auto Boost OFF)",
                icon = "\u25C9",
                description = "Orderan ditampilkan terlebih dahulu, Anda memilih sendiri untuk menerima atau menolak.",
                selected = mode == "manual",
                color = purple,
                modifier = Modifier.weight(1f),
            ) { updateAutoBoost(confirmed, locked, context, saving, { saving = it }, false) }
        }
        Text(
            "\u2605  Keuntungan Auto Boost / Orderan Turbo",
            modifier = Modifier.padding(start = 18.dp, top = 20.dp, bottom = 9.dp),
            color = purple,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
            shape = RoundedCornerShape(19.dp),
            color = Color.White,
            shadowElevation = 4.dp,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(9.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Four tiles each take weight 1f, so they split the row width equally after the
                // three 7dp gaps.
                Benefit("\u03DF", "Cepat\ndapat orderan", purple, Modifier.weight(1f))
                Benefit("\u25CE", "Peluang\ntidak terlewat", purple, Modifier.weight(1f))
                Benefit("\u2197", "Potensi pendapatan\nmeningkat", purple, Modifier.weight(1f))
                Benefit("\u25F4", "Aktifkan & nonaktifkan\nkapan saja", purple, Modifier.weight(1f))
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth().padding(15.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFFF8EEFC),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("\u25CF  Catatan Penting:", color = purple, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Note("Saat Auto Boost ON, semua orderan yang masuk akan diterima otomatis sesuai layanan yang Anda aktifkan.", purple)
                Note("Saat Auto Boost OFF, orderan akan muncul di layar dan Anda dapat memilih Terima atau Tolak.", purple)
                Note("Pengaturan dapat diubah kapan saja sesuai kebutuhan Anda.", purple)
            }
        }
    }
}

// Sends the new acceptance mode only when synced, not locked and no request is pending.
internal fun updateAutoBoost(confirmed: Boolean, locked: Boolean, context: Context, saving: Boolean, setSaving: (Boolean) -> Unit, enabled: Boolean) {
    // The saving check blocks a second request while one is outstanding; the lambdas above read
    // saving at tap time through the state delegate, so they pass the current flag.
    if (saving || confirmed.not() || locked) return
    // Set before the request so the switch disables and the status reads "Menyinkronkan…" during
    // the call.
    setSaving(true)
    // The first callback argument is ignored; saving is cleared on both success and failure, and
    // only a non-null error is shown, as a long toast.
    DriverRuntime.get(context).acceptance(enabled) { _, error ->
        setSaving(false)
        if (error != null) Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun AutoBoostHeader(onBack: () -> Unit) {
    // A fixed 230dp gradient banner; children are placed by explicit alignments rather than a
    // layout flow, so they overlap freely.
    Box(
        modifier = Modifier.fillMaxWidth().height(230.dp).background(
            Brush.verticalGradient(listOf(Color(0xFF4C008E), Color(0xFFC500CA)))
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Circle sizes and centres are fractions of the canvas, so they scale with the banner;
        // both colours are translucent so the gradient shows through.
        Canvas(Modifier.matchParentSize()) {
            drawCircle(Color(0x2435B8FF), radius = size.width * 0.34f, center = Offset(size.width * 0.86f, size.height * 0.12f))
            drawCircle(Color(0x22FFB0F5), radius = size.width * 0.22f, center = Offset(size.width * 0.70f, size.height * 0.70f))
        }
        // clickable comes before padding, so the padded area around the arrow is part of the tap
        // target.
        Text(
            text = "\u2039",
            modifier = Modifier.align(Alignment.TopStart).clickable(onClick = onBack).padding(start = 17.dp, top = 8.dp),
            color = Color.White,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
        )
        Image(
            painter = painterResource(R.drawable.satset_driver_logo_light),
            contentDescription = "SatSet Driver",
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 7.dp).width(150.dp).height(45.dp),
        )
        // The 150dp end padding equals the rocket's 132dp size plus its 18dp end padding, which
        // keeps the text clear of the artwork.
        Column(Modifier.align(Alignment.BottomStart).padding(start = 22.dp, end = 150.dp, bottom = 25.dp)) {
            Text("\u03DF Auto Boost", color = Color.White, fontSize = 31.sp, fontWeight = FontWeight.Bold)
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color(0x443A0058),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFD377E4)),
            ) {
                Text(" \u266A  Aktifkan sekarang, nikmati keuntungannya ", modifier = Modifier.padding(9.dp), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(9.dp))
            Text("Terima orderan secara otomatis agar tidak ketinggalan peluang cuan!", color = Color.White, fontSize = 14.sp, lineHeight = 18.sp)
        }
        // Centred vertically on the right and pushed 28dp down by its top padding; the artwork is
        // drawn into a 132dp square.
        RocketArtwork(Modifier.align(Alignment.CenterEnd).padding(top = 28.dp, end = 18.dp).size(132.dp))
    }
}

@Composable
private fun RocketArtwork(modifier: Modifier) {
    // Every coordinate is a fraction of the canvas size, and shapes are painted in order so later
    // ones cover earlier ones: glow oval, body, window, then fin.
    Canvas(modifier) {
        drawOval(Color(0x55FFB623), topLeft = Offset(size.width * 0.12f, size.height * 0.66f), size = androidx.compose.ui.geometry.Size(size.width * 0.82f, size.height * 0.27f))
        val body = Path().apply {
            moveTo(size.width * 0.35f, size.height * 0.67f)
            // Two cubic curves run from the base at (0.35, 0.67) up to the nose at (0.79, 0.13)
            // and back, giving a leaf-shaped body.
            cubicTo(size.width * 0.40f, size.height * 0.25f, size.width * 0.70f, size.height * 0.10f, size.width * 0.79f, size.height * 0.13f)
            cubicTo(size.width * 0.84f, size.height * 0.35f, size.width * 0.67f, size.height * 0.60f, size.width * 0.35f, size.height * 0.67f)
            close()
        }
        drawPath(body, Brush.linearGradient(listOf(Color.White, Color(0xFFFF43F0), Color(0xFF8100B9))))
        // Two concentric circles form the window; in the 132dp header artwork the radii come to
        // 13.2dp and about 8.6dp, leaving a dark ring.
        drawCircle(Color(0xFF310064), radius = size.width * 0.10f, center = Offset(size.width * 0.64f, size.height * 0.31f))
        drawCircle(Color(0xFFD241E7), radius = size.width * 0.065f, center = Offset(size.width * 0.64f, size.height * 0.31f))
        // The fin is drawn after the body, so its triangle overlaps the lower left of the body.
        val fin = Path().apply {
            moveTo(size.width * 0.38f, size.height * 0.62f)
            lineTo(size.width * 0.12f, size.height * 0.83f)
            lineTo(size.width * 0.43f, size.height * 0.75f)
            close()
        }
        drawPath(fin, Brush.linearGradient(listOf(Color.Yellow, Color(0xFFFF6900))))
    }
}

@Composable
private fun ModeCard(title: String, icon: String, description: String, selected: Boolean, color: Color, modifier: Modifier, onClick: () -> Unit) {
    // Selection changes the background, border width and border colour: a 3dp border in the accent
    // colour when selected, 1dp grey otherwise.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(21.dp),
        color = if (selected) Color(0xFFF9E9FF) else Color.White,
        shadowElevation = 3.dp,
        border = androidx.compose.foundation.BorderStroke(if (selected) 3.dp else 1.dp, if (selected) color else Color(0xFFD9D9DF)),
    ) {
        // The fixed 235dp height keeps the two cards equal even when their descriptions wrap to
        // different line counts.
        Column(Modifier.padding(12.dp).height(235.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is centred explicitly, while the Box's TopEnd alignment places the check
            // badge, which appears only when selected.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                Text(icon, modifier = Modifier.align(Alignment.Center), color = if (selected) color else Color(0xFF55565C), fontSize = 57.sp)
                if (selected) Box(Modifier.size(31.dp).background(Color(0xFFC900CF), CircleShape), contentAlignment = Alignment.Center) { Text("\u2713", color = Color.White, fontWeight = FontWeight.Bold) }
            }
            Text(title, color = Color(0xFF171432), fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 21.sp)
            Spacer(Modifier.height(12.dp))
            Text(description, color = Color(0xFF27243A), fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
        }
    }
}

@Composable
private fun Benefit(icon: String, label: String, color: Color, modifier: Modifier) {
    // The fixed 126dp height lines the tiles up whatever the label length; the modifier passed in
    // carries the width weight.
    Column(
        modifier = modifier.height(126.dp).background(Color(0xFFFAF1FD), RoundedCornerShape(15.dp)).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, color = color, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color(0xFF171432), fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 13.sp)
    }
}

@Composable
private fun Note(text: String, color: Color) {
    // Top alignment keeps the bullet beside the first line when the note wraps.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
        Text("\u25CF", color = color, fontSize = 12.sp)
        Spacer(Modifier.width(9.dp))
        Text(text, color = Color(0xFF27243A), fontSize = 12.sp, lineHeight = 16.sp)
    }
}
