/*
 * Turns a JSON configuration and a downloaded resource jar into build outputs. It fetches and
 * unpacks the jar into target/common-resources, copies the configured resources into a development
 * or packaged destination, and writes XML dependency, loader and webpack files. Each task reads
 * its configuration from baseDirectory plus configurationPath and parses it into Config. The copy
 * tasks depend on fetchResourcesTask's value, so the download and unpack run before any copying.
 * checkPath guards inputs and outputs by throwing NoSuchElementException when a path is missing or
 * of the wrong kind.
 */
package com.ixnozo.sbt.tasks

import java.io.File

import com.ixnozo.sbt.tasks.model.Config
import com.ixnozo.sbt.keys.CommonResourcesKeys._
import com.ixnozo.sbt.utils.{DownloadHelper, JsonHelper, ResourceHelper}
import sbt.Keys._
import sbt._
import sbt.TupleSyntax._

import scala.util.{Failure, Success}

// Sbt tasks
object CommonResourcesTasks {

  // Unzip jar by path
  private def unpackjar(jar: File, to: File): File = {
    // Extracts the jar's entries into `to` and returns `to`, so the caller gets the unpack
    // directory back.
    IO.unzip(jar, to)
    to
  }

  /**
   * Combines the five settings and tasks as a tuple; the result is the unpacked directory under
   * the Compile target, e.g. target/common-resources.
   */
  def fetchResourcesTask = (resourceDependency, credentials, sbtCredentials, streams, target in Compile) map {
    case (dep, credentials, sbtCredentials, streams, target) =>
      val logger = streams.log
      val resourcesPath = target / "common-resources"

      //  Delete old files
      if (java.nio.file.Files.exists(resourcesPath.toPath)) {
        logger.info("Removing old copy")
        IO.delete(resourcesPath)
      }

      logger.info("Getting common resources bundle with version: " + dep.version)
      // The sbt credentials are put in front of the other credentials before fetching. On success
      // only the first returned file is used as the jar, and a failure is rethrown so the task
      // fails.
      val jarfile = DownloadHelper.downloadDependency(dep, DownloadHelper.defaultFetch(sbtCredentials +: credentials)) match {
        case Success(files)=> files.head
        case Failure(ex) => throw ex
      }
      unpackjar(jarfile, resourcesPath)
      resourcesPath
  }

  def copyResourcesTask(dev: Boolean) = Def.task {
    val logger = streams.value.log
    logger.info("Getting resources")

    //read config file
    val confFile = (baseDirectory in Compile).value /  configurationPath.value
    val config: Config = JsonHelper.fromJson(IO.read(confFile))

    // Using the fetch task's value makes sbt run the download and unpack before this task body.
    val resourcesPath = fetchResourcesTask.value
    checkPath(confFile, isFolder = false)
    checkPath(resourcesPath, isFolder = true)

    // With dev true the output goes to baseDirectory/devPath/dist, otherwise to
    // target/destinationPath.
    val destPath =
      if (dev) (baseDirectory in Compile).value / devPath.value / "dist"
      else (target in Compile).value / destinationPath.value

    // mkdir creates only the last directory level, so the parent must already exist; checkPath
    // then fails the task if the directory is still absent.
    if(!destPath.exists()) destPath.mkdir()

    logger.info("Copying resources")
    checkPath(destPath, isFolder = true)

    ResourceHelper.copyResources(config, destPath, resourcesPath, logger)
    logger.info("Copying is finished")

    destPath
  }

  def osgiCopyResourcesTask = Def.task {
    val logger = streams.value.log
    logger.info("Getting resources")

    //read config file
    val confFile = (baseDirectory in Compile).value /  configurationPath.value
    val config: Config = JsonHelper.fromJson(IO.read(confFile))

    val resourcesPath = fetchResourcesTask.value
    checkPath(confFile, isFolder = false)
    checkPath(resourcesPath, isFolder = true)
    val destPath = (resourceManaged in Compile).value / destinationPath.value

    logger.info("Copying resources")
    // Unlike the copy task, createDirectory also creates any missing parents under
    // resourceManaged.
    IO.createDirectory(destPath)
    checkPath(destPath, isFolder = true)

    ResourceHelper.copyResources(config, destPath, resourcesPath, logger)
    logger.info("Copying is finished")

    destPath
  }

  def generateXmlTask = Def.task {
    val logger = streams.value.log

    //read config file
    val src = (baseDirectory in Compile).value / configurationPath.value
    checkPath(src, isFolder = false)
    val config: Config = JsonHelper.fromJson(IO.read(src))

    // The XML is built from the deps file under sourceWebappPath and written to the same relative
    // depsFilePath under target/destinationPath.
    val sourceDepsFile = (baseDirectory in Compile).value / sourceWebappPath.value / depsFilePath.value
    val depsFile = (target in Compile).value / destinationPath.value / depsFilePath.value

    logger.info("Generating XML file")
    checkPath(sourceDepsFile, isFolder = false)
    ResourceHelper.generateXmlFile(config, sourceDepsFile, depsFile)
    logger.info("done")
  }

  def osgiGenerateXmlTask: Def.Initialize[Task[Seq[File]]] = Def.task {
    val logger = streams.value.log

    //read config file
    val src = (baseDirectory in Compile).value / configurationPath.value
    checkPath(src, isFolder = false)
    val config: Config = JsonHelper.fromJson(IO.read(src))

    // Reads the deps file from the Compile resource directory and writes the result under
    // resourceManaged at the same relative path.
    val sourceDepsFile = (resourceDirectory in Compile).value / depsFilePath.value
    val depsFile = (resourceManaged in Compile).value / depsFilePath.value

    logger.info("Generating XML file")
    ResourceHelper.osgiGenerateXmlFile(config, sourceDepsFile, depsFile)
    logger.info("done")
    logger.info("Saved to " + depsFile)

    // Returns an empty sequence, so the task reports no files even though it writes depsFile.
    Seq()
  }

  def generateLoaderTask(dev: Boolean) = Def.task {
    val logger = streams.value.log

    //read config file
    val src = (baseDirectory in Compile).value / configurationPath.value
    checkPath(src, isFolder = false)
    val config: Config = JsonHelper.fromJson(IO.read(src))

    val loaderFile =
      // With dev true the loader goes under baseDirectory/devPath, otherwise under
      // resourceManaged.
      if(dev) (baseDirectory in Compile).value / devPath.value / loaderFilePath.value
      else (resourceManaged in Compile).value / loaderFilePath.value

    logger.info("Generating Loader file")
    ResourceHelper.generateLoaderFile(config, loaderFile)
    logger.info("done")
    logger.info("Saved to " + loaderFile)
  }

  def generateWebpackTask = Def.task{
    val logger = streams.value.log

    //read config file
    val src = (baseDirectory in Compile).value / configurationPath.value
    checkPath(src, isFolder = false)
    val config: Config = JsonHelper.fromJson(IO.read(src))

    val resultFile = (baseDirectory in Compile).value / devPath.value / webpackFilePath.value

    logger.info("Generating Webpack file")

    ResourceHelper.generateWebpackConfigFile(config, resultFile)
    logger.info("done")
    logger.info("Saved to " + resultFile)
  }

  private def checkPath(src: File, isFolder: Boolean): Unit = {
    if (!src.exists())
      throw new NoSuchElementException(src.getPath + " is not found")

    // Passes only when the kind matches exactly: with isFolder true it needs a directory that is
    // not a file, with false a file that is not a directory. For example, checking a directory
    // with isFolder false falls through to the "is not file" error.
    if (src.isFile != isFolder && src.isDirectory == isFolder) return

    val info = if (isFolder) "folder" else "file"
    throw new NoSuchElementException(src.getPath + " is not " + info)
  }
}
