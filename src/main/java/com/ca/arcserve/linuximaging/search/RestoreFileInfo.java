/*
 * Declares no fields or methods; it is an empty type.
 */
package com.ca.arcserve.linuximaging.search;


public class RestoreFileInfo {
}
