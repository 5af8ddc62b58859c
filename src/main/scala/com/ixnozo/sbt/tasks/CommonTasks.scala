/*
 * Defines two sbt task settings that guard version-specific tasks. Each compares the project's
 * lfVersion with lf6Version or lf7Version through versionChecker, and fails with
 * IllegalArgumentException when they differ.
 */
package com.ixnozo.sbt.tasks

import com.ixnozo.sbt.keys.CommonKeys._
import com.ixnozo.sbt.keys.DeployKeys._
import com.ixnozo.sbt.keys.OsgiCommonKeys._
import sbt._
import sbt.TupleSyntax._

object CommonTasks{
   def checkLf6VersionTask = checkLf6Version := {
     ((lfVersion, lf6Version) map versionChecker).value
   }

   def checkLf7VersionTask = checkLf7Version := {
     ((lfVersion, lf7Version) map versionChecker).value
   }

   val versionChecker = (lrVersion: String, targetVersion: String) => {
     // This is an exact string comparison, so "7.0" and "7.0.0" count as a mismatch. When the two
     // are equal the checker just returns Unit.
     if (lrVersion!=targetVersion)
       throw new IllegalArgumentException("Version of Liferay in project's settings " +
         s"has to be $targetVersion to run this task. \r\n" +
         "IMPORTANT: After changing version don't forget to run SBT clean task!!!")
   }
 }
