/*
 * Renders a donation appeal inside a settings column: a circular badge holding a heart-outline
 * icon, a bold uppercase heading, a centered paragraph and a full-width button. Everything is
 * static layout with hard-coded colors and Italian strings. The only behavior is the button's
 * click, which passes a fixed external address to openExternalUrl on the supplied Context. As a
 * ColumnScope extension, it can only be called from inside another Column's content.
 */
package it.ixbenia.fueltrack.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.ixbenia.fueltrack.util.openExternalUrl

/**
 * The body lays out its own inner Column, so the ColumnScope receiver only limits where this can
 * be called.
 */
@Composable
internal fun ColumnScope.SettingsSupportContent(context: Context) {
    Column(
        modifier =
            Modifier
                .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clip comes before background so the fill is drawn inside the circle; swapping the two
        // would paint a square behind a circular clip.
        Box(
            modifier =
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFEE2E2)),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription makes the icon decorative for accessibility services,
            // leaving the heading to carry the meaning.
            Icon(
                Icons.Outlined.FavoriteBorder,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color(0xFFEF4444)
            )
        }

        // The inner Column has no spacing, so each element gets its gap from its own top padding.
        Text(
            "SUPPORTA FUELTRACK",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(top = 16.dp)
        )
        Text(
            "FuelTrack è un progetto indipendente e gratuito. Le tue donazioni ci aiutano a " +
                "mantenere i server attivi e ad aggiungere nuove funzionalità.",
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = Color.DarkGray,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )

        // The click lambda captures the Context given to this function, and openExternalUrl is
        // called on it each time the button is pressed.
        Button(
            onClick = { context.openExternalUrl("https://buymeacoffee.com/example-user") },
            modifier =
                Modifier
                    .padding(top = 24.dp)
                    .fillMaxWidth()
                    .height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black),
            content = {
                Text("Offri un caffè", fontWeight = FontWeight.Bold)
            }
        )
    }
}
