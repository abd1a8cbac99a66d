/*
 * Adds nothing; all behaviour is inherited from PrefFragmentNtripCltBase unchanged.
 */
package jp.garmerix.drgps.pref;

public class PrefFragmentNtripClt extends PrefFragmentNtripCltBase {
}
