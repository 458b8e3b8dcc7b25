package puzzle

import android.content.Context
import android.graphics.Bitmap
import androidx.appcompat.widget.AppCompatImageView
import java.util.ArrayList
import java.util.Random

/**
 * Represents a puzzle piece
 */
class PuzzlePiece(context: Context) : AppCompatImageView(context) {
    // Piece row/col and x/y info
    var xCoord = 0
    var yCoord = 0
    var pieceWidth = 0
    var pieceHeight = 0
    var row = 0
    var col = 0
    // Piece image bitmap
    var borderPuzzleBitmap: Bitmap? = null
    // Piece dimensions and offsets
    var heightWithoutOffset = 0
    var widthWithoutOffset = 0
    var offsetXLeft = 0
    var offsetXRight = 0
    var offsetYTop = 0
    var offsetYBottom = 0

    // Piece status and connections
    var placed = false
    var connectedTop = false
    var connectedRight = false
    var connectedBottom = false
    var connectedLeft = false

    // Piece ID and bumps (order: top, right, bottom, left)
    var idNo = 0
    /**
     * Indexed 0 top, 1 right, 2 bottom, 3 left. Stays null until assignBumps runs, so the four
     * bump getters return null before that.
     */
    var pieceBumps: Array<BumpType?>? = null

    override fun toString(): String {
        return "PuzzlePiece No $idNo"
    }

    /**
     * Bump types in a piece
     */
    enum class BumpType {
        MALE_BUMP, NO_BUMP, FEMALE_BUMP
    }

    init {
        setAdjustViewBounds(true)
    }

    val topBump: BumpType?
        get() = pieceBumps?.get(0)
    val rightBump: BumpType?
        get() = pieceBumps?.get(1)
    val bottomBump: BumpType?
        get() = pieceBumps?.get(2)
    val leftBump: BumpType?
        get() = pieceBumps?.get(3)

    /**
     * @param pieces all pieces
     * @return the complementary bump for the right side (used to make a piece fit with the current piece)
     */
    private fun getComplementaryRightBump(pieces: ArrayList<PuzzlePiece>): BumpType {
        // Treats the last piece in the list as the left neighbour, so pieces must be assigned in
        // row-major order with this one not yet added. An empty list throws. Male and female swap,
        // no bump stays no bump, and an unassigned side gives female. The result fills this
        // piece's left side.
        return if (pieces[pieces.size - 1].rightBump == BumpType.FEMALE_BUMP) BumpType.MALE_BUMP else if (pieces[pieces.size - 1].rightBump == BumpType.MALE_BUMP) BumpType.FEMALE_BUMP else if (pieces[pieces.size - 1].rightBump == BumpType.NO_BUMP) BumpType.NO_BUMP else BumpType.FEMALE_BUMP
    }

    /**
     * @param pieces             all pieces
     * @param topPiecePosition position of the piece above (used to match this piece and its
     * bump)
     * @return the complementary bump for the bottom
     */
    private fun getComplementaryBottomBump(
        pieces: ArrayList<PuzzlePiece>,
        topPiecePosition: Int
    ): BumpType {
        // topPiecePosition is the row-major index of the piece directly above. For example, cols
        // 4, row 2, col 1 gives 2*4+1-4 = 5, which is row 1, col 1. It uses the same mapping as
        // the left-side match: male and female swap, no bump stays, and unassigned gives female.
        return if (pieces[topPiecePosition].bottomBump == BumpType.FEMALE_BUMP) BumpType.MALE_BUMP else if (pieces[topPiecePosition].bottomBump == BumpType.MALE_BUMP) BumpType.FEMALE_BUMP else if (pieces[topPiecePosition].bottomBump == BumpType.NO_BUMP) BumpType.NO_BUMP else BumpType.FEMALE_BUMP
    }

    /**
     * Assigning bumps to appropriate directions
     *
     * @param cols   nr of columns (used to see if the piece is on the border of the puzzle)
     * @param rows   nr of rows
     * @param pieces all pieces
     */
    fun assignBumps(cols: Int, rows: Int, pieces: ArrayList<PuzzlePiece>) {
        // Outer edges get NO_BUMP. Top and left sides take the complement of neighbours assigned
        // earlier, and right and bottom are random so later pieces can match them. pieces must
        // already hold every earlier piece in row-major order.
        if (col == 0 && row == 0) {
            // top left corner.
            pieceBumps = arrayOf(
                BumpType.NO_BUMP,
                randomBump(),
                randomBump(),
                BumpType.NO_BUMP
            )
        } else if (col != 0 && col != cols - 1 && row == 0) {
            // top border between corners.
            pieceBumps = arrayOf(
                BumpType.NO_BUMP,
                randomBump(),
                randomBump(),
                getComplementaryRightBump(pieces)
            )
        } else if (row == 0 && col == cols - 1) {
            // top right corner.
            pieceBumps = arrayOf(
                BumpType.NO_BUMP,
                BumpType.NO_BUMP,
                randomBump(),
                getComplementaryRightBump(pieces)
            )
        } else if (col == 0 && row != 0 && row != rows - 1) {
            // left border between corners.
            // If above is male, we know this piece must be female at the top
            pieceBumps = arrayOf(
                getComplementaryBottomBump(
                    pieces,
                    row * cols + col - cols
                ), randomBump(),
                randomBump(), BumpType.NO_BUMP
            )
        } else if (col == 0 && row == rows - 1) {
            // left bottom corner.
            // If above is male, we know this piece must be female at the top
            pieceBumps = arrayOf(
                getComplementaryBottomBump(
                    pieces,
                    row * cols + col - cols
                ), randomBump(),
                BumpType.NO_BUMP, BumpType.NO_BUMP
            )
        } else if (row == rows - 1 && col != 0 && col != cols - 1) {
            // bottom border between corners.
            // We know the bumps type of the piece above, if it is male,
            // this must be female and vice-versa
            pieceBumps = arrayOf(
                getComplementaryBottomBump(
                    pieces,
                    row * cols + col - cols
                ), randomBump(),
                BumpType.NO_BUMP, getComplementaryRightBump(pieces)
            )
        } else if (row == rows - 1 && col == cols - 1) {
            // bottom right corner.
            // We know the bumps type of the piece above, if it is male,
            // this must be female and vice-versa
            pieceBumps = arrayOf(
                getComplementaryBottomBump(
                    pieces,
                    row * cols + col - cols
                ), BumpType.NO_BUMP,
                BumpType.NO_BUMP, getComplementaryRightBump(pieces)
            )
        } else if (col == cols - 1 && row != 0 && row != rows - 1) {
            // right border between corners.
            pieceBumps = arrayOf(
                getComplementaryBottomBump(
                    pieces,
                    row * cols + col - cols
                ), BumpType.NO_BUMP,
                randomBump(), getComplementaryRightBump(pieces)
            )
        } else {
            // middle pieces.
            pieceBumps = arrayOf(
                getComplementaryBottomBump(
                    pieces,
                    row * cols + col - cols
                ), randomBump(),
                randomBump(), getComplementaryRightBump(pieces)
            )
        }
    }

    /**
     * @return A random bump type
     */
    private fun randomBump(): BumpType {
        // Never returns NO_BUMP, so every inner edge gets a tab or a slot. A new Random is created
        // on each call.
        return if (Random().nextBoolean()) BumpType.MALE_BUMP else BumpType.FEMALE_BUMP
    }

}
