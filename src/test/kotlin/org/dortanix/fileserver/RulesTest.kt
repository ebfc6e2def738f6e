/*
 * Checks the lower-level rules that the screens depend on, each without the UI. It covers the Fsx
 * status labels and counting, the depth-limited search for the shared folder, the refusal messages
 * of hiding and unhiding, and the language fallback. Every test works under one cache folder,
 * "rules", which is emptied and recreated when the class is instantiated.
 */
package org.dortanix.fileserver

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules that the features rest on, and their error paths
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Deleted and recreated per test instance, so files left by one test never reach the next.
     */
    private val root = File(AppHost.app.cacheDir, "rules").apply { deleteRecursively(); mkdirs() }

    @Test
    fun fsxStatusLabels() {
        // All-zero counts read "Empty" and are not encoded.
        assertEquals("Empty", Fsx.Status(0, 0, 0, 0).label)
        assertFalse(Fsx.Status(0, 0, 0, 0).isEncoded)
        assertEquals("Mixed: 1 not encoded, 1 encoded, 1 interrupted", Fsx.Status(1, 1, 1, 2).label)
        // A zero interrupted count drops that clause from the label.
        assertEquals("Mixed: 1 not encoded, 1 encoded", Fsx.Status(1, 1, 0, 2).label)
    }

    @Test
    fun fsxCountsAnInterruptedFileAndTheNextRunClearsIt() {
        val script = File(AppHost.app.filesDir, "nodejs-project/http-server/lib/fsx-core.js")
        script.parentFile!!.mkdirs()
        // Copies the bundled fsx-core.js asset to the path under filesDir where the script is
        // looked up.
        AppHost.app.assets.open("nodejs-project/http-server/lib/fsx-core.js").use { i -> script.outputStream().use { i.copyTo(it) } }
        AppHost.app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        File(root, "a.txt").writeText("alpha")
        File(root, ".fsx-tmp-a.txt").writeText("half")
        // The temporary ".fsx-tmp-" copy counts as one interrupted file, not as a second file, so
        // the status is Status(1, 0, 1, 1).
        assertEquals(Fsx.Status(1, 0, 1, 1), Fsx.status(AppHost.app, root.path))
        assertEquals(0, Fsx.run(AppHost.app, "encode", root.path))
        // After a successful encode, the temporary file no longer counts and a.txt counts as
        // encoded.
        assertEquals(Fsx.Status(0, 1, 0, 1), Fsx.status(AppHost.app, root.path))
        // A folder that does not exist gives a null status, not an all-zero one.
        assertNull(Fsx.status(AppHost.app, File(root, "missing").path))
    }

    @Test
    fun sharedFolderSearchPrefersTheDottedNameAndStopsAtItsDepth() {
        File(root, "a/fileserverdir").mkdirs()
        File(root, "b/c/.fileserverdir").mkdirs()
        // The dotted folder wins even though the plain one sits one level higher, and the found
        // folder gets a ".nomedia" file.
        assertEquals(File(root, "b/c/.fileserverdir").path, findDirectory(root))
        assertTrue(File(root, "b/c/.fileserverdir/.nomedia").exists())
        File(root, "deep/1/2/3/4/fileserverdir").mkdirs()
        // A match five levels below the search root is out of reach, so nothing is found.
        assertNull(findDirectory(File(root, "deep")))
    }

    @Test
    fun hideAndUnhideRefuseWhatTheyCannotDo() = runBlocking {
        val shared = File(root, "Share")
        // Hiding returns a French message string rather than throwing; a missing folder is
        // reported with its absolute path.
        assertEquals("Dossier introuvable : " + shared.absolutePath, hideSharedDir(AppHost.app, shared.path))
        shared.mkdirs()
        File(root, ".Share").mkdirs()
        // Both names exist, so hiding would collide with the dotted one.
        assertEquals(".Share existe déjà", hideSharedDir(AppHost.app, shared.path))
        assertEquals("Déjà visible : Share", unhideSharedDir(AppHost.app, shared.path))
        assertEquals("Déjà masqué : .Share", hideSharedDir(AppHost.app, File(root, ".Share").path))
    }

    @Test
    fun dictionaryFallsBackToEnglishThenToKeyNotFound() {
        // The assertions show the fallback order: the requested language, then English, then "Key
        // not found".
        val d = LanguageDictionary(mapOf("English" to mapOf("k" to "en"), "Deutsch" to mapOf("j" to "de")))
        assertEquals("de", d.getLocalizedString("j", "Deutsch"))
        assertEquals("en", d.getLocalizedString("k", "Deutsch"))
        assertEquals("Key not found", d.getLocalizedString("x", "Deutsch"))
    }
}
