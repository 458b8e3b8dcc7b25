package com.rallabex.puzzleapps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Chronometer
import com.rallabex.animalgamesforkidspuzzles.R
import java.util.Random
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import puzzle.PreferenceStore
import puzzle.Puzzle
import puzzle.PuzzleTile
import puzzle.SettingsFragment

class PuzzleView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    companion object {
        private val TAG = PuzzleView::class.java.name
        private const val DEBUG = false

        // Directions of slides.
        private const val DIR_DOWN = 0
        private const val DIR_UP = 1
        private const val DIR_RIGHT = 2
        private const val DIR_LEFT = 3

        // Constants for sizing.
        private const val MIN_SIZE = 1 // minimum size
        private const val DEFAULT_SIZE = 2 // default size

        private const val SHADOW_RADIUS = 2 // Shadow size on puzzle pieces
    }

    var mTiles: Array<PuzzleTile?>? = null // The puzzle tiles
        internal set
    internal var mEmptyIndex = 0 // The index of the empty tile in the puzzle (indices of tiles are a perfect mapping to the grid)
    internal var mSelected = 0 // The index of the tile the user is touching/dragging (-1 if none)
    internal var mSize = 0 // size of the puzzle (one side; e.g. a 4x4 puzzle will have a size of 4)
    internal var mSizeSqr = 0 // square size of the puzzle (e.g. a 4x4 puzzle will have a sqaure size of 16)
    internal var mImageSource = 0 // The source of the puzzle image.
    internal var mShowNumbers = false // Whether to display numbers on the puzzle pieces.
    internal var mShowOutlines = false // Whether to display outlines around the puzzle pieces.
    internal var mShowImage = false // Whether to display an image on the puzzle
    var currentImage: Bitmap? = null // The image being displayed
        internal set
    internal var mNumberSize = 0 // The textsize of the numbers being displayed on the puzzle pieces.
    private var solved = false // Whether the puzzle is in a solved state.
    var mBlankLocation = 0 // The blank location of the puzzle.
    internal var mNumberColor = 0 // The color of the number.
    internal var mOutlineColor = 0 // The color of the outline.
    internal lateinit var mPaint: Paint
    internal var mPuzzle: Puzzle? = null // The puzzle data.
    internal var mTimer: Chronometer? = null
    internal var mMisplaced = 0 // number of misplaced tiles (when this is 0, success! :)
    private var mContext: Context? = null
    internal var mOffsetX = 0f // The horizontal drag offset accumulated since the last grab.
    internal var mOffsetY = 0f // The vertical drag offset accumulated since the last grab.
    internal var mX = 0f // The X coordinate of the last touch. Used to calculate the offset values.
    internal var mY = 0f // The Y coordinate of the last touch. Used to calculate the offset values.

    /**
     * Initialize the misplaced count by checking each tile in mTiles
     * against the initial arrangement.
     */
    private fun countMisplaced() {
        for (i in 0 until mSizeSqr) {
            // Counts up from mMisplaced's current value rather than resetting it, so the caller
            // must zero it first. The null empty slot is not counted.
            if (mTiles!![i] != null && mTiles!![i]!!.number != i) {
                mMisplaced++
            }
        }
        if (DEBUG) {
            Log.v(TAG, "mMisplaced: $mMisplaced")
        }
    }

    /**
     * Return the (row * size + col) coordinate of the tile containing the
     * point x, y. Assumes x,y is measured in pixels, with the origin at the
     * top left corner of the puzzle grid.
     */
    private fun indexAt(x: Float, y: Float): Int {
        val w = tileWidth
        val h = tileHeight
        if (DEBUG) {
            Log.v(TAG, "Index: " + (y / h).toInt() * mSize + (x / w).toInt())
        }
        // Points outside the grid are clamped to the nearest edge tile. For example, with a width
        // of 400 and size 4, x = 430 gives column 4, which is clamped to 3.
        var col = (x / w).toInt()
        var row = (y / h).toInt()
        if (col >= mSize) {
            col = mSize - 1
        } else if (col < 0) {
            col = 0
        }
        if (row >= mSize) {
            row = mSize - 1
        } else if (row < 0) {
            row = 0
        }
        return row * mSize + col
    }

    // The size is loaded from the preferences if it has not been set yet.
    private val tileHeight: Float
        private get() {
            if (mSize == 0) {
                mSize = PreferenceStore.getPreference(mContext!!, PreferenceStore.settingsFileName, PreferenceStore.puzzleSizeKey, SettingsFragment.defaultPieceMode) as Int
            }
            // mSize is loaded first so the division is never by zero. The integer division drops
            // leftover pixels: a height of 1001 with size 4 gives 250.
            return (height / mSize).toFloat()
        }

    // The size is loaded from the preferences if it has not been set yet.
    private val tileWidth: Float
        private get() {
            if (mSize == 0) {
                mSize = PreferenceStore.getPreference(mContext!!, PreferenceStore.settingsFileName, PreferenceStore.puzzleSizeKey, SettingsFragment.defaultPieceMode) as Int
            }
            return (width / mSize).toFloat()
        }

    /**
     * Initialize the puzzle.
     */
    private fun init() {
        isFocusable = true
        mContext = context
        mPaint = Paint()
        mPaint.textAlign = Paint.Align.CENTER
        mPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    /**
     * Mark the puzzle as solved by filling the empty tile with a random color.
     */
    private fun fillEmptyTile() {
        solved = true
        // OR-ing with -0x1000000 sets the top byte of the ARGB int, so the random colour is always
        // opaque. Setting solved makes later checkSolved() calls return true at once.
        mTiles!![mEmptyIndex] = PuzzleTile(mEmptyIndex, Random().nextInt() or -0x1000000)
        invalidate()
    }

    /**
     * Invalidate the column of tiles containing the empty tile, including
     * the shadow.
     */
    private fun invalidateColumn() {
        // Redraws the vertical strip of the empty slot's column, widened by the shadow radius on
        // each side.
        val w = tileWidth.toInt()
        val x = mEmptyIndex % mSize * w
        invalidate(x - SHADOW_RADIUS, 0, x + w + SHADOW_RADIUS, bottom)
    }

    /**
     * Invalidate the row of tiles containing the empty tile, including
     * the shadow.
     */
    private fun invalidateRow() {
        // Redraws the horizontal strip of the empty slot's row, widened by the shadow radius on
        // each side.
        val h = tileHeight.toInt()
        val y = mEmptyIndex / mSize * h
        invalidate(0, y - SHADOW_RADIUS, right, y + h + SHADOW_RADIUS)
    }

    private fun swap(tiles: Array<PuzzleTile?>, i: Int, j: Int): Array<PuzzleTile?> {
        // Out-of-range indices leave the array unchanged. The same array is returned either way.
        if (i >= tiles.size || j >= tiles.size || i < 0 || j < 0)
        else {
            val temp = tiles[i]
            tiles[i] = tiles[j]
            tiles[j] = temp
        }
        return tiles
    }

    /**
     * Slides every tile between the empty slot and index one step toward the empty slot, one swap
     * at a time, so mMisplaced stays current. For example, with size 4, empty at 5 and index 7,
     * the swaps are 5↔6 then 6↔7, and the empty slot ends at 7. An index outside the empty slot's
     * row and column changes nothing.
     */
    private fun moveTo(index: Int) {
        if (index / mSize == mEmptyIndex / mSize) {
            if (mEmptyIndex < index) {
                while (mEmptyIndex < index) {
                    mTiles = swap(mTiles!!, mEmptyIndex, mEmptyIndex + 1)
                    // The tile just swapped into the old empty slot came from one step further
                    // along. If its number matches the slot, it is now home, so one fewer tile is
                    // misplaced. If its number matches the slot it came from, it has just left
                    // home, so one more tile is misplaced. The empty slot holds null and is never
                    // counted.
                    if (mTiles!![mEmptyIndex] != null && mTiles!![mEmptyIndex]!!.number == mEmptyIndex) {
                        mMisplaced--
                    } else if (mTiles!![mEmptyIndex] != null && mTiles!![mEmptyIndex]!!.number == mEmptyIndex + 1) {
                        mMisplaced++
                    }
                    mEmptyIndex++
                }
            } else {
                while (mEmptyIndex > index) {
                    mTiles = swap(mTiles!!, mEmptyIndex, mEmptyIndex - 1)
                    if (mTiles!![mEmptyIndex] != null && mTiles!![mEmptyIndex]!!.number == mEmptyIndex) {
                        mMisplaced--
                    } else if (mTiles!![mEmptyIndex] != null && mTiles!![mEmptyIndex]!!.number == mEmptyIndex - 1) {
                        mMisplaced++
                    }
                    mEmptyIndex--
                }
            }
            invalidateRow()
        } else if (index % mSize == mEmptyIndex % mSize) {
            if (mEmptyIndex < index) {
                while (mEmptyIndex < index) {
                    mTiles = swap(mTiles!!, mEmptyIndex, mEmptyIndex + mSize)
                    if (mTiles!![mEmptyIndex] != null && mTiles!![mEmptyIndex]!!.number == mEmptyIndex) {
                        mMisplaced--
                    } else if (mTiles!![mEmptyIndex] != null && mTiles!![mEmptyIndex]!!.number == mEmptyIndex + mSize) {
                        mMisplaced++
                    }
                    mEmptyIndex += mSize
                }
            } else {
                while (mEmptyIndex > index) {
                    mTiles = swap(mTiles!!, mEmptyIndex, mEmptyIndex - mSize)
                    if (mTiles!![mEmptyIndex] != null && mTiles!![mEmptyIndex]!!.number == mEmptyIndex) {
                        mMisplaced--
                    } else if (mTiles!![mEmptyIndex] != null && mTiles!![mEmptyIndex]!!.number == mEmptyIndex - mSize) {
                        mMisplaced++
                    }
                    mEmptyIndex -= mSize
                }
            }
            invalidateColumn()
        }
    }

    /**
     * Indicate whether the puzzle is in the solved configuration.
     *
     * @return whether the puzzle is in the solved configuration.
     */
    fun checkSolved(): Boolean {
        if (DEBUG) {
            Log.v(TAG, "mMisPlaced: $mMisplaced")
        }
        if (solved) {
            return true
        }
        if (mMisplaced == 0) {
            fillEmptyTile()
            return true
        }
        return false
    }

    /**
     * Handle a drag event.
     *
     * @param x the current x-coordinate of the finger responsible for dragging.
     * @param y the current y-coordinate of the finger responsible for dragging.
     */
    fun drag(x: Float, y: Float) {
        if (mSelected < 0) return
        val tileWidth = tileWidth.toInt()
        val tileHeight = tileHeight.toInt()
        if (mSelected % mSize == mEmptyIndex % mSize) {
            // The selected tile lies after the empty slot, so it can only move up, and its offset
            // is held in [-tileHeight, 0]. The else branch holds it in [0, tileHeight].
            if (mSelected > mEmptyIndex) {
                mOffsetY += y - mY
                if (mOffsetY > 0) {
                    mOffsetY = 0f
                } else if (abs(mOffsetY) > tileHeight) {
                    mOffsetY = -tileHeight.toFloat()
                }
                mY = y
            } else {
                mOffsetY += y - mY
                if (mOffsetY < 0) {
                    mOffsetY = 0f
                } else if (mOffsetY > tileHeight) {
                    mOffsetY = tileHeight.toFloat()
                }
                mY = y
            }
            invalidateColumn()
        } else if (mSelected / mSize == mEmptyIndex / mSize) {
            if (mSelected > mEmptyIndex) {
                mOffsetX += x - mX
                if (mOffsetX > 0) {
                    mOffsetX = 0f
                } else if (abs(mOffsetX) > tileWidth) {
                    mOffsetX = -tileWidth.toFloat()
                }
                mX = x
            } else {
                mOffsetX += x - mX
                if (mOffsetX < 0) {
                    mOffsetX = 0f
                } else if (mOffsetX > tileWidth) {
                    mOffsetX = tileWidth.toFloat()
                }
                mX = x
            }
            invalidateRow()
        }
    }

    /**
     * Handle a drop event.
     *
     * @param x the x-coordinate where the finger responsible for dragging has been lifted.
     * @param y the y-coordinate where the finger responsible for dragging has been lifted.
     * @return whether a move is made.
     */
    fun drop(x: Float, y: Float): Boolean {
        if (DEBUG) {
            Log.v(TAG, "Drop: $mSelected at ($x, $y)")
        }
        // A move needs a drag of more than half a tile. With 100 px tiles, that means more than 50
        // px. A shorter drag only redraws, so the tile snaps back.
        if (mSelected != -1 && (abs(mOffsetX) > tileWidth / 2 || abs(mOffsetY) > tileHeight / 2)) {
            moveTo(mSelected)
            mSelected = -1
            return true
        }
        if (mSelected % mSize == mEmptyIndex % mSize) {
            invalidateColumn()
        } else if (mSelected / mSize == mEmptyIndex / mSize) {
            invalidateRow()
        }
        mSelected = -1
        return false
    }

    fun decodeScaledBitmap(context: Context?, resId: Int?, viewWidth: Int, viewHeight: Int): Bitmap {
        val res = context!!.resources

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        if (resId == null) throw Exception("resId was null")
        BitmapFactory.decodeResource(res, resId, options)

        // Decode the full bitmap, subsampled towards the view size
        options.inJustDecodeBounds = false
        // Uses integer ratios of the full size to the view size. For example, a 2000x1500 image in
        // a 500x500 view gives max(4, 3) = 4. A view side of 0 would divide by zero.
        options.inSampleSize =
            max(options.outWidth / viewWidth, options.outHeight / viewHeight)

        // Setup dimensions, preserving the aspect ratio while covering the view
        var width = viewWidth
        var height = viewHeight
        // These are still the full image dimensions from the bounds-only pass, since the second
        // decode has not run yet.
        val w = options.outWidth
        val h = options.outHeight
        // The bitmap is made to cover the view while keeping its aspect ratio. For example, a view
        // of 400x600 and an image of 800x1000 give a scale of 0.5 and a height of 500. That is
        // short of 600, so the width is raised by 1.2 to 480, giving 480x600. The 80 extra pixels
        // are cropped evenly in onDraw.
        if (w < h) {
            val scale: Float = width.toFloat() / w
            val newH = ceil(h * scale).toInt()
            if (newH < height) {
                val scale2: Float = height.toFloat() / newH
                val newW = ceil(width * scale2).toInt()
                width = newW
            } else {
                height = newH
            }
        } else {
            val scale: Float = height.toFloat() / h
            val newW = ceil(w * scale).toInt()
            if (newW < width) {
                val scale2: Float = width.toFloat() / newW
                val newH = ceil(height * scale2).toInt()
                height = newH
            } else {
                width = newW
            }
        }
        val unscaledBitmap = BitmapFactory.decodeResource(res, resId, options)

        // Resize the bitmap to the computed dimensions
        return Bitmap.createScaledBitmap(unscaledBitmap, width, height, false)
    }

    /**
     * Handle a grab event.
     *
     * @param x the x-coordinate of the finger responsible for dragging.
     * @param y the y-coordinate of the finger responsible for dragging.
     */
    fun grab(x: Float, y: Float) {
        val gridIndex = indexAt(x, y)
        // A grab that is not in line with the empty slot leaves mSelected at -1, so drag() and
        // drop() make no move.
        mSelected = if (isAdjacent(gridIndex)) {
            gridIndex
        } else {
            -1
        }
        mX = x
        mY = y
        // Offsets restart at zero so each drag is measured from this touch only.
        mOffsetX = 0f
        mOffsetY = 0f
        if (DEBUG) {
            Log.v(TAG, "Grab: $mSelected at ($x, $y)")
        }
    }

    /**
     * Check whether the index shares a row or a column with the empty tile
     * of the puzzle, without being the empty tile itself.
     *
     * @param index int to check against the empty tile of the puzzle.
     * @return whether the tile at the index can be moved towards the empty tile.
     */
    private fun isAdjacent(index: Int): Boolean {
        // Any tile in the empty slot's row or column qualifies, not only direct neighbours. With
        // size 4 and empty at 0, index 3 qualifies.
        return (index / mSize == mEmptyIndex / mSize || (index % mSize == mEmptyIndex % mSize)) && index != mEmptyIndex
    }

    /**
     * Attempt to slide a tile into the empty space. Return true if successful.
     *
     * @param dir Direction the empty space should slide.
     */
    fun slide(dir: Int): Boolean {
        // Keyboard-style slides are refused while a tile is being dragged.
        if (mSelected >= 0) return false
        if (dir == DIR_DOWN) {
            val up = mEmptyIndex + mSize
            if (up < mSizeSqr) {
                moveTo(up)
                return true
            }
        } else if (dir == DIR_UP) {
            val down = mEmptyIndex - mSize
            if (down >= 0) {
                moveTo(down)
                return true
            }
        } else if (dir == DIR_RIGHT) {
            val right = mEmptyIndex + 1
            // Rejects wrapping onto the next row. With size 4 and empty at 3, the value 4 % 4 is
            // 0, so the slide is refused.
            if (right % mSize != 0) {
                moveTo(right)
                return true
            }
        } else if (dir == DIR_LEFT) {
            val left = mEmptyIndex - 1
            if (mEmptyIndex % mSize != 0) {
                moveTo(left)
                return true
            }
        }
        return false
    }

    /**
     * Start a new game with the given size. If tiles are passed in
     * then uses their arrangement to initialize the puzzle; otherwise,
     * randomly shuffles the tileset.
     * size size of the puzzle
     * tiles Optional tileset to initialize the puzzle.
     */
    fun startGame(tiles: Array<PuzzleTile?>?, blankLocation: Int, chronometer: Chronometer?, puzzle: Puzzle?, size: Int) {
        // Must be zeroed first, because countMisplaced() adds to it and moveTo() adjusts it from
        // its current value.
        mMisplaced = 0
        mTimer = chronometer
        mSelected = -1
        solved = false
        mBlankLocation = blankLocation
        mPuzzle = puzzle
        mSize = size
        mSizeSqr = size * size
        if (tiles != null) {
            // Use the provided set of tiles.
            mTiles = tiles
            mSizeSqr = tiles.size
            // Derives the side from the tile count, so 9 tiles give a size of 3 whatever size was
            // passed in.
            mSize = sqrt(mSizeSqr.toDouble()).toInt()
            countMisplaced()
            // If no slot is null, mEmptyIndex keeps its value from before.
            for (i in 0 until mSizeSqr) {
                if (tiles[i] == null) {
                    mEmptyIndex = i
                    break
                }
            }
        } else {
            // Create a new set of tiles in a random order.
            val rand = Random()
            mTiles = arrayOfNulls(mSizeSqr)
            for (i in 0 until mSizeSqr) {
                mTiles!![i] = PuzzleTile(i, rand.nextInt() or -0x1000000)
            }
            mEmptyIndex = mSizeSqr - 1
            mTiles!![mEmptyIndex] = null
            // Do some random slides.
            for (i in 0 until mSize * 100) {
                slide(rand.nextInt(4))
            }
        }
        // A restored layout that is already solved is marked solved at once. A freshly shuffled
        // board is not filled here.
        if (mMisplaced == 0 && !(tiles == null || tiles.isEmpty())) {
            fillEmptyTile()
        }

    }

    /**
     * Render the board.
     *
     * @see View.onDraw
     */
    override fun onDraw(canvas: Canvas) {
        if (currentImage != null) {
            if (currentImage!!.isRecycled) {
                currentImage = decodeScaledBitmap(mContext, mPuzzle?.imageResId, width, height)
            }
        } else {
            currentImage = decodeScaledBitmap(mContext, mPuzzle?.imageResId, width, height)
        }
        val w = tileWidth
        val h = tileHeight
        for (i in 0 until mSizeSqr) {
            val row = i / mSize
            val col = i % mSize
            var left = col * w // left position in pixels
            var top = row * h // top position in pixels
            if (mTiles!![i] != null) {
                // While a drag is in progress, only the tiles from the selected one to the empty
                // slot in that column or row are shifted by the offset. The null empty slot itself
                // is skipped.
                if (mSelected != -1) {
                    val minIndex = min(mSelected, mEmptyIndex)
                    val maxIndex = max(mSelected, mEmptyIndex)
                    val minX = minIndex % mSize
                    val minY = minIndex / mSize
                    val maxX = maxIndex % mSize
                    val maxY = maxIndex / mSize
                    if (row in minY..maxY && col == minX) {
                        top += mOffsetY
                    }
                    if (col in minX..maxX && row == minY) {
                        left += mOffsetX
                    }
                }
                if (mShowImage) {
                    // Crop the tile's area from the image centred on the view
                    val xOffset = (currentImage!!.width - width) / 2
                    val yOffset = (currentImage!!.height - height) / 2
                    val number = mTiles!![i]!!.number
                    // The source rectangle comes from the tile's number, which is its home cell.
                    // The destination comes from the slot it occupies now. The xOffset and yOffset
                    // centre the crop on the larger bitmap.
                    val srcLeft = (number % mSize * w).toInt() + xOffset
                    val srcTop = (number / mSize * h).toInt() + yOffset
                    val tsrc = Rect(srcLeft, srcTop, (srcLeft + w).toInt(), (srcTop + h).toInt())
                    val dst = Rect(left.toInt(), top.toInt(), (left + w).toInt(), (top + h).toInt())
                    canvas.drawBitmap(currentImage!!, tsrc, dst, mPaint)
                } else {
                    mPaint.color = mTiles!![i]!!.color
                    canvas.drawRect(left, top, left + w, top + h, mPaint)
                }
                // The shadow is applied only to numbers and outlines. It is cleared at the end so
                // the next tile's fill is drawn without it.
                mPaint.setShadowLayer(SHADOW_RADIUS.toFloat(), 2f, 2f, Color.BLACK)
                if (mShowNumbers) {
                    mPaint.color = mNumberColor
                    mPaint.textSize = mNumberSize.toFloat()
                    // Tile numbers start at 0 but are shown starting at 1.
                    val text = String.format(resources.configuration.locale, "%d", mTiles!![i]!!.number + 1)
                    canvas.drawText(text, left + w / 2, top + h / 2, mPaint)
                }
                if (mShowOutlines) {
                    val pts = floatArrayOf(left, top, left + w - 1, top, left, top, left, top + h - 1, left + w - 1, top, left + w - 1, top + h - 1, left, top + h - 1, left + w - 1, top + h - 1)
                    mPaint.color = mOutlineColor
                    canvas.drawLines(pts, mPaint)
                }
                mPaint.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            }
        }
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val boardWidth = measuredWidth
        val boardHeight = measuredHeight
        mContext = context
        // Decodes only once the measured size is positive, because decoding divides by it. The
        // work is skipped while a usable bitmap is already held.
        if (boardWidth > 0 && boardHeight > 0 && (currentImage == null || currentImage!!.isRecycled)) {
            currentImage = decodeScaledBitmap(mContext, mPuzzle?.imageResId, boardWidth, boardHeight)
        }
    }

    /**
     * Load settings based on user preferences.
     */
    fun loadSettings() {
        mShowNumbers = PreferenceStore.getPreference(mContext!!, PreferenceStore.settingsFileName, PreferenceStore.showNumbersKey, SettingsFragment.defaultNumbers) as Boolean
        mShowOutlines = PreferenceStore.getPreference(mContext!!, PreferenceStore.settingsFileName, PreferenceStore.showBordersKey, true) as Boolean
        mNumberColor = PreferenceStore.getPreference(mContext!!, PreferenceStore.settingsFileName, PreferenceStore.numberColorKey, resources.getColor(R.color.number_color)) as Int
        mOutlineColor = PreferenceStore.getPreference(mContext!!, PreferenceStore.settingsFileName, PreferenceStore.borderColorKey, resources.getColor(R.color.default_color)) as Int
        mShowImage = PreferenceStore.getPreference(mContext!!, PreferenceStore.settingsFileName, PreferenceStore.showImageKey, true) as Boolean
        mImageSource = PreferenceStore.getPreference(mContext!!, PreferenceStore.settingsFileName, PreferenceStore.imageSourceKey, 1) as Int
        val textsize = PreferenceStore.getPreference(mContext!!, PreferenceStore.settingsFileName, PreferenceStore.numberSizeKey, "30") as String?
        mNumberSize = textsize!!.toInt()
        requestLayout()
    }

    fun isSolved(): Boolean {
        return solved
    }

    //---------------- Constructors ----------------//
    init {
        init()
    }
}
