// Stand-in for com.gu:option's UnitFunction, which is not served: the function that
// net.rdrei.android.dirchooser's DirectoryChooserFragment hands to Option.foreach.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
