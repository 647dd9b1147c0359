package com.galbelia.app

object AddressResolver {

    /**
     * Entries are matched as substrings of the lowercased address, so both diacritic and plain
     * spellings are listed. A short entry also matches inside a longer word.
     */
    private val knownCities = listOf(
        // Ilfov - localități des cerute
        "jilava", "otopeni", "voluntari", "ilfov", "pipera",
        "bragadiru", "măgurele", "magurele", "pantelimon",
        "buftea", "chitila", "tunari", "popești", "popesti",
        "leordeni", "balotești", "balotesti", "snagov",
        "corbeanca", "mogoșoaia", "mogosoaia", "clinceni",
        "chiajna", "dragomirești", "dragomiresti",
        "afumați", "afumati", "dobroești", "dobroesti",
        "ștefănești", "stefanesti", "gruiu", "ciolpani",
        "nuci", "petrăchioaia", "1 decembrie", "vidra",
        "cernica", "glina", "brănești", "branesti",

        // Alte orașe România
        "ploiești", "ploiesti", "brașov", "brasov", "cluj",
        "timișoara", "timisoara", "constanța", "constanta",
        "iași", "iasi", "craiova", "galați", "galati"
    )

    fun resolve(address: String): String = smartClean(address)

    /**
     * Steps run in order. The country check comes last so it sees the address after the airport
     * code, prefix and postal code are removed.
     */
    private fun smartClean(address: String): String {
        var cleaned = address.trim()

        // Șterge cod IATA aeroport: (OTP), (BBU), etc
        cleaned = cleaned.replace(Regex("\\([A-Z]{3}\\)"), "").trim()

        // Șterge "din București" / "din România" din stradă
        cleaned = cleaned.replace(Regex("(?i)\\bdin\\s+bucurești\\b"), "").trim()
        // Only the spelling with "â" is removed here. A trailing "Romania" is left for the country
        // check below.
        cleaned = cleaned.replace(Regex("(?i)\\bdin\\s+românia\\b"), "").trim()

        // Șterge prefixe generice (intrare, sosiri, plecări etc.)
        cleaned = cleaned.replace(
            Regex("(?i)^(intrare\\s*\\d*|intrări|sosiri|plecări|arrivals|departures)\\s*,\\s*"), ""
        ).trim()

        // Șterge cod poștal
        cleaned = cleaned.replace(Regex(",?\\s*\\b\\d{6}\\b"), "").trim().trimEnd(',').trim()

        // Dacă stripping-ul a eliminat tot, revenim la original
        if (cleaned.isEmpty()) cleaned = address.trim()

        // Coordonatele rămân neschimbate; altfel completează cu țara (și cu București dacă localitatea nu e cunoscută)
        if (!cleaned.matches(Regex("-?\\d+\\.\\d+,-?\\d+\\.\\d+")) &&
            !cleaned.contains("România", ignoreCase = true) &&
            !cleaned.contains("Romania", ignoreCase = true)) {
            // For example, "Str. X 5, 077190" becomes "Str. X 5, București, România", and
            // "Otopeni, Str. Y" becomes "Otopeni, Str. Y, România". "44.43,26.10" stays unchanged
            // because a space after the comma breaks the match.
            val lc = cleaned.lowercase()
            val isKnownCity = knownCities.any { lc.contains(it) }
            cleaned = if (!isKnownCity) {
                "$cleaned, București, România"
            } else {
                "$cleaned, România"
            }
        }

        return cleaned
    }
}
