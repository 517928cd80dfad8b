package it.ixbenia.fueltrack.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalState
import androidx.glance.background
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/** Riepilogo: prezzi per tipo di carburante + previsione, letti dallo stato del widget. */
@Composable
fun SummaryContentFromState() {
    // The cast assumes the widget's state is Preferences-backed; any other state type throws here.
    val p = LocalState.current as Preferences
    // Each key falls back to a placeholder, so the widget still renders before a sync has written
    // any state.
    val title = p[SummaryKeys.TITLE] ?: "FuelTrack"
    val benzina = p[SummaryKeys.BENZINA] ?: "—"
    val gasolio = p[SummaryKeys.GASOLIO] ?: "—"
    val gpl = p[SummaryKeys.GPL] ?: "—"
    val metano = p[SummaryKeys.METANO] ?: "—"
    val prediction = p[SummaryKeys.PREDICTION] ?: "Sincronizza per aggiornare i dati."
    // An empty default hides the footer, because the body skips blank text.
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
        // A single line keeps a long title from pushing the price rows down.
        Text(
            text = title,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, color = GlanceTheme.colors.primary),
            maxLines = 1
        )
        Spacer(GlanceModifier.height(8.dp))
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            // Equal default weights split each row in half, so the columns of both rows line up.
            FuelPriceColumn("Benzina", benzina, GlanceModifier.defaultWeight())
            FuelPriceColumn("Gasolio", gasolio, GlanceModifier.defaultWeight())
        }
        Spacer(GlanceModifier.height(4.dp))
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            FuelPriceColumn("GPL", gpl, GlanceModifier.defaultWeight())
            FuelPriceColumn("Metano", metano, GlanceModifier.defaultWeight())
        }
        Spacer(GlanceModifier.height(8.dp))
        Text(
            text = prediction,
            style = TextStyle(fontSize = 11.sp, color = GlanceTheme.colors.onSurface),
            maxLines = 3
        )
        if (sub.isNotBlank()) {
            // The weighted spacer takes the leftover height of the full-size column, which pins
            // the footer to the bottom.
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
