package puzzle;

public final class ResourceIds {

    /**
     * The fields map in name order to puzzle_four_one through puzzle_four_four.
     */
    public static final int firstResourceId = R.id.puzzle_four_one;
    public static final int secondResourceId = R.id.puzzle_four_two;
    public static final int thirdResourceId = R.id.puzzle_four_three;
    public static final int fourthResourceId = R.id.puzzle_four_four;

    // views of the game screen that GamePlayActivity looks up through findCachedView
    public static final int piecesList = R.id.piecesList;
    public static final int shadowView = R.id.shadowView;
    public static final int starsAnimation = R.id.starsAnimation;
}
