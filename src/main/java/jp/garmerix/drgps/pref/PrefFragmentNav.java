/*
 * Uses the navigation settings screen of PrefFragmentNavBase without changes.
 */
package jp.garmerix.drgps.pref;

public class PrefFragmentNav extends PrefFragmentNavBase {
}
