/*
 * Shows an available app update inside a column: a title, the remote version name and build code,
 * the offer's message when there is one, and a full-width button that opens the download URL
 * through openExternalUrl. The inner Column adds 16 dp of padding and an 8 dp gap between its
 * children.
 */
package it.ixbenia.fueltrack.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.ixbenia.fueltrack.update.AppUpdateOffer
import it.ixbenia.fueltrack.util.openExternalUrl

@Composable
internal fun ColumnScope.UpdateOfferContent(
    update: AppUpdateOffer,
    context: Context,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Aggiornamento disponibile",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
            color = Color(0xFF92400E),
        )
        // For example, a version name of 1.4 with a code of 14 renders as "Versione 1.4 (build
        // 14).".
        Text(
            "Versione ${update.remoteVersionName} (build ${update.remoteVersionCode}).",
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF78350F),
        )
        // No Text is placed for a null message, so spacedBy adds no extra gap for it.
        update.message?.let { msg ->
            Text(
                msg,
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF78350F),
            )
        }
        // The click reads update.absoluteDownloadUrl when the button is tapped and passes it to
        // the context's openExternalUrl.
        Button(
            onClick = { context.openExternalUrl(update.absoluteDownloadUrl) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Scarica APK")
        }
    }
}
