/*
 * Every helper takes the file name as an argument and opens that private SharedPreferences file,
 * so each caller decides which file, usually settingsFileName or resultsFileName, holds a key.
 * Reads and writes choose the typed accessor from the runtime type of the value passed in, so a
 * key must be read with a default of the same type it was written with. Changes are queued with
 * apply(), so they are not yet on disk when the call returns.
 */
package puzzle

import android.content.Context

/**
 * A Kotlin object holding the preference keys and file names, along with
 * helpers to clear, read and write SharedPreferences.
 */
object PreferenceStore {

    // Keys
    val soundKey = "key_sound"
    val puzzleSizeKey = "key_puzzle_size"
    private val userLocaleKey = "key_user_locale"
    val appRatedKey = "app_rated"
    val rateCountKey = "key_ratecount"
    val showImageKey = "key_show_image"
    val imageSourceKey = "key_image_source"
    val showNumbersKey = "key_show_numbers"
    val showBordersKey = "key_show_borders"
    val showTimerKey = "key_show_timer"
    val numberColorKey = "key_number_color"
    val borderColorKey = "key_border_color"
    val numberSizeKey = "key_number_size"
    val rotatePiecesKey = "key_rotate_pieces"
    val puzzleTypeKey = "key_puzzle_type"
    private val isFirstRunKey = "key_is_first_run"
    val puzzleLevelKey = "puzzle_level"
    val unlockedKey = "key_unlocked"
    val categoryIndexStartedKey = "puzzle_category_index_started"
    val indexStartedKey = "puzzle_index_started"
    private val iapKey = "IAP"
    val backToMainActivityCountKey = "no_of_get_back_to_main_activity"

    // Preference file names
    val settingsFileName = "app_settings"
    val resultsFileName = "app_results"

    private val animalsCategoryName = "ANIMALS"

    /**
     * Wipes every entry in the named file, not only the listed keys, so the other file is left
     * untouched.
     */
    fun clearPreferences(context: Context, fileName: String) {
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        preferences.edit().clear().apply()
    }

    /**
     * Returns whether the key is stored with any type; the nullable return type never carries null
     * here.
     */
    fun hasKey(context: Context, fileName: String, key: String): Boolean? {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            .contains(key)
    }

    /**
     * The default's type selects the getter: passing 0 reads an Int and 0L reads a Long, and a
     * stored value of a different type makes the getter throw ClassCastException. Any other
     * default type, such as Double, returns null without reading.
     */
    fun getPreference(context: Context, fileName: String, key: String, defaultObject: Any): Any? {
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        return when (defaultObject) {
            is String -> preferences.getString(key, defaultObject)
            is Int    -> preferences.getInt(key, defaultObject)
            is Boolean -> preferences.getBoolean(key, defaultObject)
            is Float  -> preferences.getFloat(key, defaultObject)
            is Long   -> preferences.getLong(key, defaultObject)
            else      -> null
        }
    }

    /**
     * Values of any other type are saved as their toString() text, so they can only be read back
     * with a String default.
     */
    fun putPreference(context: Context, fileName: String, key: String, `object`: Any) {
        val editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
        when (`object`) {
            is String -> editor.putString(key, `object`)
            is Int    -> editor.putInt(key, `object`)
            is Boolean -> editor.putBoolean(key, `object`)
            is Float  -> editor.putFloat(key, `object`)
            is Long   -> editor.putLong(key, `object`)
            else      -> editor.putString(key, `object`.toString())
        }
        editor.apply()
    }
}
