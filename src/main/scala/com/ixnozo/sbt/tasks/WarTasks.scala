/*
 * Defines two sbt input tasks that build the Compile package and deploy the resulting artifact.
 * deploy sends it to Liferay through deployToLiferay, and dockerDeploy sends it to a container
 * through deployToDocker. In both, the first command-line argument is optional and is passed
 * through unchanged.
 */
package com.ixnozo.sbt.tasks

import com.ixnozo.sbt.keys.DeployKeys._
import com.ixnozo.sbt.utils.TaskUtils._
import sbt.Keys._
import sbt._
import sbt.TupleSyntax._
import sbt.Keys.`package`

object WarTasks {
  def deployTask = deploy := inputTask {
     argTask =>
       (`package`.in(Compile), streams, argTask) map {
         (file, streams, args) =>
           val logger = streams.log

           logger.info(s"Deploying $file ...")
           // Only .war files (any case) get a name: the file name without ".war", so
           // "app-1.0.war" gives "app-1.0".
           val deploymentName = if (file.getName.toUpperCase.endsWith(".WAR")) Some(file.getName.dropRight(".war".length)) else None
           // Only the first argument is used, as the Liferay directory; any others are ignored.
           // With no arguments this is None.
           val liferayDir = args.headOption

           deployToLiferay(Seq(file), deploymentName, logger, liferayDir)
           logger.info("Done.")

       }
   }.evaluated

  def dockerDeployTask = dockerDeploy := inputTask {
    argTask =>
      (`package`.in(Compile), streams, argTask) map {
        (file, streams, args) =>
        val logger = streams.log

        logger.info(s"Deploying $file ...")
        // The first argument, if any, is the container id; with no arguments, None is passed to
        // deployToDocker.
        val containerId = args.headOption

        deployToDocker(containerId, Seq(file), logger)
        logger.info("Done.")
      }
  }.evaluated
}
