/*
 * Holds a single view ID from R.id as a public constant.
 */
package singleid;

public final class ResourceIds {

    public static final int resourceId = R.id.single_attribute;

}
