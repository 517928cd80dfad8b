/*
 * Renders a home-screen Glance widget that shows prices for four fuel types and a prediction text,
 * all read from the widget's Preferences state. SummaryWidget passes WidgetGlance to
 * provideContent. WidgetGlance wraps the summary body in WidgetFrame, and SummaryContentFromState
 * reads each key, applies fallbacks and hands plain strings to SummaryWidgetBody. The picker
 * preview skips state and fills the same bodies with resource text and placeholder dashes. A
 * failure while providing content is logged and the content is provided again, while cancellation
 * is rethrown.
 */
package it.ixbenia.fueltrack.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalState
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import it.ixbenia.fueltrack.R
import java.util.concurrent.CancellationException

class SummaryWidget : GlanceAppWidget() {

    /**
     * With this definition, LocalState holds a Preferences object, which SummaryContentFromState
     * casts to. A different state definition would make that cast fail.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * The picker preview is laid out at two sizes: a compact 200x120 dp and a larger 320x220 dp.
     */
    override val previewSizeMode = SizeMode.Responsive(
        setOf(
            DpSize(200.dp, 120.dp),
            DpSize(320.dp, 220.dp),
        )
    )

    override suspend fun provideGlance(
        context: Context,
        id: GlanceId,
    ) {
        try {
            provideContent {
                WidgetGlance("summary", color = null, id = id)
            }
        } catch (c: CancellationException) {
            // Cancellation must propagate; only real failures fall back
            throw c
        } catch (t: Throwable) {
            // After logging, the same content is provided once more. This retry is not inside a
            // try, so a second failure propagates out of provideGlance.
            logWidgetGlanceFailure("SummaryWidget", id, t)
            provideContent {
                WidgetGlance("summary", color = null, id = id)
            }
        }
    }

    /**
     * widgetCategory is not read, so every category gets the same preview.
     */
    override suspend fun providePreview(
        context: Context,
        widgetCategory: Int,
    ) {
        provideContent {
            PreviewGlanceContent(context, "summary", color = null)
        }
    }
}

/** Riepilogo: prezzi per tipo di carburante + previsione, letti dallo stato del widget. */
@Composable
fun SummaryContentFromState() {
    // The cast relies on stateDefinition being PreferencesGlanceStateDefinition.
    val p = LocalState.current as Preferences
    // Each missing key has a fallback. The title becomes the app name, each price becomes a dash
    // and the prediction becomes a sync hint. sub becomes empty, which hides the footer.
    val title = p[SummaryKeys.TITLE] ?: "FuelTrack"
    val benzina = p[SummaryKeys.BENZINA] ?: "—"
    val gasolio = p[SummaryKeys.GASOLIO] ?: "—"
    val gpl = p[SummaryKeys.GPL] ?: "—"
    val metano = p[SummaryKeys.METANO] ?: "—"
    val prediction = p[SummaryKeys.PREDICTION] ?: "Sincronizza per aggiornare i dati."
    val sub = p[SummaryKeys.SUB] ?: ""
    SummaryWidgetBody(title, benzina, gasolio, gpl, metano, prediction, sub)
}

@Composable
private fun SummaryWidgetBody(
    title: String,
    benzina: String,
    gasolio: String,
    gpl: String,
    metano: String,
    prediction: String,
    sub: String
) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(GlanceTheme.colors.background)
            .appWidgetBackground()
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, color = GlanceTheme.colors.primary),
            maxLines = 1
        )
        Spacer(GlanceModifier.height(8.dp))
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            // defaultWeight gives each column an equal share of the row, so the two rows form a
            // 2x2 grid of fuels.
            FuelPriceColumn("Benzina", benzina, GlanceModifier.defaultWeight())
            FuelPriceColumn("Gasolio", gasolio, GlanceModifier.defaultWeight())
        }
        Spacer(GlanceModifier.height(4.dp))
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            FuelPriceColumn("GPL", gpl, GlanceModifier.defaultWeight())
            FuelPriceColumn("Metano", metano, GlanceModifier.defaultWeight())
        }
        Spacer(GlanceModifier.height(8.dp))
        // The prediction is capped at three lines, so longer text is cut off.
        Text(
            text = prediction,
            style = TextStyle(fontSize = 11.sp, color = GlanceTheme.colors.onSurface),
            maxLines = 3
        )
        // An empty or whitespace-only sub skips both the spacer and the footer text.
        if (sub.isNotBlank()) {
            // This weighted spacer takes the leftover height and pushes the footer to the bottom
            // of the widget.
            Spacer(GlanceModifier.defaultWeight())
            Text(
                text = sub,
                style = TextStyle(fontSize = 10.sp, color = GlanceTheme.colors.onSurfaceVariant),
                modifier = GlanceModifier.padding(top = 4.dp)
            )
        }
    }
}

@Composable
private fun FuelPriceColumn(label: String, value: String, modifier: GlanceModifier) {
    Column(modifier = modifier) {
        Text(
            text = label.uppercase(),
            style = TextStyle(fontSize = 9.sp, fontWeight = FontWeight.Medium, color = GlanceTheme.colors.onSurfaceVariant)
        )
        Text(
            text = value,
            style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, color = GlanceTheme.colors.onSurface)
        )
    }
}

/**
 * Live content of the summary widget ([kind] "summary") for the placed widget [id], read from its
 * Glance state, on [color] when one is given. The station widget draws StationWidgetContent.
 */
@Composable
internal fun WidgetGlance(kind: String, color: ColorProvider?, id: GlanceId) {
    // kind and id are not read here, so the summary body is drawn whatever their values. Its data
    // comes from the composition's LocalState.
    WidgetFrame(color) {
        SummaryContentFromState()
    }
}

/** Picker preview of the widget named [kind]: its body with the resources' preview text, no state. */
@Composable
internal fun PreviewGlanceContent(context: Context, kind: String, color: ColorProvider?) {
    WidgetFrame(color) {
        // Only the exact string "station" selects the station body. Any other kind falls through
        // to the summary layout.
        if (kind == "station") {
            // Every value slot gets a dash placeholder, since no state exists in the picker.
            StationWidgetBody(context.getString(R.string.widget_preview_station_text), "—", "—", "—", "—", "benzina")
        } else {
            SummaryWidgetBody(
                context.getString(R.string.widget_preview_summary_text),
                "—", "—", "—", "—", "Sincronizza per aggiornare i dati.", "",
            )
        }
    }
}

@Composable
private fun WidgetFrame(color: ColorProvider?, content: @Composable () -> Unit) {
    FuelTrackGlanceTheme {
        val frame = GlanceModifier.fillMaxSize()
        // With a null color the frame adds no background of its own. Otherwise the given color is
        // painted behind the full-size content.
        Box(modifier = if (color != null) frame.background(color) else frame) {
            content()
        }
    }
}
