/*
 * Lists the two puzzle kinds, one of which goes into each puzzleKey string.
 */
package puzzle

enum class PuzzleType {
    SLIDE, JIGSAW,

}
