/*
 * Lets a hosting activity be told which back-handling fragment is selected.
 */
package com.talvavia.fun.module.fragment;

public interface BackHandlerInterface {
    void setSelectedFragment(BackHandlerFragment backHandlerFragment);
}
