/*
 * A tile holds a number and a color and can be passed through a Parcel. writeToParcel writes color
 * then number, and the private Parcel constructor reads them back in that same order. The
 * companion provides the CREATOR that Android requires, plus the key string for storing tiles.
 */
package puzzle

import android.os.Parcel
import android.os.Parcelable

class PuzzleTile
//----------------------------------------------------------------------------
// Constuctor
//----------------------------------------------------------------------------
    (number: Int, color: Int) : Parcelable {

    // The private setters leave only init and the Parcel constructor able to change these values.
    var number: Int = 0
        private set
    var color: Int = 0
        private set

    init {
        this.number = number
        this.color = color
    }

    //----------------------------------------------------------------------------
    // Constuctor
    //----------------------------------------------------------------------------
    private constructor(inParcel: Parcel) : this(0, 0) {
        // The read order must match writeToParcel, color first, or the two values come back
        // swapped.
        color = inParcel.readInt()
        number = inParcel.readInt()
    }

    //----------------------------------------------------------------------------
    // Parcelable methods
    //----------------------------------------------------------------------------
    override fun describeContents(): Int {
        // Returns 0 because the tile holds no file descriptors.
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(color)
        out.writeInt(number)
    }

    companion object TileCompanion {

        fun getTilesKey(): String {
            return tilesKey
        }

        //----------------------------------------------------------------------------
        // Static parcelable method
        //----------------------------------------------------------------------------
        @JvmField
        val CREATOR: Parcelable.Creator<PuzzleTile> = object : Parcelable.Creator<PuzzleTile> {
            override fun createFromParcel(inParcel: Parcel): PuzzleTile {
                return PuzzleTile(inParcel)
            }

            // The array starts filled with nulls, ready for the caller to fill in.
            override fun newArray(size: Int): Array<PuzzleTile?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * The key is read only through getTilesKey.
         */
        private var tilesKey:String = "mTiles"
    }
}
