package com.quaravex.nitro.templates.interfaces

/**
 * Interface to represent the views which are not clickable
 */
interface NotClickable
