/*
 * An opt-in plugin that adds the version check, WAR deploy and Docker deploy task settings, and
 * exposes the key objects through autoImport.
 */
package com.ixnozo.sbt.plugins

import com.ixnozo.sbt.keys._
import com.ixnozo.sbt.tasks.{CommonTasks, WarTasks}
import sbt._

object DeployPlugin extends AutoPlugin {

  override val trigger = noTrigger
  override val requires: Plugins = plugins.JvmPlugin

  override lazy val projectSettings: Seq[Def.Setting[_]] = Seq(
    CommonTasks.checkLf6VersionTask,
    WarTasks.deployTask,
    WarTasks.dockerDeployTask
  )

  /**
   * A build that enables this plugin can use these aliases without importing the keys package.
   */
  object autoImport {
    val commonValamisKeys = CommonKeys
    val osgiWarKeys = DeployKeys
  }
}
