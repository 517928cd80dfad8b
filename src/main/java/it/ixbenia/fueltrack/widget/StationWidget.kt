/*
 * Renders the favourite-station home-screen widget. provideGlance composes StationWidgetContent,
 * which reads the widget's Preferences state through StationContentFromState and passes plain
 * strings to StationWidgetBody for layout. If building that content throws, the failure is logged
 * and a fixed error message is composed instead, but cancellation is rethrown. The picker preview
 * uses separate content that reads no state. Tapping the live widget opens MainActivity.
 */
package it.ixbenia.fueltrack.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import it.ixbenia.fueltrack.MainActivity
import it.ixbenia.fueltrack.settings.SettingsKeys
import java.util.concurrent.CancellationException

/**
 * Widget della stazione: lo stato è letto da [PreferencesGlanceStateDefinition].
 * Se la composizione fallisce, viene mostrato un contenuto di ripiego.
 */
class StationWidget : GlanceAppWidget() {
    /**
     * Because the state definition is PreferencesGlanceStateDefinition,
     * currentState<Preferences>() in StationContentFromState returns this widget's Preferences,
     * where the StationKeys and the preferred-fuel key are looked up.
     */
    override val stateDefinition: PreferencesGlanceStateDefinition = PreferencesGlanceStateDefinition
    override val previewSizeMode: SizeMode.Single = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        try {
            provideContent {
                StationWidgetContent()
            }
        } catch (t: Throwable) {
            // Rethrowing cancellation lets the widget session's coroutine cancellation propagate,
            // so it is not swallowed and replaced by the error layout.
            if (t is CancellationException) throw t
            logWidgetGlanceFailure("StationWidget", id, t)
            // The fallback reads no widget state. It only shows a fixed message with an
            // accessibility description.
            provideContent {
                FuelTrackGlanceTheme {
                    Box(
                        modifier = GlanceModifier
                            .fillMaxSize()
                            .semantics { contentDescription = "FuelTrack, errore widget" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Impossibile mostrare il prezzo. Apri FuelTrack.",
                            modifier = GlanceModifier.fillMaxWidth().padding(
                                horizontal = 8.dp,
                                vertical = 8.dp,
                            ),
                            style = TextStyle(
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Content for the widget picker; it does not go through the try/catch fallback used by
     * provideGlance.
     */
    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        provideContent {
            StationWidgetPreviewContent()
        }
    }
}

@Composable
internal fun StationContentFromState() {
    val prefs = currentState<Preferences>()
    // Missing keys get defaults: the fuel becomes "benzina", the title becomes "Distributore" and
    // each price becomes a dash, so the body always receives non-null strings.
    val fuel = prefs[SettingsKeys.PREFERRED_FUEL] ?: "benzina"
    val title = prefs[StationKeys.TITLE] ?: "Distributore"
    val benzina = prefs[StationKeys.BENZINA] ?: "—"
    val gasolio = prefs[StationKeys.GASOLIO] ?: "—"
    val gpl = prefs[StationKeys.GPL] ?: "—"
    val metano = prefs[StationKeys.METANO] ?: "—"
    StationWidgetBody(title, benzina, gasolio, gpl, metano, fuel)
}

/**
 * Shows the station title and the price of the preferred fuel; the whole
 * widget opens the main activity when tapped.
 */
@Composable
internal fun StationWidgetBody(title: String, benzina: String, gasolio: String, gpl: String, metano: String, fuel: String) {
    // Picks the price to feature by fuel name, ignoring case. For example, "GPL" selects gpl,
    // while any unrecognised value such as "diesel" falls back to the benzina price.
    val main = when (fuel.lowercase()) {
        "gasolio" -> gasolio
        "gpl" -> gpl
        "metano" -> metano
        else -> benzina
    }
    // Only metano is labelled €/kg; every other fuel, including the benzina fallback, is labelled
    // €/L.
    val unit = if (fuel.lowercase() == "metano") "€/kg" else "€/L"

    // appWidgetBackground marks this root as the widget's background. clickable makes a tap
    // anywhere on the row launch MainActivity.
    Row(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(Color(0xFF2563EB))
            .appWidgetBackground()
            .padding(12.dp)
            .clickable(actionStartActivity<MainActivity>()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // defaultWeight lets the text column take whatever width remains after the 8dp spacer and
        // the fixed 32dp box.
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                "DISTRIBUTORE PREFERITO",
                style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.7f)),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            Text(
                title,
                maxLines = 1,
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            Spacer(GlanceModifier.height(4.dp))
            // Bottom alignment lines up the small currency sign and unit with the base of the
            // large price. Their bottom paddings then lift them slightly above it.
            Row(verticalAlignment = Alignment.Bottom) {
                Text("€", modifier = GlanceModifier.padding(bottom = 2.dp), style = TextStyle(color = ColorProvider(Color.White), fontSize = 12.sp, fontWeight = FontWeight.Bold))
                Text(main, style = TextStyle(color = ColorProvider(Color.White), fontSize = 22.sp, fontWeight = FontWeight.Bold))
                // The leading space separates the unit from the price, so a price of "1.859" reads
                // as "€1.859 €/L".
                Text(" $unit", modifier = GlanceModifier.padding(start = 2.dp, bottom = 3.dp), style = TextStyle(color = ColorProvider(Color.White.copy(alpha = 0.7f)), fontSize = 9.sp))
            }
        }
        Spacer(GlanceModifier.width(8.dp))
        Box(
            modifier = GlanceModifier
                .size(32.dp)
                .background(Color.White.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {}
    }
}

/** Live content: the station body read from the widget's Glance state, in the widgets' theme. */
@Composable
internal fun StationWidgetContent() {
    FuelTrackGlanceTheme {
        StationContentFromState()
    }
}

/** Picker preview: the station body with the resources' preview text, reading no state. */
@Composable
internal fun StationWidgetPreviewContent() {
    // Passes the "station" name and color = null. Unlike StationWidgetContent, this call is not
    // wrapped in FuelTrackGlanceTheme here.
    PreviewGlanceContent(LocalContext.current, "station", color = null)
}
