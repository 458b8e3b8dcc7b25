package puzzle

import android.os.Parcel
import android.os.Parcelable

class Puzzle(
    var puzzleName                : String = "",
    var puzzleIndex               : Int = 0,
    var puzzleImageResId          : Int = 0,
    var puzzleTime                : Long = 0,
    var puzzleBestLevelCompleted  : Int = 0,
    var isLocked                  : Boolean = false,
    var puzzleOrientation         : Orientation? = null,
    var puzzleCategory            : PuzzleCategory = PuzzleCategory.CATEGORY1
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    // If you add more members, don't forget to update the following as well
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(puzzleName)
            writeInt(puzzleIndex)
            writeInt(puzzleImageResId)
            writeLong(puzzleTime)
            writeInt(puzzleBestLevelCompleted)
            // The Boolean is written as 1 or 0 and read back as != 0.
            writeInt(if (isLocked) 1 else 0)
            val orientation = puzzleOrientation
            // A nullable orientation is written as a 0 flag alone, or a 1 flag followed by the
            // enum name.
            if (orientation == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeString(orientation.name)
            }
            // Enums travel by name and are restored with valueOf, so renaming a constant breaks
            // reading.
            writeString(puzzleCategory.name)
        }
    }


    enum class Orientation  {
        PORTRAIT,
        LANDSCAPE
    }

    companion object {

        var defaultName = "Puzzle"

        // 3x3 puzzles
        val gridSizeSmall = 3

        // 4x4 puzzles
        val gridSizeLarge = 4

        @JvmField
        val CREATOR: Parcelable.Creator<Puzzle> = object : Parcelable.Creator<Puzzle> {
            override fun createFromParcel(parcel: Parcel)     = with(parcel) {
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
