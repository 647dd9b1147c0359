/*
 * Pins down how AddressResolver.resolve rewrites the driver app's place texts before a route
 * lookup. Prefixes, bracketed codes, a bare number and a trailing "din București" are dropped,
 * then the city and country are appended. Coordinates and texts already ending in the country pass
 * through unchanged.
 */
package com.galbelia.app

import org.junit.Assert.assertEquals
import org.junit.Test

class AddressResolverTest {

    @Test
    fun stripsNoiseBeforeAddingCountry() {
        assertEquals("Str. X 5, București, România", AddressResolver.resolve("Str. X 5, 077190"))
        assertEquals("Aeroportul Henri Coandă, București, România", AddressResolver.resolve("Sosiri, Aeroportul Henri Coandă (OTP)"))
        assertEquals("Strada Z, București, România", AddressResolver.resolve("Strada Z din București"))
        // Stripping everything falls back to the original text.
        assertEquals("077190, București, România", AddressResolver.resolve("077190"))
    }

    @Test
    fun addsBucharestOnlyForUnknownPlaces() {
        // A recognised place such as Otopeni gets only the country, while an unrecognised street
        // gets București too.
        assertEquals("Otopeni, Str. Y, România", AddressResolver.resolve("Otopeni, Str. Y"))
        assertEquals("Bd. Unirii 1, București, România", AddressResolver.resolve("Bd. Unirii 1"))
    }

    @Test
    fun leavesCoordinatesAndCountryAlone() {
        assertEquals("44.43,26.10", AddressResolver.resolve("44.43,26.10"))
        assertEquals("Str. Y 2, Cluj, Romania", AddressResolver.resolve("Str. Y 2, Cluj, Romania"))
    }
}
