/*
 * Holds one drawable resource ID as a public constant taken from the generated R class.
 */
package drawableid;

public final class ResourceIds {

    public static final int resourceId=R.drawable.lena_cropped;

}
