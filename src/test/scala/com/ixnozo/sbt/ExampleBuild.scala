package com.ixnozo.sbt

import java.io.File
import java.nio.file.Files

import scala.sys.process._

/**
 * Copies the example build to a temporary folder and runs sbt 1.10.7 there with the given commands,
 * as a user of the plugin would, with stubs/ first on PATH.
 */
object ExampleBuild {
  private val launcher = new File("target/sbt-launch.jar").getAbsoluteFile
  val stubs = new File("stubs").getAbsoluteFile

  private def copy(dir: File): File = {
    val tmp = Files.createTempDirectory(dir.getName).toFile
    sbt.io.IO.copyDirectory(dir, tmp)
    tmp
  }

  /** The example's common resources plugins fetch this stand-in, published once for all job tests. */
  private lazy val commonResourcesPublished = run(copy(new File(stubs, "common-resources")))("publishLocal")._1 == 0

  def copy(): File = {
    assert(commonResourcesPublished, "publishLocal of stubs/common-resources failed")
    copy(new File("example"))
  }

  /** Starts the Liferay Tomcat stand-in on the given home; destroy the process to stop it. */
  def startTomcat(home: File): Process = Process(Seq(s"$stubs/liferay-tomcat", s"-Dcatalina.home=$home", "start")).run()

  /** Returns sbt's exit code and everything it printed. */
  def run(dir: File, env: (String, String)*)(commands: String*): (Int, String) = {
    val out = new StringBuilder
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val cmd = Seq(java, "-Dsbt.server.autostart=false", "-Dsbt.supershell=false", "-Dsbt.color=false",
      "-jar", launcher.getPath) ++ commands
    val path = "PATH" -> s"$stubs${File.pathSeparator}${sys.env("PATH")}"
    val code = Process(cmd, dir, path +: env: _*) ! ProcessLogger(line => out.synchronized(out.append(line).append('\n')))
    println(out)
    (code, out.toString)
  }
}
