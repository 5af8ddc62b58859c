/*
 * Settings shared by both resource plugins: the artifact resolvers, the resources version, the
 * coursier dependency built from that version, and credentials read from the user's sbt directory.
 */
package com.ixnozo.sbt.plugins

import com.ixnozo.sbt.keys.CommonResourcesKeys.{resourceDependency, resourcesVersion, sbtCredentials}
import com.ixnozo.sbt.utils.IxnozoResolvers
import sbt.Keys._
import sbt._

object CommonSettings {

  val common = Seq(
    resolvers ++= Seq(
      Resolver.mavenLocal,
      IxnozoResolvers.snapshots,
      IxnozoResolvers.releases
    ),
    resourcesVersion := "1.0.1-SNAPSHOT",
    resourceDependency := {
      // The version comes from resourcesVersion, so overriding that key changes the dependency.
      val version = resourcesVersion.value
      // The _2.11 suffix is fixed in the module name here.
      coursier.Dependency(coursier.Module("com.ixnozo.valamis", "valamis-common-resources_2.11"), version)
    },
    sbtCredentials := Credentials(Path.userHome / ".sbt" / ".credentials")
  )
}
