/*
 * Provides a shared colour palette and a family of Compose button helpers for the app's screens.
 * Most helpers are thin presets that pass a fixed icon, tint, border colour and height factor of 2
 * to BoutonIcone. BoutonIcone lays out an optional icon or image beside centred text inside a
 * white Material 3 Button. Bouton is the plain text variant with caller-chosen colours and a fixed
 * green border, BoutonAide is an outlined text button, and ligne draws a centred divider. Presets
 * based on drawables load their vectors with vectorResource during composition, so they can only
 * be called from composable code.
 */
package org.dortanix.fileserver.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import org.dortanix.fileserver.R

/**
 * Palette colours are reused below as border colours and icon tints, and Vert is also the fixed
 * border of Bouton.
 */
val Vert = Color(0xFF009D00)
val Rouge = Color(0xFFFF0000)
val Bleu = Color(0xFF0000FF)
val Jaune = Color(0xFFFFCE00)
val Gris = Color(0xFF808080)
val GrisClair = Color(0xFFA0A0A0)
val Noir = Color(0xFF000000)
val Blanc = Color(0xFFFFFFFF)

@Composable
fun BoutonVertRouge(modifier: Modifier = Modifier, text:String, onClick: () -> Unit) {
    // The text is white on a red container, and the green border comes from Bouton.
    Bouton(modifier,text,Color.White, Color.Red, onClick)
}

@Composable
fun Bouton(modifier: Modifier = Modifier,text:String, textcolor:Color, fondcolor:Color, onClick: () -> Unit) {
    // The border is always 2 dp in Vert, so callers can vary only the fill and text colours.
    Button(
        onClick,
        modifier = modifier.padding(0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = fondcolor,
            contentColor = textcolor
        ),
        border = BorderStroke(2.dp,Vert)
    ) {
        Text(
            text
        )
    }
}

/**
 * At most one graphic is drawn: icon wins when both icon and image are given, and with neither the
 * button shows text alone. height is a multiplier of the line height, not a size in dp.
 */
@Composable
fun BoutonIcone(modifier: Modifier = Modifier,  text:String ,icon :ImageVector? =null, image:Painter?=null, descIcon:String, colorIcon:Color,colorBorder: Color,height:Int, onClick: () -> Unit ) {
    val fontsize = MaterialTheme.typography.bodyMedium.lineHeight
    // LocalDensity converts the sp line height to dp, so with a 20 sp line height at font scale 1
    // and height 2 the icon is 40 dp square.
    val density = LocalDensity.current
    // Icon size is a multiple of the body text line height
    val iconsize = (height * density.run { fontsize.toDp().value }).dp
    Button(
        onClick,
        modifier=modifier.padding(0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color.Black
        ),
        border = BorderStroke(4.dp,colorBorder)
    ) {
        if (icon != null) {
            Icon(
                modifier = Modifier
                    .size(iconsize)
                    .padding(0.dp),
                imageVector = icon,
                contentDescription = descIcon,
                tint = colorIcon
            )
        } else if (image != null){
            // The image path ignores descIcon and colorIcon, so the painter is drawn untinted with
            // a fixed description.
            Image(
                modifier = Modifier
                    .size(iconsize)
                    .padding(0.dp),
                painter = image,
                contentDescription = "Image"
            )
        }
        // Inside the Button's row, weight gives the text the width left after the icon, and
        // wrapContentSize centres it within that space.
        Text(
            text,
            modifier = Modifier
                .weight(0.8f)
                .fillMaxWidth()
                .wrapContentSize(Alignment.Center)
        )
    }
}

@Composable
fun BoutonStart(modifier: Modifier = Modifier, text:String, onClick: () -> Unit){
    // Every preset passes height 2, so each icon is twice the body line height.
    BoutonIcone(modifier,text, Icons.Default.PlayArrow, null,"Start",Vert, Vert, 2, onClick)
}

@Composable
fun BoutonIsStarted(modifier: Modifier = Modifier, text:String, onClick: () -> Unit){
    // The vector resource is passed as icon rather than image, so it is tinted with the given
    // colour just like the Material icons.
    val image = ImageVector.vectorResource(id = R.drawable.stop_circle_48px)
    BoutonIcone(modifier,text, image, null,"Start",Gris, Vert, 2, onClick)
}
@Composable
fun BoutonContact(modifier: Modifier = Modifier, text:String, onClick: () -> Unit) {
    val image = ImageVector.vectorResource(id = R.drawable.contact_page_48px)
    BoutonIcone(modifier,text, image, null,"Start",GrisClair, GrisClair, 2, onClick)
}

@Composable
fun BoutonLaunch(modifier: Modifier = Modifier, text:String, onClick: () -> Unit) {
    val image = ImageVector.vectorResource(id = R.drawable.open_in_browser_48px)
    BoutonIcone(modifier,text, image, null,"Launch",Vert, Vert, 2, onClick)
}

@Composable
fun BoutonStatus(modifier: Modifier = Modifier, text:String, onClick: () -> Unit) {
    BoutonIcone(modifier,text, Icons.Default.Info, null,"Info",Vert, Vert, 2, onClick)
}

@Composable
fun BoutonRep(modifier: Modifier = Modifier, text:String, onClick: () -> Unit) {
    BoutonIcone(modifier,text, Icons.Default.Settings,null,"Répertoire",GrisClair, GrisClair, 2, onClick)
}

@Composable
fun BoutonStop(modifier: Modifier = Modifier, text:String, onClick: () -> Unit){
    // The Close icon is tinted red while the border stays green.
    BoutonIcone(modifier,text, Icons.Default.Close, null,"Exit",Rouge, Vert, 2, onClick)
}

@Composable
fun BoutonDebug(modifier: Modifier = Modifier, text:String, onClick: () -> Unit){
    val image = ImageVector.vectorResource(id = R.drawable.report_48px)
    BoutonIcone(modifier,text, image, null,"Debug",GrisClair, GrisClair, 2, onClick)
}

@Composable
fun BoutonAide(modifier: Modifier, text:String, onClick: () -> Unit){
    // Unlike the other helpers, modifier has no default here, so callers must supply one, and
    // contentPadding of 0 dp removes the button's default inner padding around the text.
    OutlinedButton(
        onClick,
        modifier =modifier.padding(0.dp),
        colors =  ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color.Black
        ),
        contentPadding=PaddingValues(0.dp)
        ) {
        Text(text)
    }
}

@Composable
fun ligne() {
    // The Box spans the full width and centres a 200 dp wide, 4 dp thick divider, with 8 dp of
    // space above and below.
    Box(
        modifier= Modifier.fillMaxWidth().padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        HorizontalDivider(
            modifier = Modifier.width(200.dp),
            thickness = 4.dp,
            color = GrisClair,
        )
    }
}
