/*
 * Checks JsonDataArray's typed reads by index, its appends, iteration and clearing against one
 * six-element array. JUnit builds a fresh test instance for each test method, so the changes one
 * test makes to array never reach another.
 */
package de.wellavel.relight_standard.json

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonDataArrayTest {
    /**
     * Index 0 is a string, 1 an int, 2 a boolean, 3 an object, 4 an array and 5 a double; index 6
     * is past the end.
     */
    private val array = JsonDataArray("""["s", 2, true, {"k": 1}, [1], 2.5]""")

    @Test
    fun readsTypedByIndexWithDefaults() {
        assertEquals("s", array.obtainString(0))
        assertEquals(2, array.obtainNumber(1))
        assertEquals(true, array.obtainBoolean(2))
        assertEquals(1, array.obtainDictionary(3)!!.obtainNumberWithPath("k"))
        assertEquals(1, array.obtainArray(4)!!.length())

        // Typed reads return null on a type mismatch instead of converting: the number at index 1
        // is not read as a string.
        assertNull(array.obtainString(1))
        assertNull(array.obtainDictionary(4))
        assertNull(array.obtainObject(6))
        // The NonEmpty reads fall back on a mismatch or a missing index: to the given default, to
        // -1 for numbers, or to an empty dictionary.
        assertEquals("d", array.obtainNonEmptyString(2, "d"))
        assertEquals(-1, array.obtainNonEmptyNumber(9))
        assertTrue(array.obtainNonEmptyBoolean(0, true))
        assertTrue(array.obtainNonEmptyDictionary(0).obtainEmpty())
    }

    @Test
    fun addsUnwrappedAndListsStrings() {
        array.add(JsonData("""{"w": 1}"""))
        array.add(JsonDataArray("[3]"))
        array.add("t")
        // Wrappers are stored as their underlying JSONObject or JSONArray, not as JsonData
        // objects.
        assertTrue(array.root.get(6) is JSONObject)
        assertTrue(array.root.get(7) is JSONArray)
        // Only "s", the int 2 and "t" appear in the list; true, 2.5 and both containers are left
        // out.
        assertEquals(listOf("s", "2", "t"), array.toStringList())
    }

    @Test
    fun iteratorRemovesAndClearEmpties() {
        val iterator = array.iterator()
        // remove drops the element next() just returned, so only the leading string is left.
        while (iterator.hasNext()) if (iterator.next() !is String) iterator.remove()
        assertEquals("""["s"]""", array.toString())

        array.clear()
        assertEquals(0, array.length())
        assertFalse(array.iterator().hasNext())
    }
}
