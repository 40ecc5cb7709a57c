/*
 * STAND-IN for the Radaee PDF SDK (a commercial renderer, not served): a page of the viewer.
 */
package com.radaee.view;

public class VPage {

    private final int page;

    public VPage(int page) {
        this.page = page;
    }

    public int GetPageNo() {
        return page;
    }
}
