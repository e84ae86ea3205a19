/*
 * Empty class with no members.
 */
package com.quaravex.android.app.music.fragments;

public class HierarchicalWalletFragment {
}
