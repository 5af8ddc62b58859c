/*
 * Adds a development resource pipeline to a project only when the project enables it. The dev copy
 * task copies web resources with dev mode on. Config generation builds the AMD loader file and
 * then the webpack config, in that order. Every path key points at the dev configuration tree.
 */
package com.ixnozo.sbt.plugins

import com.ixnozo.sbt.tasks.CommonResourcesTasks._
import sbt.Def
import com.ixnozo.sbt.keys.CommonResourcesKeys._
import sbt._

object CommonDevResourcesPlugin extends AutoPlugin {

  override def requires = plugins.JvmPlugin
  override def trigger = noTrigger

  override val projectSettings =
      // The shared resolvers, version, dependency and credentials come first, and the Seq after
      // them adds the task wiring and every path key.
      CommonSettings.common ++ Seq(

      copyDevWebResources in Compile := copyResourcesTask(dev = true).value,
      generateDevConfig in Compile := Def.sequential(
        generateLoaderTask(dev = true),
        generateWebpackTask
      ).value,

      // Resources generation settings
      configurationPath := "src/main/web-resources/dev/config/config.json",
      destinationPath := "webapp/",
      sourceWebappPath := "src/main/webapp/",
      depsFilePath := "WEB-INF/liferay-portlet.xml",
      loaderFilePath := "app/valamis/amd-loader-config.js",
      webpackFilePath := "config/webpack-ext.config",
      devPath := "src/main/web-resources/dev")

}
