/*
 * Runs each Liferay version check with the example's defaults, then swaps lfVersion on both
 * projects. It expects two successes followed by two IllegalArgumentException failures.
 */
package com.ixnozo.sbt

import org.junit.Assert._
import org.junit.Test

class VersionCheckIT {
  @Test def pluginsLoadAndVersionChecksFailOnAnotherLiferayVersion(): Unit = {
    // The all command runs both checks, so both failures get reported.
    val (code, out) = ExampleBuild.run(ExampleBuild.copy())(
      "bundle/checkLf7Version", "war/checkLf6Version",
      """set bundle/commonKeys.lfVersion := "6.2"""", """set war/commonKeys.lfVersion := "7.0"""",
      "all war/checkLf6Version bundle/checkLf7Version")
    assertEquals(out, 2, "\\[success\\]".r.findAllIn(out).size)
    assertNotEquals(out, 0, code)
    assertTrue(out, out.contains("(bundle / checkLf7Version) java.lang.IllegalArgumentException: Version of Liferay in project's settings has to be 7.0"))
    assertTrue(out, out.contains("(war / checkLf6Version) java.lang.IllegalArgumentException: Version of Liferay in project's settings has to be 6.2"))
  }
}
