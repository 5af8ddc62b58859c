/*
 * Starts three Tomcat processes on separate homes, runs the collect, package and deploy tasks in
 * one sbt session, and compares directory listings with the contents of the lpkg archives.
 * Collected dependencies and bundles land in target/scala-2.12. The full lpkg must hold exactly
 * their union plus the marketplace properties.
 */
package com.ixnozo.sbt

import java.io.File
import java.nio.file.Files
import java.util.jar.JarFile
import java.util.zip.ZipFile

import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class OsgiPackageIT {
  private def names(dir: File) = dir.list().toSet
  /**
   * Closes the zip even if reading the entry names fails.
   */
  private def entries(zip: File) = {
    val z = new ZipFile(zip)
    try z.entries().asScala.map(_.getName).toSet finally z.close()
  }

  @Test def collectsPackagesAndDeploysBundlesDependenciesAndLpkg(): Unit = {
    val tmp = Files.createTempDirectory("liferay").toFile
    // Destructures the three homes so each can be named while all three are still started
    // together.
    val homes @ Seq(depsHome, bundlesHome, fullHome) = Seq("deps", "bundles", "full").map(n => new File(tmp, s"$n/tomcat"))
    // Each home is created before its Tomcat starts.
    val tomcats = homes.map { home => home.mkdirs(); ExampleBuild.startTomcat(home) }
    try {
      val example = ExampleBuild.copy()
      val (code, out) = ExampleBuild.run(example)("osgiCollectDependencies", "osgiPackage",
        s"osgiDeployDependencies $depsHome", s"osgiDeployAllBundles $bundlesHome", s"osgiFullDeploy $fullHome", "osgiFullPackage")
      assertEquals(out, 0, code)
      val target = new File(example, "target/scala-2.12")
      val deps = names(new File(target, "osgi-dependencies"))
      val bundles = names(new File(target, "osgi-bundles"))
      // Exactly these four jars, and no others, end up among the collected dependencies.
      assertEquals(Set("aopalliance-1.0.jar", "org.osgi.annotation.versioning-1.1.2.jar", "scala-library.jar", "slf4j-api-2.0.10.jar"), deps)
      assertTrue(bundles.toString, bundles.contains("bundle_2.12-0.1.0-SNAPSHOT.jar"))
      assertEquals(deps, entries(new File(target, "example-dependencies.lpkg")))
      assertEquals(bundles, entries(new File(target, "example-bundles.lpkg")))
      // The full lpkg holds both sets plus liferay-marketplace.properties.
      assertEquals(bundles ++ deps + "liferay-marketplace.properties", entries(new File(target, "Example-1.2.3.lpkg")))
      assertTrue(sbt.io.IO.read(new File(target, "liferay-marketplace.properties")).endsWith("\nversion=7.4.2.3"))

      // aopalliance gets a symbolic name equal to its jar file name, a fixed export and a Java 1.7
      // capability.
      val manifest = new JarFile(new File(target, "osgi-dependencies/aopalliance-1.0.jar")).getManifest.getMainAttributes
      assertEquals("aopalliance-1.0.jar", manifest.getValue("Bundle-SymbolicName"))
      assertEquals("org.aopalliance.intercept", manifest.getValue("Export-Package"))
      assertEquals("osgi.ee;filter:=\"(&(osgi.ee=JavaSE)(version=1.7))\"", manifest.getValue("Require-Capability"))

      // Each deploy task writes to the deploy directory beside its own Tomcat home.
      assertEquals(deps, names(new File(tmp, "deps/deploy")))
      assertEquals(bundles, names(new File(tmp, "bundles/deploy")))
      assertEquals(deps ++ bundles, names(new File(tmp, "full/deploy")))
    } finally tomcats.foreach(_.destroy())
  }
}
