/*
 * Holds one view ID from R.id as a public constant.
 */
package viewid;

public final class ResourceIds {

    public static final int resourceId = R.id.multiline_terminated;
}
