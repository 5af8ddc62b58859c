/*
 * Unit tests that build small jars, run OsgiHelper.collectDependencies on them and check the
 * rewritten manifests, plus one check of TaskUtils.getVersionForLPKG. Each test makes an anonymous
 * Helper subclass that overrides the protected maps it needs. The jars are written into a shared
 * temporary directory, collected into an out subdirectory, and their manifests are read back by
 * file name.
 */
package com.ixnozo.sbt.utils

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.jar._

import org.junit.Assert._
import org.junit.Test
import sbt.util.Logger

class OsgiHelperTest {
  /**
   * JUnit 4 creates a new instance for each test method, so each test gets its own directory.
   */
  private val dir = Files.createTempDirectory("osgi-helper").toFile

  /**
   * Supplies the archive and package names that the collect step does not look at in these tests.
   */
  private class Helper extends OsgiHelper {
    val osgiBundlesZip = "bundles.lpkg"
    val osgiDepsZip = "dependencies.lpkg"
    val lpkgName = "App"
  }

  /** Writes a jar with the given main manifest attributes and a file in each of two packages. */
  private def jar(name: String, attributes: (String, String)*): File = {
    val manifest = new Manifest
    // Manifest-Version goes in first so the main section forms a valid manifest.
    manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    attributes.foreach { case (key, value) => manifest.getMainAttributes.putValue(key, value) }
    val file = new File(dir, name)
    val out = new JarOutputStream(new FileOutputStream(file), manifest)
    // Files in two packages and a native library path give the export and native-code rewrites
    // real targets.
    Seq("com/example/api/api.txt", "com/example/impl/impl.txt", "lib/native.so").foreach { entry =>
      out.putNextEntry(new JarEntry(entry))
      out.write(1)
      out.closeEntry()
    }
    out.close()
    file
  }

  /** Collects the jars and returns the main attributes of each jar written. */
  private def collect(helper: OsgiHelper, jars: File*): Map[String, Attributes] = {
    val out = new File(dir, "out")
    // Logger.Null discards the helper's log output.
    helper.collectDependencies(out, jars, Logger.Null)
    // Collected jars keep their original file names, which is why the lookup by name works.
    jars.map(j => j.getName -> new JarFile(new File(out, j.getName)).getManifest.getMainAttributes).toMap
  }

  @Test def legacyJarsTakeCustomExportsByJarOrBundleNameAndFragmentHeaders(): Unit = {
    // By default the customExport key is the jar file name, and the symbolic name comes from
    // Implementation-Title.
    val byJarName = collect(new Helper {
      override protected val customExport = Map("legacy.jar" -> "com.example.api", "Legacy Title" -> "com.example.impl")
    }, jar("legacy.jar", "Implementation-Title" -> "Legacy Title"))("legacy.jar")
    assertEquals("Legacy Title", byJarName.getValue("Bundle-SymbolicName"))
    assertEquals("com.example.api", byJarName.getValue("Export-Package"))

    val byBundleName = collect(new Helper {
      // With ByBundleName, the "Legacy Title" entry wins over the file-name entry.
      override protected val customImportType = CustomImportType.ByBundleName
      override protected val customExport = Map("legacy.jar" -> "com.example.api", "Legacy Title" -> "com.example.impl")
      // The fragment entry sets Fragment-Host to the first value and uses the second as both the
      // bundle name and the symbolic name.
      override protected val fragments = Map("legacy.jar" -> ("host.bundle", "fragment.bundle"))
    }, jar("legacy.jar", "Implementation-Title" -> "Legacy Title"))("legacy.jar")
    assertEquals("com.example.impl", byBundleName.getValue("Export-Package"))
    assertEquals("fragment.bundle", byBundleName.getValue("Bundle-Name"))
    assertEquals("fragment.bundle", byBundleName.getValue("Bundle-SymbolicName"))
    assertEquals("host.bundle", byBundleName.getValue("Fragment-Host"))
  }

  @Test def osgiJarsTakeCustomVersionsNamesNativeCodeAndOsgiExports(): Unit = {
    def bundle(name: String, attributes: (String, String)*) = jar(name, Seq("Bundle-Name" -> name, "Bundle-SymbolicName" -> name,
      "Bundle-Version" -> "1.0.0", "Export-Package" -> "com.example.api;version=1.0.0") ++ attributes: _*)
    val manifests = collect(new Helper {
      // The version pair rewrites 1.0.0 to 2.0.0 in Bundle-Version and in the export's version
      // attribute.
      override protected val customVersions = Map("renamed.jar" -> ("1.0.0", "2.0.0"))
      override protected val customBundleNames = Map("renamed.jar" -> "custom.name")
      override protected val customOsgiExport = Map("exports.jar" -> "com.example.impl")
    }, bundle("renamed.jar"), bundle("native.jar", "Bundle-NativeCode" -> "lib/native.so"), bundle("exports.jar"), bundle("plain.jar"))

    val renamed = manifests("renamed.jar")
    assertEquals("2.0.0", renamed.getValue("Bundle-Version"))
    assertEquals("com.example.api;version=2.0.0", renamed.getValue("Export-Package"))
    assertEquals("custom.name", renamed.getValue("Bundle-Name"))
    assertEquals("custom.name", renamed.getValue("Bundle-SymbolicName"))
    // The native code header gets ",*" appended.
    assertEquals("lib/native.so,*", manifests("native.jar").getValue("Bundle-NativeCode"))
    // customOsgiExport replaces the whole Export-Package value.
    assertEquals("com.example.impl", manifests("exports.jar").getValue("Export-Package"))
    // A jar with no custom entry keeps its export unchanged.
    assertEquals("com.example.api;version=1.0.0", manifests("plain.jar").getValue("Export-Package"))
  }

  @Test def lpkgVersionShiftsLiferayMinorByAppMajorAndDropsSnapshot(): Unit =
    assertEquals("7.5.0.1", TaskUtils.getVersionForLPKG("2.0.1-SNAPSHOT", "7.0"))
}
