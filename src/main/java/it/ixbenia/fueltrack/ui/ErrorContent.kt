/*
 * Shows one error line inside a column by putting "Errore: " in front of the given text.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ErrorContent(text: String) {
    // The error colour and bodySmall style come from the MaterialTheme in scope, so they change
    // with that theme.
    Text(
        text = "Errore: $text",
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}
