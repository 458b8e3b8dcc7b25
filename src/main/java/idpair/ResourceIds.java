/*
 * Exposes two view IDs from R.id as public constants for shared use.
 */
package idpair;

public final class ResourceIds {

    public static final int firstResourceId = R.id.first_of_two_ids;
    public static final int secondResourceId = R.id.second_of_two_ids;
}
