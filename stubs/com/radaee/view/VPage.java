/*
 * STAND-IN for the Radaee PDF SDK (a commercial renderer, not served): a page of the viewer.
 */
package com.radaee.view;

public class VPage {
}
