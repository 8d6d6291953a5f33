/*
 * Non-instantiable holder with no members; its private constructor blocks instances.
 */
package broadcast;

final class Constants2 {

    private Constants2() {}

}
