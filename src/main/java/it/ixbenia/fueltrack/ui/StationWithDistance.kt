/*
 * Pairs a station row with a distance that may be null.
 */
package it.ixbenia.fueltrack.ui

import it.ixbenia.fueltrack.data.StationRow

data class StationWithDistance(val station: StationRow, val distance: Double?)
