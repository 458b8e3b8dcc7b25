/*
 * Represents one puzzle as mutable fields and makes it Parcelable so it can be passed between
 * screens under extraKey. writeToParcel and CREATOR must stay in lockstep: fields are written and
 * read in the same order, the optional orientation is preceded by a 0/1 presence flag, and enums
 * travel as their constant names.
 */
package puzzle

import android.os.Parcel
import android.os.Parcelable

class Puzzle(
    var name                      : String = "",
    var index                     : Int = 0,
    var imageResId                : Int = 0,
    var time                      : Long = 0,
    var bestLevelCompleted        : Int = 0,
    var isLocked                  : Boolean = false,
    var orientation               : Orientation? = null,
    var category                  : PuzzleCategory = PuzzleCategory.CATEGORY1
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    // If you add more members, don't forget to update the following as well
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(name)
            writeInt(index)
            writeInt(imageResId)
            writeLong(time)
            writeInt(bestLevelCompleted)
            // The boolean is stored as 1 or 0 and read back as readInt() != 0.
            writeInt(if (isLocked) 1 else 0)
            // Copied to a local because a mutable property cannot be smart-cast after the null
            // check.
            val orientation = this@Puzzle.orientation
            if (orientation == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeString(orientation.name)
            }
            // Written by name and rebuilt with valueOf, which throws if the name matches no
            // constant.
            writeString(category.name)
        }
    }


    enum class Orientation  {
        PORTRAIT,
        LANDSCAPE
    }

    companion object {

        var defaultName = "Puzzle"

        // Intent and saved-state key under which a puzzle travels between screens
        const val extraKey = "puzzle"

        // 3x3 puzzles
        val gridSizeSmall = 3

        // 4x4 puzzles
        val gridSizeLarge = 4

        @JvmField
        val CREATOR: Parcelable.Creator<Puzzle> = object : Parcelable.Creator<Puzzle> {
            override fun createFromParcel(parcel: Parcel)     = with(parcel) {
                // Reads must follow the write order exactly: for a puzzle without orientation, the
                // seventh value is the flag 0 and no name follows, so the next string read is the
                // category.
                Puzzle(
                    readString()!!,
                    readInt(),
                    readInt(),
                    readLong(),
                    readInt(),
                    readInt() != 0,
                    if (readInt() == 0) null else Orientation.valueOf(readString()!!),
                    PuzzleCategory.valueOf(readString()!!)
                )
            }
            override fun newArray(size: Int)                  = arrayOfNulls<Puzzle>(size)
        }
    }
}
