// Stand-in for d0 of the maker's ads and dialogs library (com.bsoft.core), which is not
// available here: the callback the exit dialog runs when the user chooses to leave.
package com.bsoft.core;

public interface d0 {
    void a();
}
