/*
 * Declares an empty singleton object that has no members.
 */
package com.getkeepsafe.unlisted.domain.switchboard

object Experiments
