/*
 * Sets up a plugin that the build must enable by hand and that requires SbtOsgi. It exposes three
 * key objects through autoImport and adds the checkLf7Version, dependency-collecting and
 * dependency-deploy tasks.
 */
package com.ixnozo.sbt.plugins

import com.ixnozo.sbt.keys._
import com.ixnozo.sbt.tasks.{ CommonTasks, OsgiTasks }
import com.typesafe.sbt.osgi.SbtOsgi
import sbt._

object OsgiDependenciesPlugin extends AutoPlugin {
  override val trigger: PluginTrigger = noTrigger
  override val requires: Plugins = SbtOsgi

  object autoImport {
    val commonKeys = CommonKeys
    val commonOsgiKeys = OsgiCommonKeys
    val osgiDependenciesKeys = OsgiDependenciesKeys
  }

  override lazy val projectSettings: Seq[Def.Setting[_]] = {
    Seq(
      CommonTasks.checkLf7VersionTask,
      OsgiTasks.osgiCollectDependenciesTask,
      OsgiTasks.osgiDeployDepsTask
    )
  }
}
