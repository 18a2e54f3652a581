/*
 * Shows a map display settings panel for a TileMapView and writes the user's choices back to it.
 * Color mode, north-up and GPS follow are copied from the map into local Compose state. Each
 * handler updates the map and that local copy together, so the panel redraws with the new value.
 * Five other feature rows are drawn disabled with fixed values. The bottom row zooms the map or
 * resets it and then reloads the three copied values from the map.
 */
package id.biz.satset.driver.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.biz.satset.driver.TileMapView

@Composable
fun MapSettingsPanel(
    map: TileMapView,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These copies are remembered per map instance, so passing a different map reads its values
    // again. Otherwise they change only through this panel's own handlers.
    var colorMode by remember(map) { mutableIntStateOf(map.colorMode) }
    var northUp by remember(map) { mutableStateOf(map.isNorthUp) }
    var following by remember(map) { mutableStateOf(map.isFollowing) }
    val scheme = Color(0xFF850099)
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = Color.White, shadowElevation = 12.dp) {
        Column {
            Row(Modifier.fillMaxWidth().background(scheme).padding(horizontal = 16.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("▱", color = Color.White, fontSize = 26.sp)
                Spacer(Modifier.width(10.dp))
                Text("Tampilan & Pengaturan Peta", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 21.sp)
                Text("×", Modifier.clickable(onClick = onClose).padding(5.dp), color = Color.White, fontSize = 30.sp)
            }
            // With weight(1f, fill = false) the settings list can shrink and scroll when the
            // panel's height is limited, which keeps the header and the action row visible. When
            // the content fits, the list is not stretched.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(10.dp)) {
                Text("◉  Warna Peta", Modifier.padding(8.dp), color = SatSetColor.Navy, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // The four lists are read by the same index i, and that index is also the value
                // stored in map.colorMode. For example, tapping "Malam" sets mode 2. Keep their
                // order and lengths aligned.
                val labels = listOf("Standar","Sejuk","Malam","Kontras")
                val icons = listOf("◇","☁","☾","◭")
                val colors = listOf(Color(0xFFDFEDE6), Color(0xFF9ADCF4), Color(0xFF09275D), Color(0xFF9FAAB4))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    labels.forEachIndexed { i, label ->
                        Surface(Modifier.weight(1f).clickable { map.colorMode = i; colorMode = i }, RoundedCornerShape(12.dp), color = Color(0xFFF8F5FC), border = if (colorMode==i) BorderStroke(2.dp, scheme) else null) {
                            Column(Modifier.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(Modifier.fillMaxWidth().height(47.dp).background(colors[i], RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                                    // Only index 2 draws its icon in yellow. Every other index
                                    // uses the scheme color.
                                    Text(icons[i], color = if(i==2) Color.Yellow else scheme, fontSize = 25.sp)
                                }
                                Text(label + if(colorMode==i) " ✓" else "", color = scheme, fontSize = 11.sp, maxLines=1, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(15.dp))
                // This row and the four after it pass enabled = false and an empty handler. Their
                // switches always show the given checked value, and tapping the row does nothing.
                SettingRow("▥", "Detail bangunan", true, false, {}, scheme)
                SettingRow("♦", "Penanda tempat sekitar", true, false, {}, scheme)
                SettingRow("▤", "Label jalan & tempat", true, false, {}, scheme)
                SettingRow("♨", "Heatmap orderan ramai", false, false, {}, scheme)
                SettingRow("♟", "Driver SatSet di sekitar", false, false, {}, scheme)
                // Setting the local flag redraws the switch, and setting the map property applies
                // the change to the map.
                SettingRow("➤", "Utara tetap di atas", northUp, true, { northUp = it; map.isNorthUp = it }, scheme)
                SettingRow("◎", "Ikuti lokasi GPS", following, true, { following = it; map.isFollowing = it }, scheme)
            }
            Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ActionLabel("−", { map.zoomOut() }, Modifier.size(42.dp), scheme)
                ActionLabel("+", { map.zoomIn() }, Modifier.size(42.dp), scheme)
                Spacer(Modifier.weight(1f))
                // resetSettings runs first, so the three reads that follow pick up the map's reset
                // values. Reading them first would leave the panel showing the old settings.
                ActionLabel("↶  Setel ulang", { map.resetSettings(); colorMode = map.colorMode; northUp=map.isNorthUp; following=map.isFollowing }, Modifier.height(42.dp), scheme)
            }
        }
    }
}

/**
 * Both the row and its Switch toggle the setting: tapping the row sends the inverse of checked.
 * When enabled is false, the row's clickable is turned off and the Switch gets no handler.
 */
@Composable private fun SettingRow(icon: String, label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean)->Unit, color: Color) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).background(Color(0xFFF8F0FA), RoundedCornerShape(13.dp))
            .clickable(enabled = enabled) { onCheckedChange(!checked) }.padding(horizontal = 12.dp).height(44.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, Modifier.width(32.dp), color = color, fontSize = 23.sp)
        Text(label, Modifier.weight(1f), color = SatSetColor.Navy, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        // Passing null as onCheckedChange makes the Switch display-only, so it cannot be toggled
        // directly.
        Switch(checked, if (enabled) onCheckedChange else null, Modifier.size(50.dp,32.dp))
    }
}
@Composable private fun ActionLabel(text: String, onClick: ()->Unit, modifier: Modifier, color: Color) {
    // Because clickable comes before padding in the chain, the horizontal padding is part of the
    // tappable area.
    Box(modifier.background(Color(0xFFF1E4F6), RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
        Text(text, color = color, fontWeight = FontWeight.Bold, fontSize = 17.sp, textAlign = TextAlign.Center)
    }
}
