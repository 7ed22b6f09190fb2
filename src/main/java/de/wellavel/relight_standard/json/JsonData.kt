/*
 * Wraps an org.json object tree and reads, writes, removes and merges values addressed by
 * dot-separated paths in which each segment is an object key or, inside an array, a decimal index.
 * All path reads go through obtainObjectWithPath, which wraps nested objects as JsonData and
 * nested arrays as JsonDataArray; the typed getters then keep the value only if its runtime type
 * matches. Wrappers share the underlying nodes rather than copying them, so writes made through a
 * returned wrapper change this tree. A separate name-to-object map holds values that never appear
 * in the JSON or its string form.
 */
package de.wellavel.relight_standard.json

import de.wellavel.relight_standard.utils.Logging
import java.util.StringTokenizer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

public class JsonData : Iterable<Map.Entry<String, Any>> {
    /**
     * Every wrapper built from this object, or handed out by the path getters, points at these
     * same nodes.
     */
    public val root: JSONObject

    public constructor() {
        this.root = JSONObject()
    }

    public constructor(root: JSONObject) {
        this.root = root
    }

    /**
     * Malformed or null text makes the org.json constructor throw JSONException, even though this
     * constructor does not declare it.
     */
    public constructor(json: String?) {
        this.root = JSONObject(json)
    }

    public fun length(): Int {
        return this.root.length()
    }

    /**
     * Created on the first write and kept apart from root, so toString, iteration and merge never
     * see these entries.
     */
    private var customObjects: HashMap<String, Any>? = null

    /**
     * Names are flat keys, so a dotted name is looked up literally and a warning is logged.
     */
    public fun obtainCustomObject(name: String): Any? {
        if (name.contains(".")) {
            Logging.warn("Custom objects do not support a path.")
        }
        return this.customObjects?.get(name)
    }

    /**
     * Returns the value previously stored under the name, or null if there was none.
     */
    public fun writeCustomObject(name: String, customObject: Any): Any? {
        if (this.customObjects == null) {
            this.customObjects = HashMap<String, Any>()
        }
        return this.customObjects!!.put(name, customObject)
    }

    public fun obtainEmpty(): Boolean {
        return this.root.length() == 0
    }

    /**
     * The returned array lists the key strings of the top level only.
     */
    public fun obtainNames(): JsonDataArray {
        // names() yields null for an object without keys
        return JsonDataArray(this.root.names() ?: JSONArray())
    }

    public fun obtainNonEmptyStringWithPath(path: String?): String {
        return this.obtainStringWithPath(path) ?: ""
    }

    /**
     * If the path does not resolve to a String, defaultValue must be non-null or the !! throws.
     */
    public fun obtainNonEmptyStringWithPath(path: String?, defaultValue: String?): String {
        return this.obtainStringWithPath(path) ?: defaultValue!!
    }

    public fun obtainNonEmptyArrayWithPath(path: String?): JsonDataArray {
        return this.obtainArrayWithPath(path) ?: JsonDataArray()
    }

    public fun obtainNonEmptyDictionaryWithPath(path: String?): JsonData {
        return this.obtainDictionaryWithPath(path) ?: JsonData(JSONObject())
    }

    /**
     * A missing or non-numeric value yields -1, which cannot be told apart from a stored -1.
     */
    public fun obtainNonEmptyNumberWithPath(path: String?): Number {
        return this.obtainNumberWithPath(path) ?: -1
    }

    public fun obtainNonEmptyNumberWithPath(path: String?, defaultValue: Number?): Number {
        return this.obtainNumberWithPath(path) ?: defaultValue!!
    }

    public fun obtainNonEmptyBooleanWithPath(path: String?): Boolean {
        return this.obtainBooleanWithPath(path) ?: false
    }

    public fun obtainNonEmptyBooleanWithPath(path: String?, defaultValue: Boolean): Boolean {
        return this.obtainBooleanWithPath(path) ?: defaultValue
    }

    /**
     * The type check is strict: a number stored at the path gives null here, and the string "5"
     * gives null from obtainNumberWithPath.
     */
    public fun obtainStringWithPath(path: String?): String? {
        val obj = this.obtainObjectWithPath(path)
        return if (obj is String) obj else null
    }

    public fun obtainArrayWithPath(path: String?): JsonDataArray? {
        val obj = this.obtainObjectWithPath(path)
        return if (obj is JsonDataArray) obj else null
    }

    /**
     * Looks up a single top-level key without path splitting, and returns null when the key is
     * missing or its value is not an object.
     */
    public fun obtainDictionary(name: String?): JsonData? {
        return try {
            JsonData(this.root.getJSONObject(name))
        }
        catch (e: JSONException) {
            null
        }
    }

    public fun obtainDictionaryWithPath(path: String?): JsonData? {
        val obj = this.obtainObjectWithPath(path)
        return if (obj is JsonData) obj else null
    }

    public fun obtainNumberWithPath(path: String?): Number? {
        val obj = this.obtainObjectWithPath(path)
        return if (obj is Number) obj else null
    }

    public fun obtainBooleanWithPath(path: String?): Boolean? {
        val obj = this.obtainObjectWithPath(path)
        return if (obj is Boolean) obj else null
    }

    /**
     * Walks the path, creating an empty object for each intermediate key that is missing and
     * replacing any intermediate value that is not an object. For example, writing 5 at "a.b.c"
     * into {} gives {"a":{"b":{"c":5}}}. Empty segments are skipped by the tokenizer, so "a..b"
     * behaves like "a.b".
     */
    public fun writeValue(path: String?, value: Any?) {
        if (path == null || path.length == 0) {
            if (Logging.hasErrorLogLevel()) {
                Logging.error("Key must not be null or empty")
            }
            return
        }

        var current: JSONObject = this.root
        val keys = StringTokenizer(path, ".")

        while (keys.hasMoreTokens()) {
            val key = keys.nextToken()

            try {
                if (keys.hasMoreTokens()) {
                    // A missing key throws JSONException and a non-object value throws
                    // ClassCastException; each handler below puts a new object under the key and
                    // continues the walk from it.
                    current = current.get(key) as JSONObject
                }
                else {
                    // Wrappers are unwrapped so that raw JSONObject and JSONArray nodes are
                    // stored. In org.json, putting a null value removes the key.
                    when (value) {
                        is JsonData -> current.put(key, value.root)
                        is JsonDataArray -> current.put(key, value.root)
                        else -> current.put(key, value)
                    }
                }
            }
            catch (e: JSONException) {
                // the last segment's value was rejected, such as a non-finite double: the old
                // value stays
                if (!keys.hasMoreTokens()) {
                    if (Logging.hasErrorLogLevel()) {
                        Logging.error("Value rejected at $path")
                    }
                    return
                }
                // missing intermediate node: create it
                val newNode = JSONObject()
                try {
                    current.put(key, newNode)
                    current = newNode
                }
                catch (e: JSONException) {
                    System.exit(1)
                    return
                }
            }
            catch (e: ClassCastException) {
                // intermediate node is no object: replace it
                val newNode = JSONObject()
                try {
                    current.put(key, newNode)
                    current = newNode
                }
                catch (e: JSONException) {
                    System.exit(1)
                    return
                }
            }
        }
    }

    /**
     * Path segments step through object keys or array indexes in the same way as
     * obtainObjectWithPath, and the last segment names the entry to delete. Any failure on the
     * way, such as a missing key, a non-numeric index or a scalar in the middle of the path,
     * returns false.
     */
    public fun removeValueAtPath (path: String?): Boolean {

        var object_of_parent_of_wanted_entry: Any? = this.root

        val keys = StringTokenizer(path, ".")

        while (keys.hasMoreTokens()) {
            val key = keys.nextToken()

            if (!keys.hasMoreTokens()) {

                if (object_of_parent_of_wanted_entry is JSONObject) {
                    return object_of_parent_of_wanted_entry.remove(key) != null
                }
                else if (object_of_parent_of_wanted_entry is JSONArray) {

                    val removed_entry: Any?
                    try {
                        // The last segment must be a decimal index when the parent is an array;
                        // "x" under an array returns false.
                        val index_of_entry_to_remove = key.toInt()
                        removed_entry = object_of_parent_of_wanted_entry.remove(index_of_entry_to_remove)
                    }
                    catch (e: NumberFormatException) {
                        return false
                    }

                    // JSONArray.remove returns the removed element, or null when there was none at
                    // that index.
                    if (removed_entry !== null) {
                        return true
                    }
                }

                continue
            }

            try {
                // The parent is treated as an object unless it is an array, so a scalar here fails
                // the cast and the method returns false.
                if (object_of_parent_of_wanted_entry !is JSONArray) {
                    object_of_parent_of_wanted_entry = (object_of_parent_of_wanted_entry as JSONObject).get(key)
                }
                else {
                    try {
                        val index_of_entry = key.toInt()
                        object_of_parent_of_wanted_entry = object_of_parent_of_wanted_entry.get(index_of_entry)
                    }
                    catch (e: NumberFormatException) {
                        return false
                    }
                }
            }
            catch (e: JSONException) {
                return false
            }
            catch (e: ClassCastException) {
                return false
            }
        }

        return false
    }

    /**
     * Entries expose the raw stored values, so nested nodes appear as JSONObject or JSONArray
     * rather than the JsonData and JsonDataArray wrappers the path getters return.
     */
    override fun iterator(): Iterator<Map.Entry<String, Any>> {
        val root_object_as_hash_map: HashMap<String, Any>?

        try {
            // iterates over the internal map of org.json's JSONObject
            val field_containing_internal_map = JSONObject::class.java.getDeclaredField("nameValuePairs")
            field_containing_internal_map.setAccessible(true)
            val real_field_value = field_containing_internal_map[this.root]
            @Suppress("UNCHECKED_CAST")
            root_object_as_hash_map = if (real_field_value is HashMap<*, *>) real_field_value as HashMap<String, Any> else null
        }
        catch (e: NoSuchFieldException) {
            Logging.error("Iterator creation failed.")
            System.exit(2)
            return HashMap<String, Any>().entries.iterator()
        }
        catch (e: IllegalAccessException) {
            Logging.error("Iterator creation failed.")
            System.exit(2)
            return HashMap<String, Any>().entries.iterator()
        }

        // If the field holds something other than a HashMap, iteration is empty instead of
        // failing.
        return root_object_as_hash_map?.entries?.iterator() ?: HashMap<String, Any>().entries.iterator()
    }

    public override fun toString(): String {
        return this.root.toString()
    }

    /**
     * Resolves a dot path such as "items.2.name": "items" is looked up as an object key, "2" as an
     * index into that array, and "name" as a key of that element. A missing key, an out-of-range
     * or non-numeric index, or a scalar in mid-path returns null. An empty path has no tokens and
     * returns a new wrapper around root itself.
     */
    public fun obtainObjectWithPath(path: String?): Any? {
        var current: Any? = this.root
        val keys = StringTokenizer(path, ".")
        while (keys.hasMoreTokens()) {
            val key = keys.nextToken()

            try {
                current = if (current !is JSONArray) {
                    (current as JSONObject).get(key)
                }
                else {
                    try {
                        val index = key.toInt()
                        current.get(index)
                    }
                    catch (e: NumberFormatException) {
                        return null
                    }
                }
            }
            catch (e: JSONException) {
                return null
            }
            catch (e: ClassCastException) {
                return null
            }
        }
        // Containers are wrapped so callers can keep navigating. Scalars, including org.json's
        // NULL sentinel, are returned as stored.
        if (current is JSONObject) {
            return JsonData(current)
        }
        if (current is JSONArray) {
            return JsonDataArray(current)
        }
        return current
    }

    /**
     * Deep-merges update into this tree. Nested objects are combined key by key, and any other
     * value from update overwrites the target's.
     */
    @Throws(JSONException::class)
    public fun merge (update: JsonData) {
        this.merge(this.root, update.root, null, null, false)
    }

    @Throws(JSONException::class)
    public fun merge (update: JsonData, replaceKeysKeys: Set<String>?, replaceContainingKeysKeys: Set<String>?) {
        this.merge(this.root, update.root, replaceKeysKeys, replaceContainingKeysKeys, false)
    }

    /**
     * For each key in update, an entry with replaceKeys set or a name in replaceKeysKeys
     * overwrites the target's value wholesale. An object meeting an object is merged recursively;
     * anything else is put as is. For example, target {"a":{"x":1,"y":2}} merged with update
     * {"a":{"x":3},"c":4} gives {"a":{"x":3,"y":2},"c":4}, but with "a" in replaceKeysKeys the
     * result is {"a":{"x":3},"c":4}.
     */
    @Throws(JSONException::class)
    private fun merge (target: JSONObject, update: JSONObject, replaceKeysKeys: Set<String>?, replaceContainingKeysKeys: Set<String>?, replaceKeys: Boolean): JSONObject {
        val keys = update.keys()
        while (keys.hasNext()) {
            val key = keys.next()

            val valueUpdate = update.get(key)

            // replaceKeysKeys is passed down the recursion, so a listed name is replaced at any
            // depth, not only at the top.
            if (replaceKeys || replaceKeysKeys?.contains(key) == true) {
                target.put(key, valueUpdate)
                continue
            }

            if (valueUpdate is JSONObject) {
                if (target.has(key)) {
                    val valueTarget = target.get(key)
                    if (valueTarget !is JSONObject) {
                        target.put(key, valueUpdate)
                    }
                    else {
                        // For a listed key, the first pass overwrites each child of the target
                        // object with the update's child of the same name. The normal pass after
                        // it then runs over the same pair.
                        if (replaceContainingKeysKeys != null && replaceContainingKeysKeys.contains(key)) {
                            this.merge(valueTarget, valueUpdate, null, null, true)
                        }

                        this.merge(valueTarget, valueUpdate, replaceKeysKeys, replaceContainingKeysKeys, false)
                    }
                }
                else {
                    // The update's node is inserted by reference, so later changes to update show
                    // up in this tree.
                    target.put(key, valueUpdate)
                }
            }
            else {
                target.put(key, valueUpdate)
            }
        }

        return target
    }
}
