/*
 * Sets up a plugin that allRequirements enables on every project with SbtOsgi. It exposes its keys
 * and adds the checkLf7Version task plus the OSGi deploy and Docker deploy tasks.
 */
package com.ixnozo.sbt.plugins

import com.ixnozo.sbt.keys._
import com.ixnozo.sbt.tasks.{ CommonTasks, OsgiTasks }
import com.typesafe.sbt.osgi.SbtOsgi
import sbt._

object OsgiDeployPlugin extends AutoPlugin {
  override val trigger: PluginTrigger = allRequirements
  override val requires: Plugins = SbtOsgi

  object autoImport {
    val commonValamisKeys = CommonKeys
    val osgiDeployKeys = OsgiDeployKeys
  }

  override lazy val projectSettings: Seq[Def.Setting[_]] = {
    Seq(
      CommonTasks.checkLf7VersionTask,
      OsgiTasks.osgiDeployTask,
      OsgiTasks.osgiDockerDeployTask
    )
  }
}
