/*
 * Sets up a plugin that the build must enable by hand. Enabling it also brings in
 * OsgiDependenciesPlugin and its settings, then adds OsgiTasks.mainBundleTasks and exposes
 * OsgiMainKeys.
 */
package com.ixnozo.sbt.plugins

import com.ixnozo.sbt.keys._
import com.ixnozo.sbt.tasks.OsgiTasks
import sbt._

object OsgiMainPlugin extends AutoPlugin {
  override val trigger: PluginTrigger = noTrigger
  override val requires: Plugins = OsgiDependenciesPlugin

  object autoImport {
    val osgiMainKeys = OsgiMainKeys
  }

  override lazy val projectSettings: Seq[Def.Setting[_]] =
    OsgiTasks.mainBundleTasks
}
