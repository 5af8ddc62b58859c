/*
 * Declares the sbt keys of a Liferay-oriented build plugin, grouped by concern: shared Liferay
 * settings, WAR deployment for Liferay 6, OSGi bundle packaging and deployment for Liferay 7, and
 * web-resource copying and config generation. The keys only name and type values, and settings
 * elsewhere that refer to these objects bind their implementations. SettingKeys are computed once
 * when the build loads, TaskKeys run again on each invocation, and InputKeys also accept arguments
 * typed after the command name.
 */
package com.ixnozo.sbt.keys

import com.ixnozo.sbt.utils.OsgiHelper
import sbt._

object CommonKeys {
  lazy val lfVersion = SettingKey[String]("lfVersion", "Liferay version")
  lazy val marketplaceFile = SettingKey[String]("marketplaceFile", "Location of marketplace.properties file")
}

object DeployKeys {
  lazy val lf6Version = SettingKey[String]("lf6Version", "Liferay 6 version")
  /**
   * Typed Unit, so other tasks can depend on this check only for running it, not for a value it
   * returns.
   */
  lazy val checkLf6Version = TaskKey[Unit]("checkLf6Version", "Checks that Liferay version is 6.x")

  /**
   * An InputKey rather than a TaskKey, so the command accepts arguments typed after its name in
   * the sbt shell.
   */
  lazy val deploy = InputKey[Unit]("deploy", "Builds WAR file and deploys it")
  lazy val dockerDeploy = InputKey[Unit]("dockerDeploy", "Builds WAR file and deploys it to Docker container")
}

object OsgiCommonKeys {
  lazy val lf7Version = SettingKey[String]("lf7Version", "Liferay 7 version")
  lazy val checkLf7Version = TaskKey[Unit]("checkLf7Version", "Checks that Liferay version is 7.x")

  /**
   * A setting, not a task, so one helper instance is built when the build loads and every task
   * that reads this key shares it.
   */
  lazy val osgiHelper = SettingKey[OsgiHelper]("osgiHelper", "Helper for preparing module dependencies for deploy to OSGi")
}

object OsgiDependenciesKeys {
  lazy val osgiCollectDependencies = TaskKey[Unit]("osgiCollectDependencies", "Collects OSGi dependencies")
  lazy val osgiDeployDependencies = InputKey[Unit]("osgiDeployDependencies", "Collects OSGi dependencies and deploys them to Liferay")
}

object OsgiDeployKeys {
  lazy val osgiDeploy = InputKey[Unit]("osgiDeploy", "Builds single bundle and deploys it to Liferay")
  lazy val osgiDockerDeploy = InputKey[Unit]("osgiDockerDeploy", "Builds single bundle and deploys it to Docker container")
}

object OsgiMainKeys {
  lazy val osgiPackage = TaskKey[Unit]("osgiPackage", "Generates OSGi bundles for all modules and makes zip archive with them")
  lazy val osgiDeployAllBundles = InputKey[Unit]("osgiDeployAllBundles", "Generates OSGi bundles for all modules, makes zip archive with them and deploys bundles to Liferay")

  /**
   * Differs from osgiPackage by also collecting dependencies, as osgiFullDeploy differs from
   * osgiDeployAllBundles.
   */
  lazy val osgiFullPackage = TaskKey[Unit]("osgiFullPackage", "Generates OSGi bundles and collects dependencies for it")
  lazy val osgiFullDeploy = InputKey[Unit]("osgiFullDeploy", "Generates OSGi bundles, collects dependencies for it and then deploys it all to Liferay")
}

object CommonResourcesKeys {
  /**
   * Plain vals, unlike the lazy vals in the other objects, so all of them are created together
   * when this object is first accessed; the copy tasks yield a File that dependent tasks can read.
   */
  val copyWebResources = TaskKey[File]("copyWebResources", "Copy common resources before packaging")
  val copyDevWebResources = TaskKey[File]("copyDevWebResources", "Copy common resources to dev dir")
  val osgiCopyWebResources = TaskKey[File]("osgiCopyWebResources", "Copy common resources before packaging")
  val generateConfig = TaskKey[Unit]("generateConfig", "Generate config file with resources, specified Liferay verison")
  val generateDevConfig = TaskKey[Unit]("generateDevConfig", "Generate dev config file with resources, specified Liferay version")
  val osgiGenerateConfig = TaskKey[Unit]("osgiGenerateConfig", "Generate config file with resources, specified vy Liferay verion")

  val configurationPath = SettingKey[String]("configurationPath", "Path to json configuration")
  val destinationPath = SettingKey[String]("destinationPath", "Destination resource path")
  val depsFilePath = SettingKey[String]("depsFilePath", "Path to Liferay portlet.xml or portlet.*.xml file")
  val loaderFilePath = SettingKey[String]("loaderFilePath", "Path to Liferay amd-loader.js file")
  val webpackFilePath = SettingKey[String]("webpackFilePath", "Path to webpack.js file")
  val sourceWebappPath = SettingKey[String]("sourceWebappPath", "Path to web resources")
  val resourcesVersion = SettingKey[String]("resourcesVersion", "Resources dependency version")
  val devPath = SettingKey[String]("devPath", "Development path for copying resources")
  /**
   * Typed with coursier's Dependency, so coursier must be on the build classpath for this object
   * to load.
   */
  val resourceDependency = SettingKey[coursier.Dependency]("resourceDependency", "Common resources dependencies")
  val sbtCredentials = SettingKey[Credentials]("sbtCredentials", "The credentials to use for updating and publishing.")

}
