/*
 * Sets up the production resource pipeline: it copies web resources with dev mode off and
 * generates the XML config from the configured paths. It also changes packageBin in Compile so
 * that the jar is built only after both steps run, the copy first.
 */
package com.ixnozo.sbt.plugins

import com.ixnozo.sbt.keys.CommonResourcesKeys.{configurationPath, copyWebResources, depsFilePath, destinationPath, devPath, generateConfig, sourceWebappPath}
import com.ixnozo.sbt.tasks.CommonResourcesTasks._
import sbt.Def
import sbt.Keys._
import sbt._

object CommonResourcesPlugin extends AutoPlugin {
  override def requires = plugins.JvmPlugin
  override def trigger = noTrigger

  /**
   * packageBin wraps its earlier definition with dependsOn, so a plain package also copies
   * resources and regenerates the XML config.
   */
  override val projectSettings = CommonSettings.common ++ Seq(

    configurationPath := "src/main/resources/config.json",
    destinationPath := "webapp/",
    sourceWebappPath := "src/main/webapp/",
    depsFilePath := "WEB-INF/liferay-portlet.xml",
    copyWebResources in Compile := copyResourcesTask(dev = false).value,
    generateConfig in Compile := generateXmlTask.value,
    packageBin in Compile := ((packageBin in Compile) dependsOn Def.sequential(
      copyResourcesTask(dev = false),
      generateXmlTask
    )).value,
    devPath := "src/main/web-resources/dev"
  )

}
