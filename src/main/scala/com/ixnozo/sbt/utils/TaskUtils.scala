/*
 * Helpers for sbt build tasks: an input-task wrapper, file clearing, an LPKG version calculation,
 * zip building, and copying build outputs into a Docker container or a running Tomcat's deploy
 * directory. The Tomcat path finds catalina.home in the process list via getCatalinaHome, can
 * remove an old webapp and wait for Tomcat to drop its work directory, then copies the files.
 * External commands run through shellExec, which logs failures instead of failing the task.
 */
package com.ixnozo.sbt.utils

import java.io.{BufferedInputStream, File, FileInputStream, FileOutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}

import sbt._
import scala.sys.process._

object TaskUtils {

  implicit class ProjectExts[PR <: ProjectReference](val p: ProjectDefinition[PR]) {
    /**
     * True when any of the project's own settings has exactly this scoped key.
     */
    def isKeyDefined(key: Def.ScopedKey[_]): Boolean = p.settings.exists(_.key == key)
  }

  def inputTask[T](f: TaskKey[Seq[String]] => Def.Initialize[Task[T]]): Def.Initialize[InputTask[T]] =
    // The parser splits the typed arguments on spaces, and f receives them as a task key yielding
    // that sequence.
    InputTask(Def.value((s: State) => Def.spaceDelimited()))(f)

  def cleanDirectory(dir: File): Unit = {
    if (dir.exists()) {
      // Only direct children are removed; a non-empty subdirectory is not deleted, and each delete
      // result is ignored.
      dir.listFiles().foreach(_.delete())
    }
  }

  def deleteFile(file: File): Unit = {
    if(file.exists()){
      file.delete();
    }
  }

  // Major version stays Liferay's, minor is shifted by 3 plus the app's major version
  def getVersionForLPKG(appVersion: String, lfVersion: String): String = {
    val valVersionParts = appVersion.replaceAll("-SNAPSHOT", "").split("\\.").map(_.toInt)
    val lfVersionParts = lfVersion.split("\\.").map(_.toInt)
    s"${lfVersionParts(0)}.${lfVersionParts(1) + 3 + valVersionParts(0)}.${valVersionParts(1)}.${valVersionParts(2)}"
  }

  def copyMarketplacePropFileToTargetWithVersion(targetDir: File, mktFile: File, lpkgVersion: String): Unit = {
    IO.copyFile(mktFile, targetDir / mktFile.getName)
    // The version is appended with no separator, so it continues the copied file's final line.
    IO.append(targetDir / mktFile.getName, lpkgVersion);
  }

  private def addZipEntry(zip: ZipOutputStream, file: File): Unit = {
    // Entries are named by file name alone, so two inputs with the same name make ZipOutputStream
    // throw on the duplicate entry.
    zip.putNextEntry(new ZipEntry(file.name))
    val in = new BufferedInputStream(new FileInputStream(file))
    val buffer = Array.ofDim[Byte](2048)
    try {
      var bytesRead = in.read(buffer)
      while (bytesRead > -1) {
        zip.write(buffer, 0, bytesRead)
        bytesRead = in.read(buffer)
      }
    } finally in.close()
    zip.closeEntry()
  }

  def buildZip(out: File, files: Iterable[File], propertiesFile: Option[File] = None ): Unit = {
    val zip = new ZipOutputStream(new FileOutputStream(out))

    try {
      files.foreach(addZipEntry(zip,_))

      // The optional properties file is always written after all other entries.
      propertiesFile.foreach(addZipEntry(zip,_))
    } finally zip.close()
  }

  def deployToDocker(containerId: Option[String], files: Seq[File], logger: Logger): Unit = {
    containerId.fold {
      logger.warn("Please, specify ID of Docker container")
      // lines_! does not throw on a non-zero exit, so a failing docker command just prints less.
      val containersList = "docker ps".lines_!
      containersList.foreach(println(_))
    } { contId =>

      files.foreach{
        file =>

          // Only WAR files are logged, but every file is copied.
          if(file.getName().toUpperCase().endsWith(".WAR")){
            logger.info(s"Copying  ${file.getCanonicalPath} to Docker container...")
          }

          shellExec(Seq("docker", "cp", file.getCanonicalPath, s"$contId:/opt/liferay/deploy"), logger)
      }
    }
  }

  def deployToLiferay(files: Seq[File], deploymentToClean: Option[String] = None, logger: Logger, liferayDir: Option[String] = None): Unit = {

    getCatalinaHome(liferayDir).fold(
      logger.error(s"Unable to find Tomcat deploy directory"))
    { catHome =>
      logger.info(s"Tomcat found at $catHome")
      // The deploy directory is resolved as a sibling of catalina.home.
      val deployDir = new File(catHome) / "../deploy"

      deploymentToClean.foreach {
        deploymentName =>
          logger.info(s"Cleaning old deployment...")
          val webAppDir = s"$catHome/webapps/$deploymentName"
          if (new File(webAppDir).exists()) {
            shellExec(Seq("rm", "-R", webAppDir), logger)

            val undeployTimeoutInMs = 30000
            val dirCheckIntervalInMs = 500
            val startTime = System.currentTimeMillis()
            def isTimeout = System.currentTimeMillis() > startTime + undeployTimeoutInMs

            val contextDir = new File(s"$catHome/work/Catalina/localhost/$deploymentName")

            // Polls every 500 ms, for at most 30 s, until Tomcat removes the context's work
            // directory.
            while (contextDir.exists() && !isTimeout) {
              Thread.sleep(dirCheckIntervalInMs)
            }

            if (contextDir.exists())
              logger.warn(s"Timeout while waiting for undeploy $deploymentName! Proceed to deploy anyway.")

          } else {
            logger.info("Nothing to clean.")
          }
      }

      files.foreach{
        file =>

          if(file.getName().toUpperCase().endsWith(".WAR")){
            logger.info(s"Copying  ${file.getCanonicalPath} to Tomcat deploy directory...")
          }

          IO.copyFile(file,deployDir / file.getName, preserveLastModified = true)
      }
    }

  }

  private def shellExec(cmd: Seq[String], logger: Logger): Unit = {
    try {
      logger.info(s"Executing ${cmd.mkString(" ")}...")
      // !! throws on a non-zero exit; catching it lets deployment carry on after a failed command.
      cmd.!!
      logger.info("Done.")
    }
    catch {
      case ex: RuntimeException =>
        logger.error(s"Failed: ${ex.getMessage}")
    }
  }

  // Looks up the running Tomcat's -Dcatalina.home value from the process list
  private def getCatalinaHome(liferayDir: Option[String]): Option[String] = {
    val tomcatHome = "Dcatalina.home"
    val liferayParams = liferayDir match {
      // If nothing matches, grep exits non-zero and the output is empty.
      case Some(dir) => ("ps aux" #| s"grep $tomcatHome=$dir").lineStream_!.mkString("\n")
      case None => ("ps aux" #| s"grep $tomcatHome").lineStream_!.mkString("\n")
    }
    // The lazy match stops at the first space, so "-Dcatalina.home=/opt/tomcat " yields
    // "/opt/tomcat". The grep command's own line has no leading dash and is not matched.
    val tomcatHomeRegex = s"-$tomcatHome=.+? ".r
    tomcatHomeRegex.findFirstIn(liferayParams).map {
      process => process.split("=")(1).trim
    }
  }
}
