/*
 * Defines the sbt settings that package and deploy Liferay OSGi bundles. The packaging task copies
 * the bundle of every project that defines OsgiKeys.bundle into a bundles directory and zips it.
 * The dependency task resolves runtime jars into a deps directory and zips them. The full-package
 * task runs both and then builds an .lpkg from the two directories. The deploy tasks read the
 * directories that these packaging tasks fill, so each deploy task depends on the matching
 * packaging task.
 */
package com.ixnozo.sbt.tasks

import sbt._
import sbt.TupleSyntax._
import sbt.internal.BuildStructure
import Keys._
import com.ixnozo.sbt.keys.{CommonKeys, OsgiMainKeys, OsgiCommonKeys, OsgiDeployKeys, OsgiDependenciesKeys}
import com.typesafe.sbt.osgi.OsgiKeys
import com.ixnozo.sbt.utils.{OsgiHelper, TaskUtils}
import TaskUtils._

object OsgiTasks {
  /**
   * Groups four settings so a build can add them together; the single-bundle, Docker and
   * dependency tasks are not in this sequence.
   */
  def mainBundleTasks = Seq(
    osgiPackageTask,
    osgiDeployAllBundlesTask,
    osgiFullPackageTask,
    osgiFullDeployTask
  )

  /**
   * Only the first argument is read, as the Liferay directory, and it is None when no argument is
   * given. The unused value c is still listed so that the version check runs before the deploy.
   */
  def osgiDeployTask = OsgiDeployKeys.osgiDeploy := inputTask { (argTask: TaskKey[Seq[String]]) =>
    (OsgiCommonKeys.checkLf7Version, OsgiKeys.bundle, streams, argTask).map{
      (c, bundleFile, s, args) =>
        val logger = s.log

        logger.info(s"Deploying $bundleFile ...")
        val liferayDir = args.headOption
        TaskUtils.deployToLiferay(Seq(bundleFile), None, logger, liferayDir)
        logger.info("Done.")
    }
  }.evaluated

  /**
   * Here the first argument is passed as the container id rather than as a directory.
   */
  def osgiDockerDeployTask = OsgiDeployKeys.osgiDockerDeploy := inputTask { (argTask: TaskKey[Seq[String]]) =>
    (OsgiCommonKeys.checkLf7Version, OsgiKeys.bundle, streams, argTask).map{
      (c, bundleFile, s, args) =>
        val logger = s.log

        logger.info(s"Deploying $bundleFile ...")
        val containerId = args.headOption
        TaskUtils.deployToDocker(containerId, Seq(bundleFile), logger)
        logger.info("Done.")
    }
  }.evaluated

  def osgiPackageTask = OsgiMainKeys.osgiPackage := Def.sequential(
    OsgiCommonKeys.checkLf7Version,
    Def.taskDyn {
      // The map returns the copy tasks without running them, along with paths and the logger, so
      // the cleaning below happens before any bundle is copied.
      val (osgiBundleTasks, targetDir, bundlesZipName, bundlesDirName, logger) =
        (crossTarget, buildStructure, OsgiCommonKeys.osgiHelper, streams).map {
          (target: File, bStructure: BuildStructure, osgiHelper: OsgiHelper, s: TaskStreams) =>
            val logger = s.log

            // Pairs each project with its reference and keeps only those that define
            // OsgiKeys.bundle; with three projects of which two define it, two references remain.
            val projectRefs = (bStructure.allProjects zip bStructure.allProjectRefs) collect {
                case (p, pRef) if (p isKeyDefined OsgiKeys.bundle) => pRef
            }

            logger.info(s"Generating OSGi bundles for ${projectRefs.size} projects...")

            val outDir = target / osgiHelper.osgiBundlesDir

            // Removes bundles and the zip left by earlier runs so the new zip holds only this
            // run's output.
            TaskUtils.cleanDirectory(outDir)
            TaskUtils.deleteFile(target / osgiHelper.osgiBundlesZip)

            (
              projectRefs map {
                pRef =>
                  OsgiKeys.bundle in pRef map {
                    (x: File) =>
                      // Each bundle keeps its own file name, so two projects producing the same
                      // name overwrite each other in outDir.
                      IO.copyFile(x, outDir / x.getName, true)
                  }
              },
              target,
              osgiHelper.osgiBundlesZip,
              osgiHelper.osgiBundlesDir,
              logger)
        }.value

      Def.task {
        // Sequencing makes every copy finish before the zip step lists the directory.
        Def.sequential(osgiBundleTasks,
          Def.task{
            logger.info("Building zip file with bundles...")
            buildZip(targetDir / bundlesZipName, (targetDir / bundlesDirName).listFiles())
          }
        ).value

        ()
      }
    }
  ).value

  def osgiCollectDependenciesTask = OsgiDependenciesKeys.osgiCollectDependencies := Def.sequential(
      OsgiCommonKeys.checkLf7Version,
      (update, transitiveUpdate, crossTarget, OsgiCommonKeys.osgiHelper, streams).map {
        (updateReport, updateSubReports, targetDir, osgiHelper, s) =>
          val logger = s.log

          val depsDir = targetDir / osgiHelper.osgiDepsDir
          // Merges the project's own report with the reports from transitiveUpdate, then drops
          // duplicate entries before filtering.
          val libs = (
            (updateReport filter (osgiHelper.exceptions)).toSeq ++
              (updateSubReports flatMap (_.filter(osgiHelper.exceptions).toSeq))
          ).distinct
            .collect {
            // Keeps only entries from the runtime configuration and reorders each one into a jar
            // path and module pair.
            case (s, module, _, jarPath) if (s.name == "runtime") =>
              (jarPath, module)
          }
            //Select biggest version of jar
            .groupBy {
              // The grouping key ignores revision, so for example two revisions of one module
              // share the key "org.name".
              case (j, m) => m.organization + "." + m.name
            }.map {
              case (groupId, items) =>
                // For each organization.name key only one jar is kept, the one with the highest
                // revision, so 1.10 wins over 1.9. Two revisions of the same module never both land
                // in the deps directory.
                items.maxBy(item => coursier.core.Version(item._2.revision))._1
            }.toSeq

          // The directory and zip are cleared before collecting, so jars removed from the build do
          // not linger.
          cleanDirectory(depsDir)
          deleteFile(targetDir / osgiHelper.osgiDepsZip)

          osgiHelper.collectDependencies(depsDir, libs, logger)

          buildZip(targetDir / osgiHelper.osgiDepsZip, depsDir.listFiles())

          // Reports the number of jars kept after one revision was picked per module.
          logger.info(s"done ${libs.size}")
      }
    ).value

  def osgiDeployAllBundlesTask = OsgiMainKeys.osgiDeployAllBundles := inputTask{ (argTask: TaskKey[Seq[String]]) =>
    (crossTarget, OsgiMainKeys.osgiPackage, OsgiCommonKeys.osgiHelper, streams, argTask).map {
      (targetDir, osgiPackage, osgiHelper: OsgiHelper, s, args) =>
      val logger = s.log
      logger.info("Deploying OSGi bundles to Tomcat...")
      val liferayDir = args.headOption

      // OsgiMainKeys.osgiPackage is listed as an input so the bundles directory is filled before
      // it is listed.
      TaskUtils.deployToLiferay((targetDir / osgiHelper.osgiBundlesDir).listFiles(), None, logger, liferayDir)
      logger.info("Done")
    }
  }.evaluated

  def osgiDeployDepsTask = OsgiDependenciesKeys.osgiDeployDependencies := inputTask{ (argTask: TaskKey[Seq[String]]) =>
    (crossTarget, OsgiDependenciesKeys.osgiCollectDependencies, OsgiCommonKeys.osgiHelper, streams, argTask).map {
      (targetDir, collectDeps, osgiHelper: OsgiHelper, s, args) =>
        val logger = s.log
        logger.info("Deploying OSGi dependencies to Tomcat...")
        val liferayDir = args.headOption

        // Depends on osgiCollectDependencies so the deps directory is filled before it is listed.
        TaskUtils.deployToLiferay((targetDir / osgiHelper.osgiDepsDir).listFiles(), None, logger, liferayDir)
        logger.info("Done")
    }
  }.evaluated

  /**
   * The steps run in order, dependencies first, then bundles, then the .lpkg, because the last
   * step lists both directories.
   */
  def osgiFullPackageTask = OsgiMainKeys.osgiFullPackage := Def.sequential(
    OsgiDependenciesKeys.osgiCollectDependencies,
    OsgiMainKeys.osgiPackage,
    (crossTarget, CommonKeys.lfVersion, version, CommonKeys.marketplaceFile, OsgiCommonKeys.osgiHelper).map {
      (outDir, lrVersion, appVersion, mktFileName, osgiHelper: OsgiHelper) =>
        val lpkgVersion = TaskUtils.getVersionForLPKG(appVersion, lrVersion)
        val mktFile = outDir / mktFileName

        TaskUtils.copyMarketplacePropFileToTargetWithVersion(outDir, mktFile, lpkgVersion)

        // The archive is named from lpkgName and the app version; for example a name of "app" and
        // version 1.0 gives app-1.0.lpkg.
        TaskUtils.buildZip( outDir / s"${osgiHelper.lpkgName}-$appVersion.lpkg",
          (outDir / osgiHelper.osgiBundlesDir).listFiles.toSeq ++ (outDir / osgiHelper.osgiDepsDir).listFiles.toSeq,
          Some(outDir / "liferay-marketplace.properties")
        )
    })
    .value

  def osgiFullDeployTask = OsgiMainKeys.osgiFullDeploy := inputTask { (argTask: TaskKey[Seq[String]]) =>
    (crossTarget, OsgiDependenciesKeys.osgiCollectDependencies, OsgiMainKeys.osgiPackage, OsgiCommonKeys.osgiHelper, streams, argTask).map {
      (targetDir, collectDeps, osgiPackage, osgiHelper: OsgiHelper, s, args) =>
        val logger = s.log
        logger.info("Deploying OSGi dependencies and bundles to Tomcat...")
        val liferayDir = args.headOption

        // Dependencies are deployed before bundles, with the same optional Liferay directory used
        // for both.
        TaskUtils.deployToLiferay((targetDir / osgiHelper.osgiDepsDir).listFiles(), None, logger, liferayDir)
        TaskUtils.deployToLiferay((targetDir / osgiHelper.osgiBundlesDir).listFiles(), None, logger, liferayDir)
        logger.info("Done")
    }
  }.evaluated
}
