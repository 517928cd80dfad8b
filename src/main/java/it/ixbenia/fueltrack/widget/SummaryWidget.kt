package it.ixbenia.fueltrack.widget

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.state.PreferencesGlanceStateDefinition
import java.util.concurrent.CancellationException

class SummaryWidget : GlanceAppWidget() {

    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * The preview is rendered at both of these sizes.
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
            // Log, then retry the same content once; a second failure is not caught and leaves
            // provideGlance.
            logWidgetGlanceFailure("SummaryWidget", id, t)
            provideContent {
                WidgetGlance("summary", color = null, id = id)
            }
        }
    }

    override suspend fun providePreview(
        context: Context,
        widgetCategory: Int,
    ) {
        provideContent {
            // Unlike provideGlance, the preview has no fallback, so a failure here propagates.
            PreviewGlanceContent(context, "summary", color = null)
        }
    }
}
