/*
 * Checks JsonData's dot-path reads, writes, removals, merges and iteration on small JSON literals.
 * A path's segments are object keys, or decimal indices inside arrays, so "a.list.1.c" reaches
 * "x". A missing key, an index past the end, a non-numeric index or a step into a scalar gives
 * null or false instead of an exception.
 */
package de.wellavel.relight_standard.json

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs on Android's org.json, whose internal fields JsonData and JsonDataArray read. */
@RunWith(RobolectricTestRunner::class)
class JsonDataTest {
    private val json = JsonData("""{"a": {"list": [1, {"c": "x"}], "n": 2.5, "t": true, "s": "str"}}""")

    @Test
    fun readsByDotPath() {
        assertEquals("x", json.obtainStringWithPath("a.list.1.c"))
        assertEquals(1, json.obtainNumberWithPath("a.list.0"))
        assertEquals(true, json.obtainBooleanWithPath("a.t"))
        assertEquals(2, json.obtainArrayWithPath("a.list")!!.length())
        assertEquals("str", json.obtainDictionaryWithPath("a")!!.obtainStringWithPath("s"))

        // Typed reads do not convert: 2.5 is not a string and "str" is not a number.
        assertNull(json.obtainStringWithPath("a.n"))
        assertNull(json.obtainNumberWithPath("a.s"))
        for (path in listOf("a.missing", "a.list.5", "a.list.x", "a.s.deeper")) assertNull(path, json.obtainObjectWithPath(path))

        // The NonEmpty reads return their default on a mismatch: -1 for a number, an empty array
        // or dictionary for containers.
        assertEquals("d", json.obtainNonEmptyStringWithPath("a.n", "d"))
        assertEquals(-1, json.obtainNonEmptyNumberWithPath("a.missing"))
        assertTrue(json.obtainNonEmptyBooleanWithPath("a.s", true))
        assertEquals(0, json.obtainNonEmptyArrayWithPath("a.t").length())
        assertTrue(json.obtainNonEmptyDictionaryWithPath("a.list").obtainEmpty())
    }

    @Test
    fun writesCreatingAndReplacingNodes() {
        val data = JsonData("""{"a": 1}""")
        // Missing parents are created as objects (x, then y), and a scalar in the way is replaced,
        // so "a": 1 becomes an object holding b.
        data.writeValue("x.y.z", 5)
        data.writeValue("a.b", JsonDataArray("[1]"))
        data.writeValue("x.w", JsonData("""{"k": true}"""))
        // The wrappers are stored unwrapped, and keys keep their insertion order in the output.
        assertEquals("""{"a":{"b":[1]},"x":{"y":{"z":5},"w":{"k":true}}}""", data.toString())
    }

    @Test
    fun removesEntriesOfObjectsAndArrays() {
        val data = JsonData("""{"a": {"k": 1, "list": [1, 2]}, "s": 3}""")
        assertTrue(data.removeValueAtPath("a.k"))
        // Removing index 0 shifts the rest down, so [1, 2] becomes [2].
        assertTrue(data.removeValueAtPath("a.list.0"))
        assertEquals("""{"a":{"list":[2]},"s":3}""", data.toString())
        // Each path fails for its own reason: the key is already gone, the index is past the end,
        // the index is not a number, the step goes into a scalar, or the parent is missing.
        for (path in listOf("a.k", "a.list.7", "a.list.x", "s.k", "b.c")) assertFalse(path, data.removeValueAtPath(path))
    }

    @Test
    fun mergesDeeplyAndByReplaceKeys() {
        val target = """{"a": {"x": 1, "y": 2}, "o": {"p": {"q": 1, "r": 2}}, "s": 1}"""
        val update = JsonData("""{"a": {"x": 3}, "s": {"z": 1}, "o": {"p": {"q": 3}}, "c": 4}""")

        val plain = JsonData(target).apply { merge(update) }
        // A plain merge recurses into objects both sides share, so a keeps y and o.p keeps r;
        // where an object meets a scalar (s) the update wins, and new keys such as c are added.
        assertEquals("""{"a":{"x":3,"y":2},"o":{"p":{"q":3,"r":2}},"s":{"z":1},"c":4}""", plain.toString())

        val replaced = JsonData(target).apply { merge(update, setOf("a"), setOf("o")) }
        // With "a" in the first set and "o" in the second, a loses y and o.p loses r, while s and
        // c merge as before.
        assertEquals("""{"a":{"x":3},"o":{"p":{"q":3}},"s":{"z":1},"c":4}""", replaced.toString())
    }

    @Test
    fun iteratesNamesDictionariesAndCustomObjects() {
        // Iteration yields the raw JSONObject as the value, not a JsonData wrapper.
        val entries = json.associate { it.key to it.value }
        assertEquals(setOf("a"), entries.keys)
        assertTrue(entries["a"] is JSONObject)
        assertEquals(listOf("a"), json.obtainNames().toStringList())
        // The double 2.5 comes back as a Double, not cut down to an int.
        assertEquals(2.5, json.obtainDictionary("a")!!.obtainNumberWithPath("n"))
        assertNull(json.obtainDictionary("missing"))

        val first = Any()
        val second = Any()
        // writeCustomObject returns the value it replaces (null the first time), and custom
        // objects are kept out of toString.
        assertNull(json.writeCustomObject("k", first))
        assertSame(first, json.writeCustomObject("k", second))
        assertSame(second, json.obtainCustomObject("k"))
        assertFalse(json.toString().contains("\"k\""))
    }
}
