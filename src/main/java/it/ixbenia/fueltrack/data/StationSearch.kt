package it.ixbenia.fueltrack.data

import java.text.Normalizer

object StationSearch {
    private val combiningMarks = Regex("\\p{M}+")

    /** Minuscolo e senza segni diacritici; in caso di errore solo minuscolo. */
    fun normStationQuery(s: String): String =
        runCatching {
            // NFD splits "è" into "e" plus a combining mark, which the next line removes.
            val n = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            combiningMarks.replace(n, "").trim()
        }.getOrElse { s.lowercase().trim() }

    fun stationQueryTokensFromRaw(raw: String): List<String> {
        val t = raw.trim()
        if (t.length < 2) return emptyList()
        // Keeps tokens in first-seen order and drops duplicates.
        val parts = LinkedHashSet<String>()
        for (piece in t.split(Regex("\\s+"))) {
            if (piece.isEmpty()) continue
            val full = normStationQuery(piece)
            if (full.length >= 2) parts.add(full)
            // Compact form, so "sant'anna" also yields "santanna".
            val alnum = full.replace(Regex("[^a-z0-9]"), "")
            if (alnum.length >= 2) parts.add(alnum)
        }
        return parts.toList()
    }

    /**
     * Confronta la query con q e label normalizzati e concatenati:
     * ogni token (forma piena o compatta) deve comparire.
     */
    fun stationRowMatchesQuery(row: StationRow, rawQuery: String): Boolean =
        runCatching {
            val h1 = normStationQuery(row.q.orEmpty())
            val h2 = normStationQuery(row.label.orEmpty())
            // The compact copy lets a query's compact token ("santanna") match "sant'anna".
            val hay = "$h1 $h2".trim().let { it + " " + it.replace(Regex("[^a-z0-9 ]"), "") }
            val qn = normStationQuery(rawQuery)
            if (qn.length < 2) return false
            val tokens = stationQueryTokensFromRaw(rawQuery)
            // For the query "a b", qn is "a b" but no piece reaches two characters, so a plain
            // substring check is used.
            if (tokens.isEmpty()) hay.contains(qn)
            else tokens.all { hay.contains(it) }
        }.getOrDefault(false)
}
