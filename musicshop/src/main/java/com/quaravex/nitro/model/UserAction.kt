/*
 * Holds a mutable action count and a flag saying whether to act.
 */
package com.quaravex.nitro.model

class UserAction(var userActionCount: Int, var shouldPerformAction: Boolean)
