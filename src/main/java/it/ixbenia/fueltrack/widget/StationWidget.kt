package it.ixbenia.fueltrack.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import java.util.concurrent.CancellationException

/**
 * Widget della stazione: lo stato è letto da [PreferencesGlanceStateDefinition].
 * Se la composizione fallisce, viene mostrato un contenuto di ripiego.
 */
class StationWidget : GlanceAppWidget() {
    override val stateDefinition: PreferencesGlanceStateDefinition = PreferencesGlanceStateDefinition
    override val previewSizeMode: SizeMode.Single = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // provideContent suspends for the session's lifetime, so this block ends only by an
        // exception.
        try {
            provideContent {
                StationWidgetContent()
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops, instead of composing the fallback
            // for a cancelled update.
            if (t is CancellationException) throw t
            logWidgetGlanceFailure("StationWidget", id, t)
            // The fallback reads no stored state, only the theme and fixed text, so it does not
            // depend on the data that may have failed.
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
     * Failures here are not caught and no fallback is shown.
     */
    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        provideContent {
            StationWidgetPreviewContent()
        }
    }
}
