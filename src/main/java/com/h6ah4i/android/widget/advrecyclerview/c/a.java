/*
 * Declares one method returning an int and one taking an int state.
 */
package com.h6ah4i.android.widget.advrecyclerview.c;

public interface a {
    int a();

    void a(int state);

}
