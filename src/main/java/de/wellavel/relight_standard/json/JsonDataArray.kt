/*
 * Wraps an org.json array and reads its elements by index, with typed getters that filter on the
 * element's runtime type. obtainObject wraps nested objects as JsonData and nested arrays as
 * JsonDataArray so that callers can keep navigating, and these wrappers share nodes with this
 * array. Iteration and toStringList work on the backing list that obtainRootList reads out of the
 * JSONArray by reflection.
 */
package de.wellavel.relight_standard.json

import de.wellavel.relight_standard.utils.Logging
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

public class JsonDataArray : Iterable<Any> {
    /**
     * The setter is private so that only clear can swap the array. Any other holder of the old
     * array, such as a parent JsonData, keeps the old contents.
     */
    public var root: JSONArray
        private set

    public constructor() {
        this.root = JSONArray()
    }

    public constructor(root: JSONArray) {
        this.root = root
    }

    @Throws(JSONException::class)
    public constructor(json: String?) {
        this.root = JSONArray(json)
    }

    public fun length(): Int {
        return this.root.length()
    }

    public fun clear() {
        this.root = JSONArray()
    }

    /**
     * Wrappers are unwrapped so that raw nodes are stored; a nested wrapper's array is inserted by
     * reference, not copied.
     */
    public fun add(obj: Any?) {
        if (obj is JsonData) {
            this.root.put(obj.root)
        }
        else if (obj is JsonDataArray) {
            this.root.put(obj.root)
        }
        else {
            this.root.put(obj)
        }
    }

    public fun obtainNonEmptyArray(i: Int): JsonDataArray {
        return this.obtainArray(i) ?: JsonDataArray()
    }

    public fun obtainNonEmptyDictionary(i: Int): JsonData {
        return this.obtainDictionary(i) ?: JsonData()
    }

    /**
     * A missing or non-numeric element yields -1, which is indistinguishable from a stored -1.
     */
    public fun obtainNonEmptyNumber(i: Int): Number {
        return this.obtainNumber(i) ?: -1
    }

    public fun obtainNonEmptyNumber(i: Int, defaultValue: Int): Number {
        return this.obtainNumber(i) ?: defaultValue
    }

    public fun obtainNonEmptyString(i: Int): String {
        return this.obtainString(i) ?: ""
    }

    public fun obtainNonEmptyString(i: Int, defaultValue: String): String {
        return this.obtainString(i) ?: defaultValue
    }

    public fun obtainNonEmptyBoolean(i: Int): Boolean {
        return this.obtainBoolean(i) ?: false
    }

    public fun obtainNonEmptyBoolean(i: Int, defaultValue: Boolean): Boolean {
        return this.obtainBoolean(i) ?: defaultValue
    }

    public fun obtainArray(i: Int): JsonDataArray? {
        val obj = this.obtainObject(i)
        return if (obj is JsonDataArray) obj else null
    }

    public fun obtainDictionary(i: Int): JsonData? {
        val obj = this.obtainObject(i)
        return if (obj is JsonData) obj else null
    }

    public fun obtainNumber(i: Int): Number? {
        val obj = this.obtainObject(i)
        return if (obj is Number) obj else null
    }

    public fun obtainString(i: Int): String? {
        val obj = this.obtainObject(i)
        return if (obj is String) obj else null
    }

    public fun obtainBoolean(i: Int): Boolean? {
        val obj = this.obtainObject(i)
        return if (obj is Boolean) obj else null
    }

    /**
     * An index at or beyond length returns null without reading the array, and a JSONException
     * from the read also yields null.
     */
    public fun obtainObject(i: Int): Any? {
        try {
            if (this.root.length() > i) {
                val obj = this.root.get(i)
                if (obj is JSONObject) {
                    return JsonData(obj)
                }
                if (obj is JSONArray) {
                    return JsonDataArray(obj)
                }
                return obj
            }
        }
        catch (ignored: JSONException) {
        }
        return null
    }

    /**
     * Only String and Int elements are kept, with Int converted by toString; Long, Double, Boolean
     * and nested values are dropped. For example, ["a",2,2.5,true] gives ["a","2"].
     */
    public fun toStringList(): List<String> {
        val root_list: ArrayList<Any> = obtainRootList() ?: run {
            System.exit(5)
            return arrayListOf()
        }

        val string_list: MutableList<String> = mutableListOf()
        for (object_in_root_list in root_list) {
            if (object_in_root_list is String) {
                string_list.add(object_in_root_list)
            }
            else if (object_in_root_list is Int) {
                string_list.add(object_in_root_list.toString())
            }
        }
        return string_list
    }

    public override fun toString(): String {
        return this.root.toString()
    }

    /**
     * The iterator runs over the backing list itself, so its remove deletes from this array.
     * Nested elements come back as raw JSONObject or JSONArray values.
     */
    override fun iterator(): MutableIterator<Any> {
        return obtainRootList()?.iterator() ?: run {
            System.exit(3)
            return arrayListOf<Any>().iterator()
        }
    }

    /**
     * Returns the JSONArray's internal list itself rather than a copy, so changes to the list
     * change the array. The result is null if the field holds something other than an ArrayList.
     */
    public fun obtainRootList(): ArrayList<Any>? {
        try {
            // reads the internal list of org.json's JSONArray
            val field_containing_internal_list = JSONArray::class.java.getDeclaredField("values")
            field_containing_internal_list.setAccessible(true)
            val real_field_value = field_containing_internal_list[this.root]
            if (real_field_value is ArrayList<*>) {
                @Suppress("UNCHECKED_CAST")
                return real_field_value as ArrayList<Any>
            } else {
                return null
            }
        }
        catch (e: NoSuchFieldException) {
            Logging.error("Could not get field.")
            System.exit(4)
        }
        catch (e: IllegalAccessException) {
            Logging.error("Could not get field.")
            System.exit(4)
        }
        return null
    }
}
