/*
 * Checks deployment of the war and bundle projects to a running local Tomcat and to a container
 * directory under DOCKER_STUB_ROOT. It also checks that a missing container id or Tomcat directory
 * produces a message without making sbt exit nonzero.
 */
package com.ixnozo.sbt

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class DeployIT {
  @Test def deploysWarAndBundleToTomcatAndDockerContainer(): Unit = {
    val tmp = Files.createTempDirectory("liferay").toFile
    val home = new File(tmp, "tomcat")
    val webapp = "portlet-0.1.0-SNAPSHOT"
    val oldWebapp = new File(home, s"webapps/$webapp")
    val oldWork = new File(home, s"work/Catalina/localhost/$webapp")
    // Stale webapp and work directories that the war deploy must delete.
    Seq(oldWebapp, oldWork).foreach(_.mkdirs())
    val container = new File(tmp, "containers/c1")
    container.mkdirs()
    val tomcat = ExampleBuild.startTomcat(home)
    try {
      val (code, out) = ExampleBuild.run(ExampleBuild.copy(), "DOCKER_STUB_ROOT" -> container.getParent)(
        s"war/deploy $home", "war/dockerDeploy c1", "war/dockerDeploy",
        s"bundle/osgiDeploy $home", "bundle/osgiDockerDeploy c1", s"bundle/osgiDeploy $tmp/other/tomcat")
      assertEquals(out, 0, code)
      val bundle = "bundle_2.12-0.1.0-SNAPSHOT.jar"
      // The deploy directory is a sibling of the Tomcat home, not inside it.
      for (dir <- Seq(new File(tmp, "deploy"), new File(container, "opt/liferay/deploy")); file <- Seq(s"$webapp.war", bundle))
        assertTrue(s"$dir/$file", new File(dir, file).isFile)
      assertFalse(oldWebapp.exists() || oldWork.exists())
      // Running dockerDeploy without an id prints a prompt followed by the container list.
      assertTrue(out, out.contains("Please, specify ID of Docker container\nCONTAINER ID\nc1\n"))
      assertTrue(out, out.contains("Unable to find Tomcat deploy directory"))
      // Only the home with a running Tomcat counts, so other/tomcat receives nothing.
      assertFalse(new File(tmp, "other/deploy").exists())
    } finally tomcat.destroy()
  }
}
