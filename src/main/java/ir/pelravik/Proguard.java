/*
 * Empty marker interface with no members, extended by this package's public types.
 */
package ir.pelravik;

public interface Proguard {

}
