/*
 * Plain JUnit checks of size formatting, word masking and download percentages, with no activity
 * or emulated device.
 */
package com.ixbelor.pro

import android.app.DownloadManager
import com.ixbelor.pro.downloader.File
import com.ixbelor.pro.utils.WordFilter
import org.junit.Assert.assertEquals
import org.junit.Test
import team.androider.search.ext.toFileSize

class RulesTest {

    @Test
    fun `file sizes, masked words and download percentages`() {
        assertEquals(listOf("0 B", "512 B", "1.5 MB", "2 GB"),
            listOf(0L, 512L, 1_572_864L, 2L shl 30).map { it.toFileSize() })
        assertEquals("What the **** Dickens", WordFilter.filterString("What the FUCK Dickens"))
        // A running download at 50 of 200 gives 25, a pending one with an unknown total of -1
        // gives 0, and a successful one gives 100 whatever its bytes.
        assertEquals(listOf(25, 0, 100), listOf(
            File(1, "a", null, DownloadManager.STATUS_RUNNING, 50, 200),
            File(2, "b", null, DownloadManager.STATUS_PENDING, 0, -1),
            File(3, "c", null, DownloadManager.STATUS_SUCCESSFUL, 10, 200)
        ).map { it.percentage() })
    }
}
