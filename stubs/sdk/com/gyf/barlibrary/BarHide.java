// Stand-in for com.gyf.barlibrary.BarHide (not served): which system bars ImmersionBar hides.
package com.gyf.barlibrary;

public enum BarHide {
    FLAG_SHOW_BAR, FLAG_HIDE_BAR
}
