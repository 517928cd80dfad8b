/*
 * Shows the app's version and build details, the install and last-update times of the package on
 * this device, and a card offering an update when one is found. The DataStore preferences are
 * collected as state and the offer is derived from them and the base URL. Meanwhile an effect asks
 * the server for the current Android app version in the background. If that check stores a new
 * offer in the preferences, the collected state changes and the offer is recomputed, so the card
 * shows without further wiring.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.emptyPreferences
import it.ixbenia.fueltrack.BuildConfig
import it.ixbenia.fueltrack.data.FuelRepository
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import it.ixbenia.fueltrack.update.appUpdateOfferFromPrefs
import it.ixbenia.fueltrack.util.openExternalUrl
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun InfoScreen(baseUrl: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one formatter across recompositions; the pattern gives a two-digit day,
    // month, four-digit year and 24-hour time.
    val fmt = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY) }
    // The first composition sees empty preferences, so the offer is first derived from nothing and
    // derived again once DataStore emits its stored values.
    val prefs by context.fuelTrackDataStore.data.collectAsState(initial = emptyPreferences())

    // Update offer cached in preferences by the last server check
    val offer = remember(prefs, baseUrl) { appUpdateOfferFromPrefs(baseUrl, prefs) }

    // Keyed on baseUrl, so the check runs once on entering the screen, restarts if the URL changes
    // and is cancelled when the screen leaves composition.
    LaunchedEffect(baseUrl) {
        // An unreachable server leaves the cached offer as it is, as in FuelRepository.syncAll.
        runCatching { withContext(Dispatchers.IO) { FuelRepository(context, baseUrl).refreshAndroidAppVersionFromServer() } }
    }

    // Package info is read again on every recomposition, not remembered.
    val pm = context.packageManager
    val pkg = pm.getPackageInfo(context.packageName, 0)
    // Both times are epoch milliseconds, formatted in the device's default time zone.
    val updated = fmt.format(Date(pkg.lastUpdateTime))
    val installed = fmt.format(Date(pkg.firstInstallTime))

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Informazioni") },
                navigationIcon = {
                    Button(onClick = onBack) { Text("Indietro") }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // offer is a local val, so it is smart-cast to non-null inside this block.
            if (offer != null) {
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    ),
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            "Aggiornamento disponibile",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Versione sul server: ${offer.remoteVersionName} (${offer.remoteVersionCode}).",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The server message is optional, and no text line is added when it is
                        // null.
                        offer.message?.let { message ->
                            Text(message, style = MaterialTheme.typography.bodySmall)
                        }
                        // The download leaves the app through openExternalUrl with the offer's
                        // absolute URL.
                        Button(
                            onClick = { context.openExternalUrl(offer.absoluteDownloadUrl) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Scarica aggiornamento") }
                    }
                }
                // The spacer sits inside the if, so there is no extra gap when no card is shown.
                Spacer(Modifier.height(16.dp))
            }
            Text("Versione app", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            // Compile-time constants from the build, shown as name then code.
            Text("${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})", style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(16.dp))
            Text("Compilazione APK", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            // Already a display string from the build, so it does not pass through fmt.
            Text(BuildConfig.BUILD_TIME_DISPLAY, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(16.dp))
            // These values come from the package manager, unlike the build constants above, which do
            // not follow the installed package.
            Text("Pacchetto su questo dispositivo", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            Text("Prima installazione: $installed", style = MaterialTheme.typography.bodyMedium)
            // On a package never updated since install, Android reports the same time here as for
            // the first installation.
            Text("Ultimo aggiornamento (store / APK): $updated", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
