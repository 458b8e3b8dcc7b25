/*
 * Gathers three drawable resource IDs into public constants, each read directly from R.drawable,
 * so other code can refer to them by position.
 */
package drawables;

public final class ResourceIds {

    public static final int firstResourceId = R.drawable.activity_id_constant_match;
    public static final int secondResourceId = R.drawable.crop_this_id_constant_match;
    public static final int thirdResourceId = R.drawable.id_constant_match;
}
