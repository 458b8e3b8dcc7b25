/*
 * Exposes three view IDs from R.id under ordinal constant names.
 */
package melridex;

public final class ResourceIds {

    public static final int firstResourceId = R.id.one;

    public static final int secondResourceId = R.id.two;

    public static final int thirdResourceId = R.id.three;
}
