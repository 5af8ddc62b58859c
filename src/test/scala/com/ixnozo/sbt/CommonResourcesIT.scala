/*
 * Runs the example build through sbt with a chain of web-resource tasks for the portlet, dev and
 * module projects, then inspects what they wrote on disk and into the bundle jar. Each run works
 * on a fresh temporary copy, so the files it writes cannot leak into other tests. The chain ends
 * on a deliberately broken portlet XML, so a nonzero exit code is expected. Before that failure,
 * every earlier task must have printed a success line.
 */
package com.ixnozo.sbt

import java.io.File
import java.util.jar.JarFile

import org.junit.Assert._
import org.junit.Test
import sbt.io.IO

class CommonResourcesIT {
  /**
   * Present paths must be regular files, while absent paths must not exist at all, not even as
   * directories. Each failure message is the full path.
   */
  private def assertFiles(dir: File, present: Seq[String], absent: Seq[String] = Nil): Unit = {
    present.foreach(f => assertTrue(s"$dir/$f", new File(dir, f).isFile))
    absent.foreach(f => assertFalse(s"$dir/$f", new File(dir, f).exists))
  }

  /** The module names of the Loader.addModule calls in an AMD loader config, in order. */
  private def loaderModules(loader: String) = "name: '(\\w+)'".r.findAllMatchIn(loader).map(_.group(1)).toSeq

  /**
   * Exercises copying, config generation, packaging and bundling in a single sbt session, so the
   * settings changed with set carry over to the later commands.
   */
  @Test def copiesResourcesAndGeneratesPortletXmlLoaderAndWebpackConfig(): Unit = {
    val example = ExampleBuild.copy()
    // This XML has none of the placeholders the generator fills, which is what makes the final
    // generateConfig fail.
    IO.write(new File(example, "portlet/src/main/webapp/WEB-INF/no-placeholders.xml"), "<portlet/>")
    // The set commands need the fully qualified keys object to name destinationPath and
    // depsFilePath.
    val keys = "com.ixnozo.sbt.keys.CommonResourcesKeys"
    // Order matters here. destinationPath is set before portlet/package so the package lands in
    // target/packaged. resourceManaged is set before module/osgiBundle so the bundle output goes
    // to module/bundled. depsFilePath is changed only at the end.
    val (code, out) = ExampleBuild.run(example)(
      "portlet/copyWebResources", "portlet/generateConfig", s"""set portlet/$keys.destinationPath := "packaged/"""", "portlet/package",
      "dev/copyDevWebResources", "dev/generateDevConfig",
      "module/osgiCopyWebResources", "module/osgiGenerateConfig",
      s"""set module/Compile/resourceManaged := file("$example/module/bundled")""", "module/osgiBundle",
      s"""set portlet/$keys.depsFilePath := "WEB-INF/no-placeholders.xml"""", "portlet/generateConfig")
    // Nine tasks run and the set commands print no success line, so eight successes mean only the
    // last generateConfig failed.
    assertEquals(out, 8, "\\[success\\]".r.findAllIn(out).size)
    assertNotEquals(0, code)
    assertTrue(out, out.contains("There is no one {{header-portlet-javascript}} in the portlet xml conf file"))

    // The default webapp output and the packaged destination must hold identical content.
    for (webapp <- Seq("webapp", "packaged").map(d => new File(example, s"portlet/target/$d"))) {
      // application.js is referenced in the XML but must not be copied.
      assertFiles(webapp, Seq("js/lib/jquery.js", "js/lib/lodash.js", "css/common.css", "css/theme.css", "img/logo.svg", "img/icon.svg"),
        Seq("js/application.js"))
      val xml = IO.read(new File(webapp, "WEB-INF/liferay-portlet.xml"))
      Seq("<header-portlet-javascript>js/lib/jquery.js</", "<footer-portlet-javascript>js/application.js</",
        "<footer-portlet-css>css/theme.css</").foreach(tag => assertTrue(xml, xml.contains(tag)))
      // lodash is copied into js/lib but must stay out of the portlet XML.
      assertFalse(xml, xml.contains("lodash"))
      // common.css must appear exactly once, with no duplicate tag.
      assertEquals(xml, 1, "css/common.css".r.findAllIn(xml).size)
    }

    val dev = new File(example, "dev/src/main/web-resources/dev")
    assertFiles(new File(dev, "dist"), Seq("js/lib/jquery.js", "js/lib/lodash.js", "css/common.css", "img/logo.svg"))
    val devLoader = IO.read(new File(dev, "app/valamis/amd-loader-config.js"))
    // The dev loader config begins by reading the project's path from Liferay.PATHS.
    assertTrue(devLoader, devLoader.startsWith("var path = Liferay.PATHS['example-dev'];"))
    // The dev loader registers both jquery and lodash, in that order, unlike the module loader,
    // which registers only jquery.
    assertEquals(devLoader, Seq("jquery", "lodash"), loaderModules(devLoader))
    val webpack = IO.read(new File(dev, "config/webpack-ext.config"))
    // The webpack config lists jquery and application both as name mappings and as true flags,
    // with this exact indentation.
    assertTrue(webpack, webpack.contains("'jquery': 'jQuery',\n        'application': 'app'\n"))
    assertTrue(webpack, webpack.contains("'jquery': true,\n        'application': true\n"))

    // The same entries are checked in both resource directories and inside the bundle jar.
    val bundleEntries = Seq("META-INF/resources/js/lib/jquery.js", "META-INF/resources/css/theme.css", "META-INF/resources/img/logo.svg",
      "META-INF/resources/js/valamis/amd-loader-config.js", "VALAMIS-OSGI-INF/portlet.xml")
    // The first path is the default resource_managed; the second is the override set before
    // osgiBundle.
    for (managed <- Seq("target/scala-2.12/resource_managed/main", "bundled").map(d => new File(example, s"module/$d"))) {
      assertFiles(managed, bundleEntries)
      val loader = IO.read(new File(managed, "META-INF/resources/js/valamis/amd-loader-config.js"))
      assertEquals(loader, Seq("jquery"), loaderModules(loader))
      val xml = IO.read(new File(managed, "VALAMIS-OSGI-INF/portlet.xml"))
      // Each resource is listed on its own line, indented with two tabs.
      assertTrue(xml, xml.contains("\t\tjs/lib/jquery.js\n") && xml.contains("\t\tcss/theme.css\n") && !xml.contains("lodash"))
    }
    // The jar name follows from Scala 2.12 and version 0.1.0-SNAPSHOT.
    val bundle = new JarFile(new File(example, "module/target/scala-2.12/module_2.12-0.1.0-SNAPSHOT.jar"))
    bundleEntries.foreach(e => assertNotNull(e, bundle.getEntry(e)))
    assertTrue(IO.readStream(bundle.getInputStream(bundle.getEntry("VALAMIS-OSGI-INF/portlet.xml"))).contains("js/lib/jquery.js"))
  }
}
