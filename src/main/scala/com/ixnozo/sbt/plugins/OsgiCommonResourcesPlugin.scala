/*
 * Sets up a plugin that the build must enable by hand. It adds the shared CommonSettings and sets
 * paths for the config JSON, the web resources, the portlet XML and the AMD loader script.
 * Compile-time resource generation copies the resources, then writes the loader and the XML.
 */
package com.ixnozo.sbt.plugins

import com.ixnozo.sbt.tasks.CommonResourcesTasks._
import sbt.Keys._
import sbt._
import sbt.plugins.JvmPlugin

/**
 * used for building osgi resources for multimodule project (not "clean war")
 */
object OsgiCommonResourcesPlugin extends AutoPlugin {
  override def requires = JvmPlugin

  override def trigger = noTrigger

  override val projectSettings = {
    import com.ixnozo.sbt.keys.CommonResourcesKeys._

    // The keys in this Seq come after CommonSettings.common, so they override it. Def.sequential
    // runs copy, loader, then XML in that order, while osgiGenerateConfig runs only loader and
    // XML.
    CommonSettings.common ++ Seq(
      configurationPath := "src/main/resources/config.json",
      sourceWebappPath := "resources/META-INF/resources/",
      destinationPath := "META-INF/resources/",
      depsFilePath := "VALAMIS-OSGI-INF/portlet.xml",
      loaderFilePath := "META-INF/resources/js/valamis/amd-loader-config.js",
      resourceGenerators in Compile += Def.sequential(
        osgiCopyResourcesTask,
        generateLoaderTask(false),
        osgiGenerateXmlTask
      ),
      osgiCopyWebResources in Compile := osgiCopyResourcesTask.value,
      osgiGenerateConfig in Compile := Def.sequential(generateLoaderTask(false), osgiGenerateXmlTask).value,
      devPath := "src/main/web-resources/dev"
    )
  }
}
