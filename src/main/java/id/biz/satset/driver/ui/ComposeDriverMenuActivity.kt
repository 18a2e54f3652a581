/*
 * Presents the driver side menu as a dimmed, left-anchored window that closes when the user taps
 * outside it. The activity sizes its window and passes DriverMenu two actions: going home finishes
 * the menu, and navigating starts the target activity and then finishes the menu. DriverMenu reads
 * name, driver id and active from the "driver_profile_v1" preferences, recomposing through
 * backendRevision, and turns row taps into home, navigation or a notice message. The notice also
 * serves as dialog state: any non-null text, including a logout error, opens an AlertDialog until
 * it is dismissed.
 */
package id.biz.satset.driver.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import id.biz.satset.driver.R
import id.biz.satset.driver.SymbolView
import id.biz.satset.driver.backend.CompatiblePreferences
import id.biz.satset.driver.backend.DriverRuntime

class ComposeDriverMenuActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_DIM_BEHIND with dimAmount 0.42 shades the screen underneath; gravity START pins the
        // window to the left edge.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = window.attributes.apply {
            gravity = Gravity.START
            dimAmount = 0.42f
        }
        // Together with the dim, a tap on the shaded area outside the window finishes the menu.
        setFinishOnTouchOutside(true)
        setContent {
            SatSetDesign {
                val activity = this
                DriverMenu(
                    context = activity,
                    onHome = remember(activity) { { activity.finish() } },
                    onNavigate = remember(activity) {
                        { destination: Class<*> ->
                            startActivity(Intent(this, destination))
                            // Calling finish after startActivity removes the menu, so going back
                            // from the destination does not show it again.
                            finish()
                        }
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on each resume from the current display width and truncated by toInt: a
        // 1080px screen gives 820px (from 820.8), at full height.
        val width = (resources.displayMetrics.widthPixels * 0.76f).toInt()
        window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}

/**
 * Navigation is delegated to onHome and onNavigate; only logout calls DriverRuntime directly.
 */
@Composable
fun DriverMenu(
    context: Context,
    onHome:()->Unit,
    onNavigate:(Class<*>)->Unit
){
    val preferences=remember{CompatiblePreferences.open(context,"driver_profile_v1")}
    // The returned count is ignored; the state read inside it still recomposes this function when
    // the profile file changes, and the reads below are not remembered, so each pass reads fresh
    // values.
    backendRevision(context,"driver_profile_v1")
    // Missing or whitespace-only values become empty strings, which the profile card replaces with
    // placeholder text.
    val driverName=preferences.getString("name","")?.trim().orEmpty()
    val driverId=preferences.getString("driver_id","")?.trim().orEmpty()
    val online=preferences.getBoolean("active",false)
    // null means no dialog; setting any text shows the AlertDialog at the end of this function.
    var notice by remember{mutableStateOf<String?>(null)}
    // Rows without a target class only open a notice; the list is rebuilt on every recomposition.
    val menuItems=listOf(
        DriverMenuItem("Beranda","home"),
        DriverMenuItem("Riwayat Order","history",ComposeOrderHistoryActivity::class.java),
        DriverMenuItem("Dompet SatSet","wallet",ComposeWalletActivity::class.java),
        DriverMenuItem("Auto Boost","boost",ComposeAutoBoostActivity::class.java),
        DriverMenuItem("Profil Driver","user"),
        DriverMenuItem("Data Kendaraan","bike"),
        DriverMenuItem("Dokumen & Verifikasi","document"),
        DriverMenuItem("Status Akun","badge"),
        DriverMenuItem("Keamanan Akun","lock"),
        DriverMenuItem("Panduan Driver","book"),
        DriverMenuItem("Pengumuman","notice",red=true),
        DriverMenuItem("Aturan & Kebijakan","document"),
        DriverMenuItem("Versi Aplikasi","info")
    )
    Column(
        Modifier.fillMaxSize().background(Color(0xFFF8FAFD)).padding(horizontal=14.dp,vertical=14.dp)
    ){
        Box(
            Modifier
                .fillMaxWidth()
                .height(94.dp)
                .background(
                    Brush.linearGradient(listOf(Color(0xFF006FEF),Color(0xFF003998))),
                    RoundedCornerShape(topEnd=28.dp,bottomEnd=28.dp)
                )
        ){
            Image(
                painter=painterResource(R.drawable.satset_driver_logo_light),
                contentDescription="SatSet Driver",
                modifier=Modifier.fillMaxSize().padding(horizontal=23.dp,vertical=14.dp)
            )
        }
        Surface(
            Modifier
                .fillMaxWidth()
                .padding(top=10.dp,bottom=10.dp),
            shape=RoundedCornerShape(22.dp),
            color=Color.White,
            shadowElevation=3.dp
        ){
            Row(
                Modifier.padding(13.dp),
                verticalAlignment=Alignment.CenterVertically
            ){
                Box(
                    Modifier
                        .size(64.dp)
                        .background(Color(0xFFE2F3FF),RoundedCornerShape(32.dp)),
                    contentAlignment=Alignment.Center
                ){
                    NativeMenuIcon("user",Color(0xFF0066C7),50)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)){
                    Text(
                        if(driverName.isBlank())"Profil driver" else driverName,
                        color=SatSetColor.Navy,
                        fontSize=17.sp,
                        fontWeight=FontWeight.Bold,
                        maxLines=1,
                        overflow=TextOverflow.Ellipsis
                    )
                    Text(
                        if(driverId.isBlank())"Masuk untuk melihat data akun" else driverId,
                        color=Color(0xFF536174),
                        fontSize=12.sp,
                        maxLines=2
                    )
                    // The active or inactive line is shown only when a name is stored.
                    if(driverName.isNotBlank()){
                        Text(
                            if(online)"● Aktif" else "● Nonaktif",
                            color=if(online)Color(0xFF079528) else Color(0xFF7A7F87),
                            fontSize=11.sp,
                            fontWeight=FontWeight.Bold
                        )
                    }
                }
            }
        }
        // weight(1f) gives the list whatever height remains under the logo and profile card, and
        // it scrolls within that space; the logout button scrolls with the rows.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ){
            // Only "Beranda" is ever highlighted, whichever screen opened the menu.
            menuItems.forEach{item->
                val selected=item.label=="Beranda"
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom=6.dp)
                        .clickable{
                            // Branches are checked in order: "Beranda" always goes home even
                            // though it has no target, then any target navigates, otherwise a
                            // notice is shown; for example "Profil Driver" shows "Profil Driver
                            // belum dipindahkan ke tampilan baru."
                            when{
                                item.label=="Beranda"->onHome()
                                item.target!=null->onNavigate(item.target)
                                else->notice=if(item.label=="Versi Aplikasi")"SatSet Driver versi 1.6.6" else "${item.label} belum dipindahkan ke tampilan baru."
                            }
                        },
                    shape=RoundedCornerShape(18.dp),
                    color=if(selected)Color(0xFFD8EBFF) else Color.White,
                    shadowElevation=1.dp
                ){
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .padding(horizontal=12.dp),
                        verticalAlignment=Alignment.CenterVertically
                    ){
                        // Only rows flagged red get a red icon, which in this list is just
                        // "Pengumuman".
                        NativeMenuIcon(item.icon,if(item.red)Color.Red else Color(0xFF0066C7),34)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            item.label,
                            color=if(selected)Color(0xFF0066C7) else SatSetColor.Navy,
                            fontSize=14.sp,
                            fontWeight=FontWeight.Bold,
                            maxLines=1,
                            overflow=TextOverflow.Ellipsis,
                            modifier=Modifier.weight(1f)
                        )
                        // This version literal is separate from the one in the notice text above,
                        // so both must be changed together.
                        if(item.label=="Versi Aplikasi"){
                            Text("1.6.6",color=SatSetColor.Navy,fontSize=12.sp)
                        }
                        Text("›",color=SatSetColor.Navy,fontSize=25.sp)
                    }
                }
            }
            // The logout result decides the outcome: an error message becomes the notice, and
            // otherwise onHome finishes the menu.
            Surface(
                Modifier
                    .fillMaxWidth()
                    .padding(top=6.dp,bottom=8.dp)
                    .clickable{
                        DriverRuntime.get(context).logout{_,errorMessage->
                            if(errorMessage!=null)notice=errorMessage else onHome()
                        }
                    },
                shape=RoundedCornerShape(25.dp),
                color=Color(0xFFFFFAFA),
                border=BorderStroke(1.dp,Color.Red)
            ){
                DriverMenuLabels.logoutLabel()
            }
        }
    }
    // The title is picked by text prefix: the version notice starts with "SatSet Driver" and gets
    // "Versi Aplikasi", as would any other message beginning with those words; all other messages
    // get "SatSet Driver".
    notice?.let{message->
        AlertDialog(
            onDismissRequest={notice=null},
            confirmButton={TextButton(onClick={notice=null},content=DriverMenuLabels.confirmLabel)},
            title={Text(if(message.startsWith("SatSet Driver"))"Versi Aplikasi" else "SatSet Driver")},
            text={Text(message)}
        )
    }
}

// Hosts the native SymbolView; the Compose color is converted to an ARGB int for it.
@Composable
private fun NativeMenuIcon(icon:String,color:Color,size:Int){
    // factory runs only when the view is first created, and there is no update block, so later
    // changes to icon or color do not reach an existing view. Each channel is a 0–1 float scaled
    // to 0–255 and truncated: 1.0 gives 255, and 0.5 gives 127.
    AndroidView(
        factory={context->
            SymbolView(context,icon,AndroidColor.argb((color.alpha*255).toInt(),(color.red*255).toInt(),(color.green*255).toInt(),(color.blue*255).toInt()))
        },
        modifier=Modifier.size(size.dp)
    )
}
