/*
 * Orders files by name using case-sensitive lexicographic String.compareTo.
 */
package com.privazo.player

import java.io.File

class FlushNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = a.name.compareTo(b.name)
}
